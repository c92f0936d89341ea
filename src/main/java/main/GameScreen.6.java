package main;
import app.Background;
import app.Gfx;
import app.KeyState;
import app.Menu;
import app.Metrics;
import app.TextPanel;
import java.io.IOException;
import javax.microedition.lcdui.Image;

// Game screen: item and NPC menus, the NPC shop and the world map selection.
public final class GameScreen extends GameState implements Metrics {
    private Menu menu = new Menu();
    private Image bannerImage;
    private Image frameImage;
    private Image bannerImage2;
    private static Image coinIcon;
    private static Image listItemSprites;
    private static Image menuImage;
    private static Image[] splashImages = new Image[10];
    static int choiceIndex;    // current map-selection cursor index
    private int[] itemIds;
    static byte[] itemStates = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private int[] itemPositions;
    private int blinkTick;
    static boolean dialogOpen = false; // set when a line is queued
    private static String[] messageLines = {null, null, null, null, null, null, null, null, null, null}; // queue of lines to show
    private String[] menuItems2;
    private String[] infoLines;
    static boolean cheatOn = false;
    static int chosenItem = -1;
    private int state;
    private int cursor2;
    private int equipIndex;
    private int confirmStep;
    private static String message; // result text of the last trade

    /** Draws and handles the item-use menu. */
    private void updateItemMenu() {
        Gfx.drawImage(graphics, splashImages[2], 0, 0);

        drawChoiceDialog(GameData.menuLabels, cursor2, true, true);

        // Centres the list vertically on the 320-pixel screen, using 26 pixels per row and
        // skipping the title at index 0. With 5 labels: (320 - 4*26) >> 1 = 108.
        int menuY = (320 - (GameData.menuLabels.length - 1) * 26) >> 1;

        // draw each item's status icon next to its name
        for (int item = 1; item < GameData.menuLabels.length; ++item) {
            // Centres the label on the 240-pixel width; the icon goes 28 pixels left of it.
            int staffX = (240 - font.stringWidth(GameData.menuLabels[item])) >> 1;
            // The icon column is chosen by quest status, 12 pixels per status starting at status
            // 1. Status 1 uses source x 0 and status 3 uses source x 24. A status of 0 would give
            // a negative source x.
            Gfx.drawImageClipped(graphics, listItemSprites, staffX - 28, menuY + 4 + (item - 1) * 26, 12, 17,
                    12 * (GameData.getQuestStatus(GameData.menuIds[item]) - 1), 0);
        }

        if (isKeyDown(49184)) {
            // The cursor is offset by one because index 0 of menuLabels and menuIds is the title
            // row.
            if (GameData.getQuestStatus(GameData.menuIds[cursor2 + 1]) == 1) {
                chosenItem = GameData.menuIds[cursor2 + 1];
            } else if (GameData.getQuestStatus(GameData.menuIds[cursor2 + 1]) == 3) {
                chosenItem = GameData.menuIds[cursor2 + 1];
            } else {
                return; // only items with status 1 or 3 can be chosen
            }
            // This is set only when an item with status 1 or 3 was actually chosen. Other statuses
            // return earlier and stay on this screen.
            cheatOn = true;
            cursor2 = 0;
            TextPanel.reset(false);
            GameData.clearMenus();
            releaseImages(false);
            // Level images are reloaded after releasing the menu art and before the sprites and
            // players are reset, so the level is drawn with its own images again.
            loadLevelImages(scriptTarget);
            for (int i = 0; i < spriteList.length; ++i) {
                spriteList[i].reset();
            }
            repositionPlayers();
            Background.showMap = false;
            GameState.screenMode = 7;
        } else if (isKeyDown(65536)) {
            cursor2 = 0;
            TextPanel.reset(false);
            GameData.clearMenus();
            releaseImages(false);
            loadLevelImages(scriptTarget);
            for (int i = 0; i < spriteList.length; ++i) {
                spriteList[i].reset();
            }
            repositionPlayers();
            Background.showMap = false;
            GameState.screenMode = 7;
        } else if (isKeyDown(5140)) { // move cursor up
            --cursor2;
            if (cursor2 < 0) {
                // Wraps to the last selectable row. That is length - 2 because of the title row.
                cursor2 = GameData.menuLabels.length - 2;
            }
        } else if (isKeyDown(10560)) { // move cursor down
            ++cursor2;
            // Wraps to the first selectable row once the cursor passes the last label.
            if (cursor2 > GameData.menuLabels.length - 2) {
                cursor2 = 0;
            }
        }
    }

