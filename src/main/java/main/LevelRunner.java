package main;

import app.TileMap;
import app.Gfx;
import app.FrameTimer;
import app.ResourceLoader;

// Runs the level: moves and draws its actors each frame. /script<id>.bin is a plain number table
// (ASCII digits, one actor a row, '#' starts a comment line): see LevelActors for the rows.
final class LevelRunner {

    /** The rows of the level's script, as setScript read them. */
    static int[][] rows = new int[0][];
    /** False from the loading of a script until its actors are built. */
    private static boolean running;
    /** Set for one frame: the actors act in the next run() (otherwise they stand still). */
    private static boolean active;
    private static LevelActors levelActors = new LevelActors();

    static void setScript(byte[] data, int length) {
        GameState.scriptData = data;
        rows = ResourceLoader.table(ResourceLoader.lines(data));
    }

    static void setRunning(boolean value) {
        running = value;
    }

    static void clear() {
        GameState.mapX = 0;
        GameState.mapY = 0;
    }

    void setActive(boolean value) {
        active = value;
    }

    /** The actors are built: the level runs, the view on the hero. */
    static void start() {
        running = true;
        follow();
    }

    /** Moves the actors (when set active this frame) and draws them. */
    static void run() {
        if (!running || GameState.sprites == null) {
            return;
        }
        // active is cleared at once: actors move only on frames that follow a setActive(true), but
        // they are drawn on every running frame.
        if (active) {
            active = false;
            Actor hero = GameState.sprites[0];
            // Death runs in steps: mark DEAD with a 20-frame fall, offer purchase 3 once when the
            // timer hits 0, then, if no script is running, go back to the menu. Health above 0 at
            // any step revives him.
            if (GameData.health > 0) {
                if (hero.status == Actor.DEAD) {
                    hero.status = Actor.STAND;
                }
                control(hero, GameState.sprites[1]);
            } else if (hero.status != Actor.DEAD) {
                hero.status = Actor.DEAD;
                hero.timer = 20;
            } else if (hero.timer > 0) {
                // Dead: the offer to go on is made once the fall is seen.
                if (--hero.timer == 0) {
                    // This is reached only on the frame the timer goes from 1 to 0, so the offer
                    // is made once.
                    PurchaseManager.startPurchase(3);
                }
            } else if (!GameState.scriptRunning) {
                // The offer was turned down: back to the main menu, as a story does with map -1.
                GameState.storyScript = new int[][] {{2, -1, 0, 0, 1}};
                GameState.storyIndex = 0;
                GameState.scriptRunning = true;
            }
            // Off the level screen, or while the level is hidden, neither drawing nor follow()
            // runs.
            if (GameState.screenMode != 7 || TileMap.levelHidden) {
                return;
            }
            levelActors.update(true);
        }
        LevelActors.drawAll();
        follow();
    }

    /** Keeps the hero in the middle of the view, the view inside the map. */
    private static void follow() {
        Actor hero = GameState.sprites[0];
        // View 240x320: the hero sits 120 px from the left and 220 px from the top, and the view
        // is clamped to the map. On a 640 px wide map mapX runs 0..400; a map narrower than the
        // view gives 0.
        GameState.mapX = Math.max(0, Math.min(hero.x() - 120, (TileMap.width << 4) - 240));
        GameState.mapY = Math.max(0, Math.min(hero.y() - 220, (TileMap.height << 4) - 320));
    }

