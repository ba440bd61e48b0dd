package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The PixelImage class wraps and manages
 * on-the-fly raw pixel image data
 */
public final class PixelImage {

    public int[] pixels;
	public int width;
	public int height;

	/**
	 *  Loads a PixelImage object from a specified file
	 */
	public PixelImage(String path) throws Exception {
		Image image = Image.createImage(path);

		width = image.getWidth();
		height = image.getHeight();

		// In a new object pixels is always null, so this always allocates width*height ints, e.g.
		// 4096 for a 64x64 image.
		if (pixels == null || pixels.length != width * height) {
			pixels = null;
			pixels = new int[width * height];
		}

		SpriteDrawer.getRgb(image, pixels, 0, width, 0, 0, width, height);
		System.gc();

	}

}
