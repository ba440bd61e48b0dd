package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * The arrays have 11 slots, but resetFlags and update only touch indexes 0 to 9.
 */
public final class StateTimer {

	//Atrybuty klasy : -------------------------------------------------------------
	/**Zegar stanowy*/
	public static int[] states = new int[11];
	/**Czas trwania stanu*/
	public static int[] durations = new int[11];
	/**Czas początkowy*/
	public static long[] startTimes = new long[11];
	/**Czas końcowy*/
	public static long[] endTimes = new long[11];
	/**Flaga pierwszego uruchomienia*/
	public static boolean first = true;
	
	
	//Metody klasy : ----------------------------------------------------------------

	private static void resetFlags() //zerowanie stanow wszystkich timerow
	{
		for (int i = 0; i < 10; i++) {
			states[i] = 0;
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

		// Each set bit puts one timer in state 2, the full interval: up sets timer 2, left 4,
		// right 6, down 8 and fire 5.
		if ((sflags & GameCanvas.UP_PRESSED) != 0
				) {
			states[2] = 2;
		}

		if ((sflags & GameCanvas.LEFT_PRESSED) != 0
				) {
			states[4] = 2;
		}

		if ((sflags & GameCanvas.RIGHT_PRESSED) != 0
				) {
			states[6] = 2;
		}

		if ((sflags & GameCanvas.DOWN_PRESSED) != 0
				) {
			states[8] = 2;
		}

		if ((sflags & GameCanvas.FIRE_PRESSED) != 0
				) {
			states[5] = 2;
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
			s = states[i];

			// State 0 counts nothing, 1 runs from startTimes to endTime, 2 covers the whole interval
			// and 3 runs from startTime to endTimes. Any other state keeps its previous duration
			// before clamping.
			switch (s) {
				case 0:                   
					durations[i] = 0;
					break;
				case 1:
					durations[i] = (int) (endTime - startTimes[i]);
					break;
				case 2:
					durations[i] = t;
					break;
				case 3:
					durations[i] = (int) (endTimes[i] - startTime);
					break;
			}
			if (durations[i] > t) {
				durations[i] = t;
			}
			if (durations[i] < 0) {
				durations[i] = 0;
			}
		}
	}
}