    /** The hero takes the keys (none while a story runs or he reels from a blow). */
    private static void control(Actor hero, Actor weapon) {
        boolean free = !GameState.scriptRunning && hero.status != Actor.HURT;
        int dx = 0;
        // Each key test reads a mask: 0x1010 is LEFT and '4',
        // 0x2040 RIGHT and '6', 0x3050 any of the four, 0x404 UP and '2', 0x4020 SELECT and '5'.
        if (free && GameScreen.isLeftOrRightPressed(false)) {
            if (GameScreen.isLeftPressed(false)) {
                dx = -4;
            } else if (GameScreen.isRightPressed(false)) {
                dx = 4;
            }
        }
        if (hero.status == Actor.HURT) {
            // flags[0] is set when facing left, so the knockback of 3 px a frame pushes him
            // opposite to his facing.
            hero.walk(hero.flags[0] ? 3 : -3);
            if (--hero.timer <= 0) {
                hero.status = Actor.STAND;
            }
        } else if (hero.status == Actor.JUMP && dx == 0) {
            // In a jump with no key held, he keeps the jump's sideways speed (-4, 0 or 4) stored
            // in timer.
            dx = hero.timer;
        }
        if (dx != 0) {
            hero.setFacing(dx < 0);
            hero.walk(dx);
        }
        boolean ground = hero.fall();
        if (hero.invulnFrames > 0) {
            hero.invulnFrames--;
        }
        // The attack stance lasts only while the weapon's animation plays.
        if (hero.status == Actor.ATTACK && !weapon.flags[3]) {
            hero.status = Actor.STAND;
        }
        if (ground && hero.status == Actor.JUMP) {
            hero.status = Actor.STAND;
        }
        // Every other status follows the keys of this frame.
        if (hero.status != Actor.ATTACK && hero.status != Actor.HURT && hero.status != Actor.JUMP) {
            hero.status = dx != 0 ? Actor.WALK : Actor.STAND;
        }
        Actor at = null;
        for (int i = 2; i < GameState.sprites.length; i++) {
            Actor a = GameState.sprites[i];
            // If several are touched, the last in sprite order is used.
            if ((a.kind == Actor.NPC || a.kind == Actor.DOOR || a.kind == Actor.TABLET) && a.flags[3]
                    && hero.touches(a)) {
                at = a;
            }
        }
        // The key prompt over the hero: UP opens what he stands at.
        GameScreen.setDigits(free && at != null ? 1 : -1, 0);
        if (free) {
            // Doors open only with UP on the ground; NPCs and tablets also open with the action
            // key.
            if (at != null && ground && (GameScreen.isUpPressed(true)
                    || at.kind != Actor.DOOR && GameScreen.isActionPressed(true))) {
                hero.status = Actor.STAND;
                enter(at);
                return;
            }
            if (ground && hero.status != Actor.ATTACK) {
                // 0 is straight up, -4 left, 4 right; 1 is the "no jump" value because 0 is a
                // valid jump.
                int jump = GameScreen.isUpPressed(true) ? 0 : GameScreen.isKey1Pressed(true) ? -4
                        : GameScreen.isKey3Pressed(true) ? 4 : 1;
                if (jump != 1) {
                    hero.speedY = -12;
                    hero.status = Actor.JUMP;
                    hero.timer = jump;
                    if (jump != 0) {
                        hero.setFacing(jump < 0);
                    }
                }
            }
            if (!weapon.flags[3] && GameScreen.isActionPressed(true)) {
                attack(hero, weapon, !ground);
            }
        }
        // The weapon is moved after all the hero's motion so both are drawn at the same spot.
        weapon.posX = hero.posX;
        weapon.posY = hero.posY;
        weapon.position = hero.posX;
        weapon.flags[0] = hero.flags[0];
    }

    /** A swing of the weapon: every enemy in reach in front of the hero is struck once. */
    private static void attack(Actor hero, Actor weapon, boolean air) {
        weapon.reset();
        weapon.loops = 1;
        weapon.flags[3] = true;
        if (hero.status != Actor.JUMP) {
            hero.status = Actor.ATTACK;
        }
        // Reach is 44 px in front of him: at x 100 it runs 100..144 facing right and 56..100
        // facing left. It spans 44 px above his feet, and 16 px more below them in the air.
        int x1 = hero.flags[0] ? hero.x() - 44 : hero.x();
        int y1 = hero.y() - 44;
        int y2 = air ? hero.y() + 16 : hero.y();
        for (int i = 2; i < GameState.sprites.length; i++) {
            Actor a = GameState.sprites[i];
            // Strict comparisons: boxes that only touch at an edge do not overlap.
            if ((a.kind == Actor.ENEMY || a.kind == Actor.BOSS) && a.flags[3] && a.status != Actor.DEAD
                    && a.x() + a.box[0] < x1 + 44 && x1 < a.x() + a.box[2]
                    && a.y() + a.box[1] < y2 && y1 < a.y() + a.box[3]) {
                strike(a);
            }
        }
    }

    private static void strike(Actor a) {
        // Level 5 gives 25 damage, or 50 on a critical hit.
        int damage = 10 + 3 * GameData.level;
        if (FrameTimer.random(100) < GameData.getCritChance()) {
            damage *= 2;
        }
        a.health -= damage;
        a.status = Actor.HURT;
        a.timer = 4;
        GameScreen.startCombo(damage);
        GameScreen.startFlash(10);
        if (a.kind == Actor.BOSS) {
            // The gauge never shows less than 0.
            GameScreen.setBossGauge(Math.max(a.health, 0), a.arg(1));
        }
        if (a.health > 0) {
            return;
        }
        a.status = Actor.DEAD;
        // The body stays 8 frames before act() hides it.
        a.timer = 8;
        a.flags[2] = false;
        GameData.addExperience(a.arg(3));
        GameData.addGold(a.arg(4));
        GameScreen.addFloatingText("Kinh nghi\u1ec7m +" + a.arg(3));
        GameScreen.addFloatingText("V\u00e0ng +" + a.arg(4));
        // Drop 0 or less gives no item; the drop is an index into itemNames.
        if (a.arg(5) > 0) {
            GameData.addItem(a.arg(5), 1);
            GameScreen.addFloatingText(GameData.itemNames[a.arg(5)] + " +1");
        }
        GameData.updateQuestState();
    }

