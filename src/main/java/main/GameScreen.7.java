package main;
import app.Gfx;
import app.KeyState;
import app.Metrics;
import app.Overlay;
import app.TextPanel;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameState implements Metrics {
    private Image goldIcon;
    private static Image digitImage;
    private static Image[] splashImages = new Image[10];
    private String[] menuItems;
    private int state;
    private int menuIndex;
    private byte subState;
    private int listScroll;
    private int confirmStep;
    private static String message;
    static int questCounter;

    private void updateEquipmentMenu() {
        // The background is redrawn every frame before the current state draws over it.
        Gfx.drawImageAt(graphics, splashImages[2], 0, 0);
        switch (state) {
            case 0:
                {
                    drawMenu(menuItems, menuIndex, true, true);
                    if (isKeyDown(49184)) {
                        if (menuItems.length == 5) {
                            // With five entries the chosen index maps to 101..104 (index 0 gives
                            // 101). 104 does not use the list-building states; it builds list 15
                            // and goes straight to state 4.
                            state = menuIndex + 1 + 100;
                            if (state == 104) {
                                GameData.buildList(15);
                                state = 4;
                                break;
                            }
                        } else {
                            // With any other length, index 0 leaves this screen, indexes 1..3 map
                            // to 101..103, and index 4 goes to state 4.
                            if (menuIndex == 0) {
                                menuItems = null;
                                menuIndex = 0;
                                state = 0;
                                TextPanel.reset(false);
                                enterScreen(12);
                                break;
                            }
                            if (menuIndex == 1) {
                                state = 101;
                                break;
                            }
                            if (menuIndex == 2) {
                                state = 102;
                                break;
                            }
                            if (menuIndex == 3) {
                                state = 103;
                                break;
                            }
                            if (menuIndex == 4) {
                                GameData.buildList(15);
                                state = 4;
                                break;
                            }
                        }
                    } else {
                        // Leaving the menu reloads the level images and resets every actor and the
                        // world before switching to gameMode 7. Menu fields are cleared so the
                        // next entry starts from index 0.
                        if (isKeyDown(65536)) {
                            menuItems = null;
                            menuIndex = 0;
                            TextPanel.reset(false);
                            releaseImages(false);
                            loadLevelImages(currentLevel);
                            for (int k = 0; k < actors.length; k++) {
                                actors[k].reset();
                            }
                            resetWorld();
                            Overlay.visible = false;
                            gameMode = 7;
                            break;
                        }
                        // Selection wraps within 0..length-2. menuItems[menuIndex + 1] is read as
                        // the title in states 1..3 and 12..13, so the index must stay one below
                        // the array's end.
                        if (isKeyDown(5140)) {
                            menuIndex--;
                            if (menuIndex < 0) {
                                menuIndex = menuItems.length - 2;
                                break;
                            }
                        } else if (isKeyDown(10560)) {
                            menuIndex++;
                            if (menuIndex > menuItems.length - 2) {
                                menuIndex = 0;
                            }
                        }
                    }
                    return;
                }
            case 1:
            case 2:
            case 3:
                {
                    TextPanel.drawSoftKeys(graphics, "Ch\u1ea5p nh\u1eadn", "Quay l\u1ea1i");
                    // Shift binds looser than minus, so this is (30 - FONT_HEIGHT) >> 1. For
                    // example, a font height of 16 gives y = 7, centring the text in a 30-pixel
                    // band.
                    TextPanel.drawTitle(graphics, menuItems[menuIndex + 1], -1, 30 - Metrics.FONT_HEIGHT >> 1, 15597476, 6764371, 20);
                    Gfx.drawBox(graphics, 80, 290, 78, 21, 7299920, 14658680);
                    Gfx.drawBox(graphics, 82, 291, 74, 19, 14658680, 16708041);
                    Gfx.drawImageAt(graphics, goldIcon, 82, 292);
                    Gfx.drawNumber(graphics, digitImage, GameData.gold, 102, 297, 7, 7, 0);
                    TextPanel.drawList(graphics, GameData.listNames, null, GameData.listInfo, 12, 56, 214, 6);
                    Gfx.drawBox(graphics, 12, 212, 214, 68, 6907220, 14593146);
                    Gfx.drawBox(graphics, 14, 214, 210, 64, 9600109, 8020827);
                    TextPanel.drawPagedText(graphics, GameData.describeItem(GameData.listIds[TextPanel.getSelectedIndex()], false), 15597476, 16, 215, 206, 62);
                    if (TextPanel.isPageDone() && KeyState.isHeld(20)) {
                        TextPanel.nextPage();
                    }
                    // Going back clears the trade lists and the selection, so the next list starts
                    // from its top.
                    if (isKeyDown(65536)) {
                        state = 0;
                        listScroll = 0;
                        TextPanel.resetSelection();
                        GameData.clearTradeMenus();
                        TextPanel.reset(false);
                        break;
                    }
                    if (isKeyDown(49184)) {
                        // Only rows with a non-negative id can be acted on. Adding 10 moves state
                        // 1, 2 or 3 to the matching action state 11, 12 or 13.
                        if (GameData.listIds[TextPanel.getSelectedIndex()] >= 0) {
                            state += 10;
                            TextPanel.reset(false);
                            break;
                        }
                    } else {
                        if (isKeyDown(1028)) {
                            TextPanel.reset(false);
                            TextPanel.pressUp();
                            break;
                        }
                        if (isKeyDown(2304)) {
                            TextPanel.reset(false);
                            TextPanel.pressDown();
                        }
                    }
                    return;
                }
            case 4:
                {
                    TextPanel.drawSoftKeys(graphics, "Ch\u1ea5p nh\u1eadn", "Quay l\u1ea1i");
                    TextPanel.drawTitle(graphics, "T\u1ed5ng h\u1ee3p", -1, 5 + (20 - Metrics.FONT_HEIGHT >> 1), 15597476, 6362880, 20);
                    Gfx.drawBox(graphics, 80, 290, 78, 21, 7299920, 14658680);
                    Gfx.drawBox(graphics, 82, 291, 74, 19, 14658680, 16708041);
                    Gfx.drawImageAt(graphics, goldIcon, 82, 292);
                    Gfx.drawNumber(graphics, digitImage, GameData.gold, 102, 297, 7, 7, 0);
                    TextPanel.drawList(graphics, GameData.listNames, null, null, 12, 46, 214, 6);
                    Gfx.drawBox(graphics, 12, 222, 214, 68, 6907220, 14593146);
                    Gfx.drawBox(graphics, 14, 224, 210, 64, 9600109, 8020827);
                    // While a message is shown, list input is ignored and only the message box is
                    // drawn.
                    if (messageVisible) {
                        drawMessage(200, 2);
                        break;
                    }
                    TextPanel.drawPagedText(graphics, GameData.describeItem(GameData.listIds[TextPanel.getSelectedIndex()], false), 15597476, 16, 225, 206, 62);
                    if (TextPanel.isPageDone() && KeyState.isHeld(20)) {
                        TextPanel.nextPage();
                    }
                    if (isKeyDown(65536)) {
                        GameData.clearTradeMenus();
                        TextPanel.reset(false);
                        TextPanel.resetSelection();
                        state = 0;
                        break;
                    }
                    if (isKeyDown(49184)) {
                        // Confirming in the summary list jumps to state 14. confirmStep is primed
                        // to 1 for that flow.
                        state = 14;
                        confirmStep = 1;
                        TextPanel.reset(false);
                        break;
                    }
                    if (isKeyDown(1028)) {
                        TextPanel.reset(false);
                        TextPanel.pressUp();
                        break;
                    }
                    if (isKeyDown(2304)) {
                        TextPanel.reset(false);
                        TextPanel.pressDown();
                    }
                    return;
                }
            case 11:
                {
                    TextPanel.drawSoftKeys(graphics, "Ch\u1ea5p nh\u1eadn", "Quay l\u1ea1i");
                    TextPanel.drawTitle(graphics, GameData.listNames[TextPanel.getSelectedIndex()], -1, 5 + (20 - Metrics.FONT_HEIGHT >> 1), 15597476, 6362880, 20);
                    Gfx.drawBox(graphics, 80, 290, 78, 21, 7299920, 14658680);
                    Gfx.drawBox(graphics, 82, 291, 74, 19, 14658680, 16708041);
                    Gfx.drawImageAt(graphics, goldIcon, 82, 292);
                    Gfx.drawNumber(graphics, digitImage, GameData.gold, 102, 297, 7, 7, 0);
                    if (messageVisible) {
                        drawMessage(200, 2);
                        break;
                    }
                    // confirmStep is the upgrade sub-step. 1 means the confirm box is up. 0 means
                    // the detail view is shown. 2 means the shortage message was shown and the
                    // purchase screen is still to be opened.
                    if (confirmStep == 1) {
                        int choice;
                        if ((choice = drawConfirmBox(new StringBuffer().append("N\u00e2ng c\u1ea5p ").append(GameData.listNames[TextPanel.getSelectedIndex()])
                                .append("\u0110\u1ed3ng \u00fd kh\u00f4ng? ").toString(), "Ch\u1ea5p nh\u1eadn",
                                "B\u1ecf qua ")) != 1) {
                            // Choice 2 returns to the detail view. Any other non-1 result keeps
                            // the box open for the next frame.
                            if (choice == 2) {
                                confirmStep = 0;
                            }
                            break;
                        }
                        // Stat 6 is treated as the item's level here, and 10 is the cap. At or
                        // above 10 the upgrade is refused before any gold or materials are
                        // checked.
                        if (GameData.getItemStat(GameData.listIds[TextPanel.getSelectedIndex()], 6, true) >= 10) {
                            message = "\u0110\u00e3 \u0111\u1ea1t m\u1ee9c t\u1ed1i \u0111a.";
                            confirmStep = 0;
                        } else if (GameData.gold >= GameData.getUpgradeCost(GameData.listIds[TextPanel.getSelectedIndex()]) && GameData.hasItem(33) && GameData.hasItem(34)) {
                            GameData.gold -= GameData.getUpgradeCost(GameData.listIds[TextPanel.getSelectedIndex()]);
                            GameData.removeItem(33, 1);
                            GameData.removeItem(34, 1);
                            if (GameData.rollUpgrade(GameData.listIds[TextPanel.getSelectedIndex()])) {
                                message = new StringBuffer().append(GameData.listNames[TextPanel.getSelectedIndex()])
                                        .append("N\u00e2ng c\u1ea5p th\u00e0nh c\u00f4ng.").toString();
                                GameData.upgradeItem(GameData.listIds[TextPanel.getSelectedIndex()]);
                                // A successful upgrade advances quest 9 from state 2 to 3 and
                                // restarts questCounter.
                                if (GameData.getQuestState(9) == 2) {
                                    GameData.setQuestState(9, 3);
                                    questCounter = 0;
                                }
                            } else {
                                message = "N\u00e2ng c\u1ea5p b\u1ecb l\u1ed7i, gi\u1ea3m 1 c\u1ea5p \u0111\u1ed9.";
                                // On a failed roll the item loses one level instead of gaining
                                // one.
                                GameData.downgradeItem(GameData.listIds[TextPanel.getSelectedIndex()]);
                            }
                            confirmStep = 0;
                        } else {
                            message = "Kh\u00f4ng \u0111\u1ee7 v\u00e0ng ho\u1eb7c v\u1eadt ph\u1ea9m.";
                            // Step 2 is only acted on once the message is closed, because the
                            // messageVisible check above runs first each frame.
                            confirmStep = 2;
                        }
                        TextPanel.reset(false);
                        messageVisible = true;
                    } else {
                        // the "not enough gold or materials" message has been closed
                        if (confirmStep == 2) {
                            // After the shortage message is dismissed, the purchase screen opens
                            // once and the flow falls back to the detail view.
                            Purchase.open(1);
                            confirmStep = 0;
                            break;
                        }
                        // Items already at level 10 show only their description, with no upgrade
                        // requirements.
                        if (GameData.getItemStat(GameData.listIds[TextPanel.getSelectedIndex()], 6, true) >= 10) {
                            Gfx.drawBox(graphics, 12, 46, 214, 214, 6907220, 14593146);
                            Gfx.drawBox(graphics, 14, 48, 210, 210, 9600109, 8020827);
                            TextPanel.drawPagedText(graphics, GameData.describeItem(GameData.listIds[TextPanel.getSelectedIndex()], false), 15597476, 16, 49, 206, 208);
                        } else {
                            Gfx.drawBox(graphics, 12, 46, 214, 214, 6907220, 14593146);
                            Gfx.drawBox(graphics, 14, 48, 210, 210, 9600109, 8020827);
                            TextPanel.drawPagedText(graphics,
                                    new StringBuffer().append(GameData.describeItem(GameData.listIds[TextPanel.getSelectedIndex()], true))
                                    .append("\n\u0110i\u1ec1u ki\u1ec7n n\u00e2ng c\u1ea5p thi\u1ebft b\u1ecb\n")
                                    .append(GameData.itemNames[33]).append(":").append(GameData.getItemStat(33, 6, false)).append("/1\n")
                                    .append(GameData.itemNames[34]).append(":").append(GameData.getItemStat(34, 6, false)).append("/1\n")
                                    .append("V\u00e0ng:").append(GameData.getUpgradeCost(GameData.listIds[TextPanel.getSelectedIndex()]))
                                    .append("\nCh\u00fa \u00fd: N\u00e2ng c\u1ea5p \u0111\u00f4i khi b\u1ecb th\u1ea5t b\u1ea1i. L\u00fac \u0111\u00f3, s\u1ee9c m\u1ea1nh c\u1ee7a v\u0169 kh\u00ed gi\u1ea3m xu\u1ed1ng m\u1ed9t c\u1ea5p \u0111\u1ed9")
                                    .toString(), 15597476, 16, 49, 206, 208);
                        }
                        if (isKeyDown(65536)) {
                            TextPanel.reset(false);
                            // In gameMode 20 going back lowers state to the list state. Otherwise
                            // subState is lowered instead and state is left unchanged.
                            if (gameMode == 20) {
                                state -= 10;
                                break;
                            }
                            subState -= 10;
                            break;
                        }
                        if (isKeyDown(49184)) {
                            if (TextPanel.isPageDone()) {
                                // Confirm first finishes the current page, then advances pages.
                                // Only when no page remains, and the item is still below level 10,
                                // does the confirm box reopen.
                                if (!TextPanel.nextPage() && GameData.getItemStat(GameData.listIds[TextPanel.getSelectedIndex()], 6, true) < 10) {
                                    TextPanel.reset(false);
                                    confirmStep = 1;
                                    break;
                                }
                            } else {
                                TextPanel.finishPage();
                            }
                        }
                    }
                    return;
                }
            case 12:
                {
                    TextPanel.drawSoftKeys(graphics, "Ch\u1ea5p nh\u1eadn", "Quay l\u1ea1i");
                    TextPanel.drawTitle(graphics, menuItems[menuIndex + 1], -1, 30 - Metrics.FONT_HEIGHT >> 1, 15597476, 6764371, 20);
                    Gfx.drawBox(graphics, 80, 290, 78, 21, 7299920, 14658680);
                    Gfx.drawBox(graphics, 82, 291, 74, 19, 14658680, 16708041);
                    Gfx.drawImageAt(graphics, goldIcon, 82, 292);
                    Gfx.drawNumber(graphics, digitImage, GameData.gold, 102, 297, 7, 7, 0);
                    if (messageVisible) {
                        drawMessage(200, 2);
                        // Once the result message closes, the flow returns to the list by lowering
                        // state by 10 (12 back to 2).
                        if (!messageVisible) {
                            TextPanel.reset(false);
                            state -= 10;
                        }
                        break;
                    }
                    int choice;
                    // Stat 8 is used as the item's price, both in the prompt and in the charge
                    // below.
                    if ((choice = drawConfirmBox(new StringBuffer().append(GameData.getItemStat(GameData.listIds[TextPanel.getSelectedIndex()], 8, false)).append("Mua v\u00e0ng")
                            .append(GameData.itemNames[GameData.listIds[TextPanel.getSelectedIndex()]]).append("?").toString(), "Ch\u1ea5p nh\u1eadn", "B\u1ecf qua"))
                            == 1) {
                        // When gold is short nothing is taken and only the error message is shown.
                        if (GameData.gold >= GameData.getItemStat(GameData.listIds[TextPanel.getSelectedIndex()], 8, false)) {
                            GameData.gold -= GameData.getItemStat(GameData.listIds[TextPanel.getSelectedIndex()], 8, false);
                            GameData.addItem(GameData.listIds[TextPanel.getSelectedIndex()], 1);
                            message = "Th\u00e0nh c\u00f4ng.";
                        } else {
                            message = "L\u1ed7i, kh\u00f4ng \u0111\u1ee7 v\u00e0ng.";
                        }
                        messageVisible = true;
                        TextPanel.reset(false);
                        break;
                    }
                    if (choice == 2) {
                        TextPanel.reset(false);
                        state -= 10;
                    }
                    return;
                }
            case 13:
                {
                    TextPanel.drawSoftKeys(graphics, "Ch\u1ea5p nh\u1eadn", "Quay l\u1ea1i");
                    TextPanel.drawTitle(graphics, menuItems[menuIndex + 1], -1, 30 - Metrics.FONT_HEIGHT >> 1, 15597476, 6764371, 20);
                    Gfx.drawBox(graphics, 80, 290, 78, 21, 7299920, 14658680);
                    Gfx.drawBox(graphics, 82, 291, 74, 19, 14658680, 16708041);
                    Gfx.drawImageAt(graphics, goldIcon, 82, 292);
                    Gfx.drawNumber(graphics, digitImage, GameData.gold, 102, 297, 7, 7, 0);
                    if (messageVisible) {
                        drawMessage(164, 2);
                        if (!messageVisible) {
                            TextPanel.reset(false);
                            state -= 10;
                        }
                        break;
                    }
                    int choice;
                    // Selling pays half of stat 8 using integer division, so a price of 15 pays 7.
                    if ((choice = drawConfirmBox(new StringBuffer().append(GameData.getItemStat(GameData.listIds[TextPanel.getSelectedIndex()], 8, false) / 2)
                            .append("B\u00e1n v\u00e0ng").append(GameData.itemNames[GameData.listIds[TextPanel.getSelectedIndex()]]).append("?").toString(),
                            "Ch\u1ea5p nh\u1eadn", "B\u1ecf qua")) == 1) {
                        // The item in equipped[1] cannot be sold.
                        if (GameData.listIds[TextPanel.getSelectedIndex()] == GameData.equipped[1]) {
                            message = "Kh\u00f4ng th\u1ec3 b\u00e1n, n\u00f3 \u0111ang \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng.";
                            TextPanel.reset(false);
                            messageVisible = true;
                            break;
                        }
                        // Items with a price of 0 cannot be sold.
                        if (GameData.getItemStat(GameData.listIds[TextPanel.getSelectedIndex()], 8, false) == 0) {
                            message = "c";
                            TextPanel.reset(false);
                            messageVisible = true;
                            break;
                        }
                        // Gold is added before the item is deleted. The list is then rebuilt with
                        // 9 so the removed entry no longer appears under the same selection index.
                        GameData.addGold(GameData.getItemStat(GameData.listIds[TextPanel.getSelectedIndex()], 8, false) / 2);
                        GameData.deleteItem(GameData.listIds[TextPanel.getSelectedIndex()]);
                        TextPanel.reset(false);
                        // After a sale the flow returns straight to the list (state 3) with no
                        // message.
                        state -= 10;
                        GameData.clearTradeMenus();
                        GameData.buildList(9);
                        break;
                    }
                    if (choice == 2) {
                        TextPanel.reset(false);
                        state -= 10;
                    }
                    return;
                }
            case 14:
                updateSummary();
                return;
            case 101:
            case 102:
            case 103:
                {
                    // builds the item list for the chosen entry, then moves to state 1..3
                    if (menuItems.length == 5) {
                        if (menuIndex == 1) {
                            GameData.buildList(12);
                            state -= 100;
                            TextPanel.reset(false);
                            return;
                        }
                        // Any other index leaves state unchanged, so this branch runs again on the
                        // next frame.
                        if (menuIndex != 0 && menuIndex != 2) {
                            break;
                        }
                        GameData.buildList(9);
                        state -= 100;
                        TextPanel.reset(false);
                        return;
                    }
                    if (menuIndex == 2) {
                        GameData.buildList(12);
                        state -= 100;
                        TextPanel.reset(false);
                        return;
                    }
                    if (menuIndex != 1 && menuIndex != 3) {
                        break;
                    }
                    GameData.buildList(9);
                    state -= 100;
                    TextPanel.reset(false);
                    break;
                }
            default:
                break;
        }
    }
}
