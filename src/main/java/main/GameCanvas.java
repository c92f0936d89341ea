/*
 * Routes the platform's paint, run, key and visibility callbacks into shared game state. Painting
 * and the game loop go to cMIDlet.gameInput, key events become bit masks through
 * GameScreen.keyMask and are stored in the static key fields of GameState, and hide/show events
 * pause or resume the game.
 */
package main;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

// The main rendering/input canvas.
public final class GameCanvas extends FullCanvas implements Runnable {

    public GameCanvas() {
        this.setFullScreenMode(true);
    }

    protected final void paint(final Graphics graphics) {
        cMIDlet.gameInput.paint(graphics);
    }

    public final void run() {
        cMIDlet.gameInput.runLoop();
    }

    public final void keyPressed(final int keyCode) {
        // While the key lock counts down, presses and repeats are ignored, but releases are still handled.
        if (GameState.keyLockFrames > 0) {
            return;
        }
        // This is an assignment, not an OR, so each press replaces the mask in keysDown and
        // keysDown holds one key at a time.
        GameState.keysDown = GameScreen.keyMask(keyCode);
    }

    public final void keyReleased(final int keyCode) {
        final int keyMask = GameScreen.keyMask(keyCode);
        // If the last frame already saw the key in keysLast, its bit simply leaves keysDown;
        // otherwise the tap is kept in keysPressed and keysHandled, so a later frame still sees
        // it.
        if ((GameState.keysLast & keyMask) != 0x0) {
            GameState.keysDown &= ~keyMask;
        }
        else {
            GameState.keysPressed |= keyMask;
            GameState.keysHandled |= keyMask;
        }
    }

    public final void keyRepeated(final int keyCode) {
        if (GameState.keyLockFrames > 0) {
            return;
        }
        GameState.keysDown = GameScreen.keyMask(keyCode);
    }

    protected final void hideNotify() {
        GameScreen.pauseOnHide();
    }

    protected final void showNotify() {
        cMIDlet.gameInput.resumeOnShow();
    }
}