    /** An NPC opens its screen, a door leads on, a stone tablet shows its note. */
    private static void enter(Actor a) {
        GameScreen game = cMIDlet.gameInput;
        if (a.kind == Actor.TABLET) {
            // The tablets are the clues of quest 13: they speak while it runs.
            if (GameData.getQuestStatus(13) == 2) {
                GameScreen.openDialogue(a.arg(0), 0);
            }
            return;
        }
        if (a.kind == Actor.DOOR) {
            // Target 0 or less opens the map select instead.
            if (a.arg(0) > 0) {
                StoryScript.startMap(a.arg(0));
            } else {
                game.startMapSelect();
            }
            return;
        }
        int npc = a.arg(0);
        // The quest row shows when one of this NPC's quests is offered or ready to hand in.
        boolean quest = npc > 0 && GameData.hasQuest(npc);
        // Other NPC numbers open nothing.
        switch (npc) {
            case 12:
                game.openItemMenu(quest);
                break;
            case 13:
                game.openSkillMenu(quest);
                break;
            case 14:
                game.openMonkMenu(quest);
                break;
            case 15:
            case 17:
                game.openNpcMenu(quest);
                break;
            case 16:
                game.openSaveMenu(quest);
                break;
        }
    }

    /** One frame of an actor other than the hero: enemies chase and hurt him, triggers fire. */
    static void act(Actor a) {
        Actor hero = GameState.sprites[0];
        // Triggers are checked even when hidden.
        if (!a.flags[3] && a.kind != Actor.TRIGGER) {
            return;
        }
        if (a.kind == Actor.TRIGGER) {
            // A trigger fires once (flags[1] is cleared) when the hero's x is in [x, x + w). A row
            // with fewer than 3 args, or with a quest below 0, skips the quest test; cleared 0
            // skips the clear test.
            if (a.flags[1] && !GameState.scriptRunning && hero.x() >= a.x()
                    && hero.x() < a.x() + a.arg(0)
                    && (a.args.length < 3 || a.arg(2) < 0 || GameData.getQuestStatus(a.arg(2)) == a.arg(3))
                    && (a.arg(4) == 0 || cleared())) {
                a.flags[1] = false;
                StoryScript.scheduleStory(a.arg(1));
            }
            return;
        }
        if (a.kind != Actor.ENEMY && a.kind != Actor.BOSS) {
            return;
        }
        if (a.status == Actor.DEAD) {
            if (--a.timer <= 0) {
                a.flags[1] = false;
                a.flags[3] = false;
            }
            return;
        }
        int dx = hero.x() - a.x();
        // Knocked away from the hero for the length of timer.
        if (a.status == Actor.HURT) {
            a.walk(dx > 0 ? -3 : 3);
            if (--a.timer <= 0) {
                a.status = Actor.STAND;
            }
        } else if (!GameState.scriptRunning && GameData.health > 0 && dx > -160 && dx < 160
                && (dx > 4 || dx < -4)) {
            // Chases only within 160 px; the 4 px dead zone stops it turning back and forth on top
            // of him.
            a.setFacing(dx < 0);
            a.walk(dx > 0 ? 1 : -1);
            a.status = Actor.WALK;
        } else {
            a.status = Actor.STAND;
        }
        a.fall();
        if (!GameState.scriptRunning && GameData.health > 0 && hero.invulnFrames == 0 && a.touches(hero)) {
            // The 30-frame grace is set before the dodge roll, so a dodge also gives it.
            hero.invulnFrames = 30;
            if (FrameTimer.random(100) < GameData.getDodge()) {
                GameScreen.addFloatingText("N\u00e9 tr\u00e1nh");
                return;
            }
            // Health stops at 0; run() then sees the death on the next active frame.
            GameData.health = Math.max(0, GameData.health - a.arg(2));
            hero.status = Actor.HURT;
            hero.timer = 6;
            hero.setFacing(dx > 0);
            GameScreen.startFlash(1);
        }
    }

    /** Whether every enemy and boss of the level is dead (or hidden). */
    private static boolean cleared() {
        for (int i = 2; i < GameState.sprites.length; i++) {
            Actor a = GameState.sprites[i];
            if ((a.kind == Actor.ENEMY || a.kind == Actor.BOSS) && a.flags[1] && a.flags[3]) {
                return false;
            }
        }
        return true;
    }

    /** Dims what is drawn behind a menu. */
    static void darken() {
        Gfx.fillTranslucentRect(GameState.graphics, 0, 0, 240, 320, 0x80000000);
    }
}
