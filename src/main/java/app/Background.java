package app;

import javax.microedition.lcdui.Graphics;

// The tile map of a level.
public final class Background {

    /** True while a menu covers the level, so the level is not drawn. */
    public static boolean showMap;

    public static void load(String tiles, String tiles0, Object unused) {
    }

    public static void load(String map) {
    }

    public static void clear() {
    }

    public static void draw(int x, int y, Graphics g) {
    }
}
