package main;

import app.Background;
import app.Gfx;
import app.Menu;
import app.Metrics;
import app.Preloader;
import app.ResourceLoader;
import app.TextPanel;

public final class GameScreen extends GameState implements Metrics {

    private Menu menu = new Menu();
    private static ResourceBank resourceBank = new ResourceBank();
    public static boolean paused2 = false;
    private static boolean saveRequested = false;
    private int loadState;
    private int fadeWidth;
    private int pageIndex = 0;
    private String storeName;
    private static int battleTimer = 0;
    private String[] skillPageRows;
    private String[] saveMenuRows;
    private String[] skillMenuRows;
    static int storyStage;
    public static boolean[] flags = { false, false, false, false, false };
    static byte[] itemStates = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private int menuTop;
    private int menuCursor;
    private static boolean stageFlag;
    private boolean freshStart;
    static int bonusCount;
    private static int selectedEntry;

    // Draws 15 vertical black strips; direction 1 widens them, any other value narrows them.
    private void drawFade(int columns, int direction) {
        graphics.setColor(0);
        Gfx.setClip(graphics, 0, 0, 240, 320);
        // fadeWidth must start at 0 for a fade-in and at 16 for a fade-out. Stepping past either
        // end only switches loadState without drawing, so the last frame of each fade keeps the
        // previous picture.
        if(direction == 1) {
            fadeWidth++;
            if(fadeWidth > 16) {
                loadState = 7;
                return;
            }
        } else {
            fadeWidth--;
            if(fadeWidth < 0) {
                loadState = 8;
                return;
            }
        }
        for(int i = 0; i < 15; i++) {
            graphics.fillRect(i << 4, 0, fadeWidth, 320);
        }
    }

    // Level loading steps: reset, wait for preloading, load the level, fade, draw, start.
    private void updateState() {
        switch(loadState) {
            case 0:
                menu.reset();
                frameCount = 0;
                paused2 = false;
                storyScript = null;
                scriptPos = 0;
                scriptRunning = false;
                cursor = 0;
                selectedEntry = -1;
                freshStart = true;
                stageFlag = false;
                Background.showMap = false;
                musicOn = true;
                GameData.useAltFormula = false;
                // battleTimer is cleared here so that setPendingCode accepts a new code after each
                // level load.
                GameScreen.bonusCount = 30;
                battleTimer = 0;
                setDigits(-1, -1);
                setPointer(0, 0);
                TextPanel.reset(false);
                ResourceBank.setMode(0);
                // A zero scriptOffset is raised to 1 for the duration of the load. Step 8 clears
                // it again.
                if(scriptOffset == 0) {
                    scriptOffset = 1;
                }
                loadState = 1;
                break;

            case 1:
                Gfx.fillScreen(graphics, 0);
                TextPanel.drawOutlinedText(graphics, "\u0110ang t\u1ea3i\u2026", -1, 275, 0xffffff, 0, 20);
                // This step repeats every frame until the preloader reports done. It paints the
                // loading text each time.
                if(Preloader.advance(20)) {
                    loadState = 2;
                }
                break;

            case 2:
                // Old images are released before the new level's images are loaded. The script and
                // map are then read for the same scriptTarget, and the players are placed
                // afterwards.
                releaseImages(true);
                loadLevelImages(scriptTarget);
                StoryScript.loadScript(scriptTarget);
                StoryScript.loadMap(scriptTarget);
                resourceBank.prepare();
                repositionPlayers();
                // Steps 3 to 5 are never entered; loading goes straight to the fade.
                loadState = 6;
                break;

            case 6:
                // Fade in to black (width 0 to 16). At 17, drawFade moves to step 7.
                drawFade(15, 1);
                break;

            case 7:
                // Draws the freshly loaded scene under the narrowing strips (width 16 down to 0).
                // At -1, drawFade moves to step 8.
                resourceBank.update(false);
                Background.draw(mapX, mapY, graphics);
                ResourceBank.drawAll();
                drawScene();
                drawFade(15, 2);
                break;

            case 8:
                loadState = 0;
                scriptOffset = 0;
                if(audioEnabled) {
                    if(scriptTarget == 101) {
                        menu.show("menu", true, 1);
                    } else {
                        menu.show("gate", true, 1);
                    }
                }
                pageIndex++;
                // Cycles through tipTexts, wrapping to 0 after the last entry.
                pageIndex %= tipTexts.length;
                screenMode = 7;
                // Only some level ids start a story or page on entry, and only while the quest
                // status checked for that level is below its threshold.
                if(scriptTarget == 1) {
                    StoryScript.loadStory(1);
                } else {
                    if(scriptTarget == 306) {
                        if(GameData.getQuestStatus(22) < 3) {
                            StoryScript.loadStory(5);
                        }
                    } else if(scriptTarget == 101) {
                        if(GameData.getQuestStatus(0) == 0) {
                            openPage(11, 0);
                        }
                    } else if(scriptTarget == 1101) {
                        if(GameData.getQuestStatus(25) < 3) {
                            StoryScript.loadStory(6);
                        }
                    } else if(scriptTarget == 1104) {
                        StoryScript.loadStory(7);
                    }
                }
                break;
        }
    }

