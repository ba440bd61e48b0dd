package unnamed;

/**
 * The tables are filled only by the constructor, so a Trig must be created before sin, cos, tan or
 * atan2 are called.
 */
public final class Trig {

	// Table for quarter sine (90 deg)

	public static short quarterSine[] = new short[]{
		0, 17, 36, 53, 72, 89, 108, 125, 142, 160, 178, 196, 213, 230, 248, 265, 283, 299, 316, 334, 350, 366, 384,
		400, 417, 433, 448, 465, 480, 495, 512, 527, 543, 558, 572, 588, 602, 616, 631, 644, 658, 672, 685, 698,
		712, 724, 736, 748, 761, 773, 784, 795, 807, 818, 828, 838, 849, 859, 868, 877, 887, 896, 904, 912, 920,
		928, 935, 942, 949, 956, 962, 968, 974, 979, 984, 989, 993, 997, 1001, 1005, 1008, 1012, 1014, 1017, 1019,
		1020, 1022, 1023, 1023, 1024, 1024};

	// Lookup table for arctangent

	public static short arcTable[] = new short[257];

	// Full tables for sine, cosine and tangent (1 deg steps)
	public static short sinTable[];
	public static short cosTable[];
	public static int tanTable[];

	/**
	 * Creates a new Trig object and fills the lookup tables
	 */
	public Trig() {
		initTables();
		initArcTable();
	}

	private static void initTables() { //stworzenie tablic trygonometrycznych.
		int sin, cos, tan;
		sinTable = new short[360];
		cosTable = new short[360];
		tanTable = new int[360];

		for (int i = 0; i < 360; i++) {
			sin = computeSin(i);
			cos = computeCos(i);

			if (cos == 0) {
				// At 90 and 270 degrees cos is 0, and tan falls back to sin<<10, e.g. 1024<<10 =
				// 1048576 at 90.
				tan = sin << 10;
			} else {
				tan = ((sin << 10) / cos);
			}

			sinTable[i] = (short) sin;
			cosTable[i] = (short) cos;
			tanTable[i] = tan;
		}

	}

	private static void initArcTable() { //utworzenie tablicy arcusow
		// Index i stands for tan = i/256 (>>2 turns the 1024 scale into 256), covering 0 to 45
		// degrees. Each entry is the first degree whose tan reaches i.
		int deg = 0, c = tan(deg); //zatwierdzenie kąta równego 0.
		for (int i = 0; i <= 256; i++) {
			if (c < i) {
				c = tan(++deg) >> 2;
			} //zatwierdzenie nowego kąta (wyliczonego z kąta 0) - dzieki temu przekształceniu tablica jest 4 x mniejsza.
			arcTable[i] = (short) deg;
		}
	}

	/**
	 * Returns <code>sin(a)</code>, <code>a</code>=angle (degrees). The result is
	 * scaled by a factor of 1024
	 */
	public static int sin(int a) {
		// The loop lifts negative angles to non-negative, then % folds 360 and above, e.g. -370
		// becomes 350.
		while (a < 0) {
			a += 360;
		}
		a %= 360;
		return sinTable[a];
	}

	/**
	 * Returns <code>cos(a)</code>, <code>a</code>=angle (degrees). The result is
	 * scaled by a factor of 1024
	 */
	public static int cos(int a) {
		while (a < 0) {
			a += 360;
		}
		a %= 360;
		return cosTable[a];
	}

	/**
	 * Returns <code>tan(a)</code>, <code>a</code>=angle (degrees). The result is
	 * scaled by a factor of 1024
	 */
	public static int tan(int a) {
		while (a < 0) {
			a += 360;
		}
		a %= 360;
		return tanTable[a];
	}

	private static int computeSin(int a) {

		if (a > 270) {
			return -quarterSine[90 - (a - 270)];
		}
		if (a > 180) {
			return -quarterSine[a - 180];
		}
		if (a > 90) {
			return quarterSine[90 - (a - 90)];
		}
		return quarterSine[a];
	}

	private static int computeCos(int a) {
		if (a > 270) {
			return quarterSine[a - 270];
		}
		if (a > 180) {
			return -quarterSine[90 - (a - 180)];
		}
		if (a > 90) {
			return -quarterSine[a - 90];
		}
		return quarterSine[90 - a];
	}

	/**
	 * Returns the angle (degrees) of the vector <code>(y, x)</code>,
	 * rounded to one degree precision.
	 */
	public static int atan2(int y, int x) {
		int a;
		if (y == 0 && x == 0) {
			return 0;
		}
		// Every branch divides the smaller component by the larger, so the index stays within
		// 0..256. The result lies in 0..359.
		if (x <= 0) {
			if (y > 0) {
				if (y >= -x) {
					a = arcTable[(-x << 8) / y];
				} else {
					a = 90 - arcTable[(y << 8) / -x];
				}
			}
			else if (y > x) {
				a = 90 + arcTable[(y << 8) / x];
			} else {
				a = 180 - arcTable[(x << 8) / y];
			}
		}
		else if (y >= 0) {
			if (y <= x) {
				a = 270 + arcTable[(y << 8) / x];
			} else {
				a = 360 - arcTable[(x << 8) / y];
			}
		}
		else if (-y >= x) {
			a = 180 + arcTable[(x << 8) / -y];
		} else {
			a = 270 - arcTable[(-y << 8) / x];
		}

		if (a == 360) {
			a = 0;
		}
		return a;
	}

	/**
	 * Returns <code>log2(x)</code> if <code>x</code>=power of two.
	 */
	public static int log2(int x) {
		// Gives the bit position of a positive power of two, e.g. log2(8) = 3. Both 0 and 1 give
		// 0, and other positive values give -1.
		if (x == 0) {
			return 0;
		}
		int i = 0;
		for (int mask = 1; i < 32 && x != mask; i++, mask <<= 1);
		return (i == 32) ? -1 : i;
	}
}
