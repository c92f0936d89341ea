/*
 * Checks the title menu, mode 5: its five entries and how left and right move through them, key
 * holding, the three save slots, the sound option and the paged help and about texts. The setup
 * before each test starts the program if needed and brings the choice back to the first entry, and
 * every test returns to mode 5 so the next one finds the title.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;

/** The title menu (screen 5) and what its entries open; each test starts and ends on the title. */
public class MainMenuTest {

    @Before
    public void title() throws Exception {
        if (Phone.screen == null) {
            Phone.toMainMenu();
        }
        assertEquals(5, GameState.screenMode);
        // The entries cycle, so pressing right always comes back round to choice 1.
        while (GameState.menuChoice != 1) {
            Phone.press(Phone.RIGHT);
        }
    }

    private static String entry() throws Exception {
        // menuChoice counts from 1 while the item array counts from 0.
        return ((String[]) Phone.field("mainMenuItems"))[GameState.menuChoice - 1].trim();
    }

    private static int listPage() throws Exception {
        // listPage is a private static of app.TextPanel, so it is read by reflection.
        Field field = app.TextPanel.class.getDeclaredField("listPage");
        field.setAccessible(true);
        return field.getInt(null);
    }

    @Test
    public void leftAndRightCycleTheFiveEntriesOneAPress() throws Exception {
        assertEquals("Bắt đầu", entry());
        Phone.press(Phone.RIGHT);
        assertEquals("Lựa chọn", entry());
        Phone.tap(Phone.RIGHT);
        assertEquals("a quick tap counts once", "Trợ giúp", entry());
        cMIDlet.gameCanvas.keyPressed(Phone.RIGHT);
        Phone.frames(5);
        cMIDlet.gameCanvas.keyReleased(Phone.RIGHT);
        Phone.frame();
        assertEquals("a held key moves the menu once", "Mô tả Game", entry());
        // From the fourth entry four lefts go 4, 3, 2, 1 and then wrap to 5.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals("left wraps past the first entry", "Tho\u00e1t", entry());
    }

    @Test
    public void aHeldKeyKeepsActingWhereHeldKeysAreRead() {
        cMIDlet.gameCanvas.keyPressed(Phone.RIGHT);
        for (int i = 0; i < 4; i++) {
            Phone.frame();
            // While the key is held, isRightPressed stays true on every frame, not just the first.
            assertTrue(GameScreen.isRightPressed(false));
        }
        cMIDlet.gameCanvas.keyReleased(Phone.RIGHT);
        Phone.frame();
        assertFalse(GameScreen.isRightPressed(false));
        // The held right moved the choice once; this left takes it back to the first entry.
        Phone.press(Phone.LEFT);
    }

    @Test
    public void startOpensTheThreeSaveSlots() throws Exception {
        Phone.press(Phone.SELECT);
        assertEquals(18, GameState.screenMode);
        boolean[] saved = (boolean[]) Phone.field("slotHasSave");
        assertEquals(3, saved.length);
        assertFalse("a new phone has no saves: every slot reads Trống", saved[0] || saved[1] || saved[2]);
        // Down takes slot 0 to 1; two ups then go 1, 0 and wrap to 2.
        Phone.press(Phone.DOWN);
        assertEquals(1, ((Integer) Phone.field("saveSlot")).intValue());
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("up wraps to the last slot", 2, ((Integer) Phone.field("saveSlot")).intValue());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, GameState.screenMode);
    }

    @Test
    public void optionsFlipTheSound() throws Exception {
        Phone.press(Phone.RIGHT);
        // Right then the left soft key opens options, mode 11; each further left soft flips
        // soundEnabled.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(11, GameState.screenMode);
        assertTrue("answered yes at the start", GameState.soundEnabled);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse("the sound line reads Tắt", GameState.soundEnabled);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("and Bật again", GameState.soundEnabled);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, GameState.screenMode);
    }

    @Test
    public void helpAndAboutShowTheirTextsPaged() throws Exception {
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        assertEquals(11, GameState.screenMode);
        assertEquals("Phím điều khiển", TextStore.TIPS[0]);
        Phone.press(Phone.DOWN);
        // Down turns the help one page forward and up turns it back, as listPage shows.
        assertEquals("down turns to the help's second page", 1, listPage());
        Phone.press(Phone.UP);
        assertEquals(0, listPage());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, GameState.screenMode);
        // The choice is still the third entry after going back, so one right reaches the fourth,
        // the about text.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        assertEquals(11, GameState.screenMode);
        assertTrue(TextStore.ABOUT.length > 0);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, GameState.screenMode);
    }
}
