package main;

import app.TileMap;
import app.Gfx;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One thing in a level: the hero, his weapon layer, an enemy, a boss, an NPC, a door, a story
// trigger, a figure or a stone tablet (kinds HERO ... TABLET, the first column of
// /script<id>.bin, see LevelActors). Positions are 8.8 fixed point, y at the feet.
final class Actor {

    static final int HERO = 0, WEAPON = 1, ENEMY = 2, BOSS = 3, NPC = 4, DOOR = 5, TRIGGER = 6,
            FIGURE = 7, TABLET = 8;

    /** The animation (index into GameState.animations) and its current frame. */
    int animId;
    int animFrame;
    /** How many times the animation has still to play; 0 plays it forever. */
    int loops;
    int posX;
    int posY;
    /** The hit box relative to posX/posY: left, top, right, bottom. */
    int[] box = new int[4];
    /** 0 faces left, 1 alive, 2 solid, 3 visible. */
    boolean[] flags = new boolean[4];
    int kind;
    /** What the actor is doing: STAND, WALK, JUMP, ATTACK, HURT or DEAD. */
    int status;
    /** posX as the story reads it. */
    int position;
    /** The story row that waits for this actor's move, and the x it moves to (-1: none). */
    int scriptRow = -1;
    int targetX = -1;

    static final int STAND = 0, WALK = 1, JUMP = 2, ATTACK = 3, HURT = 4, DEAD = 5;

    /** The script row's values after kind, x and y. */
    int[] args;
    /** Health (enemies and bosses); the animation it returns to; frames left in its status. */
    int health;
    int baseAnim;
    int timer;
    /** Frames it cannot be hurt; vertical speed in pixels a frame. */
    int invulnFrames;
    int speedY;
    private int tick;

    Actor() {
    }

    Actor(int kind, int x, int y, int anim, int[] args) {
        this.kind = kind;
        this.args = args;
        // Script coordinates are whole pixels; shifting left by 8 makes them 8.8 fixed point, so x
        // = 3 is 768.
        posX = x << 8;
        posY = y << 8;
        position = posX;
        baseAnim = anim;
        setAnim(anim, 0);
        flags[1] = true;
        // Triggers and figures are not solid; triggers and the weapon layer start hidden.
        flags[2] = kind != TRIGGER && kind != FIGURE;
        flags[3] = kind != TRIGGER && kind != WEAPON;
        Animation a = GameState.animations[anim];
        for (int i = 0; i < 4; i++) {
            // The hit box is bytes 4-7 of the first cluster's bounds, read as signed bytes.
            box[i] = a.clusterBounds[4 + i];
        }
    }

    void reset() {
        animFrame = 0;
        tick = 0;
    }

    /** Starts animation id, played loops times (0: for ever). */
    void setAnim(int id, int loops) {
        // Frames restart only for a new id. The same id keeps playing and only takes the new loop
        // count.
        if (animId != id) {
            animId = id;
            reset();
        }
        this.loops = loops;
    }

    void setFacing(boolean left) {
        flags[0] = left;
    }

    int x() {
        return posX >> 8;
    }

    int y() {
        return posY >> 8;
    }

    /** A value of the script row, 0 when the row leaves it out. */
    int arg(int i) {
        return args != null && i < args.length ? args[i] : 0;
    }

