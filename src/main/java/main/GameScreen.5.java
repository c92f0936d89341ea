package main;

import app.Background;
import app.Gfx;
import app.KeyState;
import app.Metrics;
import app.TextPanel;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameState implements Metrics {
    private static final int PANEL_X = 12;
    private static final int PANEL_Y = 56;
    private static final int PANEL_W = 210;

    private static Image coinIcon;
    private static Image bannerImage3;
    private static Image[] splashImages = new Image[10];

    static int nextStateArg = 0;
    static int bonusCount;

    private Image[] buttonImages;
    private Image bannerImage2;
    private String[] menuItems;
    private int[] columnOffsets;
    private int columnIndex;
    private int comboTimer;
    private int hitCount;
    private int hitTimer;
    private int[][] mapData;
    private int animStep;
    private String[] infoLines;
    private int subState;
    private int cursor2;
    private boolean dialogHandled;
    private static String message;

    /**
     * Draws and handles the skill screen: the choice list, the skill
     * upgrade list and the upgrade confirmation.
     */
    private void updateMenu() {
        // Skill screen states: 0 is the choice list, 1 is the upgrade list with description, and 2
        // confirms an upgrade. The splash background is drawn every frame before the state's own
        // content.
        int i;
        Gfx.drawImageAt(GameState.graphics, splashImages[2], 0, 0);
        switch(this.subState) {
            case 0:
                this.drawChoiceDialog(this.menuItems, this.cursor2, true, true);
                if (isKeyDown(49184)) {
                    this.subState = 1;
                    // With exactly three entries, the first one opens the quest menu for id 13
                    // instead of the upgrade list. subState is reset to 0 so the list is shown
                    // again on return.
                    if (this.menuItems.length == 3 && this.cursor2 == 0) {
                        this.infoLines = null;
                        this.cursor2 = 0;
                        this.subState = 0;
                        TextPanel.reset(false);
                        this.enterSubState(13);
                    } else {
                        this.subState = 1;
                        GameData.buildUpgradeMenu();
                    }
                } else if (isKeyDown(65536)) {
                    this.menuItems = null;
                    this.cursor2 = 0;
                    TextPanel.reset(false);
                    this.openMissionMenu(false);
                    this.loadLevelImages(GameState.scriptTarget);

                    for(i = 0; i < GameState.spriteList.length; ++i) {
                        GameState.spriteList[i].reset();
                    }

                    repositionPlayers();
                    Background.showMap = false;
                    GameState.screenMode = 7;
                } else if (isKeyDown(5140)) {
                    --this.cursor2;
                    if (this.cursor2 < 0) {
                        // The cursor wraps within the first length-1 entries, so the last menu
                        // item is never selectable here.
                        this.cursor2 = this.menuItems.length - 2;
                    }
                } else if (isKeyDown(10560)) {
                    ++this.cursor2;
                    if (this.cursor2 > this.menuItems.length - 2) {
                        this.cursor2 = 0;
                    }
                }
                break;
            case 1:
                Gfx.drawImageAt(GameState.graphics, splashImages[2], 0, 0);
                Gfx.drawImageAt(GameState.graphics, splashImages[9], 0, 0);
                Gfx.drawFramedRect(GameState.graphics, 80, 274, 78, 21, 7299920, 14658680);
                Gfx.drawFramedRect(GameState.graphics, 82, 275, 74, 19, 14658680, 16708041);
                Gfx.drawImageAt(GameState.graphics, this.bannerImage2, 82, 276);
                Gfx.drawNumber(GameState.graphics, coinIcon, GameData.gold, 102, 281, 7, 7, 0);
                TextPanel.drawOutlinedText(GameState.graphics, "Th\u00f4ng tin v\u1ec1 k\u0129 n\u0103ng ", -1, 30 - FONT_HEIGHT >> 1, 15597476, 6764371, 20);
                TextPanel.drawMenu(GameState.graphics, GameData.menuLabels, null, GameData.menuDetails, PANEL_X, PANEL_Y, PANEL_W, 4);
                Gfx.drawFramedRect(GameState.graphics, 12, 198, PANEL_W, 68, 6907220, 14593146);
                Gfx.drawFramedRect(GameState.graphics, 14, 200, 206, 64, 9600109, 8020827);
                TextPanel.drawSoftKeys(GameState.graphics, "Luy\u1ec7n th\u00e0nh c\u00f4ng", "Quay l\u1ea1i");
                // While a result message is pending, only the text box is drawn and input goes to
                // it.
                if (this.dialogHandled) {
                    this.drawTextBox(200, 2);
                } else {
                    // Entries with a negative id have no description, so nothing is paged for
                    // them.
                    if (GameData.menuIds[TextPanel.getSelectedIndex()] >= 0) {
                        TextPanel.drawPagedText(GameState.graphics, new StringBuffer().append(GameData.skillDescriptions[GameData.menuIds[TextPanel.getSelectedIndex()]]).append(GameData.describeSkill(GameData.menuIds[TextPanel.getSelectedIndex()], true)).toString(), 15597476, 16, 201, 206, 62);
                        if (TextPanel.isPageDone() && KeyState.timerElapsed(40)) {
                            TextPanel.nextPage();
                        }
                    }

                    if (isKeyDown(65536)) {
                        TextPanel.reset(false);
                        TextPanel.resetSelection();
                        GameData.clearMenus();
                        this.subState = 0;
                    } else if (!isKeyDown(49184)) {
                        if (isKeyDown(1028)) {
                            TextPanel.reset(false);
                            TextPanel.pressUp();
                        } else if (isKeyDown(2304)) {
                            TextPanel.reset(false);
                            TextPanel.pressDown();
                        }
                    } else {
                        // Only skills below their maximum level offer the upgrade. At the maximum,
                        // only the message is shown.
                        if (GameData.levels[GameData.menuIds[TextPanel.getSelectedIndex()]] < GameData.maxLevels[GameData.menuIds[TextPanel.getSelectedIndex()]]) {
                            message = new StringBuffer().append("K\u0129 n\u0103ng c\u1ea7n thi\u1ebft:").append(GameData.upgradeCost(GameData.menuIds[TextPanel.getSelectedIndex()])).append("C\u1ea7n c\u00f3 v\u00e0ng v\u00e0 k\u0129 n\u0103ng c\u1ea7n thi\u1ebft \u0111\u1ec3 l\u00ean ").append(GameData.upgradeDuration(GameData.menuIds[TextPanel.getSelectedIndex()])).append("Level.").toString();
                            this.subState = 2;
                            // optionsOpen makes state 2 first show the requirement text. The
                            // confirm box appears only once that text box is closed.
                            GameState.optionsOpen = true;
                        } else {
                            message = "L\u1edbn nh\u1ea5t.";
                            this.dialogHandled = true;
                        }

                        TextPanel.reset(false);
                    }
                }
                break;
            case 2:
                Gfx.drawImageAt(GameState.graphics, splashImages[2], 0, 0);
                Gfx.drawImageAt(GameState.graphics, splashImages[9], 0, 0);
                Gfx.drawFramedRect(GameState.graphics, 80, 290, 78, 21, 7299920, 14658680);
                Gfx.drawFramedRect(GameState.graphics, 82, 291, 74, 19, 14658680, 16708041);
                Gfx.drawImageAt(GameState.graphics, this.bannerImage2, 82, 292);
                Gfx.drawNumber(GameState.graphics, coinIcon, GameData.gold, 102, 297, 7, 7, 0);
                TextPanel.drawOutlinedText(GameState.graphics, "Th\u00f4ng tin v\u1ec1 k\u0129 n\u0103ng ", -1, 30 - FONT_HEIGHT >> 1, 15597476, 6764371, 20);
                TextPanel.drawMenu(GameState.graphics, GameData.menuLabels, null, GameData.menuDetails, PANEL_X, PANEL_Y, PANEL_W, 4);
                Gfx.drawFramedRect(GameState.graphics, 12, 198, PANEL_W, 68, 6907220, 14593146);
                Gfx.drawFramedRect(GameState.graphics, 14, 200, 206, 64, 9600109, 8020827);
                // The confirm box is not drawn or handled until the requirement text is dismissed.
                if (GameState.optionsOpen) {
                    this.drawTextBox(200, 4);
                    break;
                }

                i = this.drawConfirmBox("Luy\u1ec7n k\u0129 n\u0103ng n\u00e0y?", "Ch\u1ea5p nh\u1eadn", "Kh\u00f4ng");
                if (i == 1) {
                    // The upgrade needs both enough gold and level >= upgradeDuration. On failure
                    // nothing is deducted, and only the error message is set.
                    if (GameData.gold >= GameData.upgradeCost(GameData.menuIds[TextPanel.getSelectedIndex()]) && GameData.level >= GameData.upgradeDuration(GameData.menuIds[TextPanel.getSelectedIndex()])) {
                        this.dialogHandled = true;
                        message = "Luy\u1ec7n th\u00e0nh c\u00f4ng";
                        // Gold is deducted before upgradeSkill runs, so the cost is read at the
                        // current skill level.
                        GameData.gold -= GameData.upgradeCost(GameData.menuIds[TextPanel.getSelectedIndex()]);
                        GameData.upgradeSkill(GameData.menuIds[TextPanel.getSelectedIndex()]);
                        // Quest 14 moves from status 2 to 3 on the first successful upgrade made
                        // while it is in that status, and bonusCount is cleared.
                        if (GameData.getQuestStatus(14) == 2) {
                            GameData.setQuestStatus(14, 3);
                            bonusCount = 0;
                        }

                        // The list is rebuilt so the labels and details show the new level.
                        GameData.buildUpgradeMenu();
                    } else {
                        this.dialogHandled = true;
                        message = "L\u1ed7i ";
                    }

                    this.subState = 1;
                    TextPanel.reset(false);
                } else if (i == 2) {
                    TextPanel.reset(false);
                    this.subState = 1;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Loads images required for the story scene.
     *
     * @param storyId ordinal identifying which story to load
     */
    public final void loadStoryImage(int storyId) {
        this.openMissionMenu(false);

        try {
            switch (storyId) {
                case 1:
                case 2:
                case 3:
                case 4:
                    if (bannerImage3 == null) {
                        bannerImage3 = Image.createImage("/story1.png");
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Runs one frame of the story intro, a state machine keyed on nextStateArg. Each case draws
     * its own frame, then usually advances on a fade or timer. Any value outside 0..14, including
     * the -1 set by the skip key, lands in the default branch, which ends the scene.
     */
    private void updateStoryScene() {
        switch (nextStateArg) {
            case 0:
                Gfx.fillScreen(GameState.graphics, 0);

                for(int i = 0; i < 8; ++i) {
                    Gfx.drawImageClipped(GameState.graphics, buttonImages[1], 24, 63 + i * 24, this.columnOffsets[i], 16, 0, i << 4);
                }

                // comboTimer is post-incremented, so a column only grows on every 4th frame (when
                // the old value is 3). Each growth adds 24 px, so a column passes 192 after 9
                // growths (216 px), which takes about 36 frames.
                if (this.comboTimer++ > 2) {
                    this.columnOffsets[this.columnIndex] += 24;
                    this.comboTimer = 0;
                    if (this.columnOffsets[this.columnIndex] > 192) {
                        ++this.columnIndex;
                        // The first finished column is enough to move on to state 1 while the
                        // columns keep filling. columnIndex is 1 at that point, so the test is
                        // always true the first time.
                        if (this.columnIndex < 3) {
                            nextStateArg = 1;
                        }
                    }
                }

                this.updateParticles();
                break;
            case 1:
                Gfx.fillScreen(GameState.graphics, 0);
                this.drawStoryCharacter();
                if (Gfx.runFade(GameState.graphics, false, 0, 1)) {
                    nextStateArg = 2;
                }

                for(int i = 0; i < 8; ++i) {
                    Gfx.drawImageClipped(GameState.graphics, buttonImages[1], 24, 63 + i * 24, this.columnOffsets[i], 16, 0, i << 4);
                }

                if (this.comboTimer++ > 2) {
                    this.columnOffsets[this.columnIndex] += 24;
                    this.comboTimer = 0;
                    if (this.columnOffsets[this.columnIndex] > 192) {
                        ++this.columnIndex;
                        // After the 8 drawn columns are full, the index wraps. The offsets are
                        // reset so the wipe repeats. The reset writes 14 entries, so columnOffsets
                        // must hold at least 14 ints even though only 8 are drawn.
                        if (this.columnIndex > 7) {
                            this.columnIndex = 0;
                            this.columnOffsets[0] = 0;
                            this.columnOffsets[1] = 0;
                            this.columnOffsets[2] = 0;
                            this.columnOffsets[3] = 0;
                            this.columnOffsets[4] = 0;
                            this.columnOffsets[5] = 0;
                            this.columnOffsets[6] = 0;
                            this.columnOffsets[7] = 0;
                            this.columnOffsets[8] = 0;
                            this.columnOffsets[9] = 0;
                            this.columnOffsets[10] = 0;
                            this.columnOffsets[11] = 0;
                            this.columnOffsets[12] = 0;
                            this.columnOffsets[13] = 0;
                        }
                    }
                }

                this.updateParticles();
                break;
            case 2:
                Gfx.fillScreen(GameState.graphics, 0);
                this.drawStoryCharacter();

                for(int i = 0; i < 8; ++i) {
                    Gfx.drawImageClipped(GameState.graphics, buttonImages[1], 24, 63 + i * 24, this.columnOffsets[i], 16, 0, i << 4);
                }

                if (this.comboTimer++ > 2) {
                    this.columnOffsets[this.columnIndex] += 24;
                    this.comboTimer = 0;
                    if (this.columnOffsets[this.columnIndex] > 192) {
                        ++this.columnIndex;
                        if (this.columnIndex > 7) {
                            this.columnIndex = 0;
                            this.columnOffsets[0] = 0;
                            this.columnOffsets[1] = 0;
                            this.columnOffsets[2] = 0;
                            this.columnOffsets[3] = 0;
                            this.columnOffsets[4] = 0;
                            this.columnOffsets[5] = 0;
                            this.columnOffsets[6] = 0;
                            this.columnOffsets[7] = 0;
                            this.columnOffsets[8] = 0;
                            this.columnOffsets[9] = 0;
                            this.columnOffsets[10] = 0;
                            this.columnOffsets[11] = 0;
                            this.columnOffsets[12] = 0;
                            this.columnOffsets[13] = 0;
                            // Unlike state 1, finishing the eighth column here is what leaves the
                            // state, rather than a fade.
                            nextStateArg = 3;
                        }
                    }
                }

                this.updateParticles();
                break;
            case 3:
                Gfx.fillScreen(GameState.graphics, 0);
                this.drawStoryCharacter();

                for(int i = 0; i < 8; ++i) {
                    // Every column is drawn at its full 192 px width, independent of
                    // columnOffsets, which were just zeroed.
                    Gfx.drawImageClipped(GameState.graphics, buttonImages[1], 24, 63 + i * 24, 192, 16, 0, i << 4);
                }

                this.updateParticles();
                // The && short-circuit keeps the fade from starting until hitTimer has passed 15,
                // a pause of about 16 frames.
                if (this.hitTimer++ > 15 && Gfx.runFade(GameState.graphics, true, 2, 1)) {
                    nextStateArg = 7;
                    this.hitTimer = 0;
                    // Both key timers are restarted so later states count from this frame.
                    KeyState.timerElapsed(0);
                    KeyState.altTimerElapsed(0);
                }
                break;
            case 4:
                Gfx.fillScreen(GameState.graphics, 0);
                GameState.graphics.setColor(9926);
                GameState.graphics.fillRect(0, 73, 240, 63);
                Gfx.drawImageClipped(GameState.graphics, buttonImages[5], 153, 101, 70, 76, 0, 0);
                Gfx.drawImageClipped(GameState.graphics, buttonImages[5], 152, 177, 93, 76, 142, 29);
                if (Gfx.runFade(GameState.graphics, false, 0, 1)) {
                    nextStateArg = 5;
                    this.hitTimer = 0;
                    this.animStep = 0;
                }
                break;
            case 5:
                Gfx.fillScreen(GameState.graphics, 0);
                GameState.graphics.setColor(9926);
                GameState.graphics.fillRect(0, 73, 240, 63);
                Gfx.drawImageClipped(GameState.graphics, buttonImages[5], 153 - this.animStep, 101, 70, 76, 0, 0);
                Gfx.drawImageClipped(GameState.graphics, buttonImages[5], 152 - this.animStep, 177, 93, 76, 142, 29);
                // animStep runs 0..99, sliding the images 100 px left. That leaves them at x 53,
                // where state 6 starts drawing.
                ++this.animStep;
                if (this.animStep > 99) {
                    this.animStep = 0;
                    nextStateArg = 6;
                }
                break;
            case 6:
                Gfx.fillScreen(GameState.graphics, 0);
                GameState.graphics.setColor(9926);
                GameState.graphics.fillRect(0, 73, 240, 63);
                Gfx.drawImageClipped(GameState.graphics, buttonImages[5], 53 - this.animStep, 102, 70, 76, 71, 0);
                Gfx.drawImageClipped(GameState.graphics, buttonImages[5], 53 - this.animStep, 177, 93, 76, 142, 29);
                ++this.animStep;
                if (Gfx.runFade(GameState.graphics, true, 2, 1)) {
                    this.animStep = 0;
                    nextStateArg = 7;
                }
                break;
            case 7:
                Gfx.fillScreen(GameState.graphics, 0);
                Gfx.drawImageClipped(GameState.graphics, buttonImages[6], 0, 51, 121, 221, 0, 0);
                Gfx.drawImageClippedDirect(GameState.graphics, buttonImages[6], 121, 51, 121, 221, 0, 0);
                Gfx.drawImageAt(GameState.graphics, buttonImages[7], 31, 113);
                if (Gfx.runFade(GameState.graphics, true, 2, 5)) {
                    nextStateArg = 8;
                }
                break;
            case 8:
                Gfx.fillScreen(GameState.graphics, 0);
                Gfx.drawImageClipped(GameState.graphics, buttonImages[6], 0, 51, 121, 221, 0, 0);
                Gfx.drawImageClippedDirect(GameState.graphics, buttonImages[6], 121, 51, 121, 221, 0, 0);
                // From state 8 through 10 the state number doubles as the image index, so
                // buttonImages must have at least 11 entries here. State 11 also uses index 11, so
                // it needs 12.
                Gfx.drawImageAt(GameState.graphics, buttonImages[nextStateArg], 43, 59);
                if (Gfx.runFade(GameState.graphics, true, 0, 5)) {
                    ++nextStateArg;
                }
                break;
            case 9:
                Gfx.fillScreen(GameState.graphics, 0);
                Gfx.drawImageClipped(GameState.graphics, buttonImages[6], 0, 51, 121, 221, 0, 0);
                Gfx.drawImageClippedDirect(GameState.graphics, buttonImages[6], 121, 51, 121, 221, 0, 0);
                Gfx.drawImageAt(GameState.graphics, buttonImages[nextStateArg], 0, 65);
                if (Gfx.runFade(GameState.graphics, true, 0, 5)) {
                    ++nextStateArg;
                }
                break;
            case 10:
                Gfx.fillScreen(GameState.graphics, 0);
                Gfx.drawImageClipped(GameState.graphics, buttonImages[6], 0, 51, 121, 221, 0, 0);
                Gfx.drawImageClippedDirect(GameState.graphics, buttonImages[6], 121, 51, 121, 221, 0, 0);
                Gfx.drawImageAt(GameState.graphics, buttonImages[nextStateArg], 0, 54);
                if (Gfx.runFade(GameState.graphics, true, 0, 5)) {
                    ++nextStateArg;
                    this.animStep = 0;
                }
                break;
            case 11:
                Gfx.fillScreen(GameState.graphics, 0);
                // State 11 steps through frames 0..10 on the alternate timer, then goes to state
                // 12.
                if (this.animStep == 0) {
                    Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 120, 73, 13, 37, 0, 0);
                } else {
                    switch (this.animStep) {
                        case 1:
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 112, 63, 22, 91, 0, 37);
                            break;
                        case 2:
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 107, 51, 35, 137, 22, 0);
                            break;
                        case 3:
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 112, 63, 22, 91, 0, 37);
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 115, 62, 16, 95, 57, 0);
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 134, 73, 13, 37, 0, 0);
                            break;
                        case 4:
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 120, 73, 13, 37, 0, 0);
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 115, 62, 16, 95, 57, 0);
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 126, 63, 22, 91, 0, 37);
                            break;
                        case 5:
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 115, 62, 16, 95, 57, 0);
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 121, 51, 35, 137, 22, 0);
                            break;
                        case 6:
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 115, 62, 16, 95, 57, 0);
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 126, 63, 22, 91, 0, 37);
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 129, 62, 16, 95, 57, 0);
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 148, 73, 13, 37, 0, 0);
                            break;
                        case 7:
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 115, 62, 16, 95, 57, 0);
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 134, 73, 13, 37, 0, 0);
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 129, 62, 16, 95, 57, 0);
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 140, 63, 22, 91, 0, 37);
                            break;
                        case 8:
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 115, 62, 16, 95, 57, 0);
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 129, 62, 16, 95, 57, 0);
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 135, 51, 35, 137, 22, 0);
                            break;
                        case 9:
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 115, 62, 16, 95, 57, 0);
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 129, 62, 16, 95, 57, 0);
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 140, 63, 22, 91, 0, 37);
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 143, 62, 16, 95, 57, 0);
                            break;
                        case 10:
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 115, 62, 16, 95, 57, 0);
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 129, 62, 16, 95, 57, 0);
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 143, 62, 16, 95, 57, 0);
                            Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 148, 73, 13, 37, 0, 0);
                    }
                }

                if (KeyState.altTimerElapsed(3)) {
                    ++this.animStep;
                    if (this.animStep > 10) {
                        this.animStep = 0;
                        nextStateArg = 12;
                    }
                }
                break;
            case 12:
                Gfx.fillScreen(GameState.graphics, 0);
                if (this.animStep == 0) {
                    Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 115, 62, 16, 95, 73, 0);
                    Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 129, 62, 16, 95, 73, 0);
                    Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 143, 62, 16, 95, 73, 0);
                } else if (this.animStep == 1) {
                    Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 115, 62, 16, 95, 89, 0);
                    Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 129, 62, 16, 95, 89, 0);
                    Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 143, 62, 16, 95, 89, 0);
                } else if (this.animStep == 2) {
                    Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 115, 62, 16, 95, 105, 0);
                    Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 129, 62, 16, 95, 105, 0);
                    Gfx.drawImageClipped(GameState.graphics, buttonImages[11], 143, 62, 16, 95, 105, 0);
                }

                // Frames 0..2 draw something; step 3 draws nothing for one tick before moving to
                // state 13.
                if (KeyState.altTimerElapsed(3)) {
                    ++this.animStep;
                    if (this.animStep > 3) {
                        this.animStep = 0;
                        nextStateArg = 13;
                    }
                }
                break;
            case 13:
                // A single white frame, after which state 14 fades in the splash image.
                Gfx.fillScreen(GameState.graphics, 16777215);
                ++nextStateArg;
                break;
            case 14:
                Gfx.drawImageAt(GameState.graphics, splashImages[1], 0, 0);
                if (Gfx.runFade(GameState.graphics, false, 0, 1)) {
                    ++nextStateArg;
                }
                break;
            default:
                // The intro images are released before the splash loads, so both sets are not held
                // in memory at once.
                for(int i = 0; i < this.buttonImages.length; ++i) {
                    this.buttonImages[i] = null;
                }

                System.gc();
                this.loadSplashScreen();
                break;
        }

        TextPanel.drawSoftKeys(GameState.graphics, null, "B\u1ecf qua");
        // Skipping sets -1, so the default branch does the cleanup on the next frame. This happens
        // from any state, including the default branch itself.
        if (isKeyDown(65536)) {
            nextStateArg = -1;
        }

    }

    /**
     * Draws the animated character for states 1-3. Even/odd animStep picks the upper frame, and
     * animStep % 4 picks one of four lower frames.
     */
    private void drawStoryCharacter() {
        if (this.animStep % 2 == 0) {
            Gfx.drawImageAt(GameState.graphics, this.buttonImages[2], 0, 51);
            Gfx.drawImageClipped(GameState.graphics, this.buttonImages[4], 129, 110, 118, 69, 0, 0);
        } else {
            Gfx.drawImageAt(GameState.graphics, this.buttonImages[3], 0, 51);
            Gfx.drawImageClipped(GameState.graphics, this.buttonImages[4], 129, 110, 120, 69, 118, 0);
        }

        switch (this.animStep % 4) {
            case 0:
                Gfx.drawImageClipped(GameState.graphics, this.buttonImages[4], 129, 176, 118, 95, 0, 69);
                break;
            case 1:
                Gfx.drawImageClipped(GameState.graphics, this.buttonImages[4], 129, 176, 120, 95, 0, 69);
                break;
            case 2:
                Gfx.drawImageClipped(GameState.graphics, this.buttonImages[4], 129, 176, 118, 95, 0, 164);
                break;
            case 3:
                Gfx.drawImageClipped(GameState.graphics, this.buttonImages[4], 129, 176, 120, 95, 0, 164);
                break;
            default:
                break;
        }

        // hitCount is post-incremented, so animStep advances once every 4 calls.
        if (this.hitCount++ >= 3) {
            ++this.animStep;
            this.hitCount = 0;
        }

    }

    /**
     * Puts a particle into the first free slot. A slot holds: type, x,
     * frame, frame timer, x speed, y speed, y.
     */
    private void spawnParticle(int type, int x) {
        // A slot is free when its type is 0. If every slot is taken, the particle is dropped
        // without notice.
        for(int slot = 0; slot < this.mapData.length; ++slot) {
            if (this.mapData[slot][0] == 0) {
                this.mapData[slot][0] = type;
                this.mapData[slot][1] = x;
                this.mapData[slot][2] = 0;
                this.mapData[slot][3] = 0;
                // Type 1 starts 120 px further left and drifts 3 px right and 2 px down per frame.
                // Other types move 2 right and 4 down.
                if (type == 1) {
                    this.mapData[slot][1] -= 120;
                    this.mapData[slot][4] = 3;
                    this.mapData[slot][5] = 2;
                } else {
                    this.mapData[slot][4] = 2;
                    this.mapData[slot][5] = 4;
                }

                this.mapData[slot][6] = 0;
                return;
            }
        }

    }

    /**
     * Spawns, moves and draws the intro particles. Up to four particles can appear in one frame
     * when both timers fire together. Spawn x is a multiple of 48.
     */
    private void updateParticles() {
        if (KeyState.timerElapsed(30)) {
            this.spawnParticle(1, KeyState.random(5) * 48);
            this.spawnParticle(2, KeyState.random(5) * 48);
        }

        if (KeyState.altTimerElapsed(40)) {
            this.spawnParticle(1, KeyState.random(5) * 48);
            this.spawnParticle(2, KeyState.random(5) * 48);
        }

        for(int i = 0; i < this.mapData.length; ++i) {
            if (this.mapData[i][0] > 0) {
                // A particle is freed once x passes 240 or y passes 320. Otherwise it moves before
                // it is drawn, so it shows at its new position this frame.
                if (this.mapData[i][1] <= 240 && this.mapData[i][6] <= 320) {
                    this.mapData[i][1] += this.mapData[i][4];
                    this.mapData[i][6] += this.mapData[i][5];
                } else {
                    this.mapData[i][0] = 0;
                }
            }
        }

        // Freed slots are skipped, so a particle freed above is not drawn this frame.
        for(int i = 0; i < this.mapData.length; ++i) {
            if (this.mapData[i][0] != 0) {
                if (this.mapData[i][0] == 2) {
                    switch (this.mapData[i][2]) {
                        case 0:
                            Gfx.drawImageClipped(GameState.graphics, this.buttonImages[0], this.mapData[i][1], this.mapData[i][6], 10, 6, 0, 22);
                            break;
                        case 1:
                            Gfx.drawImageClipped(GameState.graphics, this.buttonImages[0], this.mapData[i][1], this.mapData[i][6], 14, 6, 10, 22);
                            break;
                        case 2:
                            Gfx.drawImageClipped(GameState.graphics, this.buttonImages[0], this.mapData[i][1], this.mapData[i][6], 10, 5, 24, 22);
                            break;
                        case 3:
                            Gfx.drawImageClipped(GameState.graphics, this.buttonImages[0], this.mapData[i][1], this.mapData[i][6], 5, 2, 36, 22);
                    }

                    // The post-increment means a frame lasts 7 calls (timer 0..6). Type 2 cycles 4
                    // frames; the other type cycles 6 frames.
                    if (this.mapData[i][3]++ > 5) {
                        ++this.mapData[i][2];
                        this.mapData[i][3] = 0;
                        if (this.mapData[i][2] > 3) {
                            this.mapData[i][2] = 0;
                        }
                    }
                } else {
                    switch (this.mapData[i][2]) {
                        case 0:
                            Gfx.drawImageClipped(GameState.graphics, this.buttonImages[0], this.mapData[i][1], this.mapData[i][6], 30, 9, 0, 0);
                            break;
                        case 1:
                            Gfx.drawImageClipped(GameState.graphics, this.buttonImages[0], this.mapData[i][1], this.mapData[i][6], 26, 19, 30, 0);
                            break;
                        case 2:
                            // This frame is taller and narrower than the others, so it is offset
                            // 10 px right and 10 px up.
                            Gfx.drawImageClipped(GameState.graphics, this.buttonImages[0], this.mapData[i][1] + 10, this.mapData[i][6] - 10, 12, 28, 56, 0);
                            break;
                        case 3:
                            Gfx.drawImageClipped(GameState.graphics, this.buttonImages[0], this.mapData[i][1], this.mapData[i][6], 31, 15, 68, 0);
                            break;
                        case 4:
                            Gfx.drawImageClipped(GameState.graphics, this.buttonImages[0], this.mapData[i][1], this.mapData[i][6], 29, 7, 99, 0);
                            break;
                        case 5:
                            Gfx.drawImageClipped(GameState.graphics, this.buttonImages[0], this.mapData[i][1], this.mapData[i][6], 24, 23, 128, 0);
                    }

                    if (this.mapData[i][3]++ > 5) {
                        ++this.mapData[i][2];
                        this.mapData[i][3] = 0;
                        if (this.mapData[i][2] > 5) {
                            this.mapData[i][2] = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the quest menu for the given action id, loads its images,
     * shows the map layer and switches the screen mode.
     */
    public final void enterSubState(int actionId) {
        GameData.buildQuestMenu(actionId);
        this.loadImages();
        Background.showMap = true;
        GameState.screenMode = 24;
    }
}
