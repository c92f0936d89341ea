package main;

// Holds the actors of a level while it loads and fades in. prepare() builds GameState.sprites
// from the rows LevelRunner.setScript read out of /script<id>.bin, one actor a row
// "kind x y a b c ..." (pixels, y at the feet): kind 0 the hero's start, 2 an enemy "type hp
// power exp gold drop", 3 a boss "type level power exp gold drop" (health getExpCost(level)), 4 an
// NPC "npc sheet", 5 a door "target" (0: the world map), 6 a story trigger "w story quest status
// cleared", 7 a figure "anim", 8 a stone tablet "note" (GameScreen.openDialogue(note, 0) while quest
// 13 runs; it draws GameScreen.stoneTabletImage, its box is the door's). sprites[0] is the hero,
// sprites[1] his weapon layer, then the other rows in their order.
final class LevelActors {

    /** 0 until prepare() has built the actors of the level being loaded. */
    private static int mode;

    static void setMode(int value) {
        mode = value;
    }

    /** Releases every animation's sheet. */
    static void clear() {
        // The null test is part of the loop condition, so before any animations exist the loop
        // does nothing.
        for (int i = 0; GameState.animations != null && i < GameState.animations.length; i++) {
            GameState.animations[i].sheetImage = null;
        }
    }

    void prepare() {
        int[][] rows = LevelRunner.rows;
        // Start used when no hero row is given: x 32, feet three tiles above the map's bottom
        // (tiles are 16 px, so height 20 gives y 272).
        int x = 32;
        int y = (app.TileMap.height - 3) << 4;
        // Counts the other rows to size the array, starting at 2 for the hero and weapon slots. If
        // several hero rows exist, the last one wins.
        int n = 2;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].length >= 3 && rows[i][0] == Actor.HERO) {
                x = rows[i][1];
                y = rows[i][2];
            } else if (rows[i].length >= 3) {
                n++;
            }
        }
        Actor[] sprites = new Actor[n];
        sprites[0] = new Actor(Actor.HERO, x, y, 0, null);
        sprites[1] = new Actor(Actor.WEAPON, x, y, 1, null);
        // This second pass must skip exactly the rows the first pass skipped, or n will not end at
        // sprites.length.
        n = 2;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].length < 3 || rows[i][0] == Actor.HERO) {
                continue;
            }
            // args is the row after "kind x y". An enemy row "2 100 200 3 ..." gives args[0] 3, so
            // anim 7.
            int[] args = new int[rows[i].length - 3];
            System.arraycopy(rows[i], 3, args, 0, args.length);
            int kind = rows[i][0];
            int anim = 0;
            if (kind == Actor.ENEMY) {
                anim = 4 + args[0];
            } else if (kind == Actor.BOSS) {
                anim = 10;
            } else if (kind == Actor.NPC) {
                anim = 10 + args[1];
            } else if (kind == Actor.DOOR || kind == Actor.TABLET) {
                anim = 18;
            } else if (kind == Actor.FIGURE) {
                anim = args[0];
            }
            Actor a = new Actor(kind, rows[i][1], rows[i][2], anim, args);
            if (kind == Actor.ENEMY) {
                a.health = a.arg(1);
            } else if (kind == Actor.BOSS) {
                // The boss starts at full health, and the gauge is set to match.
                a.health = GameData.getExpCost(a.arg(1));
                GameScreen.setBossGauge(a.health, a.arg(1));
            }
            sprites[n++] = a;
        }
        // sprites must be set before start(), whose follow() reads sprites[0]. mode goes to 1
        // last, so update and drawAll skip until then.
        GameState.sprites = sprites;
        LevelRunner.start();
        mode = 1;
    }

    /** Plays every actor's animation on; with moving, the actors also act. */
    void update(boolean moving) {
        if (mode == 0) {
            return;
        }
        Actor[] sprites = GameState.sprites;
        for (int i = 0; i < sprites.length; i++) {
            if (moving) {
                LevelRunner.act(sprites[i]);
            }
            // Actors with flags[3] cleared keep their frame.
            if (sprites[i].flags[3]) {
                sprites[i].animate();
            }
        }
    }

    /** Draws the actors, the hero and his weapon last. */
    static void drawAll() {
        if (mode == 0) {
            return;
        }
        Actor[] sprites = GameState.sprites;
        for (int i = 2; i < sprites.length; i++) {
            sprites[i].draw(GameState.graphics);
        }
        sprites[0].draw(GameState.graphics);
        sprites[1].draw(GameState.graphics);
    }
}