    /**
     * Plays the animation on by one tick and takes a story move on: command 6 is done when its
     * animation has played, command 7 when the actor stands at targetX.
     */
    void animate() {
        Animation a = GameState.animations[animId];
        if (scriptRow >= 0 && targetX >= 0) {
            int dx = targetX - x();
            // A story walk moves at most 2 pixels a frame: going from x 100 to 95 takes three
            // frames.
            posX += (dx > 2 ? 2 : dx < -2 ? -2 : dx) << 8;
            if (x() == targetX) {
                finishStory();
            }
        }
        position = posX;
        if (kind == HERO && loops == 0 && status != WALK) {
            // In his pose the hero holds its first frame while he stands, its second in a jump, a
            // swing or a blow: the equipment menu and resetPartyPose take only the first.
            reset();
            animFrame = status == STAND ? 0 : 1;
            return;
        }
        if (++tick < a.ticks(animFrame)) {
            return;
        }
        tick = 0;
        if (++animFrame < a.renders.length) {
            return;
        }
        animFrame = 0;
        // A loop count of 0 never ends. Otherwise the count drops at each last frame, and the
        // animation ends when it reaches 0.
        if (loops > 0 && --loops == 0) {
            if (scriptRow >= 0 && targetX < 0) {
                finishStory();
            }
            if (kind == HERO) {
                GameScreen.repositionPlayer(0);
            } else if (kind == WEAPON) {
                // The swing is over: the layer is hidden until the next attack.
                GameScreen.repositionPlayer(1);
                flags[3] = false;
            } else {
                setAnim(baseAnim, 0);
            }
        }
    }

    private void finishStory() {
        // Column 3 of the waiting row becomes 2. scriptRow and targetX go back to -1 even when
        // there is no script.
        if (GameState.storyScript != null && scriptRow < GameState.storyScript.length) {
            GameState.storyScript[scriptRow][3] = 2;
        }
        scriptRow = -1;
        targetX = -1;
        if (kind != HERO) {
            setAnim(baseAnim, 0);
        }
    }

    /** Moves dx pixels unless a solid cell is in the way; false when blocked. */
    boolean walk(int dx) {
        int x = x() + dx;
        // Tests the point 10 pixels ahead of the centre at two heights, 8 and 40 pixels above the
        // feet; either point being solid blocks the move.
        int edge = dx > 0 ? x + 10 : x - 10;
        if (TileMap.isSolid(edge, y() - 8) || TileMap.isSolid(edge, y() - 40)) {
            return false;
        }
        // A blocked move leaves posX unchanged. A move keeps whole pixels only and drops the
        // fraction.
        posX = x << 8;
        return true;
    }

    /** Gravity: rises or falls by speedY and lands on solid cells; true while on the ground. */
    boolean fall() {
        if (speedY < 12) {
            speedY++;
        }
        int y = y() + speedY;
        if (speedY > 0 && (TileMap.isSolid(x() - 8, y) || TileMap.isSolid(x() + 8, y))) {
            // Snaps the feet to the top of the cell: a y of 37 lands at 32.
            posY = (y >> 4 << 4) << 8;
            speedY = 0;
            return true;
        }
        // Rising: a solid cell 48 pixels above the feet stops the jump, and the next frame starts
        // the fall.
        if (speedY < 0 && TileMap.isSolid(x(), y - 48)) {
            speedY = 0;
            return false;
        }
        posY = y << 8;
        return false;
    }

    /** Whether the hit boxes of the two actors meet. */
    boolean touches(Actor o) {
        return x() + box[0] < o.x() + o.box[2] && o.x() + o.box[0] < x() + box[2]
                && y() + box[1] < o.y() + o.box[3] && o.y() + o.box[1] < y() + box[3];
    }

    void draw(Graphics g) {
        // While invulnerable the actor blinks: bit 1 of the count hides it two frames out of four.
        if (!flags[3] || (invulnFrames > 0 && (invulnFrames & 2) != 0)) {
            return;
        }
        if (kind == TABLET) {
            // A stone tablet is one still picture (/shibei.png), standing on its feet line.
            Image t = GameScreen.stoneTabletImage;
            Gfx.drawImageAt(g, t, x() - (t.getWidth() >> 1) - GameState.mapX,
                    y() - t.getHeight() - GameState.mapY);
            return;
        }
        GameState.animations[animId].draw(g, animFrame, x() - GameState.mapX, y() - GameState.mapY,
                flags[0]);
    }
}
