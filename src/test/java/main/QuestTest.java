/*
 * Tests the quest cycle at the abbot, the tablet clue notes of level 401 and a boss drop on level
 * 306, all in one shared emulator and game state. The name-ascending order makes the first test
 * run start() first, so level 101 and quest 0's offer are set up before the other tests force
 * quest statuses directly. Helpers read GameScreen's private fields through Phone.field and step
 * dialogues with Phone.press.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Quests: offered at an NPC, taken, handed in, rewarded, the next one started, areas opened. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest {

    /**
     * The page the open dialogue shows: 1 is the quest offer and 2 is the hand-in.
     */
    static int focus() throws Exception {
        return ((Integer) Phone.field("pageKind")).intValue();
    }

    static void readDialogue() {
        // Presses select until the popup closes. The cap of 20 keeps a popup that never closes
        // from hanging the test; the assertions after it report the failure instead.
        for (int i = 0; i < 20 && GameState.popupOpen; i++) {
            Phone.press(Phone.SELECT);
        }
    }

    /** At the abbot: the quest row, then the first quest of screen 24's list. */
    static void chooseQuestAtAbbot() throws Exception {
        NpcTest.talkTo(13);
        // The abbot's menu has three rows, and select picks its first row, which opens the quest
        // list on screen 24.
        assertEquals(3, ((String[]) Phone.field("skillMenuRows")).length);
        Phone.press(Phone.SELECT);
        assertEquals(24, GameState.screenMode);
        assertEquals(0, GameData.menuIds[1]);
        Phone.press(Phone.SELECT);
        assertEquals(7, GameState.screenMode);
        // The choice returns to play, and the dialogue only shows after one more frame.
        Phone.frame();
        assertTrue("the dialogue opens in play", GameState.popupOpen);
    }

    /** From the program's start to level 101, whose first arrival opens note 11 and offers quest 0. */
    static void start() throws Exception {
        // Once any test in this JVM has started the phone, this setup is skipped, so the note-11
        // checks run only on the first start.
        if (Phone.screen != null) {
            return;
        }
        assertTrue(Phone.enter(101));
        assertTrue("the first arrival opens note 11", GameState.popupOpen);
        assertEquals(11, ((Integer) Phone.field("pageId")).intValue());
        // Quest 0 is 0 before note 11 is read and 1 (offered) after it.
        assertEquals(0, GameData.getQuestStatus(0));
        readDialogue();
        assertEquals("offered", 1, GameData.getQuestStatus(0));
    }

    @Test
    public void aMainQuestIsTakenHandedInPaysAndStartsTheNextWhichOpensItsArea() throws Exception {
        start();

        chooseQuestAtAbbot();
        assertEquals("the offer", 1, focus());
        assertTrue("with the abbot's portrait", ((Boolean) Phone.field("hasPortrait")).booleanValue());
        readDialogue();
        assertEquals("taken; a visit is done once taken", 3, GameData.getQuestStatus(0));

        // Gold and potions are taken as a baseline, so the reward check is relative: +100 gold and
        // +3 of item 18.
        int gold = GameData.gold;
        int potions = NpcTest.held(18);
        chooseQuestAtAbbot();
        assertEquals("the hand-in", 2, focus());
        readDialogue();
        assertEquals("settled", 4, GameData.getQuestStatus(0));
        assertEquals(gold + 100, GameData.gold);
        assertEquals(potions + 3, NpcTest.held(18));
        // Settling the main quest opens the next quest's offer (page 1) without another visit.
        assertEquals("the next main quest's offer opens at once", 1,
                ((Integer) Phone.field("pageId")).intValue());
        assertEquals(1, GameData.activeQuest);
        readDialogue();
        assertEquals(2, GameData.getQuestStatus(1));
        assertEquals("the shortcut quest comes with it", 1, GameData.getQuestStatus(4));
        assertEquals("its area opens on the map", 9, GameScreen.areaStates[1]);
        assertTrue("the messages queue in play", GameScreen.dialogOpen);
        // The queued messages are dismissed with the same capped loop as readDialogue.
        for (int i = 0; i < 20 && GameScreen.dialogOpen; i++) {
            Phone.press(Phone.SELECT);
        }

        // The last sprite is taken as the door. Putting the hero at its x and pressing up enters
        // it, which leads to the world map (screen 22). There the newly opened area's state
        // changes from 9 to 0 once it has been shown.
        Actor door = GameState.sprites[GameState.sprites.length - 1];
        GameState.sprites[0].posX = door.posX;
        Phone.press(Phone.UP);
        assertEquals(22, GameState.screenMode);
        Phone.frames(10);
        assertEquals("the world map opens it", 0, GameScreen.areaStates[1]);
    }

    @Test
    public void theFiveTabletsOf401OpenTheClueNotesInPlayAndFinishTheRunningMainQuest() throws Exception {
        start();
        // Quest 13 is made the running main quest directly instead of being played up to.
        GameData.activeQuest = 13;
        GameData.setQuestStatus(13, 2);
        LevelTest.play(401);
        // Invulnerability keeps enemies from interrupting the walk from one tablet to the next.
        LevelTest.hero().invulnFrames = 10000;
        for (int k = 0; k < 5; k++) {
            // The five tablets are sprites 7 to 11. The quest stays at 2 until the last one is
            // read.
            Actor tablet = GameState.sprites[7 + k];
            assertEquals(Actor.TABLET, tablet.kind);
            assertEquals(2, GameData.getQuestStatus(13));
            cMIDlet.gameCanvas.keyPressed(Phone.RIGHT);
            // Right is held until the hero reaches the tablet's x, at most 100 frames.
            for (int i = 0; i < 100 && LevelTest.hero().x() < tablet.x(); i++) {
                Phone.frame();
            }
            cMIDlet.gameCanvas.keyReleased(Phone.RIGHT);
            // The first tablet is read with up and the others with select. They open notes 13 to
            // 17.
            Phone.press(k == 0 ? Phone.UP : Phone.SELECT);
            assertEquals("its note opens", 13 + k, ((Integer) Phone.field("pageId")).intValue());
            readDialogue();
        }
        assertEquals(3, GameData.getQuestStatus(13));
        // The banner tick is below 30 while the banner shows. The 35 frames after it let the
        // banner run out before the next test.
        assertTrue("the quest banner shows", GameScreen.questBannerTick < 30);
        Phone.frames(35);
    }

    @Test
    public void theBossOf306DropsTheTokenThatReadiesQuest22() throws Exception {
        start();
        // Quest 22 is set to 2 so that the token drop can move it to 3.
        GameData.setQuestStatus(22, 2);
        LevelTest.play(306);
        // Level 306 first plays story 5's text, so play is awaited for up to 400 frames.
        assertTrue("story 5's text goes back to play", Phone.until(7, 400));
        Actor boss = GameState.sprites[2];
        // At 1 health a single strike kills the boss.
        boss.health = 1;
        LevelTest.standBefore(boss);
        Phone.press(Phone.SELECT);
        assertEquals(Actor.DEAD, boss.status);
        assertEquals("the leader drops the token", 1, NpcTest.held(43));
        assertEquals("which readies the quest", 3, GameData.getQuestStatus(22));
    }
}
