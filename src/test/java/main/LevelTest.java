/*
 * Drives whole levels through the Phone harness and checks play: walking and jumping, an enemy's
 * death and rewards, boss contact and gauge, doors, the world map's area gate, an NPC screen with
 * a scripted walk, and the hero's death. Every test first calls play, which reaches screen mode 7
 * on the wanted map from whatever state earlier tests left in the shared statics. Helpers take the
 * hero from slot 0 of GameState.sprites and place him by writing posX and posY directly.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Levels in play: the hero, enemies, a boss, doors, the world map, the hero's death. */
public class LevelTest {

    /** From the program's start through an empty save slot (the prologue), then to level id. */
    static void play(int id) throws Exception {
        // Only when no screen exists yet is the program started from scratch; otherwise the
        // running game is reused.
        if (Phone.screen == null) {
            Phone.toMainMenu();
        }
        // On the title, two selects take the first entry and its first slot; with no save there a
        // new game starts, which must reach play on map 1.
        if (GameState.screenMode == 5) {
            Phone.press(Phone.SELECT);
            Phone.press(Phone.SELECT);
            assertTrue("the empty slot loads a level", Phone.until(7, 200));
            assertEquals("the prologue", 1, GameState.mapId);
        }
        // A new mapId together with mode 2 loads that map, as the wait for mode 7 and the mapId
        // check confirm.
        GameState.mapId = id;
        GameState.screenMode = 2;
        assertTrue(Phone.until(7, 200));
        assertEquals(id, GameState.mapId);
        // Up to ten selects close any arrival popup; the flags are then forced off and the story
        // script dropped, so no scripted move runs during a test.
        for (int i = 0; i < 10 && GameState.popupOpen; i++) {
            Phone.press(Phone.SELECT);
        }
        GameState.popupOpen = false;
        GameState.storyScript = null;
        GameState.scriptRunning = false;
        // Health is refilled to getAttack(), the value these tests treat as full, so damage from
        // an earlier test does not carry over.
        GameData.health = GameData.getAttack();
    }

    static Actor hero() {
        return GameState.sprites[0];
    }

    static void hold(int key, int frames) {
        cMIDlet.gameCanvas.keyPressed(key);
        // The frame after the release lets the game see the key go up before the next input.
        Phone.frames(frames);
        cMIDlet.gameCanvas.keyReleased(key);
        Phone.frame();
    }

    /** The hero stands just left of actor a, facing it. */
    static void standBefore(Actor a) {
        // 30 << 8 = 7680 posX units to the left; the long invulnerability keeps placement
        // harmless, and tests that want damage set it back to 0.
        hero().posX = a.posX - (30 << 8);
        hero().posY = a.posY;
        hero().invulnFrames = 1000;
        hero().setFacing(false);
    }

    @Test
    public void theHeroWalksAndJumpsAndAnEnemyDiesAndPays() throws Exception {
        play(301);
        assertEquals(Actor.HERO, hero().kind);
        assertEquals(Actor.ENEMY, GameState.sprites[6].kind);
        int x = hero().x();
        hold(Phone.RIGHT, 5);
        assertTrue("right walks right", hero().x() > x);
        assertFalse(hero().flags[0]);
        x = hero().x();
        hold(Phone.LEFT, 3);
        assertTrue("left walks left", hero().x() < x);
        int y = hero().y();
        Phone.press(Phone.UP);
        assertTrue("up jumps", hero().y() < y);
        Phone.frames(30);
        assertEquals("and he lands", y, hero().y());

        Actor enemy = GameState.sprites[6];
        int experience = GameData.experience;
        int level = GameData.level;
        int gold = GameData.gold;
        int skins = GameData.getItemStat(45, 6, false);
        // Up to ten swings, each from a fresh spot beside the enemy, with eight frames for a swing
        // to finish.
        for (int i = 0; i < 10 && enemy.status != Actor.DEAD; i++) {
            standBefore(enemy);
            Phone.press(Phone.SELECT);
            Phone.frames(8);
        }
        assertEquals(Actor.DEAD, enemy.status);
        // A higher level is accepted in place of more experience, so the check also holds when the
        // kill brings a level-up.
        assertTrue("experience", GameData.experience > experience || GameData.level > level);
        assertEquals("gold", gold + enemy.arg(4), GameData.gold);
        assertEquals("its drop", skins + 1, GameData.getItemStat(45, 6, false));
        Phone.frames(10);
        assertFalse("it is gone", enemy.flags[3]);
    }

