package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story tables: a story run through runScript in play, then the prologue from an empty slot,
 * after which an empty slot starts the game itself.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    /** From the title, Start and the first slot (empty): the prologue's level 1 in play. */
    private static void startFromEmptySlot() throws Exception {
        // Starts the phone only once; after the first test the game is already at the title.
        if (Phone.screen == null) {
            Phone.toMainMenu();
        }
        // From the title, select opens the save slots.
        if (GameState.screenMode == 5) {
            Phone.press(Phone.SELECT);
        }
        assertEquals("the save-slot screen", 18, GameState.screenMode);
        Phone.press(Phone.SELECT);
        assertTrue("the empty slot loads level 1", Phone.until(7, 300));
        assertEquals(1, GameState.mapId);
    }

    @Test
    public void aStoryRunsToItsEndAndAGroupWaitsForItsMove() throws Exception {
        startFromEmptySlot();
        Actor hero = GameState.sprites[0];
        // position holds pixels times 256; shifting by 8 gives whole pixels, e.g. 0x2800 >> 8 =
        // 40.
        int x = hero.position >> 8;
        // Column 3 of each row is its state: 0 not started, 1 running, 2 done.
        GameState.storyScript = new int[][] {
            {3, 2, 1, 0, 2},        // music "cg", once, in one group with
            {7, 0, x + 40, 0, 0},   // the hero's walk of 40 px
            {1, 2, 7, 0, 1},        // a text that returns to play
            {2, -1, 0, 0, 1},       // map -1: back to the title
        };
        // The index is set before scriptRunning, so the run starts from row 0.
        GameState.storyIndex = 0;
        GameState.scriptRunning = true;
        // After 5 frames the music is done but the walk is not, and the group holds storyIndex at
        // 0.
        Phone.frames(5);
        assertEquals("the music row is done", 2, GameState.storyScript[0][3]);
        assertEquals("the move is running", 1, GameState.storyScript[1][3]);
        assertEquals("its group waits", 0, GameState.storyIndex);
        assertEquals("the next row has not started", 0, GameState.storyScript[2][3]);
        assertTrue("the text comes once the hero arrives", Phone.until(16, 100));
        assertEquals(x + 40, hero.position >> 8);
        assertTrue("the text goes back to play", Phone.until(7, 400));
        // Map -1 reaches the title within 5 frames.
        assertTrue("map -1 goes back to the title", Phone.until(5, 5));
        assertFalse("the story is over", GameState.scriptRunning);
    }

    @Test
    public void thePrologueFromAnEmptySlotPlaysItsCutscenesAndEndsAtTheTitle() throws Exception {
        startFromEmptySlot();
        // The prologue plays with a level-30 hero; the game itself starts at level 1 in level 101.
        assertEquals("the level-30 hero", 30, GameData.level);
        boolean[] phases = new boolean[5];
        boolean endText = false;
        boolean right = false;
        // Capped at 5000 frames; it stops only at the title after the prologue's last text, screen
        // 16 returning to 5.
        for (int i = 0; i < 5000 && !(GameState.screenMode == 5 && endText); i++) {
            if (GameState.screenMode == 4) {
                // cutsceneId must stay within 0 to 4, the size of phases.
                phases[GameScreen.cutsceneId] = true;
            }
            endText |= GameState.screenMode == 16 && GameState.textReturnMode == 5;
            // In play with no story running, the user holds right and strikes (level 2's fight);
            // in a cutscene, select turns its pages.
            boolean play = GameState.screenMode == 7 && !GameState.scriptRunning;
            // Right is released on leaving play so it is not held into a cutscene or text.
            if (right && !play) {
                cMIDlet.gameCanvas.keyReleased(Phone.RIGHT);
            }
            right = play;
            if ((play || GameState.screenMode == 4) && i % 4 == 0) {
                Phone.tap(Phone.SELECT);
            }
            if (play) {
                // keyPressed again each frame in play, with no release between.
                cMIDlet.gameCanvas.keyPressed(Phone.RIGHT);
            }
            Phone.frame();
        }
        for (int p = 1; p <= 4; p++) {
            assertTrue("cutscene " + p, phases[p]);
        }
        assertTrue("the prologue's last text", endText);
        assertEquals("then the title", 5, GameState.screenMode);
        Phone.press(Phone.SELECT);
        assertEquals("from which the save-slot screen opens again", 18, GameState.screenMode);
        Phone.press(Phone.SELECT);
        assertTrue("and an empty slot now starts the game itself", Phone.until(7, 200));
        assertEquals(101, GameState.mapId);
        assertEquals(1, GameData.level);
    }
}
