package main;

import app.Gfx;

// Runs the level: moves and draws its actors each frame.
final class ScreenFx {

    private static boolean running;
    private boolean active;

    static void setScript(byte[] data, int length) {
        GameState.scriptData = data;
    }

    static void setRunning(boolean value) {
        running = value;
    }

    static void clear() {
        GameState.mapX = 0;
        GameState.mapY = 0;
    }

    void setActive(boolean value) {
        active = value;
    }

    static void run() {
    }

    /** Dims what is drawn behind a menu. */
    static void darken() {
        Gfx.fillTranslucentRect(GameState.graphics, 0, 0, 240, 320, 0x80000000);
    }
}