    @Test
    public void anEnemyTouchingTheHeroHurtsHimAndTheBossGaugeFalls() throws Exception {
        play(2);
        Actor boss = GameState.sprites[2];
        assertEquals(Actor.BOSS, boss.kind);
        int full = ((Integer) Phone.field("bossHealth")).intValue();
        assertEquals(GameData.getExpCost(boss.arg(1)), full);
        standBefore(boss);
        hero().invulnFrames = 0;
        // The large negative allocation lasts only the two frames in which contact must lower
        // health, then goes back to 0 so later tests see normal stats.
        GameData.statAllocations[2] = -1000;
        int health = GameData.health;
        Phone.frames(2);
        GameData.statAllocations[2] = 0;
        assertTrue("contact hurts", GameData.health < health);
        Phone.frames(8);
        standBefore(boss);
        Phone.press(Phone.SELECT);
        assertTrue("the gauge falls", ((Integer) Phone.field("bossHealth")).intValue() < full);
    }

    @Test
    public void aDoorLeadsToTheNextLevelOfItsGroup() throws Exception {
        play(301);
        Actor door = GameState.sprites[GameState.sprites.length - 1];
        assertEquals(Actor.DOOR, door.kind);
        hero().posX = door.posX;
        Phone.press(Phone.UP);
        assertTrue(Phone.until(7, 200));
        assertEquals(302, GameState.mapId);
    }

    @Test
    public void theWorldMapTravelsOnlyToAnOpenArea() throws Exception {
        play(101);
        Actor door = GameState.sprites[GameState.sprites.length - 1];
        hero().posX = door.posX;
        Phone.press(Phone.UP);
        // Level 101's door opens the world map, mode 22; up moves its cursor to area 1, the way to
        // 301.
        assertEquals(22, GameState.screenMode);
        Phone.press(Phone.UP);
        assertEquals(1, GameScreen.areaIndex);
        // Area state 10 keeps select on the map; state 9 lets the same select travel.
        GameScreen.areaStates[1] = 10;
        Phone.press(Phone.SELECT);
        assertEquals("301 is closed", 22, GameState.screenMode);
        GameScreen.areaStates[1] = 9;
        Phone.frames(10);
        Phone.press(Phone.SELECT);
        assertTrue("once open it is reached", Phone.until(7, 200));
        assertEquals(301, GameState.mapId);
    }

    @Test
    public void anNpcOpensItsScreenAndAStoryMoveEnds() throws Exception {
        play(101);
        Actor master = GameState.sprites[3];
        assertEquals(13, master.arg(0));
        hero().posX = master.posX;
        Phone.press(Phone.SELECT);
        assertEquals("the master's skill screen", 25, GameState.screenMode);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, GameState.screenMode);
        // Two script rows go to the runner as they stand; after 60 frames sprite 2 must be at x 60
        // and the runner must have cleared scriptRunning itself.
        GameState.storyScript = new int[][] {{7, 2, 60, 0, 2}, {6, 4, 0, 0, 0}};
        GameState.storyIndex = 0;
        GameState.scriptRunning = true;
        Phone.frames(60);
        assertEquals("the walk ended", 60, GameState.sprites[2].x());
        assertFalse("the group is done", GameState.scriptRunning);
    }

    @Test
    public void theHerosDeathEndsInTheOfferAndThenTheMainMenu() throws Exception {
        play(302);
        Actor enemy = GameState.sprites[2];
        GameData.health = 1;
        standBefore(enemy);
        hero().invulnFrames = 0;
        GameData.statAllocations[2] = -1000;
        // One health point with invulnerability at 0: frames run, up to 60, until the continue
        // offer opens.
        for (int i = 0; i < 60 && !PurchaseManager.active; i++) {
            Phone.frame();
        }
        GameData.statAllocations[2] = 0;
        assertEquals(0, GameData.health);
        assertTrue("the offer to go on", PurchaseManager.active);
        // Without a paid answer the offer closes and the title, mode 5, follows within 20 frames
        // with health still 0.
        for (int i = 0; i < 10 && PurchaseManager.active; i++) {
            Phone.press(Phone.SELECT);
            Phone.press(Phone.RIGHT_SOFT);
        }
        assertTrue("nothing for free; back to the main menu", Phone.until(5, 20));
        assertEquals(0, GameData.health);
    }
}