    /** Open the map-selection screen. */
    public final void startMapSelect() {
        // Images are released first so the two map images below replace them rather than adding to
        // them.
        releaseImages(true);
        menu.init();
        try {
            bannerImage = Image.createImage("/mapworld.png"); // world-map background
            frameImage = Image.createImage("/selectmap.png"); // map marker frames
        } catch (IOException e) {
        }
        Background.showMap = true;
        GameState.screenMode = 22; // show the map-selection screen
    }

    /** Draws and handles the map-selection screen. */
    private void drawMapSelect() {
        Gfx.drawImage(graphics, bannerImage, 0, 0);
        TextPanel.drawOutlinedText(graphics, "B\u1ea3n  \u0110\u1ed3 ", -1, 30 - lineHeight >> 1, 15597476, 6764371,
                20);

        // itemPositions holds an x, y pair per map: x at 2*i and y at 2*i + 1. It must have at
        // least twice as many entries as itemStates.
        for (int i = 0; i < itemStates.length; ++i) {
            // State 0 means the map is open. It gets the small marker and is the only state that
            // can be chosen below.
            if (itemStates[i] == 0) {
                Gfx.drawImageClipped(graphics, frameImage, itemPositions[i << 1], itemPositions[(i << 1) + 1], 10, 11, 171, 22);
            }

            // States 2 to 9 count down one per frame and change the ring frame as they go. A value
            // of 9 draws no ring on its first frame.
            if (itemStates[i] > 0) {
                switch (itemStates[i]) {
                case 3:
                case 8:
                    Gfx.drawImageClipped(graphics, frameImage, itemPositions[i << 1] - 5, itemPositions[(i << 1) + 1] - 5, 21,
                            21, 111, 22);
                    break;
                case 4:
                case 7:
                    Gfx.drawImageClipped(graphics, frameImage, itemPositions[i << 1] - 5, itemPositions[(i << 1) + 1] - 5, 21,
                            21, 127, 22);
                    break;
                case 5:
                case 6:
                    Gfx.drawImageClipped(graphics, frameImage, itemPositions[i << 1] - 5, itemPositions[(i << 1) + 1] - 5, 21,
                            21, 148, 22);
                    break;
                default:
                    break;
                }

                // Values above 9 are never decremented, so such a map stays unselectable and draws
                // no ring.
                if (itemStates[i] > 1 && itemStates[i] <= 9) {
                    itemStates[i]--;
                    // The countdown skips 1 and lands on 0. For example 8 runs 8, 7, ..., 2 over
                    // successive frames and then becomes 0, open.
                    if (itemStates[i] == 1) {
                        itemStates[i] = 0;
                    }
                }
            }
        }

        // blinkTick advances only while this key is held, and the modulo below keeps it at 0 or 1.
        // Holding the key therefore alternates the two cursor frames every frame.
        if (KeyState.isPressed(5)) {
            ++blinkTick;
        }

        if (blinkTick == 0) {
            Gfx.drawImageClipped(graphics, frameImage, itemPositions[choiceIndex << 1] - 12, itemPositions[(choiceIndex << 1) + 1] - 12, 34,
                    35, 210, 3);
        } else {
            Gfx.drawImageClipped(graphics, frameImage, itemPositions[choiceIndex << 1] - 15, itemPositions[(choiceIndex << 1) + 1] - 15, 40,
                    41, 247, 0);
        }

        blinkTick %= 2;
        Gfx.drawImageClipped(graphics, frameImage, 16, 282, 207, 22, 0, 0);
        TextPanel.drawSoftKeys(graphics, "Ch\u1ea5p nh\u1eadn", null);
        TextPanel.drawOutlinedText(graphics, areaNames[choiceIndex], -1, 282 + (22 - lineHeight >> 1), 16777165, 4923904,
                20);
        if (isKeyDown(49184)) { // go to the chosen map
            // A map still in its countdown (non-zero state) cannot be entered.
            if (itemStates[choiceIndex] == 0) {
                // itemIds must run parallel to itemStates; the chosen id becomes the travel
                // target.
                scriptTarget = itemIds[choiceIndex];
                itemStates[choiceIndex] = 0;
                GameState.travelPending = true;
                GameState.screenMode = 2;
            }
        } else if (isKeyDown(4112)) { // previous map in the same group
            // These indices are the first map of each group: 0, 1-5, 6-9, 10-13, 14-16, 17-25 and
            // 26-30. The cursor does not move past the start of its group. Index 0 forms a group
            // of its own.
            if (choiceIndex != 0 && choiceIndex != 1 && choiceIndex != 6 && choiceIndex != 10 && choiceIndex != 14
                    && choiceIndex != 17 && choiceIndex != 26) {
                --choiceIndex;
            }
        } else if (isKeyDown(8256)) { // next map in the same group
            // These are the last map of each group, so the cursor stops at the group end. The
            // group list here and in the two key branches below must match the one above.
            if (choiceIndex != 0 && choiceIndex != 5 && choiceIndex != 9 && choiceIndex != 13 && choiceIndex != 16
                    && choiceIndex != 25 && choiceIndex != 30) {
                ++choiceIndex;
            }
        } else if (isKeyDown(1028)) { // first map of the next group
            if (choiceIndex == 0) {
                choiceIndex = 1;
            } else if (choiceIndex >= 1 && choiceIndex <= 5) {
                choiceIndex = 6;
            } else if (choiceIndex >= 6 && choiceIndex <= 9) {
                choiceIndex = 10;
            } else if (choiceIndex >= 10 && choiceIndex <= 13) {
                choiceIndex = 14;
            } else if (choiceIndex >= 14 && choiceIndex <= 16) {
                choiceIndex = 17;
            } else if (choiceIndex >= 17 && choiceIndex <= 25) {
                choiceIndex = 26;
            } else if (choiceIndex >= 26 && choiceIndex <= 30) {
                // The last group wraps forward to map 0.
                choiceIndex = 0;
            }
        } else if (isKeyDown(2304)) { // first map of the previous group
            if (choiceIndex == 0) {
                // From map 0, going back wraps to the first map of the last group.
                choiceIndex = 26;
            } else if (choiceIndex >= 1 && choiceIndex <= 5) {
                choiceIndex = 0;
            } else if (choiceIndex >= 6 && choiceIndex <= 9) {
                choiceIndex = 1;
            } else if (choiceIndex >= 10 && choiceIndex <= 13) {
                choiceIndex = 6;
            } else if (choiceIndex >= 14 && choiceIndex <= 16) {
                choiceIndex = 10;
            } else if (choiceIndex >= 17 && choiceIndex <= 25) {
                choiceIndex = 14;
            } else if (choiceIndex >= 26 && choiceIndex <= 30) {
                choiceIndex = 17;
            }
        }
    }

