package root;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameUtil;
import unnamed.RaceCanvas;

public class MyMidlet extends MIDlet implements CommandListener, Runnable {

	public RaceCanvas game;
	
	/**
	 * Holds the text "null" only until loadProperties runs. After that it is whatever
	 * getAppProperty returns, which is null when the Wap-String attribute is absent.
	 */
	public static String wapString = "null";
	public static String[] priceString, codeString, numberString;
	public static boolean isOperatorLogo = true;


	public MyMidlet() {
		// Runs outside the try and catches its own errors, so a bad attribute never stops game
		// creation. Absent attributes leave their arrays null.
		loadProperties();
		try {
			// initialize the game utilities
			GameUtil.init(this, Display.getDisplay(this));

			// create a new game instance
			game = createGame();

			// show the game on the display
			GameUtil.setScreen(game);
			game.repaint();

			(new Thread(this)).start();

		} catch (Exception e) {
			// Shows the error form and blocks every later setScreen call.
			GameUtil.reportError(e, "MIDletGame.<init>");
		}
	}


	public void loadProperties() {
		String str;
		try {
			if (getAppProperty("Code-String") != null) {
				str = getAppProperty("Code-String");
				codeString = split(str);
			}
			if (getAppProperty("Number-String") != null) {
				str = getAppProperty("Number-String");
				numberString = split(str);
			}
			if (getAppProperty("Price-String") != null) {
				str = getAppProperty("Price-String");
				priceString = split(str);
			}
			wapString = getAppProperty("Wap-String");
			
		} catch (Exception e) {
			System.out.println("Blad ladowania properties");
		}

	}

	/**
	 * Splits on ';' and keeps empty items. "a;;b" gives 3 items, "a;" gives "a" and "", and an
	 * empty string gives one empty item.
	 */
	private static String[] split(String original) {
		String delimiter=";";
		// Split the string into an array of Strings
		// NOTE: the delimiter is a string.
		int count=0, start=0;
		// This first pass only counts: one item per delimiter, plus one.
		for (int end=0; end>=0; count++) {
			end = original.indexOf(delimiter, start);
			start = end + delimiter.length();
		}
		String[] itemStrings = new String[count];
		count=0;
		start=0;
		int end;
		for (; (end = original.indexOf(delimiter, start))!=-1; count++) {
			itemStrings[count] = original.substring(start, end);
			start = end + 1;
		}
		// The loop above only exits with end at -1, so the trailing segment is always stored.
		if(end == -1)
		{
			itemStrings[count] = original.substring(start);
		}				
		return itemStrings;
	}

	/**
	 * Called when the MIDlet is started.
	 */
	public void startApp() {
		// The game loop starts here, not in the constructor: MicroEmulator finds the game's
		// images only once the MIDlet has been started. Later calls find it running or ended.
		if (game != null && game.startupStage == 1 && !game.gameThread.isAlive()) {
			game.gameThread.start();
		}
	}

	/**
	 * Called to signal the MIDlet to enter the Paused state.
	 */
	public void pauseApp() {
		// notify the game that it should stop updating itself
		if(game != null) {
			game.pause();
		}
	}

	/**
	 * Called to signal the MIDlet to terminate.
	 */
	public void destroyApp(boolean unconditional) {
		// notify the game that it should stop its processing
		if(game != null) {
			// game stays null if the constructor failed before createGame returned.
			game.stop();
		}
	}

	/**
	 * Ignores all commands.
	 */
	public final void commandAction(Command c, Displayable d) {

	}

	/** Shows the game screen again */
	public final void screenCompleted() {
		GameUtil.setScreen(game);
	}

	/** Creates the main game panel */
	public final RaceCanvas createGame() throws Exception {
		return new RaceCanvas(this);
	}

	public final void run() {
	}

	public void openUrl(String l) {//otwieranie strony internetowej
		try {
			// A failed request is only logged, and the caller is not told.
			platformRequest(l);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("Blad w open url " + l);
		}



	}

}
