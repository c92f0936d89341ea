package main;

import app.Gfx;
import app.KeyState;
import app.Metrics;
import app.TextPanel;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase implements Metrics {
    private Image panelImage;
    private Image attributeIcon;
    private static Image coinIcon;
    private static Image[] splashImages = new Image[10];
    private String[] shopNames;// cửa hàng
    private int shopIndex;
    // sub-screen of the in-game menu
    private int state;
    private int cursor2;
    private String[] mainItems;
    private int mainCursor;
    private int equipIndex;
    private int confirmStep;
    private int[] craftCounts;
    private int gridCursor;
    private int blinkFrame;
    private Image bannerImage2;
    private String[] equipNames;
    private static String message;

    private void updateMenu2() {
        switch (this.state) {
            case 0:
                drawChoiceDialog(this.mainItems, this.mainCursor, true, true);
                if (isKeyDown(65536)) {
                    this.cursor2 = 0;
                    this.equipIndex = 0;
                    TextPanel.resetSelection();
                    TextPanel.reset(false);
                    // Menu images are released before the level images are loaded, so both sets
                    // are never held together; every sprite is then reset and the players
                    // repositioned before returning to screen mode 7.
                    releaseImages(false);
                    loadLevelImages(GameBase.levelId);
                    for (int i = 0; i < GameBase.spriteList.length; i++) {
                        GameBase.spriteList[i].reset();
                    }
                    repositionPlayers();
                    GameBase.screenMode = 7;
                } else {
                    if (isKeyDown(49184)) {
                        // Enter on a main-menu row opens sub-screen mainCursor + 1, so row 0 opens
                        // state 1 (stats), row 1 opens state 2, and so on; the level and quest
                        // menus are built here, before that screen first draws.
                        this.state = (this.mainCursor + 1);
                        switch (this.mainCursor) {
                            case 1:
                                GameData.buildLevelMenu();
                                break;
                            case 4:
                                GameData.buildActiveQuestMenu();
                        }
                        return;
                    }
                    if (isKeyDown(1028)) {
                        this.mainCursor -= 1;
                        if (this.mainCursor < 0) {
                            // The cursor wraps between 0 and length - 2, so the last entry of
                            // mainItems can never be selected; the upward wrap and the downward
                            // limit must keep the same bound.
                            this.mainCursor = (this.mainItems.length - 2);
                        }
                    } else if (isKeyDown(2304)) {
                        this.mainCursor += 1;
                        if (this.mainCursor > this.mainItems.length - 2) {
                            this.mainCursor = 0;
                        }
                    }
                    return;
                }
                break;
            case 1:
                Gfx.drawImageAt(GameBase.graphics, splashImages[2], 0, 0);
                Gfx.drawImageAt(GameBase.graphics, splashImages[9], 0, 0);
                TextPanel.drawOutlinedText(GameBase.graphics, "Tình trạng", -1,
                    30 - Metrics.FONT_HEIGHT >> 1, 15597476, 6764371, 20);
                for (int i = 0; i < 2; i++) {
                    Gfx.drawFramedRect(GameBase.graphics, 71, 83 + i * 25, 92, 18, 0, 1595488);
                    Gfx.drawFramedRect(GameBase.graphics, 73, 85 + i * 25, 88, 14, 16777215, 1595488);
                }
                Gfx.drawFramedRect(GameBase.graphics, 71, 212, 92, 18, 0, 1595488);
                Gfx.drawFramedRect(GameBase.graphics, 73, 214, 88, 14, 16777215, 1595488);
                Gfx.drawFramedRect(GameBase.graphics, 71, 58, 55, 18, 0, 1595488);
                Gfx.drawFramedRect(GameBase.graphics, 73, 60, 51, 14, 16777215, 1595488);
                Gfx.drawFramedRect(GameBase.graphics, 71, 133, 55, 18, 0, 1595488);
                Gfx.drawFramedRect(GameBase.graphics, 73, 135, 51, 14, 16777215, 1595488);
                Gfx.drawFramedRect(GameBase.graphics, 71, 160, 55, 18, 0, 1595488);
                Gfx.drawFramedRect(GameBase.graphics, 73, 162, 51, 14, 16777215, 1595488);
                Gfx.drawFramedRect(GameBase.graphics, 71, 187, 55, 18, 0, 1595488);
                Gfx.drawFramedRect(GameBase.graphics, 73, 189, 51, 14, 16777215, 1595488);

                Gfx.drawImageClipped(GameBase.graphics, this.attributeIcon, 29, 240, 37, 13, 0, 0);
                Gfx.drawFramedRect(GameBase.graphics, 71, 237, 55, 18, 0, 1595488);
                Gfx.drawFramedRect(GameBase.graphics, 73, 239, 51, 14, 16777215, 1595488);
                Gfx.drawNumber(GameBase.graphics, this.coinIcon, GameData.statPoints, 99, 243, 7, 7, 2);
                for (int i = 0; i < 4; i++) {
                    Gfx.drawImageClipped(GameBase.graphics, this.attributeIcon, 171, 87 + i * 25, 11, 11, 0, 13);
                    Gfx.drawImageClipped(GameBase.graphics, this.attributeIcon, 187, 87 + i * 25, 11, 11, 11, 13);
                }
                for (int i = 0; i < 4; i++) {
                    if (GameData.statPoints > 0) {
                        Gfx.drawImageClipped(GameBase.graphics, this.attributeIcon, 171, 87 + i * 25, 11, 11, 0, 24);
                    }
                    if (this.craftCounts[i] > 0) {
                        Gfx.drawImageClipped(GameBase.graphics, this.attributeIcon, 187, 87 + i * 25, 11, 11, 11, 24);
                    }
                }
                Gfx.drawImageClipped(GameBase.graphics, this.panelImage, 19, 265, 50, 13, 0, 104);
                Gfx.drawFramedRect(GameBase.graphics, 71, 262, 92, 18, 0, 1595488);
                Gfx.drawFramedRect(GameBase.graphics, 73, 264, 88, 14, 16777215, 1595488);
                Gfx.drawNumber(GameBase.graphics, this.coinIcon, GameData.gold, 116, 267, 7, 7, 2);
                Gfx.drawImageClipped(GameBase.graphics, this.panelImage, 19, 86, 50, 13, 0, 26);
                Gfx.drawNumber(GameBase.graphics, this.coinIcon, GameData.health, 114, 89, 7, 7, 1);
                Gfx.drawImageClipped(GameBase.graphics, this.coinIcon, 114, 89, 7, 7, 70, 0);
                Gfx.drawNumber(GameBase.graphics, this.coinIcon, GameData.getAttack(), 121, 89, 7, 7, 0);
                Gfx.drawImageClipped(GameBase.graphics, this.panelImage, 19, 111, 50, 13, 0, 13);
                Gfx.drawNumber(GameBase.graphics, this.coinIcon, GameData.mana, 114, 114, 7, 7, 1);
                Gfx.drawImageClipped(GameBase.graphics, this.coinIcon, 114, 114, 7, 7, 70, 0);
                Gfx.drawNumber(GameBase.graphics, this.coinIcon, GameData.getArmor(), 121, 114, 7, 7, 0);
                Gfx.drawImageClipped(GameBase.graphics, this.panelImage, 19, 215, 50, 13, 0, 91);
                Gfx.drawNumber(GameBase.graphics, this.coinIcon, GameData.experience, 114, 218, 7, 7, 1);
                Gfx.drawImageClipped(GameBase.graphics, this.coinIcon, 114, 218, 7, 7, 70, 0);
                Gfx.drawNumber(GameBase.graphics, this.coinIcon, GameData.getExpForNextLevel(), 121, 218, 7, 7, 0);
                Gfx.drawImageClipped(GameBase.graphics, this.panelImage, 19, 60, 50, 13, 0, 0);
                Gfx.drawNumber(GameBase.graphics, this.coinIcon, GameData.level, 92, 63, 7, 7, 0);
                Gfx.drawImageClipped(GameBase.graphics, this.panelImage, 19, 134, 50, 13, 0, 39);
                Gfx.drawNumber(GameBase.graphics, this.coinIcon, GameData.getDodge(), 99, 138, 7, 7, 2);
                Gfx.drawImageClipped(GameBase.graphics, this.panelImage, 19, 161, 50, 13, 0, 52);
                Gfx.drawNumber(GameBase.graphics, this.coinIcon, GameData.getAgility(), 99, 165, 7, 7, 2);
                Gfx.drawImageClipped(GameBase.graphics, this.panelImage, 19, 188, 50, 13, 0, 65);
                Gfx.drawNumber(GameBase.graphics, this.coinIcon, GameData.getCritChance(), 99, 192, 7, 7, 2);
                TextPanel.drawSoftKeys(GameBase.graphics, null, "Quay lại");
                // The Accept soft key is drawn only while some point is pending, but the key at
                // line 179 is read regardless of that; with nothing pending it adds zero.
                if (this.craftCounts[0] > 0 || this.craftCounts[1] > 0 || this.craftCounts[2] > 0 || this.craftCounts[3] > 0) {
                    TextPanel.drawSoftKeys(GameBase.graphics, "Chấp nhận", null);
                }
                if ((GameData.statPoints > 0) || (this.craftCounts[0] > 0) || (this.craftCounts[1] > 0) || (this.craftCounts[2] > 0) || (this.craftCounts[3] > 0)) {
                    // Stat grid: an even gridCursor is the "+" column and an odd one is the "-"
                    // column, with four rows. Column x = 169 + (cursor % 2) * 16 and row y = 85 +
                    // (cursor / 2) * 25, so cursor 5 draws at (185, 135).
                    Gfx.drawImageClipped(GameBase.graphics, this.attributeIcon, 169 + ((this.gridCursor % 2) << 4), 85 + (this.gridCursor / 2) * 25, 15, 15, 22 + this.blinkFrame * 15, 13);
                    // The highlight cycles through three 15-pixel-wide frames, advancing once
                    // every third tick.
                    if (KeyState.everyFrames(3)) {
                        this.blinkFrame += 1;
                        this.blinkFrame %= 3;
                    }
                    if (isKeyDown(1028)) {
                        if (this.gridCursor >= 2) {
                            this.gridCursor -= 2;
                        }
                    } else if (isKeyDown(2304)) {
                        // gridCursor stays within 0..7: up and down move by 2, and left or right
                        // only flip the column bit.
                        if (this.gridCursor < 6) {
                            this.gridCursor += 2;
                        }
                    } else if (isKeyDown(4112)) {
                        if (this.gridCursor % 2 == 1) {
                            this.gridCursor -= 1;
                        }
                    } else if (isKeyDown(8256)) {
                        if (this.gridCursor % 2 == 0) {
                            this.gridCursor += 1;
                        }
                    } else if (isKeyDown(16416)) {
                        // A "+" moves one point from statPoints into the pending craftCounts for
                        // that row, and a "-" moves it back. The sum of statPoints and all
                        // craftCounts stays constant until the pending points are committed or
                        // cancelled.
                        if (this.gridCursor % 2 == 0) {
                            if (GameData.statPoints > 0) {
                                this.craftCounts[(this.gridCursor / 2)] += 1;
                                GameData.statPoints -= 1;
                            }
                        } else if (this.craftCounts[(this.gridCursor / 2)] > 0) {
                            this.craftCounts[(this.gridCursor / 2)] -= 1;
                            GameData.statPoints += 1;
                        }
                    }
                }
                // Back refunds every pending point to statPoints, so leaving the screen without
                // Accept never loses or applies points.
                if (isKeyDown(65536)) {
                    this.state = 0;
                    for (int i = 0; i < this.craftCounts.length; i++) {
                        GameData.statPoints += this.craftCounts[i];
                        this.craftCounts[i] = 0;
                    }
                    break;
                }
                // Accept commits the pending points into skillBonuses and clears them; statPoints
                // were already reduced when each point was added.
                if (isKeyDown(32768)) {
                    for (int i = 0; i < this.craftCounts.length; i++) {
                        GameData.skillBonuses[i] += this.craftCounts[i];
                        this.craftCounts[i] = 0;
                    }
                }
                return;
            case 2:
                Gfx.drawImageAt(GameBase.graphics, splashImages[2], 0, 0);
                Gfx.drawImageAt(GameBase.graphics, splashImages[9], 0, 0);
                TextPanel.drawOutlinedText(GameBase.graphics, "thông tin về kĩ năng ", -1, 30 - Metrics.FONT_HEIGHT >> 1, 15597476, 6764371, 20);
                TextPanel.drawMenu(GameBase.graphics, GameData.menuLabels, null, GameData.menuDetails, 12, 56, 210, 4);
                Gfx.drawFramedRect(GameBase.graphics, 12, 198, 210, 68, 6907220, 14593146);
                Gfx.drawFramedRect(GameBase.graphics, 14, 200, 206, 64, 9600109, 8020827);
                TextPanel.drawSoftKeys(GameBase.graphics, null, "Quay lại");
                // A negative id in menuIds marks a row with no skill, and it gets a fixed message
                // instead of a lookup into skillDescriptions.
                if (GameData.menuIds[TextPanel.getSelectedIndex()] < 0) {
                    TextPanel.drawPagedText(GameBase.graphics, "Không có kĩ năng. ", 15597476, 16, 201, 206, 62);
                } else {
                    TextPanel.drawPagedText(GameBase.graphics, GameData.skillDescriptions[GameData.menuIds[TextPanel.getSelectedIndex()]] + GameData.describeSkill(GameData.menuIds[TextPanel.getSelectedIndex()], false), 15597476, 16, 201, 206, 62);
                }
                // Long text advances by itself: once a page is fully shown and 20 frames pass, the
                // next page opens.
                if (TextPanel.isPageDone() && KeyState.afterFrames(20)) {
                    TextPanel.nextPage();
                }
                if (isKeyDown(65536)) {
                    // The text panel is reset whenever the selection changes or the screen is
                    // left, so the paged text restarts for the new row.
                    TextPanel.reset(false);
                    TextPanel.resetSelection();
                    this.state = 0;
                } else if (isKeyDown(1028)) {
                    TextPanel.reset(false);
                    TextPanel.pressUp();
                } else if (isKeyDown(2304)) {
                    TextPanel.reset(false);
                    TextPanel.pressDown();
                }
                return;
            case 3:
                drawEquipMenu();
                return;
            case 4:
                drawChoiceDialog(new String[]{
                    "Công cụ ", "Trang bị", "Sự trợ giúp ", "Vật liệu "
                }, this.equipIndex, true, true);
                if (isKeyDown(65536)) {
                    this.state = 0;
                    this.equipIndex = 0;
                } else if (isKeyDown(49184)) {
                    this.state = 12;
                    // The category menu id is 9 + equipIndex.
                    GameData.buildCategoryMenu(9 + this.equipIndex);
                }
                if (isKeyDown(5140)) {
                    // The list shows four labels, but equipIndex wraps within 0..2, so the fourth
                    // label cannot be reached from here.
                    this.equipIndex -= 1;
                    if (this.equipIndex < 0) {
                        this.equipIndex = 2;
                    }
                } else if (isKeyDown(10560)) {
                    this.equipIndex += 1;
                    if (this.equipIndex > 2) {
                        this.equipIndex = 0;
                    }
                }
                return;
            case 5:
                Gfx.drawImageAt(GameBase.graphics, splashImages[2], 0, 0);
                Gfx.drawImageAt(GameBase.graphics, splashImages[9], 0, 0);
                TextPanel.drawOutlinedText(GameBase.graphics, "Sứ giả", -1, 30 - Metrics.FONT_HEIGHT >> 1, 15597476, 6764371, 20);
                Gfx.drawFramedRect(GameBase.graphics, 12, 46, 214, 24, 7299920, 14658680);
                GameBase.graphics.setColor(16708041);
                GameBase.graphics.fillRect(15, 48, 208, 20);
                TextPanel.drawOutlinedText(GameBase.graphics, "Danh sách nhiệm vụ", -1, 46 + (24 - Metrics.FONT_HEIGHT >> 1), 15597476, 7085131, 20);
                TextPanel.drawSoftKeys(GameBase.graphics, "Kiểm tra ", "Quay lại");
                if (GameBase.dialogOpen) {
                    drawTextBox(176, 10);
                } else {
                    TextPanel.drawDialogList(GameBase.graphics, GameData.menuLabels, 12, 71, 214, 7);
                    if (isKeyDown(65536)) {
                        TextPanel.reset(false);
                        TextPanel.resetSelection();
                        this.state = 0;
                    } else {
                        // A quest is opened only for a row whose id is not negative; its text goes
                        // into the shared message and dialogOpen hands input to the text box until
                        // it closes.
                        if (isKeyDown(49184) && GameData.menuIds[TextPanel.getSelectedIndex()] >= 0) {
                            TextPanel.reset(false);
                            message = GameData.describeQuest(GameData.menuIds[TextPanel.getSelectedIndex()]);
                            GameBase.dialogOpen = true;
                            return;
                        }
                        if (isKeyDown(1028)) {
                            TextPanel.reset(false);
                            TextPanel.pressUp();
                        } else if (isKeyDown(2304)) {
                            TextPanel.reset(false);
                            TextPanel.pressDown();
                        }
                    }
                }
                break;
            case 6:
                drawChoiceDialog(this.shopNames, this.shopIndex, true, true);
                if (isKeyDown(65536)) {
                    this.shopIndex = 0;
                    this.equipIndex = 0;
                    TextPanel.resetSelection();
                    TextPanel.reset(false);
                    repositionPlayers();
                    this.state = 0;
                    break;
                } else if (isKeyDown(49184)) {
                    switch (this.shopIndex) {
                        case 0:
                            PurchaseManager.startPurchase(1);
                            break;
                        case 1:
                            PurchaseManager.startPurchase(3);
                    }
                    return;
                }
                if (isKeyDown(1028)) {
                    this.shopIndex -= 1;
                    if (this.shopIndex < 0) {
                        // shopIndex wraps within 0..length - 2, the same rule the main menu uses,
                        // so the last shop name is never selectable. Only index 0 and index 1
                        // start a purchase, with codes 1 and 3.
                        this.shopIndex = (this.shopNames.length - 2);
                    }
                } else if (isKeyDown(2304)) {
                    this.shopIndex += 1;
                    if (this.shopIndex > this.shopNames.length - 2) {
                        this.shopIndex = 0;
                    }
                }
                return;
            case 11:
                Gfx.drawImageAt(GameBase.graphics, splashImages[2], 0, 0);
                Gfx.drawImageAt(GameBase.graphics, splashImages[9], 0, 0);
                TextPanel.drawSoftKeys(GameBase.graphics, "Chấp nhận", "Quay lại");
                TextPanel.drawOutlinedText(GameBase.graphics, "Dụng cụ", -1, 30 - Metrics.FONT_HEIGHT >> 1, 15597476, 6764371, 20);
                Gfx.drawFramedRect(GameBase.graphics, 12, 46, 214, 24, 7299920, 14658680);
                GameBase.graphics.setColor(16708041);
                GameBase.graphics.fillRect(15, 48, 82, 20);
                GameBase.graphics.fillRect(99, 48, 124, 20);
                TextPanel.drawOutlinedText(GameBase.graphics, this.equipNames[this.equipIndex], 58, 46 + (24 - Metrics.FONT_HEIGHT >> 1), 15597476, 6764371, 17);
                // equipSlots is read at equipIndex + 1, so slot 0 is never shown or set by this
                // screen. A negative slot value means nothing is equipped.
                TextPanel.drawOutlinedText(GameBase.graphics, GameData.equipSlots[(this.equipIndex + 1)] < 0 ? "Không có vật phẩm " : GameData.itemNames[GameData.equipSlots[(this.equipIndex + 1)]], 161, 46 + (24 - Metrics.FONT_HEIGHT >> 1), 15597476, 7085131, 17);
                TextPanel.drawMenu(GameBase.graphics, GameData.menuLabels, null, null, 12, 71, 214, 5);
                Gfx.drawFramedRect(GameBase.graphics, 12, 222, 214, 68, 6907220, 14593146);
                Gfx.drawFramedRect(GameBase.graphics, 14, 224, 210, 64, 9600109, 8020827);
                if (GameBase.dialogOpen) {
                    drawTextBox(200, 2);
                } else {
                    TextPanel.drawPagedText(GameBase.graphics, GameData.describeItem(GameData.menuIds[TextPanel.getSelectedIndex()], false), 15597476, 16, 225, 208, 62);
                    if (TextPanel.isPageDone() && KeyState.afterFrames(20)) {
                        TextPanel.nextPage();
                    }

                    if (isKeyDown(65536)) {
                        TextPanel.reset(false);
                        TextPanel.resetSelection();
                        GameData.clearMenus();
                        this.state = 3;
                        break;
                    }
                    // Ids of -2 or below are rows that cannot be picked. Any other negative id
                    // unequips the slot, but slot 1 (equipIndex 0) refuses to be emptied and only
                    // accepts a swap.
                    if (isKeyDown(49184) && GameData.menuIds[TextPanel.getSelectedIndex()] > -2) {
                        if (GameData.menuIds[TextPanel.getSelectedIndex()] < 0 && this.equipIndex == 0) {
                            message = "Không thể hủy, chỉ có thể đổi";
                        } else if (((GameBase.partyMembers[0].jobId == 0) && (GameBase.partyMembers[0].statusFlag == 0)) || ((GameBase.partyMembers[0].jobId == 19) && (GameBase.partyMembers[0].statusFlag == 0)) || ((GameBase.partyMembers[0].jobId == 36) && (GameBase.partyMembers[0].statusFlag == 0))) {
                            GameData.equipSlots[(this.equipIndex + 1)] = GameData.menuIds[TextPanel.getSelectedIndex()];
                            if (GameData.equipSlots[(this.equipIndex + 1)] < 0) {
                                message = "Đã hủy.";
                            } else {
                                message = GameData.itemNames[GameData.equipSlots[(this.equipIndex + 1)]] + "Được trang bị.";
                            }
                        } else {
                            message = "Trạng thái đặc biệt, không thể đổi vũ khí.";
                        }
                        // Every outcome is reported through the shared message and dialog, and
                        // then the branch returns so this frame reads no more keys.
                        GameBase.dialogOpen = true;
                        TextPanel.reset(false);
                        return;
                    }
                    if (isKeyDown(1028)) {
                        TextPanel.reset(false);
                        TextPanel.pressUp();
                    } else if (isKeyDown(2304)) {
                        TextPanel.reset(false);
                        TextPanel.pressDown();
                    }
                }
                break;
            case 12:
                drawItemMenu();
        }
    }

    /**
     * Crafting flow driven by confirmStep. Step 0 chooses materials (1) or gold (2). Steps 1 and 2
     * page through the cost text, then move to the confirm boxes at 3 and 4. Step 5 opens the
     * purchase flow after a gold shortfall. Step 6 returns to state 4 once the result dialog has
     * been shown.
     */
    private void updateTrade() {
        TextPanel.drawSoftKeys(GameBase.graphics, "Chấp nhận", "Quay lại");
        TextPanel.drawOutlinedText(GameBase.graphics, GameData.menuLabels[TextPanel.getSelectedIndex()], -1, 5 + (20 - Metrics.FONT_HEIGHT >> 1), 15597476, 6362880, 20);
        Gfx.drawFramedRect(GameBase.graphics, 12, 76, 214, 144, 6907220, 14593146);
        Gfx.drawFramedRect(GameBase.graphics, 14, 78, 210, 140, 9600109, 8020827);
        Gfx.drawFramedRect(GameBase.graphics, 80, 290, 78, 21, 7299920, 14658680);
        Gfx.drawFramedRect(GameBase.graphics, 82, 291, 74, 19, 14658680, 16708041);
        Gfx.drawImageAt(GameBase.graphics, this.bannerImage2, 82, 292);
        Gfx.drawNumber(GameBase.graphics, this.coinIcon, GameData.gold, 102, 297, 7, 7, 0);
        if (GameBase.dialogOpen) {
            drawTextBox(200, 2);
        } else {
            int choice = 0;
            if (this.confirmStep == 1) {
                TextPanel.drawPagedText(GameBase.graphics, GameData.describeRecipe(GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 7, false)) + "Vàng:" + GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 8, false), 15597476, 16, 79, 206, 138);
                if (isKeyDown(65536)) {
                    TextPanel.reset(false);
                    this.state = 4;
                    this.confirmStep = 0;
                    return;
                }
                if (isKeyDown(49184)) {
                    // The first Enter finishes the current page, and later ones turn the pages;
                    // only after the last page does the step move on to confirmation.
                    if (TextPanel.isPageDone()) {
                        if (!TextPanel.nextPage()) {
                            TextPanel.reset(false);
                            this.confirmStep = 3;
                            return;
                        }
                    } else {
                        TextPanel.finishPage();
                        return;
                    }
                }
            } else if (this.confirmStep == 2) {
                TextPanel.drawPagedText(GameBase.graphics, "Vật phẩm yêu cầu" + (GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 8, false)) + "Vàng.", 15597476, 16, 79, 206, 138);
                if (isKeyDown(65536)) {
                    TextPanel.reset(false);
                    this.state = 4;
                    this.confirmStep = 0;
                    return;
                }
                if (isKeyDown(49184)) {
                    if (TextPanel.isPageDone()) {
                        if (!TextPanel.nextPage()) {
                            TextPanel.reset(false);
                            this.confirmStep = 4;
                            return;
                        }
                    } else {
                        TextPanel.finishPage();
                        return;
                    }
                }
            } else if (this.confirmStep == 3) {
                choice = drawConfirmBox("Tổng hợp" + GameData.menuLabels[TextPanel.getSelectedIndex()] + "?", "Đồng ý", "Bỏ qua");
                if (choice == 1) {
                    // A material craft needs both the recipe parts (stat 7) and the gold (stat 8).
                    // The item is added before the recipe parts and the gold are taken.
                    if ((GameData.hasRecipeParts(GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 7, false))) && (GameData.gold >= GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 8, false))) {
                        message = GameData.menuLabels[TextPanel.getSelectedIndex()] + "Thành công";
                        GameData.addItem(GameData.menuIds[TextPanel.getSelectedIndex()], 1);
                        GameData.consumeRecipe(GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 7, false));
                        GameData.gold -= GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 8, false);
                        // After crafting, each equip slot from index 1 whose item is no longer
                        // owned is lowered by 3 in the material path, but set to -1 in the gold
                        // path (line 455). Slot 0 is skipped in both.
                        for (int i = 1; i < GameData.equipSlots.length; i++) {
                            if (!GameData.hasItem(GameData.equipSlots[i])) {
                                GameData.equipSlots[i] -= 3;
                            }
                        }
                    } else {
                        message = "Lỗi, thiếu vật liệu";
                    }
                    TextPanel.reset(false);
                    GameBase.dialogOpen = true;
                    this.confirmStep = 6;
                    return;
                }
                if (choice == 2) {
                    this.confirmStep = 0;
                    TextPanel.reset(false);
                    this.state = 4;
                    return;
                }
            } else if (this.confirmStep == 4) {
                choice = drawConfirmBox("Tổng hợp" + GameData.menuLabels[TextPanel.getSelectedIndex()] + "?", "Đồng ý", "Bỏ qua");
                if (choice == 1) {
                    // A gold craft checks only the gold cost, stat 8. A shortfall goes to step 5,
                    // which opens purchase code 1 instead of simply returning.
                    if (GameData.gold >= GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 8, false)) {
                        GameData.gold -= GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 8, false);
                        message = GameData.menuLabels[TextPanel.getSelectedIndex()] + "Thành công";
                        GameData.addItem(GameData.menuIds[TextPanel.getSelectedIndex()], 1);
                        for (int i = 1; i < GameData.equipSlots.length; i++) {
                            if (!GameData.hasItem(GameData.equipSlots[i])) {
                                GameData.equipSlots[i] = -1;
                            }
                        }
                        this.confirmStep = 6;
                    } else {
                        message = "Lỗi, thiếu vật liệu";
                        this.confirmStep = 5;
                    }
                    TextPanel.reset(false);
                    GameBase.dialogOpen = true;
                    return;
                }
                if (choice == 2) {
                    this.confirmStep = 0;
                    TextPanel.reset(false);
                    this.state = 4;
                    return;
                }
            } else {
                if (this.confirmStep == 5) {
                    // Step 5 runs only after the failure dialog has closed, because a non-zero
                    // dialogOpen bypasses this whole block.
                    PurchaseManager.startPurchase(1);
                    this.confirmStep = 6;
                    TextPanel.reset(false);
                    return;
                }
                if (this.confirmStep == 6) {
                    this.confirmStep = 0;
                    TextPanel.reset(false);
                    this.state = 4;
                    return;
                }
                choice = drawConfirmBox("Chọn cách thức tổng hợp", "Vật liệu ", "Vàng");
                if (choice == 1) {
                    this.confirmStep = 1;
                    TextPanel.reset(false);
                    return;
                }
                if (choice == 2) {
                    this.confirmStep = 2;
                    TextPanel.reset(false);
                }
            }
        }
    }
}