    /** Queue a new line to be shown; dropped when the queue is full. */
    public static void addMessage(String text) {
        // Lines fill the first free slot. When all ten slots are taken the text is dropped and
        // dialogOpen is left unchanged.
        for (int i = 0; i < messageLines.length; ++i) {
            if (messageLines[i] == null) {
                messageLines[i] = text;
                dialogOpen = true;
                return;
            }
        }
    }

    /** Open the NPC tool menu, with a quest entry when {@code withQuests} is set. */
    public final void openNpcMenu(boolean withQuests) {
        // With quests, the quest entry sits at index 1 ahead of buy and sell. updateNpcMenu maps
        // the cursor by this order and by the array length, so both must change together.
        if (withQuests) {
            menuItems2 = new String[4];
            menuItems2[0] = "C\u00f4ng c\u1ee5 NPC";
            menuItems2[2] = "Mua";
            menuItems2[3] = "B\u00e1n";
            menuItems2[1] = "   Nhi\u1ec7m v\u1ee5   ";
        } else {
            menuItems2 = new String[3];
            menuItems2[0] = "C\u00f4ng c\u1ee5 NPC";
            menuItems2[1] = "Mua";
            menuItems2[2] = "B\u00e1n";
        }

        TextPanel.reset(false);
        loadImages();
        Background.showMap = true;
        GameState.screenMode = 19;
    }

