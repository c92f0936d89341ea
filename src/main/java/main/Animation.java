package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// One animation from /a.bin: image rects, clusters of parts placing them, and the frames
// (renders) that show one cluster each for a number of ticks. Which sheet an animation is cut
// from is not in a.bin: sheetFor() binds it (hero 0-4, 19-20, 36-39; enemy type t 4+t; boss 10;
// NPC sheet s 10+s; door 18).
final class Animation {

    int id;
    /** 4 bytes an image rect: x, y, w, h on the sheet. */
    byte[] images;
    /** A cluster's parts, 4 bytes each: image, dx, dy, flags. */
    byte[][] clusters;
    /** 8 bytes a cluster: its draw box, then its hit box (x1, y1, x2, y2 from the feet). */
    byte[] clusterBounds;
    /** A frame's entries, 2 bytes each: cluster, ticks. */
    byte[][] renders;
    byte[] renderLengths;
    byte[] renderFlags;
    short[] renderParams;
    /** The sheet the image rects are cut from; released with the level's images. */
    Image sheetImage;

    /** Forgets the sheet, so the next draw binds the one loaded now. */
    void reset() {
        sheetImage = null;
    }

    /** Binds the sheet loaded now (after the weapon's sheets changed). */
    void reload() {
        sheetImage = sheetFor(id);
    }

    /**
     * Ids not listed use hero sheet 0. The enemy and NPC ids index their arrays from 0.
     */
    private static Image sheetFor(int id) {
        switch (id) {
            case 1: case 20: case 36:
                return GameScreen.heroImages[1];
            case 4: case 38: case 39:
                return GameScreen.heroImages[4];
            case 3:
                return GameScreen.heroImages[3];
            case 5: case 6: case 7: case 8: case 9:
                return GameScreen.enemyImages[id - 5];
            case 10:
                return GameScreen.bossImage;
            case 11: case 12: case 13: case 14: case 15: case 16: case 17:
                return GameScreen.npcImages[id - 11];
            case 18:
                return GameScreen.doorImage;
            default:
                return GameScreen.heroImages[0];
        }
    }

    /** Ticks that frame lasts (at least 1). */
    int ticks(int frame) {
        // The bytes are signed, so 0 or a stored value over 127 counts as one tick.
        return Math.max(1, renders[frame][1]);
    }

    /** Draws frame with its feet at (x, y) on the screen, mirrored when flip. */
    void draw(Graphics g, int frame, int x, int y, boolean flip) {
        // The sheet is bound at the first draw, once the level's images are loaded; a missing
        // sheet draws nothing.
        if (sheetImage == null) {
            reload();
        }
        if (sheetImage == null || frame >= renders.length) {
            return;
        }
        // Masking with 0xff reads the bytes as unsigned, so indexes and sizes run from 0 to 255.
        byte[] parts = clusters[renders[frame][0] & 0xff];
        for (int p = 0; p + 3 < parts.length; p += 4) {
            // Four bytes an image rect: image i starts at byte i * 4.
            int img = (parts[p] & 0xff) << 2;
            int w = images[img + 2] & 0xff;
            int h = images[img + 3] & 0xff;
            // When mirrored, an offset dx from the feet becomes -dx - w, so the part lands on the
            // other side at its full width: dx 3 with w 10 gives -13.
            int dx = flip ? -parts[p + 1] - w : parts[p + 1];
            g.setClip(0, 0, 240, 320);
            g.drawRegion(sheetImage, images[img] & 0xff, images[img + 1] & 0xff, w, h,
                    flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x + dx, y + parts[p + 2],
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
