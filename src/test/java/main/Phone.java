package main;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Image;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: MicroEmulator's phone without a window (record stores in memory), the MIDlet as
 * MicroEmulator builds it, and frames painted one at a time as GameScreen.runLoop paints them.
 */
final class Phone {

    /**
     * Key codes passed straight to the canvas's keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static Image screen;

    /** Starts the device and the MIDlet once in this JVM; the game is at its logo (screen 1). */
    static void start() throws Exception {
        // screen doubles as the started flag, which other tests also read; a second MIDlet is
        // never built in one JVM.
        if (screen != null) {
            return;
        }
        Headless headless = new Headless();
        // Headless keeps its Common in the private field emulator; reflection reaches it to pass
        // the start parameters.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        // Record stores kept in memory: saves from one run never reach the next JVM, and every run
        // starts with empty slots.
        List params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        ((Common) field.get(headless)).initParams(params,
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Off-screen 240 by 320 image that every frame paints into and pixel reads back.
        screen = Image.createImage(240, 320);
        // The instance is not kept; the helpers reach the game through cMIDlet's static fields.
        new cMIDlet();
    }

    static GameScreen game() {
        return cMIDlet.gameInput;
    }

    /** One pass of runLoop: the menu key lock counts down, then the canvas paints. */
    static void frame() {
        if (GameState.keyLockFrames > 0) {
            GameState.keyLockFrames--;
        }
        cMIDlet.gameInput.paint(screen.getGraphics());
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /**
     * Paints frames until the screen mode is mode (at most limit frames), then one frame of that
     * screen, as a user sees it before pressing a key; false if it never comes.
     */
    static boolean until(int mode, int limit) {
        // Stops as soon as the mode appears; if it is already current, no frame is painted in this
        // loop.
        for (int i = 0; i < limit && GameState.screenMode != mode; i++) {
            frame();
        }
        if (GameState.screenMode != mode) {
            return false;
        }
        frame();
        return true;
    }

    /** A key held down for one frame, then released. */
    static void press(int keyCode) {
        cMIDlet.gameCanvas.keyPressed(keyCode);
        frame();
        cMIDlet.gameCanvas.keyReleased(keyCode);
        frame();
    }

    /** A key pressed and released between two frames. */
    static void tap(int keyCode) {
        // Unlike press, no frame sees the key down, so only what keyPressed itself records takes
        // effect.
        cMIDlet.gameCanvas.keyPressed(keyCode);
        cMIDlet.gameCanvas.keyReleased(keyCode);
        frame();
        frame();
    }

    /** The game from its start to the main menu (screen 5), the sound answered yes. */
    static void toMainMenu() throws Exception {
        start();
        // The results are ignored: a screen that never comes shows only in the caller's next check
        // of screenMode.
        until(8, 100);
        // Left soft answers yes to the sound question (screen 8).
        press(LEFT_SOFT);
        until(4, 100);
        // Right soft on the intro (screen 4) leads on to the main menu.
        press(RIGHT_SOFT);
        until(5, 100);
    }

    /**
     * From the program's start through an empty save slot (the prologue) into play, then level id
     * loaded as a door loads it; false if play does not come back.
     */
    static boolean enter(int id) throws Exception {
        toMainMenu();
        // The first select opens the save slots, the second takes the first, empty, slot.
        press(SELECT);
        press(SELECT);
        if (!until(7, 200)) {
            return false;
        }
        // mapId first: screen 2 loads whatever level mapId names when it runs.
        GameState.mapId = id;
        GameState.screenMode = 2;
        return until(7, 200);
    }

    /** A private field of the game screen, for what a test reads off the screen. */
    static Object field(String name) throws Exception {
        // Reads from cMIDlet.gameInput, so only after start has built the MIDlet.
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(cMIDlet.gameInput);
    }

    /** The colour of one pixel of the last frame. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so callers compare with 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }
}