    /** Draws and handles the NPC tool menu and its buy and sell screens. */
    private void updateNpcMenu() {
        Gfx.drawImage(graphics, splashImages[2], 0, 0);

        switch (state) {
        case 0: // NPC tool menu
            drawChoiceDialog(menuItems2, cursor2, true, true);
            if (isKeyDown(49184)) {
                // Length 3 is the menu without a quest entry. Here cursor 0 means buy.
                if (menuItems2.length == 3) {
                    if (cursor2 == 0) { // buy
                        state = 1;
                        GameData.buildCategoryMenu(13);
                    } else if (cursor2 == 2) {
                        cursor2 = 0;
                        menuItems2 = null;
                        state = 0;
                        TextPanel.reset(false);
                        if (scriptTarget == 101) {
                            enterSubState(15);
                        } else {
                            enterSubState(17);
                        }
                    } else { // sell
                        state = 2;
                        GameData.buildCategoryMenu(14);
                    }
                } else if (cursor2 == 1) { // buy
                    state = 1;
                    GameData.buildCategoryMenu(13);
                } else if (cursor2 == 0) { // quest
                    cursor2 = 0;
                    menuItems2 = null;
                    state = 0;
                    TextPanel.reset(false);
                    if (scriptTarget == 101) {
                        enterSubState(15);
                    } else {
                        enterSubState(17);
                    }
                } else { // sell
                    state = 2;
                    GameData.buildCategoryMenu(14);
                }

                TextPanel.reset(false);
            } else if (isKeyDown(65536)) { // leave the menu
                cursor2 = 0;
                menuItems2 = null;
                TextPanel.reset(false);
                releaseImages(false);
                loadLevelImages(scriptTarget);
                for (int i = 0; i < spriteList.length; ++i) {
                    spriteList[i].reset();
                }
                repositionPlayers();
                Background.showMap = false;
                GameState.screenMode = 7;
            } else if (isKeyDown(5140)) { // move cursor up
                --cursor2;
                if (cursor2 < 0) {
                    cursor2 = menuItems2.length - 2;
                }
            } else if (isKeyDown(10560)) { // move cursor down
                ++cursor2;
                if (cursor2 > menuItems2.length - 2) {
                    cursor2 = 0;
                }
            }
            break;
        case 1:
        case 2: // buy (1) or sell (2) screen
            TextPanel.drawSoftKeys(graphics, "Ch\u1ea5p nh\u1eadn", "Quay l\u1ea1i");
            // The screen title reuses the NPC menu entry under the cursor, offset by the title
            // row. menuItems2 must still be set while in state 1 or 2.
            TextPanel.drawOutlinedText(graphics, menuItems2[cursor2 + 1], -1, 30 - lineHeight >> 1, 15597476,
                    6764371, 20);

            Gfx.drawFramedRect(graphics, 80, 290, 78, 21, 7299920, 14658680);
            Gfx.drawFramedRect(graphics, 82, 291, 74, 19, 14658680, 16708041);
            Gfx.drawImage(graphics, bannerImage2, 82, 292);
            Gfx.drawNumber(graphics, coinIcon, GameData.gold, 102, 297, 7, 7, 0);
            TextPanel.drawMenu(graphics, GameData.menuLabels, null, GameData.menuDetails, 12, 56, 214, 6);
            // While a trade result is showing, quantity and confirm input are not handled.
            if (GameState.optionsOpen) { // a message is being displayed
                drawTextBox(164, 3);
            } else if (confirmStep == 1) { // quantity picker
                Gfx.drawFramedRect(graphics, 32, 130, 176, 60, 6907220, 15580812);
                Gfx.drawFramedRect(graphics, 34, 132, 172, 56, 15580812, 16707534);
                graphics.setColor(13549230);
                graphics.fillRect(36, 138, 64, 20);
                graphics.fillRect(101, 138, 101, 20);
                Gfx.drawImageClipped(graphics, menuImage, 146, 129, 11, 11, 22, 0);
                Gfx.drawImageClipped(graphics, menuImage, 146, 155, 11, 11, 33, 0);
                TextPanel.drawOutlinedText(graphics, "S\u1ed1 l\u01b0\u1ee3ng ", 36 + (64 - font.stringWidth("S\u1ed1 l\u01b0\u1ee3ng ") >> 1),
                            138 + (20 - lineHeight >> 1), 15597476, 7366729, 20);
                TextPanel.drawOutlinedText(graphics, String.valueOf(equipIndex), 101 + (101 - font.stringWidth(String.valueOf(equipIndex)) >> 1),
                            138 + (20 - lineHeight >> 1), 15597476, 6895186, 20);

                // total price; items sell for a quarter of their price
                if (state == 1) {
                    TextPanel.drawOutlinedText(graphics,
                            "T\u1ed5ng " + GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 8, false) * equipIndex + "V\u00e0ng",
                            -1, 168, 15597476, 6895186, 20);
                } else {
                    // Integer division happens before the multiply. A price of 10 sells for 2
                    // each, so 3 units give 6. A price under 4 sells for 0.
                    TextPanel.drawOutlinedText(graphics,
                            "T\u1ed5ng " + GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 8, false) / 4 * equipIndex + "V\u00e0ng",
                            -1, 168, 15597476, 6895186, 20);
                }

                if (isKeyDown(65536)) {
                    TextPanel.reset(false);
                    confirmStep = 0;
                } else if (isKeyDown(49184)) {
                    TextPanel.reset(false);
                    confirmStep = 2;
                } else if (isKeyDown(6416)) {
                    // The quantity never goes below 1.
                    if (equipIndex > 1) {
                        --equipIndex;
                    }
                } else if (isKeyDown(9284)) {
                    // Buying has no upper limit here; the gold check at confirmation rejects
                    // unaffordable totals. Selling is capped by stat 6 of the item.
                    if (state == 1) {
                        ++equipIndex;
                    } else if (equipIndex < GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 6, false)) {
                        ++equipIndex;
                    }
                }
            } else if (confirmStep == 2) { // confirmation dialog, shown after the quantity is accepted
                int result;
                if (state == 1) {
                   result = drawConfirmBox("C\u00f3 mua kh\u00f4ng" + GameData.menuLabels[TextPanel.getSelectedIndex()] + "?",
                             "Ch\u1ea5p nh\u1eadn", "B\u1ecf qua");
                } else {
                result = drawConfirmBox(
                            "\u0110\u1ed3ng \u00fd b\u00e1n" + GameData.menuLabels[TextPanel.getSelectedIndex()] + "B\u00e1n kh\u00f4ng? ",
                            "Ch\u1ea5p nh\u1eadn", "B\u1ecf qua");
                }

                if (result == 1) {
                    if (state == 1) {
                        // Gold is checked against the full total before adding items. A failed
                        // purchase changes neither the inventory nor the gold.
                        if (GameData.gold >= GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 8, false) * equipIndex) {
                            message = GameData.menuLabels[TextPanel.getSelectedIndex()] + "\u0110\u00e3 mua.";
                            GameData.addItem(GameData.menuIds[TextPanel.getSelectedIndex()], equipIndex);
                            GameData.gold -= GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 8, false) * equipIndex;
                        } else {
                            message = "Kh\u00f4ng \u0111\u1ee7 v\u00e0ng ";
                        }

                    } else {
                    message = GameData.menuLabels[TextPanel.getSelectedIndex()] + "\u0110\u00e3 b\u00e1n.";
                        // Selling removes items with a negative count. Any equipped slot is
                        // cleared only after stat 6 drops to 0.
                        GameData.addItem(GameData.menuIds[TextPanel.getSelectedIndex()], -equipIndex);
                        if (GameData.menuIds[TextPanel.getSelectedIndex()] == GameData.equippedA
                                && GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 6, false) == 0) {
                            GameData.equippedA = -1;
                        }

                        if (GameData.menuIds[TextPanel.getSelectedIndex()] == GameData.equippedB
                                && GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 6, false) == 0) {
                            GameData.equippedB = -1;
                        }

                        // Gold is credited with the same quarter-price formula shown in the
                        // quantity picker, so the shown total matches the payout.
                        GameData.addGold(GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 8, false) / 4 * equipIndex);
                        // The sell list is rebuilt because counts have changed; an item sold out
                        // may drop off it.
                        GameData.clearMenus();
                        GameData.buildCategoryMenu(14);
                    }

                    TextPanel.reset(false);
                    // This flag makes the next frames show the trade message through drawTextBox
                    // instead of handling trade input.
                    GameState.optionsOpen = true;
                    confirmStep = 0;
                } else if (result == 2) {
                    confirmStep = 0;
                }
            } else { // item list with description
                Gfx.drawFramedRect(graphics, 12, 212, 214, 68, 6907220, 14593146);
                Gfx.drawFramedRect(graphics, 14, 214, 210, 64, 9600109, 8020827);
                TextPanel.drawPagedText(graphics, GameData.describeItem(GameData.menuIds[TextPanel.getSelectedIndex()], false), 15597476, 16, 215, 206, 62);
                if (TextPanel.isPageDone() && KeyState.isPressed(20)) {
                    TextPanel.nextPage();
                }

                if (isKeyDown(65536)) {
                    // Leaving the list resets the quantity. The next entry into the picker sets it
                    // to 1 again.
                    equipIndex = 0;
                    state = 0;
                    TextPanel.resetSelection();
                    GameData.clearMenus();
                } else if (isKeyDown(49184)) {
                    equipIndex = 1;
                    // Entries with an id of 0 or below cannot be sold. The quantity is still set
                    // to 1 before the early return.
                    if (state == 2 && GameData.menuIds[TextPanel.getSelectedIndex()] <= 0) {
                        return;
                    }

                    confirmStep = 1;
                } else if (isKeyDown(1028)) {
                    TextPanel.reset(false);
                    TextPanel.pressUp();
                } else if (isKeyDown(2304)) {
                    TextPanel.reset(false);
                    TextPanel.pressDown();
                }
            }
            return;
        default:
            break;
        }

    }

    /** Open the NPC item menu, with a quest entry when {@code hasQuest} is set. */
    public final void openItemMenu(boolean hasQuest) {
        if (hasQuest) {
            // With a quest, the quest entry takes index 1 and shifts the other entries down by
            // one. Code reading infoLines by position must account for both layouts.
            infoLines = new String[6];
            infoLines[0] = "V\u1eadt ph\u1ea9m NPC";
            infoLines[1] = "   Nhi\u1ec7m v\u1ee5   ";
            infoLines[2] = "V\u1eadt d\u1ee5ng c\u1ea7n thi\u1ebft ";
            infoLines[3] = "Mua ";
            infoLines[4] = "B\u00e1n";
            infoLines[5] = "T\u1ed5ng h\u1ee3p ";
        } else {
            infoLines = new String[5];
            infoLines[0] = "V\u1eadt ph\u1ea9m NPC";
            infoLines[1] = "V\u1eadt d\u1ee5ng c\u1ea7n thi\u1ebft ";
            infoLines[2] = "Mua ";
            infoLines[3] = "B\u00e1n";
            infoLines[4] = "T\u1ed5ng h\u1ee3p ";
        }

        TextPanel.reset(false);
        loadImages();
        Background.showMap = true;
        GameState.screenMode = 20;
    }

}
