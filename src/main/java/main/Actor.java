package main;

// One thing in a level: the hero, his weapon layer, an enemy, a boss, an NPC or a door.
final class Actor {

    /** The animation (index into GameState.spriteList) and its current frame. */
    int animId;
    int animFrame;
    /** How many times the animation has played through; 0 plays it forever. */
    int loops;
    int posX;
    int posY;
    /** The hit box relative to posX/posY: left, top, right, bottom. */
    int[] box = new int[4];
    /** 0 faces left, 1 alive, 2 solid, 3 visible. */
    boolean[] flags = new boolean[4];
    int kind;
    int status;
    int position;
    /** The story row that waits for this actor's move, and the x it moves to. */
    int scriptRow = -1;
    int targetCell;

    void reset() {
        animFrame = 0;
    }

    /** Starts animation id, played loops times (0: for ever). */
    void setAnim(int id, int loops) {
        if (animId != id) {
            animId = id;
            animFrame = 0;
        }
        this.loops = loops;
    }

    void setFacing(boolean left) {
        flags[0] = left;
    }
}