    public static void resumeInput() {
        StoryScript.closeDialog();
        soundOn = true;
        paused = true;
    }

    public final void handleBack() {
        paused = false;
        soundOn = false;
        if(screenMode == 7 && !PurchaseManager.active) {
            initGame();
            resetCounters(2);
        } else if(screenMode == 17 && audioEnabled) {
            if(scriptTarget == 101) {
                StoryScript.showDialog("menu", true, 1);
            } else {
                StoryScript.showDialog("gate", true, 1);
            }
        }
    }

    // map key code to bitmask
    public static int keyMask(int code) {
        switch(code) {
            case -7:
                return 65536;

            case -6:
                return 32768;

            case -5:
                return 16416;

            case -4:
                return 8256;

            case -3:
                return 4112;

            case -2:
                return 2304;

            case -1:
                return 1028;

            case 35:
                return 524288;

            case 42:
                return 262144;

            case 48:
                return 1;

            case 49:
                return 0x2;

            case 50:
                return 0x4;

            case 51:
                return 0x8;

            case 52:
                return 0x10;

            case 53:
                return 0x20;

            case 54:
                return 0x40;

            case 55:
                return 0x80;

            case 56:
                return 0x100;

            case 57:
                return 0x200;

            default:
                return 0;
        }
    }

    /**
     * Tests against keysHeld, so any bit of a combined mask is enough.
     */
    public static boolean isKeyDown(int mask) {
        if((keysHeld & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false while health is negative, while options are open or while paused2 is set. A
     * false argument tests keysLast, a true argument tests keysHeld. The mask 0x4020 matches both
     * the key -5 bit and '5'.
     */
    static boolean isActionPressed(boolean arg0) {
        if(GameData.health >= 0 && !optionsOpen && !paused2) {
            int keys = !arg0 ? keysLast : keysHeld;
            if((keys & 0x4020) != 0) {
                return true;
            }
        }
        return false;
    }

    static boolean isLeftPressed(boolean arg0) {
        if(GameData.health >= 0 && !optionsOpen && !paused2) {
            int keys = !arg0 ? keysLast : keysHeld;
            if((keys & 0x900) != 0) {
                return true;
            }
        }
        return false;
    }

    static boolean isUpPressed(boolean arg0) {
        if(GameData.health >= 0 && !optionsOpen && !paused2) {
            int keys = !arg0 ? keysLast : keysHeld;
            if((keys & 0x404) != 0) {
                return true;
            }
        }
        return false;
    }

    static boolean isDownPressed(boolean arg0) {
        if(GameData.health >= 0 && !optionsOpen && !paused2) {
            int keys = !arg0 ? keysLast : keysHeld;
            if((keys & 0x1010) != 0) {
                return true;
            }
        }
        return false;
    }

    static boolean isRightPressed(boolean arg0) {
        if(GameData.health >= 0 && !optionsOpen && !paused2) {
            int keys = !arg0 ? keysLast : keysHeld;
            if((keys & 0x2040) != 0) {
                return true;
            }
        }
        return false;
    }

    static boolean isCancelPressed(boolean arg0) {
        if(GameData.health >= 0 && !optionsOpen && !paused2) {
            int keys = !arg0 ? keysHeld : keysLast;
            if((keys & 0x3050) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The argument is ignored; only keysLast is tested.
     */
    static boolean isKey1Pressed(boolean arg0) {
        if(GameData.health >= 0 && !optionsOpen && !paused2) {
            int keys = keysLast;
            if((keys & 2) != 0) {
                return true;
            }
        }
        return false;
    }

    static boolean isKey3Pressed(boolean arg0) {
        if(GameData.health >= 0 && !optionsOpen && !paused2) {
            int keys = keysLast;
            if((keys & 8) != 0) {
                return true;
            }
        }
        return false;
    }

    static boolean isKey7Pressed(boolean arg0) {
        if(GameData.health >= 0 && !optionsOpen && !paused2) {
            int keys = keysLast;
            if((keys & 0x80) != 0) {
                return true;
            }
        }
        return false;
    }

    static boolean isKey9Pressed(boolean arg0) {
        if(GameData.health >= 0 && !optionsOpen && !paused2) {
            int keys = keysLast;
            if((keys & 0x200) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The argument is ignored; only keysHeld is tested.
     */
    static boolean isKey0Pressed(boolean arg0) {
        if(GameData.health >= 0 && !optionsOpen && !paused2) {
            int keys = keysHeld;
            if((keys & 1) != 0) {
                return true;
            }
        }
        return false;
    }

    // save game to RMS slot
    private void saveGame(int slot) {
        byte buf[] = null;
        try {
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream dos = new java.io.DataOutputStream(baos);
            dos.writeInt(scriptTarget);
            dos.writeInt(GameData.level);
            dos.writeInt(GameData.health);
            dos.writeInt(GameData.mana);
            dos.writeInt(GameData.experience);
            for (int i = 0; i < GameData.equipSlots.length; i++) {
                dos.writeInt(GameData.equipSlots[i]);
            }
            for (int i = 0; i < itemStates.length; i++) {
                dos.writeByte(itemStates[i]);
            }
            for (int i = 0; i < GameData.levels.length; i++) {
                dos.writeByte(GameData.levels[i]);
            }
            for (int i = 0; i < GameData.questData.length; i += 8) {
                dos.writeInt(GameData.questData[i]);
                dos.writeInt(GameData.questData[i + 1]);
                dos.writeInt(GameData.questData[i + 2]);
                dos.writeInt(GameData.questData[i + 3]);
            }
            dos.writeInt(GameData.activeQuest);
            for (int i = 0; i < GameData.inventory.length; i++) {
                dos.writeInt(GameData.inventory[i]);
            }
            dos.writeByte(GameData.pendingCount);
            // The player position is stored, but loadGame reads these two ints and discards them.
            dos.writeInt(sprites[0].posX);
            dos.writeInt(sprites[0].posY);
            dos.writeInt(GameData.equippedA);
            dos.writeInt(GameData.equippedB);
            dos.writeInt(GameData.gold);
            dos.writeInt(storyStage);
            for (int i = 0; i < GameData.skillBonuses.length; i++) {
                dos.writeInt(GameData.skillBonuses[i]);
            }
            for (int i = 0; i < flags.length; i++) {
                dos.writeBoolean(flags[i]);
            }
            dos.writeInt(GameData.reserveHp);
            dos.writeInt(GameData.reserveMp);
            dos.writeInt(GameData.statPoints);
            buf = baos.toByteArray();
            baos.close();
            dos.close();
        } catch (Exception e) {}
        try {
            javax.microedition.rms.RecordStore rs
                = javax.microedition.rms.RecordStore.openRecordStore(storeName + slot, true);
            // A slot store holds a single record. The first addRecord in a new store gets id 1,
            // which is why later saves overwrite record 1.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, buf, 0, buf.length);
            } else {
                rs.addRecord(buf, 0, buf.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {}
    }

    // check if RMS save slot is non-empty
    private boolean hasSave(int slot) {
        javax.microedition.rms.RecordStore rs = null;
        try {
            rs = javax.microedition.rms.RecordStore.openRecordStore(storeName + slot, true);
            if (rs.getNumRecords() > 0) {
                rs.closeRecordStore();
                return true;
            }
            rs.closeRecordStore();
        } catch (Exception e) {}
        return false;
    }

    /**
     * Returns true only if record 1 was read through to statPoints. Any failure, including a short
     * record, is caught and gives false. Fields read before the failure are already overwritten by
     * then.
     */
    private boolean loadGame(int slot) {
        javax.microedition.rms.RecordStore rs = null;
        try {
            rs = javax.microedition.rms.RecordStore.openRecordStore(storeName + slot, true);
            if (rs.getNumRecords() > 0) {
                byte buf[] = rs.getRecord(1);
                java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(buf);
                java.io.DataInputStream dis = new java.io.DataInputStream(bais);
                scriptTarget = dis.readInt();
                GameData.level = dis.readInt();
                GameData.health = dis.readInt();
                GameData.mana = dis.readInt();
                GameData.experience = dis.readInt();
                for (int i = 0; i < GameData.equipSlots.length; i++) {
                    GameData.equipSlots[i] = dis.readInt();
                }
                for (int i = 0; i < itemStates.length; i++) {
                    itemStates[i] = dis.readByte();
                }
                for (int i = 0; i < GameData.levels.length; i++) {
                    GameData.levels[i] = dis.readByte();
                }
                for (int i = 0; i < GameData.questData.length; i += 8) {
                    GameData.questData[i] = dis.readInt();
                    GameData.questData[i + 1] = dis.readInt();
                    GameData.questData[i + 2] = dis.readInt();
                    GameData.questData[i + 3] = dis.readInt();
                }
                GameData.activeQuest = dis.readInt();
                for (int i = 0; i < GameData.inventory.length; i++) {
                    GameData.inventory[i] = dis.readInt();
                }
                GameData.pendingCount = dis.readByte();
                dis.readInt();
                dis.readInt();
                GameData.equippedA = dis.readInt();
                GameData.equippedB = dis.readInt();
                GameData.gold = dis.readInt();
                storyStage = dis.readInt();
                for (int i = 0; i < GameData.skillBonuses.length; i++) {
                    GameData.skillBonuses[i] = dis.readInt();
                }
                for (int i = 0; i < flags.length; i++) {
                    flags[i] = dis.readBoolean();
                }
                GameData.reserveHp = dis.readInt();
                GameData.reserveMp = dis.readInt();
                GameData.statPoints = dis.readInt();
                bais.close();
                dis.close();
                rs.closeRecordStore();
                return true;
            }
            rs.closeRecordStore();
        } catch (Exception e) {}
        return false;
    }

    /**
     * Returns the next byte as 0..255. It returns -1 at end of stream or on an I/O error.
     */
    static int readByte(java.io.InputStream is) {
        try {
            return is.read();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Reads a big-endian unsigned 16-bit value from two signed bytes. For example, {0x01, 0xFF}
     * gives hi = 1 and (1 << 8) + (-1) = 255; since the low byte is negative, 256 is added, giving
     * 511 (0x1FF).
     */
    static final int readShort(byte data[], int off) {
        int hi = data[off++];
        if (hi < 0) hi += 256;
        int val = (hi << 8) + data[off];
        if (data[off] < 0) val += 256;
        return val;
    }

    /**
     * Returns the number of bytes consumed from /a.bin: 2 for the count plus each effect's total.
     * It returns 0 if anything throws, which leaves spriteList partly filled.
     */
    private int loadAnimations() {
        java.io.InputStream f; int count; int total;
        try {
            f = getClass().getResourceAsStream("/a.bin");
            count = ResourceLoader.readShort(f);
            total = 2;
            spriteList = new AnimFrame[count];
            for (int i = 0; i < count; i++) {
                AnimFrame eff = new AnimFrame();
                spriteList[i] = eff;
                total += loadEffect(f, eff);
            }
            f.close();
        } catch (Exception e) {
            System.out.println("Anim_err");
            return 0;
        }
        return total;
    }

    // read animation from bin stream
    private int loadEffect(java.io.InputStream f, AnimFrame eff) {
        eff.id = ResourceLoader.readShort(f);
        int total2 = 0;
        int nImg = ResourceLoader.readShort(f);
        total2 += 4;
        eff.images = new byte[nImg * 4];
        total2 += ResourceLoader.readBytes(f, eff.images, 0, nImg * 4);
        int nCluster = ResourceLoader.readShort(f);
        total2 += 2;
        eff.clusterBounds = new byte[nCluster * 8];
        eff.clusters = new byte[nCluster][];
        for (int i = 0; i < nCluster; i++) {
            // The first byte of each cluster header is skipped, and only the part count that
            // follows is used.
            readByte(f);
            int size = readByte(f);
            total2 += 2;
            eff.clusters[i] = new byte[size * 4];
            total2 += ResourceLoader.readBytes(f, eff.clusters[i], 0, size * 4);
            total2 += ResourceLoader.readBytes(f, eff.clusterBounds, i * 8, 8);
        }
        int nRender = ResourceLoader.readShort(f);
        total2 += 2;
        eff.renderLengths = new byte[nRender];
        eff.renders = new byte[nRender][];
        eff.renderFlags = new byte[nRender];
        // renderParams reserves 4 shorts per render, so paramCount must not exceed 4.
        eff.renderParams = new short[nRender * 4];
        for (int i = 0; i < nRender; i++) {
            int size = readByte(f);
            int size2 = readByte(f);
            total2 += 2;
            eff.renderLengths[i] = (byte)size2;
            eff.renders[i] = new byte[size2 * 2];
            total2 += ResourceLoader.readBytes(f, eff.renders[i], 0, size2 * 2);
            eff.renderFlags[i] = (byte)readByte(f);
            total2 += 1;
            // size appears to be the byte length of the render block. Taking away the size2 byte,
            // the size2 * 2 entry bytes and the flag byte leaves the parameter bytes, read as
            // shorts. For example, size 9 and size2 2 give (9 - 1 - 4 - 1) / 2 = 1 parameter.
            int paramCount = (size - 1 - size2 * 2 - 1) / 2;
            for (int j = 0; j < paramCount; j++) {
                eff.renderParams[i * 4 + j] = (short)ResourceLoader.readShort(f);
                total2 += 2;
            }
        }
        return total2;
    }

    /**
     * Only the first code is kept. Later calls are ignored until battleTimer returns to 0, which
     * happens on the next level load.
     */
    public static void setPendingCode(int code) {
        if (battleTimer == 0) battleTimer = code;
    }

    /**
     * The three-row form inserts an extra row at index 1, used when hasParty is true.
     * updateSkillMenu relies on the length being 2 or 3 to tell the forms apart.
     */
    public final void openSkillPage(boolean hasParty) {
        if (hasParty) {
            skillPageRows = new String[3];
            skillPageRows[0] = "Th\u1ee7 l\u0129nh V\u00f5 T\u0103ng";
            skillPageRows[1] = "   Nhi\u1ec7m v\u1ee5  ";
            skillPageRows[2] = "\u0110\u1ecba b\u00e0n V\u00f5 T\u0103ng";
        } else {
            skillPageRows = new String[2];
            skillPageRows[0] = "Th\u1ee7 l\u0129nh V\u00f5 T\u0103ng";
            skillPageRows[1] = "\u0110\u1ecba b\u00e0n V\u00f5 T\u0103ng";
        }
        TextPanel.reset(false);
        loadImages();
        menuTop = 0;
        Background.showMap = true;
        screenMode = 27;
    }

    // skill menu logic
    private void updateSkillMenu() {
        drawChoiceDialog(skillPageRows, menuCursor, true, true);
        // Mask 49184 is 0xC020: the -6 key, the -5 key or '5'. Mask 65536 is the -7 key, which
        // backs out. Mask 5140 (0x1414) is up, and mask 10560 (0x2940) is down.
        if (isKeyDown(49184)) {
            // Only row 0 of the three-row form opens the sub-state. Every other choice starts map
            // 701.
            if (skillPageRows.length == 3 && menuCursor == 0) {
                TextPanel.reset(false);
                enterSubState(14);
            } else {
                StoryScript.startMap(701);
            }
        } else if (isKeyDown(65536)) {
            // Leaving restores the level state: images are reloaded for scriptTarget, every
            // animation is reset, and the players are repositioned before returning to screen mode
            // 7.
            skillPageRows = null;
            menuCursor = 0;
            TextPanel.reset(false);
            releaseImages(false);
            loadLevelImages(scriptTarget);
            for (int i = 0; i < spriteList.length; i++) {
                spriteList[i].reset();
            }
            repositionPlayers();
            Background.showMap = false;
            screenMode = 7;
        } else if (isKeyDown(5140)) {
            menuCursor--;
            if (menuCursor < 0) menuCursor = skillPageRows.length - 2;
        } else if (isKeyDown(10560)) {
            menuCursor++;
            if (menuCursor > skillPageRows.length - 2) menuCursor = 0;
        }
    }

    // open save menu
    public final void openSaveMenu(boolean hasParty) {
        if (hasParty) {
            saveMenuRows = new String[3];
            saveMenuRows[0] = "L\u01b0u l\u1ea1i NPC ";
            saveMenuRows[1] = "   Nhi\u1ec7m v\u1ee5    ";
            saveMenuRows[2] = "L\u01b0u Game";
        } else {
            saveMenuRows = new String[2];
            saveMenuRows[0] = "L\u01b0u l\u1ea1i NPC ";
            saveMenuRows[1] = "L\u01b0u Game";
        }
        TextPanel.reset(false);
        loadImages();
        menuTop = 0;
        Background.showMap = true;
        screenMode = 26;
    }

    // save menu logic
    private void updateSaveMenu() {
        drawChoiceDialog(saveMenuRows, menuCursor, true, true);
        if (isKeyDown(49184)) {
            if (saveMenuRows.length == 3 && menuCursor == 0) {
                TextPanel.reset(false);
                enterSubState(16);
            } else {
                // This only sets saveRequested; saveGame is not called here. The menu then closes
                // the same way as backing out.
                saveRequested = true;
                saveMenuRows = null;
                menuCursor = 0;
                TextPanel.reset(false);
                releaseImages(false);
                loadLevelImages(scriptTarget);
                for (int i = 0; i < spriteList.length; i++) {
                    spriteList[i].reset();
                }
                repositionPlayers();
                Background.showMap = false;
                screenMode = 7;
            }
        } else if (isKeyDown(65536)) {
            saveMenuRows = null;
            menuCursor = 0;
            TextPanel.reset(false);
            releaseImages(false);
            loadLevelImages(scriptTarget);
            for (int i = 0; i < spriteList.length; i++) {
                spriteList[i].reset();
            }
            repositionPlayers();
            Background.showMap = false;
            screenMode = 7;
        } else if (isKeyDown(5140)) {
            menuCursor--;
            if (menuCursor < 0) menuCursor = saveMenuRows.length - 2;
        } else if (isKeyDown(10560)) {
            menuCursor++;
            if (menuCursor > saveMenuRows.length - 2) menuCursor = 0;
        }
    }

    // open skill menu
    public final void openSkillMenu(boolean hasParty) {
        if (hasParty) {
            skillMenuRows = new String[3];
            skillMenuRows[0] = "K\u0129 n\u0103ng NPC";
            skillMenuRows[1] = "   Nhi\u1ec7m v\u1ee5    ";
            skillMenuRows[2] = "Luy\u1ec7n k\u0129 n\u0103ng  ";
        } else {
            skillMenuRows = new String[2];
            skillMenuRows[0] = "K\u0129 n\u0103ng NPC";
            skillMenuRows[1] = "Luy\u1ec7n k\u0129 n\u0103ng  ";
        }
        TextPanel.reset(false);
        loadImages();
        menuTop = 0;
        Background.showMap = true;
        screenMode = 25;
    }
}
