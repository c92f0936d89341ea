/*
 * Text drawing for the 240 by 320 screen with Metrics.font: scrolling credits, a typewriter pager
 * that reveals text one character per call, a paged list, a scrolling menu with a selection
 * marker, a dialog list, and helpers for outlined text and soft-key labels. All state lives in
 * static fields and carries over between calls, so the drawing methods act as per-frame steps and
 * the key methods change what the next frame shows. The pager lays out its text only while pages
 * is null, so reset must clear it before new text can appear. drawMenu applies the flags set by
 * pressUp and pressDown during its own next call, and drawDialogList reuses both the pager state
 * and the menu's scrollTop.
 */
package app;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextPanel {
    /**
     * Height in pixels of the black bars at the top and bottom of the credits; grows to 30 before
     * scrolling starts and shrinks to 0 before the credits end.
     */
    private static int fadeFrames = 0;
    /**
     * Pixels the credits have moved up, 4 per frame.
     */
    private static int scrollOffset = 0;
    /**
     * Credits phase: 0 opens the bars and scrolls, 1 closes the bars and finishes.
     */
    private static int state = 0;

    /**
     * Credit lines; set before scrollCredits runs, and set to null by it when it ends.
     */
    public static String[] lines;
    /**
     * Characters of the current line the pager has shown so far.
     */
    private static int charIndex;
    /**
     * Line being typed on the current page; lines before it are drawn whole, and a value equal to
     * the page length means the page is done.
     */
    private static byte lineIndex;
    private static byte pageIndex;
    /**
     * When set, the next layout shows the first page at once instead of typing it.
     */
    private static boolean needsRelayout;
    private static boolean isActive = false;

    /**
     * Laid-out text as pages of lines; null means the next drawPagedText lays its text out again.
     */
    private static String[][] pages;

    public static boolean scrollCredits(Graphics g) {
        // Lines that fit in the 260-pixel clip plus two partial ones; with lineHeight 18 this is
        // 260 / 20 + 2 = 15.
        int visibleLines = ((260 / (Metrics.lineHeight + 2)) + 2);
        if (state == 0) {
            if (fadeFrames < 30) {
                fadeFrames++;
            } else {
                // Credits are visible only between y 15 and y 275.
                g.setClip(0, 15, 240, 260);
                g.setFont(Metrics.font);
                g.setColor(0xFFFFFF);
                int startIdx = 0;
                int endIdx = 0;
                // Line i sits at 290 - scrollOffset + i * (lineHeight + 2), and lines above y 30
                // are skipped. With lineHeight 18 and scrollOffset 300, startIdx is 40 / 20 = 2,
                // and that line sits exactly at y 30.
                if (30 - (290 - scrollOffset) > 0) {
                    startIdx = (30 - (290 - scrollOffset)) / (Metrics.lineHeight + 2);
                }
                endIdx = startIdx + visibleLines > lines.length ? lines.length : (startIdx + visibleLines);
                for (int i = startIdx; i < endIdx; i++) {
                    drawOutlinedText(g, lines[i], -1, 290 - scrollOffset + i * (Metrics.lineHeight + 2), 0xFFFFFF, 0, 20);
                }
                scrollOffset += 4;
                // Closing starts once the last line is two line pitches above y 30, so every line
                // has left the clip.
                if (scrollOffset > (lines.length + 1) * (Metrics.lineHeight + 2) + 320 - 60) {
                    state = 1;
                }
            }
        } else {
            if (fadeFrames > 0) {
                fadeFrames--;
            } else {
                // The bars are gone, so the credits reset and report the end; lines must be set
                // again before another run.
                state = 0;
                scrollOffset = 0;
                lines = null;
                return true;
            }
        }
        Gfx.resetClipRegion(g, 0, 0, 240, 320);
        g.setColor(0);
        // Bars are drawn every frame with the full clip, on top of the text.
        g.fillRect(0, 0, 240, fadeFrames);
        g.fillRect(0, 320 - fadeFrames, 240, fadeFrames);
        drawSoftKeys(g, null, "Bỏ qua");
        return false;
    }

    /**
     * Starts the closing phase at once; the following scrollCredits calls shrink the bars and then
     * return true.
     */
    public static void beginFadeOut() {
        state = 1;
    }

    /**
     * Shows text word-wrapped to maxW pixels and paged to maxH pixels at (x, y), typing one more
     * character per call. Layout happens only on the first call after pages is cleared; later
     * calls do not read text and draw from pages.
     */
    public static void drawPagedText(Graphics g, String text, int color, int x, int y, int maxW, int maxH) {
        int i;
        int j;
        if (pages == null) {
            String[] lines = null;
            int width = maxW;
            String str = text;
            if (text != null) {
                Font font = Metrics.font;
                if (width < font.charWidth('\u54c8')) {
                    width = font.charWidth('\u54c8');
                }
                j = 0;
                i = 0;
                Vector vector = new Vector();
                int pos = 0;
                int space = 0;
                while (str.length() > pos) {
                    switch (str.charAt(pos)) {
                        // Backspace and carriage return are removed while pos stays, so the
                        // character that moves into pos is read next.
                        case '\b':
                            StringBuffer buffer = new StringBuffer(str);
                            buffer.deleteCharAt(pos);
                            str = buffer.toString();
                            break;
                        case '\t':
                            StringBuffer buffer2 = new StringBuffer(str);
                            buffer2.deleteCharAt(pos);
                            // A tab becomes two ideographic spaces, which are then measured like
                            // any other character.
                            buffer2.insert(pos, "\u3000\u3000");
                            str = buffer2.toString();
                            break;
                        case '\n':
                            // Newline ends the current line, and measuring restarts at position 0
                            // of the remaining text.
                            vector.addElement(str.substring(0, pos));
                            str = str.substring(pos + 1);
                            i = 0;
                            pos = 0;
                            space = 0;
                            break;
                        case '\f':
                            // Form feed ends the line before it, then adds a marker line that
                            // splitPages reads as a page break; the marker is never drawn.
                            if (pos > 0) {
                                vector.addElement(str.substring(0, pos));
                            }
                            str = str.substring(pos + 1);
                            i = 0;
                            pos = 0;
                            space = 0;
                            vector.addElement("下一页");
                            break;
                        case '\r':
                            StringBuffer buffer4 = new StringBuffer(str);
                            buffer4.deleteCharAt(pos);
                            str = buffer4.toString();
                            break;
                        default:
                            char c = str.charAt(pos);
                            // On overflow the line is cut after the last space; space counts
                            // characters since that space, so the unfinished word moves to the
                            // next line. A line with no space is cut where it overflows. A space
                            // itself never causes a break.
                            if (i + font.charWidth(c) > width && c != ' ') {
                                // In "ab cde" overflowing at 'e', space is 2, so s is 3: "ab "
                                // becomes a line and "cde" starts the next one.
                                int s = space == pos ? pos : pos - space;
                                vector.addElement(str.substring(0, s));
                                str = str.substring(s);
                                i = 0;
                                pos = 0;
                                space = 0;
                                break;
                            } else {
                                if (c == ' ') {
                                    space = 0;
                                    pos++;
                                    i += font.charWidth(c);
                                    break;
                                } else if (c != '&' && c != '^') {
                                    j = font.charWidth(c);
                                    i += j;
                                }
                                pos++;
                                space++;
                                break;
                            }
                    }
                }
                // The remaining text is always added as the last line, even when empty.
                vector.addElement(str);
                String[] strArr = new String[vector.size()];
                vector.copyInto(strArr);
                lines = strArr;
            }
            // Each page holds the whole lines that fit in maxH; with maxH 100 and lineHeight 18
            // that is 5.
            pages = splitPages(lines, maxH / Metrics.lineHeight);
            pageIndex = 0;
            lineIndex = 0;
            charIndex = 0;
            // With needsRelayout the first page appears whole at once; the flag is then cleared so
            // later layouts type again.
            if (needsRelayout) {
                finishPage();
            }
            needsRelayout = false;
        }
        int cursor = charIndex;
        g.setFont(Metrics.font);
        g.setColor(color);
        // Lines already finished are drawn in full.
        for (i = 0; i < pages[pageIndex].length; i++) {
            if (i < lineIndex) {
                g.drawString(pages[pageIndex][i], x, y + Metrics.lineHeight * i, 20);
            }
        }
        if (lineIndex < pages[pageIndex].length) {
            // The current line shows its first charIndex characters; the counter grows by one per
            // call until it equals the line length, and then the pager moves to the next line.
            if (cursor > 0) {
                g.drawSubstring(pages[pageIndex][lineIndex], 0, cursor, x, y + Metrics.lineHeight * lineIndex, 20);
            }
            if (cursor < pages[pageIndex][lineIndex].length()) {
                charIndex++;
                return;
            } else {
                charIndex = 0;
                lineIndex++;
            }
        }
    }

    /**
     * Shows every line of the current page at once.
     */
    public static void finishPage() {
        lineIndex = (byte) pages[pageIndex].length;
    }

    public static boolean isPageDone() {
        return lineIndex >= pages[pageIndex].length;
    }

    /**
     * Moves to the next page and starts typing it; on the last page it returns false and stays
     * put.
     */
    public static boolean nextPage() {
        boolean hasMore = false;
        if (pageIndex < pages.length - 1) {
            pageIndex = (byte) (pageIndex + 1);
            charIndex = 0;
            lineIndex = 0;
            return true;
        }
        return hasMore;
    }

    public static void prevPage() {
        if (pageIndex > 0) {
            pageIndex = (byte) (pageIndex - 1);
            charIndex = 0;
            lineIndex = 0;
        }
    }

    public static boolean hasNextPage() {
        boolean hasMore = false;
        if (pageIndex < pages.length - 1) {
            return true;
        }
        return hasMore;
    }

    /**
     * Clears the layout so the next drawPagedText lays out its text afresh; flag is not read.
     */
    public static void reset(boolean flag) {
        pages = null;
        needsRelayout = false;
    }

    /**
     * One confirm step: a page still typing is completed, a finished page moves on, and on the
     * finished last page the layout is cleared and true is returned.
     */
    public static boolean advancePage() {
        if (isPageDone()) {
            if (!nextPage()) {
                reset(false);
                return true;
            }
        } else {
            finishPage();
        }
        return false;
    }

    // Splits lines into pages of linesPerPage lines; the "下一页" marker forces a page break.
    private static String[][] splitPages(String[] text, int linesPerPage) {
        int y;
        int x = 0;
        int z = 0;
        // The first pass only counts pages so the result array can be sized; the second pass
        // repeats the same rules to fill it.
        for (y = 0; y < text.length; y++) {
            // A marker closes the page in progress, but is skipped while that page is still empty,
            // so two markers in a row make no empty page.
            if (text[y].equals("下一页")) {
                if (x == 0) {
                    continue;
                }
            } else {
                x++;
                // A page also closes at linesPerPage lines or at the last line. For A, B, marker,
                // C with linesPerPage 3, the pages are [A, B] and [C].
                if (x % linesPerPage != 0 && y != text.length - 1) {
                    continue;
                }
            }
            z++;
            x = 0;
        }
        // Keeps the array length at least 1 when no page was closed.
        if (z == 0) {
            z = 1;
        }
        Vector lineBuffer = new Vector();
        String[][] result = new String[z][];
        y = 0;
        x = 0;
        for (z = 0; z < text.length; z++) {
            if (text[z].equals("下一页")) {
                if (x == 0) {
                    continue;
                }
            } else {
                x++;
                lineBuffer.addElement(text[z]);
                if (x % linesPerPage != 0 && z != text.length - 1) {
                    continue;
                }
            }
            result[y] = new String[lineBuffer.size()];
            lineBuffer.copyInto(result[y]);
            lineBuffer.removeAllElements();
            y++;
            x = 0;
        }
        // Asks the VM to collect the temporary vectors and strings of the layout.
        System.gc();
        return result;
    }

    /**
     * Four copies offset one pixel left, right, down and up in outlineColor form the outline under
     * the main text; a negative outlineColor skips them, and x -1 centres the text on the screen
     * width. The clip is reset to the full screen first.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor) {
        if (x == -1) {
            x = (240 - Metrics.font.stringWidth(text)) / 2;
        }
        g.setFont(Metrics.font);
        g.setClip(0, 0, 240, 320);
        if (outlineColor >= 0) {
            g.setColor(outlineColor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x, y - 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Same outline as drawOutlinedText without centring; the anchor parameter is not read and TOP
     * | LEFT is always used.
     */
    public static void drawShadowText(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor) {
        g.setFont(Metrics.font);
        g.setClip(0, 0, 240, 320);
        if (outlineColor >= 0) {
            g.setColor(outlineColor);
            g.drawString(text, x + 1, y, 20);
            g.drawString(text, x - 1, y, 20);
            g.drawString(text, x, y + 1, 20);
            g.drawString(text, x, y - 1, 20);
        }
        g.setColor(color);
        g.drawString(text, x, y, 20);
    }

    public static void drawTitle(Graphics g, String text, int x, int y, int color, int anchor) {
        g.setFont(Metrics.font);
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        // Always anchored at HCENTER | BOTTOM.
        g.drawString(text, x, y, 33);
    }

    /**
     * The left label starts at x 3 and the right label ends 2 pixels from the right edge, both on
     * the bottom text line; a null label is skipped.
     */
    public static void drawSoftKeys(Graphics g, String left, String right) {
        if (left != null) {
            drawOutlinedText(g, left, 3, 320 - Metrics.lineHeight, 0xedffa4, 0x611700, 20);
        }
        if (right != null) {
            drawOutlinedText(g, right, 240 - Metrics.font.stringWidth(right) - 2,
                    320 - Metrics.lineHeight, 0xedffa4, 0x611700, 20);
        }
    }

    private static int listPage = 0;
    private static int listPageCount = 0;

    public static void drawPagedList(Graphics g, String[] items, int itemHeight, int titleHeight, Image bg, Image scrollBar) {
        int drawnPage = 0;
        // Rows that fit in 270 pixels, less one; with lineHeight 18 this is 270 / 20 - 1 = 12.
        int itemsPerPage = (270 / (Metrics.lineHeight + 2)) - 1;
        // Page count rounded up: 25 items at 12 per page give 3 pages.
        listPageCount = ((items.length % itemsPerPage) == 0 ? (items.length / itemsPerPage) : ((items.length / itemsPerPage) + 1));
        // The last page shows only the leftovers: page index 2 of 25 items draws 25 - 24 = 1 item.
        if ((listPage + 1) * itemsPerPage >= items.length) {
            drawnPage = (items.length - (itemsPerPage * listPage));
        } else {
            drawnPage = itemsPerPage;
        }
        Gfx.fillScreen(g, 0);
        if (bg != null) {
            Gfx.drawImageAt(g, bg, 0, 0);
        }
        if (scrollBar != null) {
            Gfx.drawImageAt(g, scrollBar, 0, 0);
        }
        int i = 0;
        g.setFont(Metrics.font);
        for (i = 0; i < drawnPage; i++) {
            g.setColor(0xFFFFFF);
            g.drawString(items[i + listPage * itemsPerPage], 10, 50 + i * (Metrics.lineHeight + 2), 0);
        }
        // The left soft key shows the one-based page number over the page count.
        drawSoftKeys(g, (listPage + 1) + "/" + listPageCount, "Quay lại");
    }

    public static void prevListPage() {
        if (listPage > 0) {
            listPage--;
        }
    }

    /**
     * listPageCount comes from the last drawPagedList call, so a list must be drawn before it can
     * be paged forward.
     */
    public static void nextListPage() {
        if (listPage < listPageCount - 1) {
            listPage++;
        }
    }

    public static void resetListPage() {
        listPage = 0;
    }

    private static int selectedRow = 0;
    private static int scrollTop = 0;

    /**
     * The frame always starts at x 12, so left is not read. selectedRow is the highlighted visible
     * row and scrollTop is the first visible item, so the chosen item is scrollTop + selectedRow.
     */
    public static void drawMenu(Graphics g, String[] items, int icons[], String values[], int left, int top, int width, int visibleRows) {
        if (items != null) {
            int labelWidth;
            int longestText = 0;
            // Fewer items than rows shrinks the box to the item count.
            if (items.length < visibleRows) {
                visibleRows = items.length;
            }
            // A list rebuilt shorter (an item sold or used up) keeps the selection on a row that
            // is still there.
            if (scrollTop + visibleRows > items.length) {
                scrollTop = items.length - visibleRows;
            }
            if (scrollTop + selectedRow >= items.length) {
                selectedRow = items.length - 1 - scrollTop;
            }
            // Three stacked boxes: the outer frame, the inner panel and the highlight bar on the
            // selected row, each row being lineHeight + 4 high.
            Gfx.drawFramedRect(g, 12, top, width, visibleRows * (Metrics.lineHeight + 4) + 4, 0xffffff, 0x634324);
            Gfx.drawFramedRect(g, 14, top + 1, width - 4, visibleRows * (Metrics.lineHeight + 4) + 2, 0xf7d43d, 0x8c8000);
            Gfx.drawFramedRect(g, 14, top + 2 + selectedRow * (Metrics.lineHeight + 4), width - 9, Metrics.lineHeight + 4, 0xf7d43d, 0x8c8000);
            int i = 0;
            // labelWidth ends as the narrowest room left for a label beside the widest value and
            // the margins, width - valueWidth - 25; longestText is the widest visible label and
            // decides whether labels scroll.
            labelWidth = width;
            for (i = 0; i < visibleRows; i++) {
                if (Metrics.font.stringWidth(items[i + scrollTop]) > longestText) {
                    longestText = Metrics.font.stringWidth(items[i + scrollTop]);
                }
                if (values == null) {
                    labelWidth = width;
                } else if (labelWidth > width - (10 + Metrics.font.stringWidth(values[i + scrollTop])) - 15) {
                    labelWidth = width - (10 + Metrics.font.stringWidth(values[i + scrollTop])) - 15;
                }
            }
            for (i = 0; i < visibleRows; i++) {
                g.setColor(0x634324);
                g.fillRect(16, top + 4 + i * (Metrics.lineHeight + 4), width - 12, Metrics.lineHeight);
                if (items != null) {
                    if (i == selectedRow) {
                        // All rows share one scroll state in drawScrollingText, so every label
                        // slides when the widest one overflows.
                        drawScrollingText(g, items[i + scrollTop], 17, top + 4 + i * (Metrics.lineHeight + 4), labelWidth, 0xedffa4, 20, longestText);
                    } else {
                        drawScrollingText(g, items[i + scrollTop], 17, top + 4 + i * (Metrics.lineHeight + 4), labelWidth, 0xcbbe00, 20, longestText);
                    }
                }
                if (values != null) {
                    if (i == selectedRow) {
                        drawOutlinedText(g, values[i + scrollTop], width + 12 - 10 - Metrics.font.stringWidth(values[i + scrollTop]), top + 4 + i * (Metrics.lineHeight + 4), 0xedffa4, 0x611700, 20);
                    } else {
                        drawOutlinedText(g, values[i + scrollTop], width + 12 - 10 - Metrics.font.stringWidth(values[i + scrollTop]), top + 4 + i * (Metrics.lineHeight + 4), 0xcbbe00, 0x611700, 20);
                    }
                }
            }
            // Scroll bar track at the right edge. The thumb is the track height divided by the
            // item count and moves that much per item; with 10 items, 5 rows and lineHeight 16 the
            // track is 100, the thumb 10, and index 4 puts it 40 down.
            Gfx.drawFramedRect(g, width + 12 - 6, top + 2, 4, visibleRows * (Metrics.lineHeight + 4), 0x2e1e0d, 0x6c1c4b);
            Gfx.drawFramedRect(g, width + 12 - 7, top + 2 + (scrollTop + selectedRow) * visibleRows * (Metrics.lineHeight + 4) / items.length, 6, visibleRows * (Metrics.lineHeight + 4) / items.length, 0x2e1e0d, 0xe3a229);
            int markerX = 0;
            // The round marker sits 10 pixels left of the value text, or of the right margin when
            // there are no values.
            if (values == null) {
                markerX = width + 12 - 10 - 10;
            } else {
                markerX = width + 12 - 10 - Metrics.font.stringWidth(values[selectedRow + scrollTop]) - 10;
            }

            g.setColor(0x6c1c4b);
            g.fillArc(markerX, top + 4 + selectedRow * (Metrics.lineHeight + 4) + (Metrics.lineHeight - 10 >> 1), 10, 10, 0, 360);
            g.setColor(0x40bfeb);
            g.fillArc(markerX + 1, top + 5 + selectedRow * (Metrics.lineHeight + 4) + (Metrics.lineHeight - 9 >> 1), 8, 8, 0, 360);
            // Presses are applied after drawing, so a move shows on the next frame. Up on the top
            // row scrolls if items lie above; down on the bottom row scrolls if items lie below.
            if (upPressed) {
                if (selectedRow > 0) {
                    selectedRow--;
                } else if (selectedRow == 0 && (scrollTop > 0)) {
                    scrollTop--;
                }
                upPressed = false;
            }
            if (downPressed) {
                if (selectedRow < visibleRows - 1) {
                    selectedRow++;
                } else if ((selectedRow == visibleRows - 1) && (scrollTop + selectedRow < items.length - 1)) {
                    scrollTop++;
                }
                downPressed = false;
            }
        }
    }

    /**
     * Sets a flag that the next drawMenu call applies once and clears.
     */
    public static void pressUp() {
        upPressed = true;
    }

    private static boolean upPressed = false;
    private static boolean downPressed = false;

    public static void pressDown() {
        downPressed = true;
    }

    /**
     * Puts the selection back on the first item; the position is otherwise kept from one menu to
     * the next.
     */
    public static void resetSelection() {
        selectedRow = 0;
        scrollTop = 0;
    }

    /**
     * Index of the chosen item in the full items array.
     */
    public static int getSelectedIndex() {
        return scrollTop + selectedRow;
    }

    /**
     * Marquee offset shared by every drawScrollingText call; a positive value moves the text left.
     */
    private static int scrollX = 0;
    private static boolean scrollReverse = false;
    /**
     * Counts calls so the offset moves one pixel every fourth call.
     */
    private static int scrollTicks = 0;

    /**
     * Draws one label clipped to frameWidth, sliding it back and forth when the longest label is
     * wider than the frame. The offset runs from -20 up to the overflow plus 20 and back; a
     * 150-pixel label in a 100-pixel frame runs between -20 and 70. Each call advances the shared
     * state, so drawMenu advances it once per visible row each frame.
     */
    private static void drawScrollingText(Graphics g, String itemText, int x, int y, int frameWidth, int color, int anchor, int longestTextWidth) {
        if (itemText != null) {
            if (x == -1) {
                x = (240 - Metrics.font.stringWidth(itemText)) / 2;
            }
            g.setFont(Metrics.font);
            g.setClip(x, y, frameWidth, 320);
            if (longestTextWidth > frameWidth) {
                if (scrollReverse ? scrollX >= ((longestTextWidth - frameWidth) + 20) : scrollX <= (-20)) {
                    scrollReverse = !scrollReverse;
                } else {
                    if (scrollTicks > 2) {
                        scrollTicks = 0;
                        scrollX += (scrollReverse ? 1 : -1);
                    } else {
                        scrollTicks++;
                    }
                }
            } else {
                // With no overflow the offset snaps back to 0.
                scrollX = 0;
            }
            g.setColor(color);
            g.drawString(itemText, x - scrollX, y, 20);
        }
    }

    /**
     * Draws defRow entries in a fixed box at y 71; fewer than 7 entries shrinks the box to the
     * entry count. color, anchor and curIndex are not read.
     */
    public static void drawDialogList(Graphics g, String[] lines, int color, int anchor, int curIndex, int defRow) {
        if (lines != null) {
            if (lines.length < 7) {
                defRow = lines.length;
            }
            Gfx.drawFramedRect(g, 12, 71, 214, defRow * (Metrics.lineHeight + 4) + 4, 0xffffff, 0x634324);
            Gfx.drawFramedRect(g, 14, 72, 210, defRow * (Metrics.lineHeight + 4) + 2, 0xf7d43d, 0x8c8000);
            int i = 0;
            for (i = 0; i < defRow; i++) {
                g.setColor(0x634324);
                g.fillRect(16, 75 + i * (Metrics.lineHeight + 4), 202, Metrics.lineHeight);
                if (lines != null) {
                    // Every row goes through the single shared paged-text state, laid out afresh
                    // and shown whole for each row.
                    pages = null;
                    needsRelayout = true;
                    // Each row is one line high, so every page holds one wrapped line and only the
                    // first line of an entry shows. Rows start at scrollTop, the menu's first
                    // visible item.
                    drawPagedText(g, lines[i + scrollTop], 0xcbbe00, 17, 75 + i * (Metrics.lineHeight + 4), 214 - Metrics.screenScale, Metrics.lineHeight);
                    if (isPageDone() && (FrameTimer.mainTimerElapsed(10))) {
                        nextPage();
                    }
                }
            }
        }
    }

    /**
     * Cuts lines into pieces of width characters, counting characters rather than pixels and
     * looking for no spaces. "abcdefg" at width 3 gives "abc", "def", "g"; when the length is an
     * exact multiple of width, an empty last piece is added.
     */
    public static final String[] wrapText(String lines, int width) {
        // Start of the piece being built.
        int lastSpacePos = 0;
        int cursor = 0;//con trỏ

        int textLength = lines.length();
        Vector vector = new Vector();
        while (cursor <= textLength) {
            if ((cursor - lastSpacePos) >= width) {
                vector.addElement(lines.substring(lastSpacePos, cursor));
                lastSpacePos = cursor;
            } else {
                cursor += width;
            }
            if (cursor > textLength) {
                vector.addElement(lines.substring(lastSpacePos, textLength));
            }
        }
        String result[] = new String[vector.size()];
        vector.copyInto(result);
        return result;
    }
}
