package unnamed;

/**
 * The arrays have 11 slots, but resetFlags and update only touch indexes 0 to 9.
 */
public final class StateTimer {

	//Atrybuty klasy : -------------------------------------------------------------
	/**Zegar stanowy*/
	public static int[] sstatey = new int[11];
	/**Czas trwania stanu*/
	public static int[] sczastrw = new int[11];
	/**Czas początkowy*/
	public static long[] scraspos = new long[11];
	/**Czas końcowy*/
	public static long[] scraskon = new long[11];
	/**Flaga pierwszego uruchomienia*/
	public static boolean first = true;
	
	
	//Metody klasy : ----------------------------------------------------------------

	private static void resetFlags() //zerowanie stanow wszystkich timerow
	{
		for (int i = 0; i < 10; i++) {
			sstatey[i] = 0;
		}
	}
	////////////////////////////////////////////////////


	/**Przyjmuje zmienną sflags i ustawia odpowiednimi timerami wartości z flag.*/
	public static void setFlags(int sflags) {
		// The first call only clears the states and ignores sflags.
		resetFlags();

		if (first){
			first = false;
			return;
		}

		// Each set bit puts one timer in state 2, the full interval: 0x2 sets timer 2, 0x4 sets 4,
		// 0x20 sets 6, 0x40 sets 8 and 0x100 sets 5.
		if ((sflags & 0x2 /* 000000000010 */) != 0
				) {
			sstatey[2] = 2;
		}

		if ((sflags & 0x4 /* 000000000100 */) != 0
				) {
			sstatey[4] = 2;
		}

		if ((sflags & 0x20 /* 000000100000 */) != 0
				) {
			sstatey[6] = 2;
		}

		if ((sflags & 0x40 /* 000001000000 */) != 0
				) {
			sstatey[8] = 2;
		}

		if ((sflags & 0x100 /* 000100000000 */) != 0
				) {
			sstatey[5] = 2;
		}

	}

	/**
	 * Computes how long each timer state lasted between startTime and
	 * endTime, clamped to the length of that interval.
	 */
	public static void update(long startTime, long endTime) {

		// endTime - startTime must fit in an int. Every duration is clamped to 0..t.
		int t = (int) (endTime - startTime);
		int s;
		for (int i = 0; i < 10; i++) {
			s = sstatey[i];

			// State 0 counts nothing, 1 runs from scraspos to endTime, 2 covers the whole interval
			// and 3 runs from startTime to scraskon. Any other state keeps its previous duration
			// before clamping.
			switch (s) {
				case 0:                   
					sczastrw[i] = 0;
					break;
				case 1:
					sczastrw[i] = (int) (endTime - scraspos[i]);
					break;
				case 2:
					sczastrw[i] = t;
					break;
				case 3:
					sczastrw[i] = (int) (scraskon[i] - startTime);
					break;
			}
			if (sczastrw[i] > t) {
				sczastrw[i] = t;
			}
			if (sczastrw[i] < 0) {
				sczastrw[i] = 0;
			}
		}
	}
}
