/*
 * Static drawing helpers for a fixed 240 by 320 screen: sprite-sheet frames cut out through a clip
 * window, optionally mirrored through the Nokia DirectGraphics extension, numbers drawn from a
 * digit strip image, translucent fills built from an ARGB pixel buffer, a full-screen black fade,
 * and framed boxes. Each helper that narrows the clip restores the full-screen clip before
 * returning, so callers can rely on it afterwards. The fade keeps its phase and step in two static
 * fields between frames, so it advances one step per call until it returns true, and only one fade
 * can be in progress at a time.
 */
package app;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Gfx {
    /**
     * Phases of runFade already run; added to startPhase to pick the case, and set back to 0
     * whenever the fade returns true.
     */
    private static int fadeState = 0;
    /**
     * Alpha step inside a fading phase, from 0 to 0xF; set back to 0 when a phase reaches 0xF.
     */
    private static int fadeStep = 0;

    /**
     * Shows the part of image starting at (xOffset, yOffset) inside the width by height window at
     * (x, y): the clip limits drawing to the window and the image is shifted left and up by the
     * offsets. Anchor 20 is TOP | LEFT.
     */
    public static final void drawImageClipped(Graphics g, Image image, int x, int y, int width, int height, int xOffset, int yOffset) {
        int drawX = x - xOffset;
        int drawY = y - yOffset;
        g.setClip(x, y, width, height);
        g.drawImage(image, drawX, drawY, 20);
        resetClipRegion(g, 0, 0, 240, 320);
    }

    /**
     * Same window cut as drawImageClipped, but the image is drawn flipped horizontally through
     * DirectGraphics, so the offsets are counted on the mirrored image.
     */
    public static final void drawImageClippedMirrored(Graphics g, Image image, int x, int y, int width, int height, int xOffset, int yOffset) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        g.setClip(x, y, width, height);
        dg.drawImage(image, x - xOffset, y - yOffset, 20, DirectGraphics.FLIP_HORIZONTAL);
        resetClipRegion(g, 0, 0, 240, 320);
    }

    /**
     * flags carries a DirectGraphics manipulation such as FLIP_HORIZONTAL; the clip is left as the
     * caller set it.
     */
    public static final void drawImageDirect(Graphics g, Image image, int x, int y, int flags) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(image, x, y, 20, flags);
    }

    public static final void drawImageAt(Graphics g, Image image, int x, int y) {
        g.setClip(x, y, image.getWidth(), image.getHeight());
        g.drawImage(image, x, y, 20);
        resetClipRegion(g, 0, 0, 240, 320);
    }

    /**
     * Draws number from a strip image holding the glyphs 0 to 9 side by side, each digitSpacing
     * wide, one clipped cell per digit. alignment 1 puts the right edge at x, 2 centres on x, any
     * other value starts at x.
     */
    public static final void drawNumber(Graphics g, Image image, int number, int x, int y, int digitSpacing, int digitHeight, int alignment) {
        int digits[];
        int numDigits;
        int i;
        // Values outside 0 to 99999999 do not fit eight digits and are drawn as 0.
        if (number > 99999999 || number < 0) {
            number = 0;
        }
        digits = new int[8];
        // digits[0] is the ones digit; for 305, digits[0] is 5, digits[1] is 0, digits[2] is 3 and
        // the rest are 0.
        digits[7] = number / 10000000 % 10;
        digits[6] = number / 1000000 % 10;
        digits[5] = number / 100000 % 10;
        digits[4] = number / 10000 % 10;
        digits[3] = number / 1000 % 10;
        digits[2] = number / 100 % 10;
        digits[1] = number / 10 % 10;
        digits[0] = number % 10;
        numDigits = 8;
        // Leading zeros are dropped but one digit always stays, so 305 gives numDigits 3 and 0
        // gives 1.
        while (numDigits > 1 && digits[numDigits - 1] <= 0) {
            numDigits--;
        }
        if (alignment == 1) {
            x -= digitSpacing * numDigits;
        } else if (alignment == 2) {
            // alignment is 2 here, so this is half the total width: 3 digits at spacing 10 move x
            // left by 15.
            x -= numDigits * digitSpacing / alignment;
        }
        for (i = 0; i < numDigits; i++) {
            g.setClip(x + i * digitSpacing, y, digitSpacing, digitHeight);
            // Digits go left to right, most significant first; the strip is shifted so glyph d
            // lands in cell i. For 305, i 0 draws digit 3 with the image at x - 3 * digitSpacing.
            g.drawImage(image, x + (i - digits[numDigits - 1 - i]) * digitSpacing, y, 20);
        }
        resetClipRegion(g, 0, 0, 240, 320);
    }

    /**
     * Alpha 0xFF takes a plain fillRect, alpha 0 draws nothing, and any other alpha blends a pixel
     * buffer through drawRGB.
     */
    public static final void fillTranslucentRect(Graphics g, int x, int y, int width, int height, int color) {
        int i;
        if (width <= 0 || height <= 0) {
            return;
        }
        if ((color & ~0xFFFFFF) == 0xFF000000) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
            return;
        }
        if ((color & ~0xFFFFFF) != 0) {
            int copyLength = 0;
            // One int per pixel, so memory grows with the area; a full screen takes 76800 entries.
            int buffer[] = new int[width * height];
            buffer[0] = color;
            // Fills the buffer by doubling: each pass copies the first i entries right after
            // themselves, capped at the end. For 10 pixels the passes copy 1, 2, 4, then 2
            // entries.
            for (i = 1; i < buffer.length; i += copyLength) {
                copyLength = i;
                if ((i + copyLength) > buffer.length) {
                    copyLength = (buffer.length - i);
                }
                System.arraycopy(buffer, 0, buffer, i, copyLength);
            }
            // processAlpha true makes drawRGB blend by the alpha byte instead of copying it.
            g.drawRGB(buffer, 0, width, x, y, width, height, true);
        }
    }

    /**
     * Per-frame state machine: 0 draws black over the screen with alpha falling from 0xF toward 0,
     * 1 waits, 2 draws with rising alpha, 3 draws once more and ends. startPhase shifts which
     * phase runs and alphaStep is the alpha step. Returns true when the sequence ends.
     */
    public static final boolean runFade(Graphics g, boolean continueAfterWait, int startPhase, int alphaStep) {
        // fadeState counts phases already run, so startPhase 2 begins with the rising phase and
        // the next call after it runs phase 3; a sum above 3 matches no case and returns false.
        switch (fadeState + startPhase) {
            case 0:
                // Both nibbles of the alpha byte take the same value, so the overlay is black at
                // that strength.
                fillTranslucentRect(g, 0, 0, 240, 320,
                        ((0xF - fadeStep) << 28)
                                | ((0xF - fadeStep) << 24)
                );
                // The step stops at 0xF, so the last frame is at full strength whatever alphaStep is.
                if (fadeStep >= 0xF) {
                    fadeStep = 0;
                    fadeState++;
                } else {
                    // With alphaStep 4 the step runs 0, 4, 8, 12, 15, drawing alpha 0xFF, 0xBB,
                    // 0x77, 0x33 and 0x00 before the phase ends.
                    fadeStep = Math.min(fadeStep + alphaStep, 0xF);
                }
                break;
            case 1:
                // Phase 1 draws nothing and waits until the main timer reports 6.
                if (!FrameTimer.mainTimerElapsed(6)) {
                    break;
                }
                // Without continueAfterWait the fade ends after the wait; with it the fade continues
                // to phases 2 and 3.
                if (!continueAfterWait) {
                    fadeState = 0;
                    return true;
                }
                fadeState++;
                break;
            case 2:
                fillTranslucentRect(g, 0, 0, 240, 320,
                        (fadeStep << 28)
                                | (fadeStep << 24)
                );
                if (fadeStep >= 0xF) {
                    fadeStep = 0;
                    fadeState++;
                } else {
                    fadeStep = Math.min(fadeStep + alphaStep, 0xF);
                }
                break;
            case 3:
                // Phase 2 leaves fadeStep at 0, so this frame gets alpha 0xFF and takes the
                // solid-fill path.
                fillTranslucentRect(g, 0, 0, 240, 320,
                        ((0xF - fadeStep) << 28)
                                | ((0xF - fadeStep) << 24)
                );
                fadeState = 0;
                return true;
        }
        return false;
    }

    public static final void fillScreen(Graphics g, int color) {
        // Widens the clip first so an earlier narrow clip cannot cut the fill; the clip stays
        // full-screen afterwards.
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Always sets the full 240 by 320 clip; the x, y, width and height parameters are not read.
     */
    public static final void resetClipRegion(Graphics g, int x, int y, int width, int height) {
        g.setClip(0, 0, 240, 320);
    }

    public static final void resetClip(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Two fills: borderColor is a one-pixel border around a fillColor body. An x of -1 centres the box
     * horizontally.
     */
    public static final void drawFramedRect(Graphics g, int x, int y, int width, int height, int borderColor, int fillColor) {
        if (x == -1) {
            // Width 200 with x -1 gives x 20.
            x = (240 - width) >> 1;
        }
        // Resets the clip so an earlier clip cannot cut the box.
        resetClip(g);
        g.setColor(borderColor);
        g.fillRect(x, y, width, height);
        g.setColor(fillColor);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
    }
}
