/*
 * Drives the start sequence from the logo through the sound question, loading and the intro to the
 * main menu. It checks that every animation and every intro image is loaded.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The start: logo, sound question, loading, intro, main menu. */
public class StartTest {

    @Test
    public void logoAsksForSoundThenLoadsAndPlaysTheIntro() throws Exception {
        Phone.start();
        assertEquals(1, GameState.screenMode);
        assertTrue("the logo gives way to the sound question", Phone.until(8, 100));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(6, GameState.screenMode);
        assertTrue("yes turns the music on", GameState.soundEnabled);
        // Loading must finish within 40 frames of answering yes.
        assertTrue("loading ends in the intro", Phone.until(4, 40));
        assertTrue("step 3 loads every animation", GameState.animations.length >= 40);
        Image[] intro = (Image[]) Phone.field("cutsceneImages");
        for (int k = 0; k < intro.length; k++) {
            assertNotNull("/cg/cg" + (k + 1) + ".png", intro[k]);
        }
        // The intro's pages advance on their own, so up to 3000 frames are allowed before the main
        // menu (screen 5).
        assertTrue("the intro plays to its end", Phone.until(5, 3000));
    }
}
