package unnamed;

import java.io.DataInputStream;

public final class Sprite {
	public byte pixels[];
	public byte pixelData[];
	public byte paletteLength;
	public int palette[];
	public int width, height;
	
/**
 * Object constructor. Initiates the object using given data. 
 * Format of the stream is: (2b) width, (2b) height, run-length encoded pixels,
 * optionally followed by the palette.
 */
	public Sprite (final DataInputStream in, boolean isPaletted, int bitSpace) {
		load(in, bitSpace);
		if (isPaletted) loadImageTable(in);
	}

/**
 * Sets images color palette table from color table,
 * each color defined by 1 int element: 0x00RRGGBB
 * @param length
 * Color table length.
 * @param table
 * Color table as int array
 */
	public final void setPalette (int length, int[] table) {
		paletteLength = (byte) length;
		this.palette = table;
	}

/**
 * Reads run-length encoded image data from given data stream.
 * Each run byte holds its length in the upper bitSpace bits and its palette index
 * in the remaining bits; when the upper bits are zero, the run length is taken
 * from the separate length buffer that follows. After loading, pixels holds the
 * palette index and pixelData the length of each run.
 * 
 * @param in	Data stream from which the data will be read.
 * @param bitSpace	Number of upper bits holding an inline run length, or -1 to read it from the stream.
 */

