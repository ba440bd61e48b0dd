/*
 * Loads a tiled, paletted texture from a resource and builds shaded copies of its palette. The
 * stream holds tile size, column and row counts, each tile's bytes, then the palette as ints;
 * loading fails unless the stored tile size equals the requested one. tileAt wraps u and v with
 * masks, so tile addressing repeats correctly only when columns and rows are powers of two.
 */
package unnamed;

import java.io.DataInputStream;

public final class Texture {

	public int tileSize;
	public byte[][] tiles;
	public int width, columns, columnMask, rows, rowMask;
	public int paletteSize;
	public int[] palette;
	public int shades[][];
	
	public Texture(String path, int size) throws Exception {
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
		try {
			int bytesRead;
			tileSize = in.readByte();
			if (tileSize == size) {
				columns = in.readByte();
				columnMask = columns -1;
				rows = in.readByte();
				rowMask = rows -1;
				width = tileSize * columns;
				tiles = new byte[columns*rows][tileSize*tileSize];
				// read may return fewer bytes than asked, so each tile loops until full.
				for (int t = 0 ; t < columns*rows ; t++) 
					for (int b = tileSize*tileSize ; b > 0 ; b -= bytesRead)
						bytesRead = in.read(tiles[t], tileSize*tileSize - b, b);
				paletteSize = in.readShort();
				palette = new int[paletteSize];
				for (int p = 0 ; p < paletteSize ; p++)
					palette[p] = 0xFF000000 | in.readInt();
			} else
				throw new Exception("Texture 1");
		} finally {
			in.close();
		}
	}
	
	public final byte[] tileAt( int u, int v ) {
		return tiles[ (u & columnMask) + (v & rowMask)*columns ];
	}
	
	public final void buildShades( int[] color, int[] intens, int n ) {
		int i, j, r, g, b, ir, ig, ib, lightness, antiL;
		// shades[j] maps each palette index to its color blended for entry j.
		shades = new int[n][paletteSize];
		for (i = 0 ; i < paletteSize ; i++) {
			r = (palette[i] & 0xFF0000) >> 16;
			g = (palette[i] & 0x00FF00) >> 8;
			b = (palette[i] & 0x0000FF);
			for (j = 0 ; j < n; j++) {
				ir = (color[j] & 0xFF0000) >> 16;
				ig = (color[j] & 0x00FF00) >> 8;
				ib = (color[j] & 0x0000FF);
				// Blends toward color[j] by intens[j]/65536, capped at full; e.g. intens 32768
				// with red 200 and target red 0 gives 100.
				lightness = intens[j] > 65536 ? 65536 : intens[j];
				antiL = 65536 - lightness;
				shades[j][i] = 0xFF000000 |
					(((r * antiL + ir * lightness) >> 16) << 16 ) +
					(((g * antiL + ig * lightness) >> 16) << 8 ) +
					((b * antiL + ib * lightness) >> 16);
			}
		}
	}
	
}
