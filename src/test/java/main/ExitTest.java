/*
 * Runs the game loop on its own thread, reading each step that keyLockFrames falls from 1000 as
 * one frame, then presses LEFT and SELECT on the title and expects screenMode 0 and the thread
 * ended.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game loop holds each frame about 75 ms; "Thoát" on the title ends it. */
public class ExitTest {

    @Test
    public void theLoopHoldsEachFrameUntilExitEndsIt() throws Exception {
        Phone.toMainMenu();
        GameState.keyLockFrames = 1000;
        Thread loop = new Thread(cMIDlet.gameCanvas);
        loop.start();
        Thread.sleep(750);
        int frames = 1000 - GameState.keyLockFrames;
        // At 75 ms a frame, 750 ms allows 10 frames, and 11 gives slack.
        assertTrue(frames + " frames in 750 ms", frames > 0 && frames <= 11);
        GameState.keyLockFrames = 0;
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        assertEquals(0, GameState.screenMode);
        loop.join(2000);
        assertTrue("the loop ends", !loop.isAlive());
    }
}
