/*
 * Draws a top-down map screen of the race terrain. The constructor copies the grid size and shared
 * pixel buffer from RaceCanvas and builds a 256-entry colour table. drawTiles colours the signed
 * height grid in 16-cell blocks, each cell enlarged to 2x2 pixels, and draw overlays the car
 * marker, heading line and view cone at positions scaled down by shift. syncPosition must run
 * before draw for it to show the car's latest position, and handleKey either leaves the map or
 * opens a menu.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MapRenderer {

	public MapRenderer(RaceCanvas g) {
		game = g;
		pixels = RaceCanvas.viewport.pixels;
		mapBits = 16 + RaceCanvas.terrain.patchShift;
		cols = RaceCanvas.terrain.width;
		rows = RaceCanvas.terrain.depth;
		// Since unit is 1, shift is 15 plus patchShift. toScreenX and toScreenY read this static,
		// so a MapRenderer must be built before they give map coordinates.
		shift = mapBits - unit;
		int gradient[][] = {{84, 37, 120, 0},
			{174, 76, 120, 48},
			{220, 139, 187, 127},
			{84, 37, 0, 128},
			{174, 76, 0, 176},
			{220, 139, 67, 256}
		};
		lut = SpriteDrawer.interpolatePalette(gradient, 256);
		// Heights are signed bytes looked up at height + 128, so entry 128 stands for height zero
		// and is drawn with colour 0.
		lut[128] = 0;
	}

	public final void handleKey() {
		int action = game.keyAction;
		if (game.keyConsumed || action == 0) {
			return;
		}
		switch (action) {
			default:
				break;

			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				game.setScreen(20);
				game.resetInput();
				return;

			case -7:
				game.openMenu(0, 0);
				break;
		}
	}

	public final void syncPosition() {
		posX = RaceCanvas.car.posX;
		posY = RaceCanvas.car.posY;
		heading = RaceCanvas.car.heading;
	}

	public final void draw(Graphics g) {
		GameImages.drawBackground(g);
		g.setColor(0xffffff);
		g.drawString(game.trackNames[game.currentTrack] + " - MAP", RaceCanvas.centerX, 6, 17);
		drawTiles(g);
		
		int carX = toScreenX(posX);
		int carY = toScreenY(posY);

		int sinL = Trig.sin(heading - FOV);
		int cosL = Trig.cos(heading - FOV);
		int sinR = Trig.sin(heading + FOV);
		int cosR = Trig.cos(heading + FOV);
		
		int sinH = Trig.sin(heading);
		int cosH = Trig.cos(heading);

		// Sine and cosine are scaled by 1024, so >> 13 divides by 8192. At heading 0 the tip is
		// 1024 * 120 >> 13 = 15 pixels right of the car, and the cone ends reach 70 * 1024 >> 13 =
		// 8 pixels; y is subtracted because screen y grows downward.
		int headX = carX + ((cosH * COS_LENGTH) >> 13);
		int headY = carY - ((sinH * COS_LENGTH) >> 13);
		
		// Samochod
		g.setColor(0xffee77);
		g.fillRect(carX-1, carY-1, 3, 3);
		g.drawLine(carX, carY, headX, headY);

		// FOV
		int fovLX = carX + ((cosL * FOV_LENGTH) >> 13);
		int fovLY = carY - ((sinL * FOV_LENGTH) >> 13);
		
		int fovRX = carX + ((cosR * FOV_LENGTH) >> 13);
		int fovRY = carY - ((sinR * FOV_LENGTH) >> 13);
		
		// The cone edges join the heading tip rather than the car itself.
		g.drawLine(fovLX, fovLY, headX, headY);
		g.drawLine(fovRX, fovRY, headX, headY);

		

		MenuScreen.drawSoftKeys(g, 0, 2);
	}

	private static int toScreenX(int x) {
		return VIEWPORTX + (x >> shift);
	}

	private static int toScreenY(int z) {
		return VIEWPORTY + (z >> shift);
	}

	private void drawTiles(Graphics g) {
		int level = 0;
		byte[] data = RaceCanvas.terrain.heights;
		for (int blockY = 0; blockY < 4; blockY++) {

			int localStartY = blockY * TILE_SIZE;
			int localEndY = localStartY + TILE_SIZE;
			// Clamping the end to one below the grid size keeps baseIndex + 1 and baseIndex + cols
			// inside the height array.
			if (localEndY >= rows) {
				localEndY = rows - 1;
			}
			int imageHeight = localEndY - localStartY;
			imageHeight *= 2;

			for (int blockX = 0; blockX < 4; blockX++) {
				int localStartX = blockX * TILE_SIZE;
				int localEndX = localStartX + TILE_SIZE;
				if (localEndX >= cols) {
					localEndX = cols - 1;
				}

				int imageWidth = localEndX - localStartX;

				imageWidth *= 2;
				if (imageHeight > 0 && imageWidth > 0) {
					int writeIndex = 0;
					// Translate terrain data to pixel rgb values
					for (int y = localStartY; y < localEndY; y++) {

						int baseIndex = (localStartX + y * cols);

						for (int x = localStartX; x < localEndX;) {

							// Each cell yields a 2x2 pixel square: its own height, its average
							// with the right neighbour, with the one below, and of all four.
							pixels[writeIndex] = lut[data[baseIndex] + 128];
							pixels[writeIndex + 1] = lut[(data[baseIndex] + data[baseIndex + 1] >> 1) + 128];

							pixels[writeIndex + imageWidth] = lut[(data[baseIndex] + data[baseIndex + cols] >> 1) + 128];
							pixels[writeIndex + imageWidth + 1] = lut[(data[baseIndex] + data[baseIndex + 1] + data[baseIndex + cols] + data[baseIndex + cols + 1] >> 2) + 128];
							baseIndex++;

							writeIndex += 2;
							x++;

						}

						// Skips the lower pixel row, which was already written alongside the upper
						// one.
						writeIndex += imageWidth;
					}

					// Draw pixels at current position (image is upscaled twice in both directions)
					SpriteDrawer.drawRgb(g, pixels, 0, imageWidth, VIEWPORTX + (blockX * 32), VIEWPORTY + (blockY * 32), imageWidth, imageHeight, false);
				}
			}
		}
	}
	public RaceCanvas game;

	public static int[] pixels;

	public int[] lut;
	public int posX;
	public int posY;
	public int heading;
	public static int unit = 1;
	public static int shift;

	public int mapBits;
	public int cols;
	public int rows;
	private static final int TILE_SIZE = 0x10;
	
	private static final int FOV = 20 ;
	private static final int FOV_LENGTH = 70 ;
	private static final int COS_LENGTH = 120 ;
	
	private static final int VIEWPORTX = 56 ;
	private static final int VIEWPORTY = 100 ;
}
