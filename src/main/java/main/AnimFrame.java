package main;

import javax.microedition.lcdui.Image;

// One animation from /a.bin: image rects, clusters of parts placing them, and the frames
// (renders) that show one cluster each for a number of ticks.
final class AnimFrame {

    int id;
    /** 4 bytes an image rect: x, y, w, h on the sheet. */
    byte[] images;
    /** A cluster's parts, 4 bytes each: image, dx, dy, flags. */
    byte[][] clusters;
    /** 8 bytes a cluster: its box. */
    byte[] clusterBounds;
    /** A frame's entries, 2 bytes each: cluster, ticks. */
    byte[][] renders;
    byte[] renderLengths;
    byte[] renderFlags;
    short[] renderParams;
    /** The sheet the image rects are cut from; released with the level's images. */
    Image frames;
    int tick;

    void reset() {
        tick = 0;
    }

    void reload() {
        tick = 0;
    }
}
