/*
 * Creates the canvas and GameScreen once, restores saved purchases, and maps lifecycle calls onto
 * the canvas. startApp shows the canvas and starts its game thread unless the game is paused; when
 * paused it calls showNotify instead. pauseApp calls hideNotify unless the game is already paused.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// MIDlet entry point holding the canvas and the game screen.
public class cMIDlet extends MIDlet {

    static cMIDlet instance;
    static GameCanvas gameCanvas;
    static GameScreen gameInput;

    public cMIDlet() {
        cMIDlet.instance = this;
        cMIDlet.gameCanvas = new GameCanvas();
        cMIDlet.gameInput = new GameScreen();
        // PurchaseManager's first use runs its static setup, which passes cMIDlet.instance to the
        // licence checker, so this call must come after instance is assigned.
        PurchaseManager.loadPurchase();
    }

    public void startGameThread() {
        new Thread(cMIDlet.gameCanvas).start();
    }

    public void pauseApp() {
        if (!GameState.paused) {
            cMIDlet.gameCanvas.hideNotify();
        }
    }

    public void destroyApp(final boolean unconditional) {
        Display.getDisplay(cMIDlet.instance).setCurrent(null);
        this.notifyDestroyed();
    }

    public void startApp() {
        if (!GameState.paused) {
            final GameCanvas canvas = cMIDlet.gameCanvas;
            Display.getDisplay(cMIDlet.instance).setCurrent(canvas);
            new Thread(canvas).start();
        }
        else {
            cMIDlet.gameCanvas.showNotify();
        }
    }

    public void pauseGame() {
        this.pauseApp();
    }

    public void destroyGame(final boolean unconditional) {
        this.destroyApp(unconditional);
    }

}
