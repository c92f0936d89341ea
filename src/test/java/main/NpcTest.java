/*
 * Checks the NPCs of level 101: each one's screen, the quest mark drawn over an NPC, buying and
 * selling, training with its gold check and quest, the save prompt and travel to 701. toThieuLam
 * reaches the level once and later tests reuse it, so each test closes what it opened and ends
 * back in play, mode 7. NPCs are found by their first argument, not by slot, and are reached by
 * moving the hero onto their posX before select.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.TextPanel;
import org.junit.Test;

/** The NPCs of level 101 (Thiếu Lâm): their screens, trade, training, saving, travel. */
public class NpcTest {

    /** From the program's start (a new game's prologue), then to level 101 as the world map does. */
    static void toThieuLam() throws Exception {
        if (Phone.screen == null) {
            // Only a fresh run enters 101 from the start; the prologue's story script is dropped
            // so it cannot move actors.
            assertTrue(Phone.enter(101));
            GameState.storyScript = null;
            GameState.scriptRunning = false;
        }
        while (GameState.popupOpen || GameScreen.dialogOpen) {
            Phone.press(Phone.SELECT);
        }
        assertEquals(7, GameState.screenMode);
    }

    static Actor npc(int id) {
        // The search starts at slot 2, skipping the hero in slot 0 and slot 1, and fails the test
        // if no NPC has that id.
        for (int i = 2; i < GameState.sprites.length; i++) {
            if (GameState.sprites[i].kind == Actor.NPC && GameState.sprites[i].arg(0) == id) {
                return GameState.sprites[i];
            }
        }
        throw new AssertionError("no NPC " + id);
    }

    /** The hero walks up to the NPC and presses select. */
    static void talkTo(int id) {
        GameState.sprites[0].posX = npc(id).posX;
        Phone.press(Phone.SELECT);
    }

    static int held(int item) {
        // getItemStat(item, 6, false) is used as the count held, as the purchases below show.
        return GameData.getItemStat(item, 6, false);
    }

    @Test
    public void eachNpcOpensItsScreenAndBackReturnsToPlay() throws Exception {
        toThieuLam();
        int[] ids = {12, 13, 14, 15, 16};
        // ids and screens pair by index: NPC 12 opens screen 20, 13 opens 25, and so on.
        int[] screens = {20, 25, 27, 19, 26};
        for (int i = 0; i < ids.length; i++) {
            talkTo(ids[i]);
            assertEquals("NPC " + ids[i], screens[i], GameState.screenMode);
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals(7, GameState.screenMode);
        }
        // The "!" shows over an NPC with a quest to offer, and its screen has the quest row.
        GameData.setQuestStatus(9, 1);
        Actor smith = npc(12);
        GameState.sprites[0].posX = smith.posX;
        Phone.frame();
        // The point checked is the middle of the NPC's box, 10 pixels above its top, moved from
        // map into screen coordinates by the scroll offsets.
        int x = smith.x() + (smith.box[0] + smith.box[2] >> 1) - GameState.mapX;
        int y = smith.y() + smith.box[1] - 10 - GameState.mapY;
        assertEquals(0xadbe73, Phone.pixel(x, y));
        Phone.press(Phone.SELECT);
        // With quest 9 at status 1 the smith's menu has six rows; status 0 then removes the mark.
        assertEquals(6, ((String[]) Phone.field("npcItemMenuRows")).length);
        Phone.press(Phone.RIGHT_SOFT);
        GameData.setQuestStatus(9, 0);
        Phone.frame();
        assertTrue(Phone.pixel(x, y) != 0xadbe73);
    }

