/*
 * Loads a layered sprite model from a resource: a bit depth, a layer count, then per layer a list
 * of views, each with an anchor offset and its Sprite data, and finally a palette. The palette is
 * applied to every Sprite only after all are read. The bounds array gives one angle per view,
 * which buildAngleLookup turns into a table. drawSprite uses that table to pick a view by angle,
 * scales it relative to the model's own zoom, and draws it through Sprite.drawScaled.
 */
package unnamed;

import java.io.DataInputStream;

public final class SpriteModel {
    public Sprite[][] segments;
    public short[][] offsetX;
    public short[][] offsetY;
    public int[] segmentCounts;
    public int layerCount;
    private int angleSteps;
    private int scale;
    private short[] angleBounds;
    private byte[] angleLookup;
    public int paletteSize;
    public int[] palette;

    public SpriteModel(String filename, short[] bounds, int zoom) throws Exception {
        angleBounds = bounds;
        scale = zoom;
        // Without bounds, every layer draws its first view whatever the angle.
        angleSteps = bounds == null ? 1 : bounds.length;
        buildAngleLookup();
        int bitDepth;
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(filename));
        try {
            bitDepth = dis.readByte();
            layerCount = dis.readByte();
            segmentCounts = new int[layerCount];
            segments = new Sprite[layerCount][];
            offsetX = new short[layerCount][];
            offsetY = new short[layerCount][];

            for (int layer = 0; layer < layerCount; layer++) {
                int count = dis.readByte();
                segmentCounts[layer] = count;
                segments[layer] = new Sprite[count];
                offsetX[layer] = new short[count];
                offsetY[layer] = new short[count];
                for (int seg = 0; seg < count; seg++) {
                    offsetX[layer][seg] = dis.readShort();
                    offsetY[layer][seg] = dis.readShort();
                    segments[layer][seg] = new Sprite(dis, false, bitDepth);
                }
            }

            paletteSize = dis.readByte();
            palette = new int[paletteSize];
            // Each colour is made fully opaque by setting its alpha byte.
            for (int j = 0; j < paletteSize; j++) palette[j] = 0xff000000 | dis.readInt();
        } finally {
            // The stream is closed even when reading fails, and the exception still leaves the
            // constructor.
            dis.close();
        }

        for (int layer = layerCount - 1; layer >= 0; layer--) {
            for (int seg = segmentCounts[layer] - 1; seg >= 0; seg--) segments[layer][seg].setPalette(paletteSize, palette);
        }

    }

    // maps an angle (in 4-degree steps) to the nearest sprite index
    private void buildAngleLookup() {
        if (angleSteps <= 1) return;
        angleLookup = new byte[91];
        // Each boundary is the midpoint of neighbouring bounds divided by 4 (>> 3), matching the
        // table's 4-degree steps. With bounds {0, 40, 90}, entries 0..5 pick view 0 and entries
        // 6..16 view 1; from 17 on the boundary becomes 400, so every later entry picks view 2.
        int boundary = angleBounds[0] + angleBounds[1] >> 3;
        int idx = 0;
        for (int j = 0; j <= 90; j++) {
            if (j > boundary) boundary = (++idx) >= angleSteps - 1 ? 400 : angleBounds[idx] + angleBounds[idx + 1] >> 3;
            angleLookup[j] = (byte) idx;
        }
    }

    public final void drawSprite(Framebuffer fb, int half, int x, int y, int scale, int depth, int angle, int layer, int shadow, int intensity) throws Exception {
        try {
            int view;
            if (angleSteps < 2) view = 0;
            else {
                while (angle >= 360) angle -= 360;
                while (angle < 0) angle += 360;
                // After the wrap above, angle >> 2 is in 0..89.
                view = angleLookup[angle >> 2];
            }
            Sprite sprite = segments[layer][view];
            // Converts to the model's zoom: with zoom 64, a scale of 128 becomes 512, doubling
            // width, height and the anchor offsets.
            scale = scale * 256 / this.scale;
            int h = sprite.height * scale >> 8;
            int w = sprite.width * scale >> 8;
            y -= offsetY[layer][view] * scale >> 8;
            x -= offsetX[layer][view] * scale >> 8;
            sprite.drawScaled(fb, half, x, y, w, h, depth, shadow, intensity);

        } catch (Exception e) {
            // Errors are reported with the adjusted values, not rethrown.
            GameUtil.reportError(e,
                    "Draw 3D " + x + " " + y + " " + scale + " " + depth + " " + shadow);
        }
    }
}
