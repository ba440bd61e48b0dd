/*
 * Shared static font and layout constants. smallFont and mediumFont are bold system fonts whose
 * heights are cached once at class load, and defaultFont and defaultFontHeight start as the small
 * pair.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Fonts {
    public static final int[]baselines = { 200, 200, 200 };
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static int smallFontHeight = smallFont.getHeight();
    public static Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static int mediumFontHeight = mediumFont.getHeight();
    public static Font defaultFont = smallFont;
    public static int defaultFontHeight = smallFontHeight;
    public static final int[] summaryColumnX = new int[] { 0x20, 0xd0 };
    public static final int[] levelBounds = new int[] { 60, 85, 135, 160, 200, 225 };
    public static final int[] altBounds = new int[] { 60, 85, 110, 160, 185, 210, 250 };
    /**
     * defaultBounds refers to the same array object as levelBounds, so writing an element through
     * either name changes both.
     */
    public static final int[] defaultBounds = levelBounds;
}