	private void load(final DataInputStream in, int bitSpace) {
		// On any read error the failure is reported and the sprite keeps whatever was loaded
		// before the error.
		try {
			width = in.readShort();
			height = in.readShort();
			if (bitSpace == -1) bitSpace = in.readByte();
			// With bitSpace 3, bitsMask is 31 (the low 5 bits, the palette index), cMask is 0xE0
			// (the upper 3 bits, the inline length) and bitsToDir is 8.
			int bitsMask = (1 << (8 - bitSpace)) - 1;
			int cMask = (1 << bitSpace) - 1 << (8 - bitSpace);
			int bitsToDir = 1 << bitSpace;
			short buff_w = in.readShort();
			short buff_cw = in.readShort();
			pixels = new byte[buff_w];
			pixelData = new byte[buff_w];
			for (int b = buff_w, r; b > 0; b -= r) {
				r = in.read(pixels, buff_w - b, b);
			}
			for (int b = buff_cw, r; b > 0; b -= r) {
				// The separate lengths are read into the tail of pixelData, starting at buff_w -
				// buff_cw. counter walks that tail while i overwrites from the front, so the
				// writes stay behind counter as long as buff_cw equals the number of runs with
				// zero upper bits.
				r = in.read(pixelData, buff_w - b, b);
			}
			int counter = buff_w - buff_cw;
			byte colorDir;
			for (int i = 0; i < buff_w; i++) {
				if ((pixels[i] & cMask) != 0) {
					colorDir = (byte) (pixels[i] >> (8 - bitSpace));
					if (colorDir < 0) colorDir = (byte) (bitsToDir + colorDir);
					pixels[i] &= bitsMask;
				} else
					colorDir = pixelData[counter++];
				pixelData[i] = colorDir;
			}
		} catch (Exception ex) {
			GameUtil.reportError(ex, "L1");
		}
	}

/**
 * Loads data of image table palette.
 * Each color is stored as a short with 4 bits per channel: 0x0RGB.
 */
	private void loadImageTable(final DataInputStream in) {
		try {
			// The length is a signed byte, so a stored count above 127 reads as negative. The
			// array allocation then fails and the error is reported.
			paletteLength = in.readByte();
			palette = new int[paletteLength];
			for (int i = 0; i < paletteLength; i++) {
				short buff_rgb = in.readShort();
				// Each 4-bit channel becomes the high nibble of its byte; 0xF80 becomes 0xF08000.
				// Alpha stays zero here, and drawScaled adds it when building its shade table.
				palette[i] = ((buff_rgb & 0xF00) << 12) + ((buff_rgb & 0x0F0) << 8) + ((buff_rgb & 0x00F) << 4);
			}
			
		} catch (Exception ex) {
			GameUtil.reportError(ex, "loadImageTable");
		}
	}

/**
 * Draws the sprite scaled to width x height into the framebuffer. A pixel is written
 * only where the stored depth is not lower than anim; colors are blended toward
 * shadow by intens (65536 = full shadow).
 */
	public final void drawScaled(final Framebuffer g, final int l, int x, int y, final int width, final int height, final int anim, final int shadow, final int intens) throws Exception
	{
		int[] buffer = g.pixels;
		byte[] buff = g.alphas;
		int w_max = g.width;
		
		byte tAnim = (byte)anim;
		
		x -= l*w_max; 
		int rowStart = y >= g.clipY1 ? 0 : g.clipY1 - y;
		int rowEnd = y < g.clipY2 - height ? height : g.clipY2 - y;
		if (rowEnd - rowStart <= 0) return;
		int colStart = x >= g.clipX1 ? 0 : g.clipX1 - x;
		int colEnd = x <= g.clipX2 - width ? width : g.clipX2 - x + 1;
		if (colEnd - colStart <= 0) return;
			
		int resolution_x, resolution_y;
		// Source pixels per screen pixel in 16.16; drawing a 32-wide sprite at width 64 gives
		// 32768, half a source pixel per column.
		resolution_x = (this.width << 16) / width;
		resolution_y = (this.height << 16) / height;
		
		int ch = 0;
		// Maps each screen row to its source row.
		int[] imLUT = new int[height];
		for (int itr = 0; itr < height; itr++) {
			imLUT[itr] = ch >> 16;
			ch += resolution_y;
		}
		
		// pixelData holds run lengths, pixels the palette index of each run
		int runIndex = 0;
		// runEnd is the cumulative end of the current run in 16.16 over the whole image, read row
		// by row. runIndex only moves forward, so rows must be drawn top to bottom.
		int runEnd = pixelData[runIndex++] << 16;

		// Palette blended toward shadow, rebuilt on every call.
		int[] shade = new int[paletteLength];
		int sr = (shadow & 0xFF0000) >> 16;
		int sg = (shadow & 0x00FF00) >> 8;
		int sb = (shadow & 0x0000FF);
		int ir, ig, ib;
		int lightness = intens > 65536 ? 65536 : intens;
		int antiL = 65536 - lightness;
		for (int i = 0 ; i < paletteLength ; i++) {
			ir = (palette[i] & 0xFF0000) >> 16;
			ig = (palette[i] & 0x00FF00) >> 8;
			ib = (palette[i] & 0x0000FF);
			shade[i] = 0xFF000000 |
				(((ir * antiL + sr * lightness) >> 16) << 16 ) +
				(((ig * antiL + sg * lightness) >> 16) << 8 ) +
				((ib * antiL + sb * lightness) >> 16);
		}

		// At or below source size, every screen row shows its own source row. Enlarged sprites
		// take the other branch, which repeats a source row over the screen rows that share it.
		if (resolution_y >= 65536) {
			for (int row = rowStart; row < rowEnd; row++) {
				// Starts one pixel before the first column because it is incremented before each
				// write.
				int offset = x + colStart + (y + row) * w_max - 1;
				// 16.16 linear position of the first visible column within the decoded image.
				int scount = (imLUT[row] * this.width << 16) + colStart * resolution_x;
				for (; scount >= runEnd; runEnd += pixelData[runIndex++] << 16);
				byte color = pixels[runIndex - 1];
				int col = colStart;
				while (col < colEnd) {
					if (scount >= runEnd) { runEnd += pixelData[runIndex] << 16; color = pixels[runIndex++]; }
					// Palette index 0 is transparent and is never drawn.
					if (color == 0) {
						// transparent run: skip to the first column at or past its end
						int skip = (runEnd - scount + resolution_x - 1) / resolution_x;
						col += skip;
						offset += skip;
						scount += skip * resolution_x;
					}
					// Bytes above 127 are negative and are brought back to 128..255.
					int chch = shade[color < 0 ? color + 256 : color];
					for (; scount < runEnd && col++ < colEnd; scount += resolution_x) {
						offset++;
						// The depth test passes only where the stored value is not below anim, and
						// a drawn pixel takes anim as its new value.
						if (buff[offset] >= anim) {
							buffer[offset] = chch;
							buff[offset] = tAnim;
						}
					}
				}
			}
		} else {
			int row = rowStart;
			while (row < rowEnd) {
				int offset = x + colStart + (y + row) * w_max - 1;
				int scount = (imLUT[row] * this.width << 16) + colStart * resolution_x;
				int srcRow = imLUT[row++];
				// number of screen rows that show the same source row
				int lines = 1;
				for (; row < rowEnd && imLUT[row] == srcRow; row++) lines++;
				for (; scount >= runEnd; runEnd += pixelData[runIndex++] << 16);
				byte color = pixels[runIndex - 1];
				int col = colStart;
				if (lines == 1) {
					while (col < colEnd) {
						if (scount >= runEnd) { runEnd += pixelData[runIndex] << 16; color = pixels[runIndex++]; }
						if (color == 0) {
							int skip = (runEnd - scount + resolution_x - 1) / resolution_x;
							col += skip;
							offset += skip;
							scount += skip * resolution_x;
						}
						int chch = shade[color < 0 ? color + 256 : color];
						for (; scount < runEnd && col++ < colEnd; scount += resolution_x) {
							offset++;
							if (buff[offset] >= anim) {
								buffer[offset] = chch;
								buff[offset] = tAnim;
							}
						}
					}
					continue;
				}
				// Two-line and general cases write the same colors to each repeated row, stepping
				// by w_max.
				if (lines == 2) {
					int offset2 = offset + w_max;
					while (col < colEnd) {
						if (scount >= runEnd) { runEnd += pixelData[runIndex] << 16; color = pixels[runIndex++]; }
						if (color == 0) {
							int skip = (runEnd - scount + resolution_x - 1) / resolution_x;
							col += skip;
							offset += skip;
							offset2 += skip;
							scount += skip * resolution_x;
						}
						int chch = shade[color < 0 ? color + 256 : color];
						for (; scount < runEnd && col++ < colEnd; scount += resolution_x) {
							offset++;
							if (buff[offset] >= anim) {
								buffer[offset] = chch;
								buff[offset] = tAnim;
							}
							offset2++;
							if (buff[offset2] >= anim) {
								buffer[offset2] = chch;
								buff[offset2] = tAnim;
							}
						}
					}
					continue;
				}
				while (col < colEnd) {
					if (scount >= runEnd) { runEnd += pixelData[runIndex] << 16; color = pixels[runIndex++]; }
					if (color == 0) {
						int skip = (runEnd - scount + resolution_x - 1) / resolution_x;
						col += skip;
						offset += skip;
						scount += skip * resolution_x;
					}
					int chch = shade[color < 0 ? color + 256 : color];
					for (; scount < runEnd && col++ < colEnd; scount += resolution_x) {
						offset++;
						int dst = offset;
						for (int n = lines; n > 0; n--) {
							if (buff[dst] >= anim) {
								buffer[dst] = chch;
								buff[dst] = tAnim;
							}
							dst += w_max;
						}
					}
				}
			}
		}
}

}