    @Test
    public void theShopkeeperSellsByQuantityAndBuysBack() throws Exception {
        toThieuLam();
        GameData.gold = 1000;
        int potions = held(18);
        talkTo(15);
        Phone.press(Phone.SELECT); // Mua: the first row of the shop is item 18, 50 gold
        Phone.press(Phone.SELECT);
        Phone.press(Phone.UP); // quantity 2
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        // Two potions at 50 each take 1000 down to 900.
        assertEquals(900, GameData.gold);
        assertEquals(potions + 2, held(18));
        Phone.press(Phone.SELECT); // the message
        Phone.press(Phone.SELECT);
        GameData.gold = 10;
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        assertEquals("not enough gold: nothing bought", potions + 2, held(18));
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN); // Bán
        Phone.press(Phone.SELECT);
        assertEquals(18, GameData.menuIds[0]);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        // Selling one potion pays 50 / 4 = 12 in integer division, so 10 becomes 22.
        assertEquals("a quarter of the price", 10 + 12, GameData.gold);
        assertEquals(potions + 1, held(18));
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, GameState.screenMode);
    }

    @Test
    public void sellingTheLastRowsWholeStackLeavesTheListUsable() throws Exception {
        toThieuLam();
        // One more potion makes sure the sell list has at least two rows.
        GameData.addItem(18, 1);
        talkTo(15);
        Phone.press(Phone.DOWN); // Bán
        Phone.press(Phone.SELECT);
        int rows = GameData.menuIds.length;
        assertTrue(rows >= 2);
        for (int i = 1; i < rows; i++) {
            Phone.press(Phone.DOWN);
        }
        int item = GameData.menuIds[TextPanel.getSelectedIndex()];
        assertEquals(GameData.menuIds[rows - 1], item);
        Phone.press(Phone.SELECT);
        // Quantity starts at 1, so held - 1 ups reach the whole stack.
        for (int i = 1; i < held(item); i++) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        assertEquals("all sold", 0, held(item));
        assertEquals(rows - 1, GameData.menuIds.length);
        for (int i = 0; i < 5 && GameState.popupOpen; i++) {
            Phone.press(Phone.SELECT); // the message, over the shorter list
        }
        // After the last row is removed the list is one shorter and the selection falls onto its
        // new last row.
        assertEquals(GameData.menuIds[rows - 2], GameData.menuIds[TextPanel.getSelectedIndex()]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, GameState.screenMode);
    }

    @Test
    public void theTrainerChecksGoldAndLevelAndTrainingFinishesItsQuest() throws Exception {
        toThieuLam();
        // Quest 14 at status 2 waits on this training; with 100 gold the 200 needed is missing and
        // skill 0 stays at level 1.
        GameData.setQuestStatus(14, 2);
        GameData.skillLevels[0] = 1;
        GameData.gold = 100;
        talkTo(13);
        Phone.press(Phone.DOWN); // Luyện kĩ năng, below the quest row if there is one
        Phone.press(Phone.SELECT);
        for (int i = 0; i < 4; i++) { // La Hán Quyền: its requirement text, then Chấp nhận
            Phone.press(Phone.SELECT);
        }
        assertEquals("200 gold needed", 1, GameData.skillLevels[0]);
        assertEquals(100, GameData.gold);
        Phone.press(Phone.SELECT); // the message "Lỗi"
        Phone.press(Phone.SELECT);
        GameData.gold = 300;
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.SELECT);
        }
        // 300 gold pays the 200, leaving 100, raises skill 0 to level 2 and moves quest 14 to
        // status 3.
        assertEquals(2, GameData.skillLevels[0]);
        assertEquals(100, GameData.gold);
        assertEquals("quest 14 is ready", 3, GameData.getQuestStatus(14));
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, GameState.screenMode);
        assertTrue("the quest banner shows in play", GameScreen.questBannerTick > 0 && GameScreen.questBannerTick < 30);
        Phone.frames(35);
        // The banner count rises with the frames and stops at 30.
        assertEquals(30, GameScreen.questBannerTick);
    }

    @Test
    public void theSaveNpcAsksToSaveAndVoTangsLeaderLeadsTo701() throws Exception {
        toThieuLam();
        talkTo(16);
        Phone.press(Phone.SELECT); // Lưu Game
        assertEquals(7, GameState.screenMode);
        assertTrue("the save prompt", ((Boolean) Phone.field("savePromptOpen")).booleanValue());
        // Right moves to the decline and select closes the prompt without saving.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT); // Từ chối
        assertFalse(((Boolean) Phone.field("savePromptOpen")).booleanValue());
        talkTo(14);
        Phone.press(Phone.SELECT); // Địa bàn Võ Tăng
        assertTrue(Phone.until(7, 200));
        assertEquals(701, GameState.mapId);
        // Back to 101, since toThieuLam only loads the level once and later tests expect to be
        // there.
        GameState.mapId = 101;
        GameState.screenMode = 2;
        assertTrue(Phone.until(7, 200));
    }
}
