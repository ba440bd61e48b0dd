/*
 * Holds the game's images as static fields so all screens share one copy. The constructor loads
 * the images used everywhere: the background, the 13-cell digit strip and the symbol strip, and it
 * works out the cell sizes. manageImages swaps two groups so only one is held at a time. Numbers
 * 20 and 101 free the menu images and load the cockpit images, through Cockpit.loadImages, plus
 * the HUD images; 10, 12 and 15 do the reverse. drawTime and drawSymbol cut cells out of the
 * strips, and drawBackground pads the background down to the screen height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameImages {

	public static boolean menuLoaded;
	public static boolean hudLoaded;
	public static boolean kokpitLoaded;
	public static Image kokpitBase;
	public static Image kokpitTop;
	public static Image kokpitSide;
	public static Image[] kokpitFrames;
	public static Image odometer;
	public static Image leftArrow;
	public static Image rightArrow;
	public static Image downArrow;
	public static Image digits;
	public static Image locked;
	public static Image background;
	public static Image carMenu;
	public static Image[] cars;
	public static int digitWidth;
	public static int digitHeight;
	public static Image symbols;
	public static Image wrong;
	public static Image outRoad;
	public static Image timeUp;
	public static Image completed;
	public static Image check;
	public static Image[] countdown;
	public static int symbolWidth;
	public static int symbolHeight;
	/**
	 * Number of cells in the symbol strip; symbolWidth is the strip width divided by it.
	 */
	public static int symbolCount = 7;
	/**
	 * Pixel advances in drawTime after a digit, a separator and the sign cell.
	 */
	public static int digitAdvance = 9;
	public static int colonWidth = 9;
	public static int signWidth = 9;

	public GameImages() {
		try {
			menuLoaded = false;
			hudLoaded = false;
			kokpitLoaded = false;
			countdown = new Image[4];
			cars = new Image[3];

			background = Image.createImage("/background.jpg");
			digits = Image.createImage("/cyfry.png");
			// The digit strip has 13 equal cells: 0-9 are digits, 10 is the separator, 11 is drawn
			// for sign 1, and 12 for sign -1 and as filler.
			digitWidth = digits.getWidth() / 13;
			digitHeight = digits.getHeight();
			symbols = Image.createImage("/symbols.png");
			symbolWidth = symbols.getWidth() / symbolCount;
			symbolHeight = symbols.getHeight();
			check = Image.createImage("/check.png");
		} catch (Exception e) {
			// A failure is only reported; the fields after the failing load stay null.
			GameUtil.reportError(e, "Image Loading Error");
		}

	}

	public static void manageImages(int num) {
		// Each group loads only while its flag is false, so repeated calls reload nothing.
		if (num == 20 || num == 101) {
			if (menuLoaded) {
				leftArrow = null;
				rightArrow = null;
				downArrow = null;
				carMenu = null;
				for (int i = 0; i < 3; i++) cars[i] = null;
				locked = null;
				menuLoaded = false;
			}
			// Collects garbage after dropping the menu images, so their memory is free before the
			// race group loads.
			System.gc();
			try {
				if (!kokpitLoaded) {
					// Uses Cockpit.carType, so the Cockpit for the current car must exist first.
					// If this throws, kokpitLoaded stays false, the HUD images are skipped too,
					// and a later call retries both.
					Cockpit.loadImages();
					kokpitLoaded = true;
				}
				if (!hudLoaded) {
					odometer = Image.createImage("/licznik.png");
					wrong = Image.createImage("/wrong.png");
					outRoad = Image.createImage("/outRoad.png");
					timeUp = Image.createImage("/timeUp.png");
					completed = Image.createImage("/completed.png");
					countdown[0] = Image.createImage("/One.png");
					countdown[1] = Image.createImage("/Two.png");
					countdown[2] = Image.createImage("/Three.png");
					countdown[3] = Image.createImage("/Go.png");
					hudLoaded = true;
				}
			} catch (Exception e) {
				GameUtil.reportError(e, "Kokpit images");
			}
		}
		if (num == 10 || num == 12 || num == 15) {
			if (kokpitLoaded) {
				kokpitBase = null;
				kokpitTop = null;
				kokpitSide = null;
				// Only the elements are cleared; the array itself, created by loadImages, is kept.
				for (int i = 0; i < kokpitFrames.length; i++) kokpitFrames[i] = null;
				kokpitLoaded = false;
			}
			if (hudLoaded) {
				odometer = null;
				wrong = null;
				outRoad = null;
				timeUp = null;
				completed = null;
				countdown[0] = null;
				countdown[1] = null;
				countdown[2] = null;
				countdown[3] = null;
				hudLoaded = false;
			}
			System.gc();
			if (menuLoaded) return;
			try {
				leftArrow = Image.createImage("/left.png");
				rightArrow = Image.createImage("/right.png");
				downArrow = Image.createImage("/down.png");
				// The car menu picture is optional; a missing one leaves carMenu null without
				// failing the group.
				try {
					carMenu = Image.createImage("/carMenu.jpg");
				} catch (Exception e) {
					carMenu = null;
				}
				for (int i = 0; i < 3; i++) cars[i] = Image.createImage("/car" + i + ".png");
				locked = Image.createImage("/locked.png");
			} catch (Exception e) {
				// On failure menuLoaded stays false, so the next call loads the whole group again.
				GameUtil.reportError(e, "Menu images");
				return;
			}
			menuLoaded = true;
		}

	}

	public static void drawSymbol(Graphics g, int symbol, int x, int y, int anchor) {
		// Symbol n starts at x = n * symbolWidth in the strip.
		SpriteDrawer.drawRegion(g, symbols, symbol * symbolWidth, 0, symbolWidth,
				symbolHeight, 0, x, y, anchor);
	}

	/**
	 * Draws a millisecond time as minutes, seconds and hundredths separated by cell 10. Sign -2
	 * omits the sign cell, 0 reserves a blank one, and 1 and -1 draw cells 11 and 12. Unless sign
	 * is -2, a negative time is made positive and flips the sign. The anchor is applied by hand
	 * using the measured width.
	 */
	public static void drawTime(Graphics g, int time, int sign, int x, int y,
			int anchor) {
		int minSym0 = 0;
		int minSym1 = 12;

		int secSym0 = 12;
		int secSym1 = 12;
		int dSecSym0 = 12;
		int dSecSym1 = 12;

		if ((sign != -2) && (time < 0)) {
			time = -time;
			sign = -sign;
		}

		// With sign -2 and a time of 0 or less, the fields keep their defaults: cell 12 everywhere
		// and no tens-of-minutes digit.
		if (time > 0 || sign != -2) {
			int i;
			// Example: 83450 gives 1 minute, 23 seconds and 450 ms, shown as hundredths 45, so the
			// cells read 1, 23, 45.
			int minutes = time / 60000;
			time -= minutes * 60000;
			i = minutes / 10;

			minutes %= 10;
			minSym0 = i;
			minSym1 = minutes;

			minutes = time / 1000;
			time -= minutes * 1000;
			i = minutes / 10;
			minutes %= 10;
			secSym0 = i;
			secSym1 = minutes;

			minutes = time / 10;
			i = minutes / 10;
			minutes %= 10;
			dSecSym0 = i;
			dSecSym1 = minutes;
		}

		// Five digit cells and two separators give 5 * 9 + 2 * 9 = 63 pixels with the default
		// advances, plus 9 for a sign cell and 9 for a tens-of-minutes digit.
		int width = (digitAdvance * 5 + colonWidth * 2);
		if (sign != -2) width += signWidth;
		if (minSym0 > 0) width += digitAdvance;

		// The cells are then drawn top-left.
		if ((anchor & Graphics.HCENTER) != 0) x -= width >> 1;
		if ((anchor & Graphics.RIGHT) != 0) x -= width;

		if ((anchor & Graphics.VCENTER) != 0) y -= digitHeight >> 1;
		if ((anchor & Graphics.BOTTOM) != 0) y -= digitHeight;

		y += 2;
		if (sign != -2) {
			if (sign == -1) SpriteDrawer.drawRegion(g, digits, 12 * digitWidth, 0,
					digitWidth, digitHeight, 0, x, y, 20);
			if (sign == 1) SpriteDrawer.drawRegion(g, digits, 11 * digitWidth, 0,
					digitWidth, digitHeight, 0, x, y, 20);
			x += signWidth;
		}
		if (minSym0 > 0) {
			SpriteDrawer.drawRegion(g, digits, minSym0 * digitWidth, 0, digitWidth,
					digitHeight, 0, x, y, 20);
			x += digitAdvance;
		}
		SpriteDrawer.drawRegion(g, digits, minSym1 * digitWidth, 0, digitWidth,
				digitHeight, 0, x, y, 20);
		x += digitAdvance;
		SpriteDrawer.drawRegion(g, digits, 10 * digitWidth, 0, digitWidth,
				digitHeight, 0, x, y, 20);
		x += colonWidth;
		SpriteDrawer.drawRegion(g, digits, secSym0 * digitWidth, 0, digitWidth,
				digitHeight, 0, x, y, 20);
		x += digitAdvance;
		SpriteDrawer.drawRegion(g, digits, secSym1 * digitWidth, 0, digitWidth,
				digitHeight, 0, x, y, 20);
		x += digitAdvance;
		SpriteDrawer.drawRegion(g, digits, 10 * digitWidth, 0, digitWidth,
				digitHeight, 0, x, y, 20);
		x += colonWidth;
		SpriteDrawer.drawRegion(g, digits, dSecSym0 * digitWidth, 0, digitWidth,
				digitHeight, 0, x, y, 20);
		x += digitAdvance;
		SpriteDrawer.drawRegion(g, digits, dSecSym1 * digitWidth, 0, digitWidth,
				digitHeight, 0, x, y, 20);
	}

	public static void drawBackground(Graphics g) {
		g.drawImage(background, 0, 0, 20);
		// When the background is shorter than the screen, the rest is filled with flat grey, and
		// the previous colour is restored afterwards.
		if (background.getHeight() < RaceCanvas.screenHeight) {
			int prev = g.getColor();
			g.setColor(0xb0b4b7);
			g.fillRect(0, GameImages.background.getHeight(),
					RaceCanvas.screenWidth, RaceCanvas.screenHeight
							- GameImages.background.getHeight());
			g.setColor(prev);

		}
	}
}
