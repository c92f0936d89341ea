package app;

import javax.microedition.lcdui.Font;

// The font that all text is drawn in and the sizes taken from it.
public interface Metrics {

    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Every height here follows this one small system font, so changing the font resizes all text.
     */
    int fontHeight = font.getHeight();

    int FONT_HEIGHT = fontHeight;

    int lineHeight = fontHeight;

    /** The margin that paged text leaves beside it, in pixels. */
    int screenScale = 10;
}
