package unnamed;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Screen;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import root.MyMidlet;

public final class GameUtil {

	/** Global random number generator */
	public static final Random random = new Random(System.currentTimeMillis());

	/** Display used for switching the active applet panels */
	private static Display display;

	/** Midlet that is running */
	private static MyMidlet midlet;

	/** Flag that indicates whether an error has occurred */
	private static boolean errorShown = false;

    private static final byte[] emptyBytes = new byte[0];

    /**
     * Stores are cached by name and stay open; this class never closes them.
     */
    private static Hashtable recordStores = new Hashtable();



	// ------------------------------------------------------------------------
	// Utility methods:
	// randomInt, randomRange, showMessage, showScreen,
	// drawLabel, reportError, init, setScreen

	/**Metoda generująca liczbę losową.*/
	public static int randomInt(int a) {
		int i;
		if (a == 0) {
			return 0;
		}
		// Shifting left then unsigned right clears the sign bit, so for a>0 the result is in
		// 0..a-1.
		i = (random.nextInt()) << 1;
		i = (i >>> 1); // clear the sign bit
		i %= a; //% - modulo (zwraca reszte)
		return i;
	}

	/**Metoda zdefiniowana do obliczeń dla liczb dodatnich i ujemnych.*/
	public static int randomRange(int a) {
		if (a == 0) {
			return 0;
		}
		// (x>>>1)<<1 makes the value even but keeps a sign bit, so the remainder by 2a is even in
		// -(2a-2)..2a-2. The >>1 then gives -(a-1)..a-1, e.g. -4..4 for a=5.
		return (((random.nextInt() >>> 1) << 1) % (a << 1) >> 1);
	}

	public static void setScreen(Displayable d) {
		// After reportError no screen change goes through, so the error form stays visible.
		if (!errorShown) {
			display.setCurrent(d);
		}
	}

	/**
	 * Displays the specified message using the specified title.
	 */
	private static void showMessage(String message, String title) {
		Form f = new Form(title);
		f.append(message);
		showScreen(f);
	}

	/**Metoda przekazująca nas do nowego ekranu.*/
	private static void showScreen(Screen screen) {
		screen.setCommandListener(midlet);
		setScreen(screen);
	}

	/*
	Shape:
	1 - round box
	2 - square box
	other - no box
	 */
	public static void drawLabel(Graphics g, String str, int posX, int posY, int colorText, int shape, int colorRect) {
		int width = 6 + g.getFont().stringWidth(str);
		int height = g.getFont().getHeight();
		g.setColor(colorRect);
		switch (shape) {
			case 1: {
				// The box is 6 pixels wider than the text and starts 2 pixels above it. Anchor 17
				// is HCENTER|TOP, so posX is the text center.
				g.fillRoundRect(posX - width / 2, posY - 2, width, height, 10, 6);
				break;
			}
			case 2: {
				g.fillRect((posX - width / 2), posY - 2, width, height);
				break;
			}
		}
		g.setColor(colorText);
		g.drawString(str, posX, posY, 17);
	}

	/**
	 * Shows an unexpected error and blocks further screen changes
	 */
	public static void reportError(Exception e, String where) {
		e.printStackTrace();
		String s = "Nieoczekiwany blad: " + e.toString() + " <" + where + ">";
		System.out.println(s);
		// Must run before errorShown is set, or setScreen would drop the error form too.
		showMessage(s, "OPIS BLEDU");
		errorShown = true;
	}

	// ------------------------------------------------------------------------
	// Initialization
	// ------------------------------------------------------------------------
	public static void init(MyMidlet midlet, Display display) {
		GameUtil.display = display;
		GameUtil.midlet = midlet;
	}

	public static final byte[] readRecord(String name) {
		byte record[] = null;

		try {
			RecordStore recordStore = (RecordStore) recordStores.get(name);

			// Passing true creates the store if it does not exist.
			if (recordStore == null) {
				recordStore = RecordStore.openRecordStore(name, true);
				recordStores.put(name, recordStore);
			}

			// retrieve the default record
			// (suppose the record is already created)
			record = recordStore.getRecord(1);
		}

		catch (Exception e) {
			// Any failure gives null, including a new store that has no record 1 yet.
			return null;
		}
		return record;
	}

	public static final void writeRecord(String name, byte[] data) { //zapisuje do loapsow

		// data must not be null, since its length is read first.
		writeRecordSized(name, data, data.length);
	}

	private static void writeRecordSized(String name, byte[] data, int len) { //zapisuje do loapsow

		try {
			// write default bytes
			RecordStore recordStore = (RecordStore) recordStores.get(name);

			if (recordStore == null) {
				recordStore = RecordStore.openRecordStore(name, true);
				recordStores.put(name, recordStore);
			}

			// overwrite the first record, or add it if it does not exist yet
			try {
				// Only record 1 is used. On a new store addRecord assigns ID 1, so later reads
				// find it.
				recordStore.setRecord(1, data, 0, len);
			} catch (InvalidRecordIDException e) {
				recordStore.addRecord(data, 0, len);
			}

		} catch (RecordStoreFullException e) {
			reportError(e, "The storage memory is full. You must free memory and run application again. ");
		} catch (Exception e) {
			reportError(e, "writeBytesToRMS name=" + name + " " + len);
		}

	}

	/**
	 * Splits on c and keeps only the trimmed text after the last newline of each item, e.g.
	 * "a,b\nc" on ',' gives "a" and "c".
	 */
	public static String[] split(String original, char c) {
		int end = 0;
		int start = -1;
		int count = 0;
		while (end != -1) {
			end = original.indexOf(c, start + 1);
			start = end;
			count++;
		}

		String[] itemStrings = new String[count];
		start = -1;
		end = 0;
		count = 0;

		String temp = "";

		while (end != -1) {

			int correction = 1;

			if ((end = original.indexOf(c, start + correction)) == -1) {
				temp = original.substring(start + correction);
				temp = lastLine(temp);

				itemStrings[count] = temp;

			} else {
				temp = original.substring(start + correction, end);
				temp = lastLine(temp);
				itemStrings[count] = temp;
				start = end;
			}

			count++;
		}
		return itemStrings;
	}

	/**
	 * Returns the text after the last '\n', trimmed, or the whole string trimmed when there is
	 * none. Null in gives null.
	 */
	private static String lastLine(String s) {
		int lastLine = -1;
		int nl = 0;
		if (s == null) {
			return null;
		}

		while (nl != -1) {
			nl = s.indexOf('\n', lastLine + 1);
			if (nl != -1) {
				lastLine = nl;
			}
		}

		if (lastLine == -1) {
			lastLine = 0;
		} else {
			lastLine += 1;
		}

		String ret = s.substring(lastLine);
		ret = ret.trim();
		return ret;
	}

	public static int parseIntSafe(String s) {
		// Null or empty gives -1. Other non-numeric text throws NumberFormatException.
		if (s == null || s.compareTo("") == 0) {
			return -1;
		}
		return Integer.parseInt(s);
	}
}
