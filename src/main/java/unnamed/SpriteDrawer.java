/*
 * Passes drawing and pixel reads straight through to the MIDP Graphics and Image calls, and builds
 * colour palettes by linear interpolation between colour stops.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteDrawer
{
    public static void drawRgb(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) 
    { 
    	g.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
    }

    public static void getRgb(Image image, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) throws Exception
    {
        image.getRGB(rgbData, offset, scanlength, x, y, width, height);
    }
    
    public static void drawRegion(Graphics g, Image image, int xSrc, int ySrc, int width, int height, int transform, int xDest, int yDest, int anchor)
    {
        g.drawRegion(image, xSrc, ySrc, width, height, transform, xDest, yDest, anchor);
    }
    
    /**
     * Each colors row is {red, green, blue, position}, and only the difference between consecutive
     * positions matters: it sets how many entries that segment writes. Channels are kept in 8.8
     * fixed point, and each entry is written after a step, so a segment omits its start colour and
     * ends at or near its stop colour. For example, {0,0,0,0} to {255,0,0,4} gives reds 63, 127,
     * 191 and 255. The remaining entries repeat the final colour, and the segments must not write
     * more than size entries.
     */
    public static int [] interpolatePalette(int [][] colors, int size) {
    	int [] palette = new int[size];
        int i = 0;
        int j = 0;
        int k = 0;
        int ri = 0;
        int gi = 0;
        int bi = 0;
        int c = 0;
        int size_1 = colors.length-1;

        for(i=0;i<size_1;)
        {
            ri = colors[i][0];
            ri <<= 8;
            gi = colors[i][1];
            gi <<= 8;
            bi = colors[i][2];
            bi <<= 8;
            int start = colors[i][3];
            i++;
            int end = colors[i][3];
            c  = end - start;

            if( c > 0 )
            {
                k = (colors[i][0] << 8) - ri;
                k /= c;
                int k2 = (colors[i][1] << 8) - gi;
                k2 /= c;
                int k3 = (colors[i][2] << 8) - bi;
                k3 /= c;

                for(int j2=0;j2<c;j2++)
                {
                    ri += k;
                    gi += k2;
                    bi += k3;
                    palette[j++] = ((ri & 0xFF00) << 8) + (gi & 0xFF00) + (bi >> 8);
                }
            }
        }

        c = ((ri & 0xFF00) << 8) + (gi & 0xFF00) + (bi >> 8);

        while ( j < size )
        {
            palette[j++] = c;
        }

        return palette;
    }
}
