/*
 * Holds a width-by-height pixel buffer with a parallel per-pixel byte buffer, a clip rectangle and
 * one-row fill patterns. setFill must run before fillRows, which copies only the byte pattern and
 * does nothing until one is set.
 */
package unnamed;

public final class Framebuffer {

	public int[] pixels;
	public byte[] alphas;
	public int width, height;
	private int[] pixelFill;
	private byte[] alphaFill;
	
	public int clipX1, clipY1, clipX2, clipY2;
	
	public Framebuffer(final int width, final int height) {
		this.pixels = new int[width*height];
		this.alphas = new byte[width*height];
		this.width  = width;
		this.height = height;
		setClip(0, 0, width, height);
	} 
	
	public final void setClip(int x, int y, int width, int height) {
		// A negative width or height puts the rectangle left of or above (x, y); e.g. x=10,
		// width=-4 gives clipX1=6, clipX2=10.
		if (width >= 0) { clipX1 = x; clipX2 = x + width; }
		else { clipX2 = x; clipX1 = x + width; }
		if (height >= 0) { clipY1 = y; clipY2 = y + height; }
		else { clipY2 = y; clipY1 = y + height; }
		if (clipX1 < 0) clipX1 = 0;
		if (clipY1 < 0) clipY1 = 0;
		// Far edges are clamped to width-1 and height-1.
		if (clipX2 >= this.width) clipX2 = this.width - 1;
		if (clipY2 >= this.height) clipY2 = this.height - 1;
	}
	
	public final void setFill(int pixelFill, byte alphaFill) {
		// A negative value leaves that fill row as it was.
		if (pixelFill >= 0) {
			if (this.pixelFill == null) this.pixelFill = new int[width];
			for (int i = 0; i < width; i++)
				this.pixelFill[i] = pixelFill;
		}
		if (alphaFill >= 0) {
			if (this.alphaFill == null) this.alphaFill = new byte[width];
			for (int i = 0; i < width; i++)
				this.alphaFill[i] = alphaFill;
		}
	}
	
	public final void fillRows(int y1, int y2) {
		if (alphaFill == null) return;
		// row is the buffer index where row y1 starts; y2 is exclusive.
		int row = y1*width;
		for (int r = y1; r < y2; r++) {
			System.arraycopy(alphaFill, 0, alphas, row, width);
			row += width;
		}
	}
	
}
