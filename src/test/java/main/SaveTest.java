/*
 * Tests saving at the save NPC, loading from the slot screen, deleting a slot, and the system menu
 * that a pause opens. Phone keeps record stores in memory, so a save exists only for the life of
 * this JVM. saved() checks whether a store named "shaolin3" plus the slot number holds any record.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The save prompt, the save-slot screen, and the system menu that a pause opens. */
public class SaveTest {

    /** From the program's start: "Bắt đầu", an empty slot, the game's first level in play. */
    static void play() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.SELECT);
        assertEquals("Bắt đầu opens the save slots", 18, GameState.screenMode);
        Phone.press(Phone.SELECT);
        assertTrue("an empty slot starts the game", Phone.until(7, 300));
    }

    /** The phone pauses the game and resumes it: play opens the system menu. */
    static void pauseAndResume() {
        // pauseApp followed by startApp puts the game on the system menu (screen 9). The two
        // frames after it draw that menu before any key is pressed.
        cMIDlet.instance.pauseApp();
        assertTrue(GameState.paused);
        cMIDlet.instance.startApp();
        assertEquals(9, GameState.screenMode);
        Phone.frames(2);
    }

    /** The save NPC's menu, its "Lưu Game" row, then the prompt's answer yes. */
    static void saveAtNpc() {
        Phone.game().openSaveMenu(false);
        Phone.frame();
        // Select picks the "Lưu Game" row, which returns to play with the prompt open. The second
        // select answers yes.
        Phone.press(Phone.SELECT);
        assertEquals(7, GameState.screenMode);
        Phone.press(Phone.SELECT);
    }

    static boolean saved(int slot) throws Exception {
        String[] stores = RecordStore.listRecordStores();
        // A null list means no stores exist, which counts as not saved. So does a store that
        // exists but has no record.
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (stores[i].equals("shaolin3" + slot)) {
                return RecordStore.openRecordStore(stores[i], false).getNumRecords() > 0;
            }
        }
        return false;
    }

    @Test
    public void saveIsWrittenLoadedBackIntoItsLevelAndDeleted() throws Exception {
        play();
        int level = GameState.mapId;
        // With 0 gold the 500-gold save cost cannot be paid, so nothing is written.
        GameData.gold = 0;
        saveAtNpc();
        assertFalse("500 gold short: nothing saved", saved(0));
        // 600 gold leaves 100 after paying 500. The stat points, star key, item 18 and quest 1 get
        // distinct values so the load can be checked.
        GameData.gold = 600;
        GameData.statPoints = 7;
        GameData.starKeyItem = 18;
        GameData.addItem(18, 1);
        int held = GameData.getItemStat(18, 6, false);
        GameData.setQuestStatus(1, 2);
        saveAtNpc();
        assertTrue(saved(0));
        assertEquals(100, GameData.gold);
        // These values are overwritten so that only a load can bring back the saved ones.
        GameData.gold = 5;
        GameData.statPoints = 0;
        GameData.starKeyItem = -1;
        GameData.addItem(18, -1);
        GameData.setQuestStatus(1, 0);

        pauseAndResume();
        // Down and select on the system menu lead to the main menu. Select there opens the slot
        // screen, where slotHasSave marks slot 0.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals("Quay lại Menu chính", 5, GameState.screenMode);
        Phone.press(Phone.SELECT);
        assertTrue("the slot shows as saved", ((boolean[]) Phone.field("slotHasSave"))[0]);
        // Select picks the slot, then select again chooses "Tải", which loads the saved level.
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        assertTrue("Tải loads the level", Phone.until(7, 300));
        assertEquals(level, GameState.mapId);
        assertEquals(100, GameData.gold);
        assertEquals(7, GameData.statPoints);
        assertEquals(18, GameData.starKeyItem);
        assertEquals(held, GameData.getItemStat(18, 6, false));
        assertEquals(2, GameData.getQuestStatus(1));

        pauseAndResume();
        // System menu to main menu to slot screen to slot. Right moves to "Xóa", and the last two
        // selects choose it and confirm with "Đồng ý".
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        assertFalse("Xóa, then Đồng ý, deletes it", saved(0));
        assertFalse(((boolean[]) Phone.field("slotHasSave"))[0]);
        // The slot, now empty, starts a new game, which ends back in play.
        Phone.press(Phone.SELECT);
        assertTrue(Phone.until(7, 300));
    }

    @Test
    public void systemMenuHelpComesBackToItAndBackToGameResumesPlay() throws Exception {
        // Play is set up only when the game is not already in play, so this test works in either
        // order after the save test.
        if (GameState.screenMode != 7) {
            play();
        }
        pauseAndResume();
        // Two ups from the first row reach "Trợ giúp". The right soft key leaves help, and two
        // downs reach "Quay lại Game".
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        assertEquals("Trợ giúp", 11, GameState.screenMode);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("back from help is the system menu", 9, GameState.screenMode);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals("Quay lại Game", 7, GameState.screenMode);
    }
}
