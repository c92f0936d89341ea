package main;
import app.Background;
import app.Gfx;
import app.KeyState;
import app.Menu;
import app.Metrics;
import app.TextPanel;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameState implements Metrics {
    private Menu menu = new Menu();
    private static ScreenFx animator = new ScreenFx();
    public static Image[] bannerImages = new Image[5];
    private Image cursorImage;
    private Image overlayImage;
    private Image[] flashImages = new Image[3];
    private static Image bossBloodImage;
    private static Image bannerImage3;
    private static Image[] splashImages = new Image[10];
    private static Image backgroundImage;
    private static Image kingImage;
    private static Image dialogImage;
    private static Image[] bubbleImages = new Image[3];
    public static byte phase = 0;
    private static int frameCounter;
    private static byte direction;
    private static boolean dialogOpen2 = false;
    private static int battleTimer = 0;
    private int bobState;
    private int bobOffset;
    static int introPhase = 0;
    static int nextStateArg = 0;
    private byte[] mapLayers;
    private int animStep;
    static int choiceIndex;
    public static boolean[] flags = new boolean[]{false, false, false, false, false};
    static byte[] itemStates = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0};
    static boolean dialogOpen = false;
    private static String[] messageLines = new String[]{null, null, null, null, null,
            null, null, null, null, null};
    private static int infoIndex;
    private boolean[] slotFlags;
    private int listIndex;
    public static boolean confirmPending;
    static int bonusCount;
    int labelTimer;
    private static int gaugeValue;
    private static int gaugeMax;
    private String[] mainMenuNames;
    private int mainMenuIndex;
    private static int hoverIndex;
    static int lineIndex;
    private static int focusIndex;
    static String[] dialogLines;
    private boolean hasPortrait;
    private boolean isLeader;

    public final void paint(Graphics g) {
        // keysPressed keeps only the bits that are down now and were up last frame, so each press
        // counts once. For example, keysLast 0b01 and keysDown 0b11 give keysPressed 0b10.
        GameState.keysPressed = ~GameState.keysLast & GameState.keysDown;
        GameState.keysLast = GameState.keysDown;
        GameState.graphics = g;
        // Resets the clip to the whole 240x320 screen, so a clip left over from the previous frame
        // cannot hide this frame's drawing.
        Gfx.resetClipRegion(g, 0, 0, 240, 320);

        try {
            // While PurchaseManager.update() returns true, nothing else runs this frame. It still
            // does the same key cleanup and graphics release as the normal end of paint.
            if (PurchaseManager.update()) {
                // keysDown is cleared only when something marked the keys as handled. Otherwise
                // held keys carry over to the next frame.
                if (GameState.keysHandled != 0) {
                    GameState.keysDown = 0;
                }
                GameState.keysHandled = 0;
                // graphics is valid only inside paint, so it is set back to null before returning.
                GameState.graphics = null;
                return;
            }

            frame:
            switch (GameState.screenMode) {
                case 1:
                    GameState.graphics.setColor(16777215);
                    GameState.graphics.fillRect(0, 0, 240, 320);
                    // scriptOffset counts frames. Frames 1-19 show the first image, 20-39 the
                    // second, and frame 40 moves to mode 8. Both images are then dropped so they
                    // can be reclaimed.
                    ++GameState.scriptOffset;
                    if (GameState.scriptOffset < 20) {
                        if (backgroundImage != null) {
                            GameState.graphics.drawImage(backgroundImage, 120, 160, 3);
                        }
                    } else if (GameState.scriptOffset < 40) {
                        if (kingImage != null) {
                            GameState.graphics.drawImage(kingImage, 120, 160, 3);
                        }
                    } else {
                        GameState.screenMode = 8;
                        introPhase = 5;
                        nextStateArg = 0;
                        GameState.scriptOffset = 0;
                        frameCounter = 0;
                        backgroundImage = null;
                        kingImage = null;
                        // splash1 is loaded only if it is not already present, so repeated visits
                        // do not load it twice.
                        if (splashImages[1] == null) {
                            loadSlot(1, "/splash1.png");
                        }
                    }
                    break;
                case 2:
                    this.updateState();
                    break;
                case 4:
                    switch (introPhase) {
                        case 1:
                            Gfx.fillScreen(GameState.graphics, 0);
                            switch (nextStateArg) {
                                case 0:
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 32, 100, 176, 73, 16, 0);
                                    if (Gfx.runFade(GameState.graphics, false, 0, 1)) {
                                        ++nextStateArg;
                                    }
                                    break;
                                case 1:
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 32, 100, 176, 73, 16, 0);
                                    ++nextStateArg;
                                    break;
                                default:
                                    if (nextStateArg <= 50) {
                                        Gfx.drawImageClipped(GameState.graphics, bannerImage3, 32, 100, 176, 73, 16,
                                                this.animStep);
                                        if (KeyState.isPressed(5) && this.animStep < 11) {
                                            ++this.animStep;
                                        }

                                        TextPanel.drawPagedText(GameState.graphics,
                                                "Chí Không: Có chuyện gì xảy ra ở đây vậy? Sao có nhiều huynh đệ bị sát hại vậy? Ai đã làm chuyện này?",
                                                16777215, 32, 184, 176, 80
                                        );
                                        if (isKeyDown(49184) && TextPanel.advancePage()) {
                                            nextStateArg = 151;
                                        }
                                    } else {
                                        GameState.graphics.setColor(4152);
                                        GameState.graphics.fillRect(0, 100, 240, 73);
                                        Gfx.drawImageClipped(GameState.graphics, bannerImage3, 53 + this.animStep, 100,
                                                154, 73, 176, 90
                                        );
                                        if (KeyState.isPressed(5) && this.animStep < 23) {
                                            ++this.animStep;
                                        }

                                        TextPanel.drawPagedText(GameState.graphics,
                                                "\u667a\u7a7a:\u76ee\u524d\u770b\u6765,\u8fd9\u6279\u8fdb\u5165\u6f5c\u9f99\u8c37\u7684\u4eba,"
                                                        + "\u5e78\u5b58\u4e0b\u6765\u7684\u4e0d\u591a\u4e86,"
                                                        + "\u8fd9\u6f5c\u9f99\u8c37\u4f20\u8bf4\u786e\u5b9e\u662f\u4e00\u4e2a\u9634\u8c0b,"
                                                        + "\u6211\u4e00\u5b9a\u8981\u627e\u5230\u771f\u51f6,"
                                                        + "\u8fd8\u6b66\u6797\u4e00\u4e2a\u6e05\u767d\uff01",
                                                16777215, 32, 184, 176, 80
                                        );
                                        if (isKeyDown(49184) && TextPanel.advancePage()) {
                                            nextStateArg = 151;
                                        }
                                    }
                            }

                            // Each scene ends by painting black bars (56 px top and bottom, 32 px
                            // on each side). This leaves a 176x208 window at (32,56), so clipped
                            // drawing from the scene cannot spill outside it.
                            Gfx.resetClip(GameState.graphics);
                            GameState.graphics.setColor(0);
                            GameState.graphics.fillRect(0, 0, 240, 56);
                            GameState.graphics.fillRect(0, 264, 240, 56);
                            GameState.graphics.fillRect(0, 0, 32, 320);
                            GameState.graphics.fillRect(208, 0, 32, 320);
                            // Any value above 150 ends the scene. Setting nextStateArg to 151
                            // elsewhere in this phase is how the dialogue finishes it.
                            if (nextStateArg > 150) {
                                this.animStep = 0;
                                TextPanel.reset(false);
                                nextStateArg = 0;
                                StoryScript.runScript();
                                // Images are released before the new level's images load, so both
                                // sets are never held at once. Sprites are reset and players
                                // repositioned only after the loading is done.
                                this.releaseImages(false);
                                this.loadLevelImages(GameState.scriptTarget);

                                for (int i = 0; i < GameState.spriteList.length; ++i) {
                                    GameState.spriteList[i].reset();
                                }

                                this.repositionPlayers();
                            }
                            break;
                        case 2:
                            Gfx.fillScreen(GameState.graphics, 0);
                            if (nextStateArg == 0) {
                                Gfx.drawImageClipped(GameState.graphics, bannerImage3, 32, 100, 176, 73, 0,
                                        157 + nextStateArg % 4 * 74
                                );
                                if (Gfx.runFade(GameState.graphics, false, 0, 1)) {
                                    ++nextStateArg;
                                }

                                Gfx.resetClip(GameState.graphics);
                                GameState.graphics.setColor(0);
                                GameState.graphics.fillRect(0, 0, 240, 56);
                                GameState.graphics.fillRect(0, 264, 240, 56);
                                GameState.graphics.fillRect(0, 0, 32, 320);
                                GameState.graphics.fillRect(208, 0, 32, 320);
                                break;
                            }

                            Gfx.drawImageClipped(GameState.graphics, bannerImage3, 32, 100, 176, 73, 0,
                                    157 + nextStateArg % 4 * 74
                            );
                            switch (nextStateArg) {
                                case 6:
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 193, 100, 61, 73, 330, 90);
                                    break;
                                case 7:
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 176, 100, 61, 73, 330, 90);
                                    break;
                                case 8:
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 163, 100, 61, 73, 330, 90);
                                    break;
                                case 9:
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 155, 100, 61, 73, 330, 90);
                            }

                            // From step 10 on, animStep wraps through 0-3 and indexes mapLayers.
                            // mapLayers must be non-null and hold at least 4 entries.
                            if (nextStateArg >= 10) {
                                Gfx.drawImageClipped(GameState.graphics, bannerImage3, 148, 100, 61, 73, 330,
                                        90 + this.mapLayers[this.animStep]
                                );
                                TextPanel.drawPagedText(GameState.graphics,
                                        "Chí Không: Chuyện gì thế này! Ta cần nhanh chóng tìm ra thủ phạm đã sát hại các huynh đệ",
                                        16777215, 32, 184, 176, 80
                                );
                                if (isKeyDown(49184) && TextPanel.advancePage()) {
                                    this.animStep = 0;
                                    TextPanel.reset(false);
                                    nextStateArg = 0;
                                    StoryScript.startMap(2);
                                }
                            }

                            Gfx.resetClip(GameState.graphics);
                            GameState.graphics.setColor(0);
                            GameState.graphics.fillRect(0, 0, 240, 56);
                            GameState.graphics.fillRect(0, 264, 240, 56);
                            GameState.graphics.fillRect(0, 0, 32, 320);
                            GameState.graphics.fillRect(208, 0, 32, 320);
                            // The step counter advances only on isPressed(3). animStep starts
                            // cycling only once the text stage is reached.
                            if (KeyState.isPressed(3)) {
                                if (nextStateArg >= 10) {
                                    ++this.animStep;
                                    this.animStep %= 4;
                                }

                                ++nextStateArg;
                            }
                            break;
                        case 3:
                            Gfx.fillScreen(GameState.graphics, 0);
                            switch (nextStateArg) {
                                case 0:
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 32, 100, 176, 73, 192,
                                            17 - this.animStep
                                    );
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 64, 95 + this.animStep, 30,
                                            23, 328, 442
                                    );
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 98, 83 + this.animStep,
                                            16, 19, 374, 362
                                    );
                                    GameState.graphics.setColor(0);
                                    GameState.graphics.fillRect(32, 83, 240, 17);
                                    if (KeyState.isPressed(3)) {
                                        ++this.animStep;
                                        // animStep runs 0-17 to slide the pieces. The slide ends
                                        // after 18 advances, and animStep is reset for the next
                                        // step.
                                        if (this.animStep > 17) {
                                            nextStateArg = 1;
                                            this.animStep = 0;
                                        }
                                    }
                                    break;
                                case 1:
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 32, 100, 176, 73, 192, 0);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 64, 112, 30, 23, 328, 442);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 98, 100, 16, 19, 374, 362);
                                    TextPanel.drawPagedText(GameState.graphics,
                                            "Sư phụ…cẩn thận! Đây là việc rất nguy hiểm. Người này nội công rất thâm hậu, thật không dễ đối phó đâu!",
                                            16777215, 32, 184, 176, 80
                                    );
                                    if (isKeyDown(49184) && TextPanel.advancePage()) {
                                        nextStateArg = 2;
                                    }
                                    break;
                                case 2:
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 32, 100, 176, 73, 192, 0);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 64, 111, 32, 22, 358, 441);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 98, 100, 16, 19, 374, 362);
                                    if (KeyState.isPressed(3)) {
                                        nextStateArg = 3;
                                    }
                                    break;
                                case 3:
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 32, 100, 176, 73, 192, 0);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 64, 111, 32, 22, 358, 441);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 98, 100, 16, 19, 374, 362);
                                    TextPanel.drawPagedText(GameState.graphics, "Chí Không: Dậy đi…dậy đi! Ai đã làm điều này?",
                                            16777215, 32, 184, 176, 80
                                    );
                                    if (isKeyDown(49184) && TextPanel.advancePage()) {
                                        nextStateArg = 4;
                                    }
                                    break;
                                case 4:
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 32, 100, 176, 73, 192, 0);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 64, 111, 32, 22, 358, 441);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 97, 100, 19, 22, 307, 441);
                                    if (Gfx.runFade(GameState.graphics, true, 2, 1)) {
                                        ++nextStateArg;
                                    }
                                    break;
                                case 5:
                                    GameState.graphics.setColor(4152);
                                    GameState.graphics.fillRect(0, 100, 240, 73);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 48, 100, 87, 73, 176, 236);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 76, 129, 53, 13, 0, 452);
                                    if (Gfx.runFade(GameState.graphics, false, 0, 1)) {
                                        ++nextStateArg;
                                    }
                                    break;
                                case 6:
                                    GameState.graphics.setColor(4152);
                                    GameState.graphics.fillRect(0, 100, 240, 73);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 32 + this.animStep + 16,
                                            100, 87, 73, 176, 236
                                    );
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3,
                                            32 + this.animStep + 16 + 28, 129, 53, 13, 0, 452
                                    );
                                    TextPanel.drawPagedText(GameState.graphics,
                                            "Chí Không: Adi đà phật! Thiện tai…thiện tai. Có quá nhiều người chết ở đây",
                                            16777215, 32, 184, 176, 80
                                    );
                                    if (isKeyDown(49184) && TextPanel.advancePage()) {
                                        nextStateArg = 7;
                                    }
                                    break;
                                case 7:
                                    GameState.graphics.setColor(4152);
                                    GameState.graphics.fillRect(0, 100, 240, 73);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 32 + this.animStep + 16,
                                            100, 87, 73, 176, 236
                                    );
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3,
                                            32 + this.animStep + 16 + 28, 129, 53, 13, 0, 452
                                    );
                                    if (KeyState.isPressed(3)) {
                                        ++this.animStep;
                                        if (this.animStep > 41) {
                                            nextStateArg = 8;
                                            this.animStep = 0;
                                        }
                                    }
                                    break;
                                case 8:
                                    GameState.graphics.setColor(16777215);
                                    GameState.graphics.drawLine(32, 136, 208, 136);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 165, 109, 23, 25, 368, 65);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 89, 100, 87, 73, 176, 236);
                                    if (KeyState.isPressed(8)) {
                                        nextStateArg = 9;
                                    }
                                    break;
                                case 9:
                                    GameState.graphics.setColor(4152);
                                    GameState.graphics.fillRect(0, 100, 240, 73);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 79, 114, 81, 59, 307, 382);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 89, 100, 87, 73, 176, 236);
                                    if (KeyState.isPressed(3)) {
                                        nextStateArg = 10;
                                    }
                                    break;
                                case 10:
                                    GameState.graphics.setColor(4152);
                                    GameState.graphics.fillRect(0, 100, 240, 73);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 79 - this.animStep, 114, 81,
                                            59, 307, 382
                                    );
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 89 + this.animStep, 100, 87,
                                            73, 176, 236
                                    );
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 117 + this.animStep, 129,
                                            53, 13, 54, 452
                                    );
                                    TextPanel.drawPagedText(GameState.graphics,
                                            "Quy Sinh: Đừng quá hoảng hốt. Người đó chính là ta", 16777215, 32, 184,
                                            176, 80
                                    );
                                    if (isKeyDown(49184) && TextPanel.advancePage()) {
                                        nextStateArg = 11;
                                        TextPanel.reset(false);
                                        KeyState.consume(0);
                                    }
                                    break;
                                case 11:
                                    GameState.graphics.setColor(4152);
                                    GameState.graphics.fillRect(0, 100, 240, 73);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 66, 100, 118, 73, 263,
                                            236
                                    );
                                    TextPanel.drawPagedText(GameState.graphics,
                                            "Quy Sinh: Nhìn kìa! Thật đáng tiếc. Nhưng ta khuyên ngươi nên lo cho bản thân mình. Không ai có thể rời khỏi đây, ngày hôm nay!",
                                            16777215, 32, 184, 176, 80
                                    );
                                    if (isKeyDown(49184)) {
                                        if (TextPanel.advancePage()) {
                                            nextStateArg = 12;
                                            this.animStep = 0;
                                        }
                                    } else {
                                        // While no key is down, the small sprite is drawn on even
                                        // animStep values only, which makes it blink.
                                        if (this.animStep % 2 == 0) {
                                            Gfx.drawImageClipped(GameState.graphics, bannerImage3, 127, 133, 21, 11,
                                                    108, 453
                                            );
                                        }

                                        if (KeyState.isPressed(3)) {
                                            ++this.animStep;
                                        }
                                    }
                                    break;
                                case 12:
                                    GameState.graphics.setColor(5177344);
                                    GameState.graphics.fillRect(0, 100, 240, 73);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 58, 100, 153, 73, 176, 163);
                                    TextPanel.drawPagedText(GameState.graphics,
                                            "Chí Không: Ngươi là ai?! Tại sao lại giết hại nhiều huynh đệ đến vậy? Ngươi không sợ bị báo ứng sao?",
                                            16777215, 32, 184, 176, 80
                                    );
                                    if (isKeyDown(49184) && TextPanel.advancePage()) {
                                        nextStateArg = 13;
                                    }
                                    break;
                                case 13:
                                    GameState.graphics.setColor(5177344);
                                    GameState.graphics.fillRect(0, 100, 240, 73);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 66, 100, 118, 73, 263,
                                            236
                                    );
                                    TextPanel.drawPagedText(GameState.graphics,
                                            "Quy Sinh: Ngươi sẽ phải chết cho nên không cần biết làm gì. Hãy để ta cho ngươi được toại nguyện.",
                                            16777215, 32, 184, 176, 80
                                    );
                                    if (isKeyDown(49184)) {
                                        if (TextPanel.advancePage()) {
                                            StoryScript.runScript();
                                            this.animStep = 0;
                                            this.releaseImages(false);
                                            this.loadLevelImages(GameState.scriptTarget);

                                            for (int i = 0; i < GameState.spriteList.length; ++i) {
                                                GameState.spriteList[i].reset();
                                            }

                                            this.repositionPlayers();
                                        }
                                    } else {
                                        if (this.animStep % 2 == 0) {
                                            Gfx.drawImageClipped(GameState.graphics, bannerImage3, 127, 133, 21, 11,
                                                    108, 453
                                            );
                                        }

                                        if (KeyState.isPressed(3)) {
                                            ++this.animStep;
                                        }
                                    }
                            }

                            Gfx.resetClip(GameState.graphics);
                            GameState.graphics.setColor(0);
                            GameState.graphics.fillRect(0, 0, 240, 56);
                            GameState.graphics.fillRect(0, 264, 240, 56);
                            GameState.graphics.fillRect(0, 0, 32, 320);
                            GameState.graphics.fillRect(208, 0, 32, 320);
                            break;
                        case 4:
                            Gfx.fillScreen(GameState.graphics, 0);
                            switch (nextStateArg) {
                                case 0:
                                    GameState.graphics.setColor(5177344);
                                    GameState.graphics.fillRect(0, 100, 240, 73);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 115 + this.animStep, 100,
                                            118, 73, 263, 236
                                    );
                                    if (Gfx.runFade(GameState.graphics, false, 0, 1)) {
                                        // This phase runs steps 0, 9, 1, 2, 3, ... in that order.
                                        // After the fade it goes to 9 rather than to 1.
                                        nextStateArg = 9;
                                    }
                                    break;
                                case 1:
                                    GameState.graphics.setColor(5177344);
                                    GameState.graphics.fillRect(0, 100, 240, 73);
                                    Gfx.drawImageClippedDirect(GameState.graphics, bannerImage3, -65 + this.animStep,
                                            100, 152, 73, 63, 163
                                    );
                                    TextPanel.drawPagedText(GameState.graphics,
                                            "Chí Không: Vớ vẩn. Lại đây nào, Ta sẽ giết ngươi để đem đến hòa bình cho dân chúng",
                                            16777215, 32, 184, 176, 80
                                    );
                                    if (this.animStep < 97) {
                                        ++this.animStep;
                                    }

                                    if (isKeyDown(49184) && TextPanel.advancePage()) {
                                        this.animStep = 0;
                                        nextStateArg = 2;
                                    }
                                    break;
                                case 2:
                                    GameState.graphics.setColor(5177344);
                                    GameState.graphics.fillRect(0, 100, 240, 73);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, -31 + this.animStep, 100,
                                            100, 73, 176, 309
                                    );
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 174 - this.animStep, 100,
                                            97, 73, 276, 309
                                    );
                                    if (this.animStep < 30) {
                                        TextPanel.drawPagedText(GameState.graphics, "Quy Sinh:Xem đây!", 16777215, 32,
                                                184, 176, 80
                                        );
                                        // nextPage() is called every frame so the short caption
                                        // appears without waiting for a key.
                                        TextPanel.nextPage();
                                    } else if (this.animStep == 30) {
                                        TextPanel.reset(false);
                                    } else {
                                        TextPanel.drawPagedText(GameState.graphics, "Chí Không:Ah!!!", 16777215, 32, 184,
                                                176, 80
                                        );
                                        TextPanel.nextPage();
                                    }

                                    // animStep rises by 2 per frame. The first caption shows below
                                    // 30, the panel resets exactly at 30, and the scene ends once
                                    // animStep passes 63, after 32 frames.
                                    this.animStep += 2;
                                    if (this.animStep > 63) {
                                        TextPanel.reset(false);
                                        nextStateArg = 3;
                                        this.animStep = 0;
                                    }
                                    break;
                                case 3:
                                    GameState.graphics.setColor(5177344);
                                    GameState.graphics.fillRect(0, 100, 240, 73);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 32, 100, 100, 73, 176,
                                            309
                                    );
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 111, 100, 97, 73, 276, 309);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 86, 106, 55, 67, 328, 166);
                                    TextPanel.drawPagedText(GameState.graphics, "Kaka…", 16777215, 32, 184, 176, 80);
                                    TextPanel.nextPage();
                                    // consume(3) is used here, so each step waits for a fresh
                                    // input rather than one that is still held.
                                    if (KeyState.consume(3)) {
                                        nextStateArg = 4;
                                    }
                                    break;
                                case 4:
                                    GameState.graphics.setColor(16777215);
                                    GameState.graphics.fillRect(0, 100, 240, 73);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 32, 100, 100, 73, 176,
                                            309
                                    );
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 111, 100, 97, 73, 276, 309);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 32, 100, 131, 73, 176, 382);
                                    TextPanel.drawPagedText(GameState.graphics, "Kaka…", 16777215, 32, 184, 176, 80);
                                    if (KeyState.consume(3)) {
                                        nextStateArg = 5;
                                        TextPanel.reset(false);
                                    }
                                    break;
                                case 5:
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 32, 100, 100, 73, 176,
                                            309
                                    );
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 111, 100, 97, 73, 276, 309);
                                    if (Gfx.runFade(GameState.graphics, true, 2, 1)) {
                                        nextStateArg = 6;
                                    }
                                    break;
                                case 6:
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 32, 100, 176, 73, 0, 84);
                                    if (Gfx.runFade(GameState.graphics, true, 0, 1)) {
                                        nextStateArg = 7;
                                    }
                                    break;
                                case 7:
                                    StoryScript.showText(GameData.storyText[0]);
                                    if (splashImages[2] == null) {
                                        loadSlot(2, "/splash2.png");
                                    }

                                    // textPosition records where screen 16 returns after the
                                    // credits; see the case 16 branch.
                                    GameState.textPosition = 4;
                                    nextStateArg = 8;
                                    break;
                                case 8:
                                    TextPanel.drawPagedText(
                                            GameState.graphics, "10 Ngày sau…", 16777215, 32 +
                                                    (176 - Metrics.font.stringWidth("10 Ngày sau…") >> 1),
                                            100 + (73 - Metrics.fontHeight >> 1), 176, 80
                                    );
                                    if (KeyState.consume(20)) {
                                        nextStateArg = 0;
                                        TextPanel.reset(false);
                                        StoryScript.runScript();
                                        // Nulls the shared data tables before System.gc() so their
                                        // memory can be reclaimed before releaseResources(true).
                                        GameData.itemNames = null;
                                        GameData.itemDescriptions = null;
                                        GameData.inventory = null;
                                        GameData.stageNotes = null;
                                        GameData.questCounters = null;
                                        GameData.questData = null;
                                        GameData.questScripts = null;
                                        System.gc();
                                        this.releaseResources(true);
                                    }
                                    break;
                                case 9:
                                    GameState.graphics.setColor(5177344);
                                    GameState.graphics.fillRect(0, 100, 240, 73);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImage3, 115 + this.animStep, 100,
                                            118, 73, 263, 236
                                    );
                                    TextPanel.drawPagedText(GameState.graphics,
                                            "Quy Sinh: Hãy xem sức mạnh của ta đây!", 16777215, 32, 184, 176, 80
                                    );
                                    if (this.animStep < 93) {
                                        ++this.animStep;
                                    }

                                    if (isKeyDown(49184) && TextPanel.advancePage()) {
                                        this.animStep = 0;
                                        nextStateArg = 1;
                                    }
                            }

                            Gfx.resetClip(GameState.graphics);
                            GameState.graphics.setColor(0);
                            GameState.graphics.fillRect(0, 0, 240, 56);
                            GameState.graphics.fillRect(0, 264, 240, 56);
                            GameState.graphics.fillRect(0, 0, 32, 320);
                            GameState.graphics.fillRect(208, 0, 32, 320);
                            break;
                        case 5:
                            this.updateStoryScene();
                            break;
                    }
                    break;
                case 5:
                    Gfx.fillScreen(GameState.graphics, 16711680);
                    Gfx.resetClipRegion(GameState.graphics, 0, 0, 240, 320);
                    GameState.graphics.drawImage(splashImages[1], 0, 0, 20);
                    // mainMenuIndex cycles 0-11, and (index / 3) % 3 gives offsets
                    // 0,0,0,1,1,1,2,2,2,0,0,0. The two arrows move in opposite directions.
                    Gfx.drawImageAt(GameState.graphics, splashImages[4], 180 - this.mainMenuIndex / 3 % 3, 271);
                    Gfx.drawImageClippedDirect(GameState.graphics, splashImages[4], 48 + this.mainMenuIndex / 3 % 3,
                            271, 12, 17, 0, 0
                    );
                    ++this.mainMenuIndex;
                    this.mainMenuIndex %= 12;
                    // speed must stay in 1-5 because it indexes mainMenuNames[speed - 1]. The left
                    // and right handlers below wrap it at both ends.
                    TextPanel.drawOutlinedText(GameState.graphics, this.mainMenuNames[GameState.speed - 1], -1,
                            267 + (26 - Metrics.fontHeight >> 1), 15597476, 6764371, 20
                    );
                    if (isKeyDown(49184)) {
                        switch (GameState.speed) {
                            case 1:
                                for (int i = 0; i < this.slotFlags.length; ++i) {
                                    // The save-slot flags are refreshed from storage every time
                                    // the load screen (mode 18) opens.
                                    this.slotFlags[i] = this.hasSave(i);
                                }

                                GameState.screenMode = 18;
                                break;
                            case 2:
                            case 3:
                            case 4: {
                                // direction becomes speed (2-4) for mode 11.
                                int choice = GameState.speed + 1;
                                GameState.scriptOffset = 0;
                                direction = (byte) (choice - 1);
                                GameState.screenMode = 11;
                                break;
                            }
                            case 5:
                                GameState.screenMode = 0;
                        }

                        // scriptOffset and frameCounter are reset for every confirmed choice,
                        // including exit (case 5).
                        GameState.scriptOffset = 0;
                        frameCounter = 0;
                    }

                    if (isKeyDown(5140)) {
                        --GameState.speed;
                        if (GameState.speed < 1) {
                            GameState.speed = 5;
                        }
                    } else if (isKeyDown(10560)) {
                        ++GameState.speed;
                        if (GameState.speed > 5) {
                            GameState.speed = 1;
                        }
                    }
                    break;
                case 6:
                    this.drawLoading();
                    break;
                case 7:
                    // The pending confirmation fades out first. runScript runs only once the fade
                    // reports that it has finished.
                    if (confirmPending) {
                        if (Gfx.runFade(GameState.graphics, true, 2, 1)) {
                            confirmPending = false;
                            StoryScript.runScript();
                        }
                        break;
                    } else {
                        // Reloads all splash slots after releasing images. The menu music opens
                        // only when flagU is set.
                        if (GameState.skipFlag) {
                            this.releaseImages(true);
                            loadSlot(1, "/splash1.png");
                            loadSlot(4, "/splash4.png");
                            loadSlot(2, "/splash2.png");
                            loadSlot(6, "/splash6.png");
                            loadSlot(9, "/splash9.png");
                            if (GameState.flagU) {
                                this.menu.open("menu", true, 1);
                            }

                            StoryScript.showText(GameData.storyText[1]);
                            GameState.textPosition = 5;
                            break;
                        } else {
                            if (dialogOpen2) {
                                Background.draw(GameState.mapX, GameState.mapY, GameState.graphics);
                                ScreenFx.run();
                                this.drawScene();
                                int choice;
                                // Saving costs 500 gold unless scriptTarget is 101. Without enough
                                // gold nothing is saved and only a message is queued.
                                if (GameState.scriptTarget == 101) {
                                    choice = this.showChoice("Lưu kết quả? ", "Chấp thuận", "Từ chối");
                                } else {
                                    choice = this.showChoice("Sử dụng 500 vàng để lưu lại ?",
                                            "Chấp thuận", "Từ chối"
                                    );
                                }

                                if (choice == 1) {
                                    if (GameState.scriptTarget != 101) {
                                        if (GameData.gold >= 500) {
                                            GameData.gold -= 500;
                                            this.saveGame(infoIndex);
                                            addMessage("Đã lưu lại");
                                        } else {
                                            addMessage("Không đủ vàng");
                                        }
                                    } else {
                                        this.saveGame(infoIndex);
                                        addMessage("Đã lưu lại");
                                        // A save at target 101 also moves quest 15 from status 2
                                        // to 3 and restarts the 30-frame overlay count.
                                        if (GameData.getQuestStatus(15) == 2) {
                                            GameData.setQuestStatus(15, 3);
                                            bonusCount = 0;
                                        }
                                    }
                                    // Any answer other than 1 or 2 keeps the prompt open for the
                                    // next frame.
                                    dialogOpen2 = false;
                                } else if (choice == 2) {
                                    dialogOpen2 = false;
                                }
                            } else if (bonusCount < 30) {
                                resetCounters(3);
                                GameState.musicOn = false;
                                animator.setActive(true);
                                Background.draw(GameState.mapX, GameState.mapY, GameState.graphics);
                                ScreenFx.run();
                                this.drawScene();
                                Gfx.drawImageAt(GameState.graphics, this.overlayImage, 21, 108);
                                ++bonusCount;
                                if (bonusCount == 30 && phase == 1) {
                                    phase = 2;
                                }
                            } else if (dialogOpen) {
                                Background.draw(GameState.mapX, GameState.mapY, GameState.graphics);
                                ScreenFx.run();
                                this.drawScene();

                                int c;
                                // Shows only the first queued message each frame; the break stops
                                // the loop. c reaches the array length only when every slot is
                                // null, and only then does the dialog close.
                                for (c = 0; c < messageLines.length; ++c) {
                                    if (messageLines[c] != null) {
                                        Gfx.drawFramedRect(GameState.graphics, 0, 145, 240,
                                                30, 16756737, 16354824
                                        );
                                        Gfx.drawFramedRect(GameState.graphics, 3, 148, 234,
                                                24, 16354824, 9324073
                                        );
                                        // Shift binds looser than + and -, so x = (240 - (238 -
                                        // screenScale) + 4) >> 1. For example, screenScale 10
                                        // gives (240 - 228 + 4) >> 1 = 8. The height is rounded
                                        // down to whole lines: fontHeight 16 gives 16 * (24 / 16)
                                        // = 16.
                                        TextPanel.drawPagedText(GameState.graphics,
                                                messageLines[c], 16777215, 240 - (238 - Metrics.screenScale) + 4 >> 1,
                                                148 + (24 - Metrics.fontHeight >> 1), 240 - Metrics.screenScale,
                                                Metrics.fontHeight * (24 / Metrics.fontHeight)
                                        );
                                        if (isKeyDown(49184)) {
                                            if (TextPanel.isPageDone()) {
                                                // When the last page of a line is done, that line is
                                                // freed so the next non-null slot shows in the
                                                // following frame. A key press on an unfinished page
                                                // completes it first.
                                                if (!TextPanel.nextPage()) {
                                                    TextPanel.reset(false);
                                                    messageLines[c] = null;
                                                }
                                            } else {
                                                TextPanel.finishPage();
                                            }
                                        }
                                        break;
                                    }
                                }

                                if (c >= messageLines.length) {
                                    dialogOpen = false;
                                }
                            } else if (GameState.optionsOpen) {
                                Background.draw(GameState.mapX, GameState.mapY, GameState.graphics);
                                ScreenFx.run();
                                this.drawScene();
                                if (GameState.optionsOpen) {
                                    int color = 16777215;
                                    // The portrait is loaded lazily once per line. Line 834 clears
                                    // it so the next line loads its own.
                                    if (!this.hasPortrait) {
                                        this.loadHeadImage();
                                    }

                                    if (this.hasPortrait) {
                                        // The portrait sits on the left for the leader and on the
                                        // right otherwise. Its bottom is at y 261, just above the
                                        // dialog frame drawn at y 260.
                                        if (this.isLeader) {
                                            Gfx.drawImageAt(GameState.graphics, this.cursorImage, 0,
                                                    261 - this.cursorImage.getHeight()
                                            );
                                        } else {
                                            Gfx.drawImageAt(GameState.graphics, this.cursorImage,
                                                    240 - this.cursorImage.getWidth(),
                                                    261 - this.cursorImage.getHeight()
                                            );
                                        }
                                    }

                                    Gfx.drawImageAt(GameState.graphics, dialogImage, 0, 260);
                                    // Two text lines are centered in the 60-pixel box at the
                                    // bottom. Font height 16 gives y = 320 + 14 - 60 = 274.
                                    TextPanel.drawPagedText(
                                            GameState.graphics, dialogLines[lineIndex], color, 10,
                                            320 + (60 - 2 * Metrics.fontHeight >> 1) - 60, 220,
                                            Metrics.fontHeight * 2
                                    );
                                    if (isKeyDown(49184) && TextPanel.advancePage()) {
                                        TextPanel.reset(false);
                                        ++lineIndex;
                                        this.cursorImage = null;
                                        this.hasPortrait = false;
                                        System.gc();
                                        // After the last line, focusIndex selects what the
                                        // finished dialogue does with the quest in hoverIndex.
                                        if (lineIndex >= dialogLines.length) {
                                            lineIndex = 0;
                                            GameState.optionsOpen = false;
                                            dialogLines = null;
                                            switch (focusIndex) {
                                                case 0:
                                                    switch (hoverIndex) {
                                                        case 11:
                                                            GameData.setQuestStatus(0, 1);
                                                            break;
                                                        default:
                                                            break;
                                                        case 13:
                                                        case 14:
                                                        case 15:
                                                        case 16:
                                                        case 17:
                                                            for (int c = 0; c < 5; ++c) {
                                                                if (!flags[c]) {
                                                                    // Leaves the whole screenMode switch. The quest
                                                                    // completion below runs only when all five flags are
                                                                    // true. The key cleanup after the switch still runs.
                                                                    break frame;
                                                                }
                                                            }

                                                            GameData.setQuestStatus(GameData.activeQuest, 3);
                                                            bonusCount = 0;
                                                            phase = 1;
                                                            choiceIndex = 0;
                                                    }
                                                    break;
                                                case 1:
                                                    // A type-2 quest is completed at once. Other types
                                                    // move to status 2, and type 1 also refreshes the
                                                    // quest state.
                                                    if (GameData.getQuestType(hoverIndex) == 2) {
                                                        GameData.setQuestStatus(hoverIndex, 3);
                                                    } else {
                                                        GameData.setQuestStatus(hoverIndex, 2);
                                                        if (GameData.getQuestType(hoverIndex) == 1) {
                                                            GameData.updateQuestState();
                                                        }
                                                    }

                                                    // Certain quest indices set one itemStates entry to
                                                    // 9 and announce the matching area name. Other
                                                    // indices do nothing extra.
                                                    if (hoverIndex == 1) {
                                                        itemStates[1] = 9;
                                                        addMessage(new StringBuffer().
                                                                append("Tình trang mới  ").
                                                                append(areaNames[1]).toString()
                                                        );
                                                    } else if (hoverIndex == 13) {
                                                        itemStates[6] = 9;
                                                        addMessage(new StringBuffer().
                                                                append("Tình trang mới  ").
                                                                append(areaNames[6]).toString()
                                                        );
                                                    } else if (hoverIndex == 20) {
                                                        itemStates[10] = 9;
                                                        addMessage(new StringBuffer().
                                                                append("Tình trang mới  ").
                                                                append(areaNames[10]).toString()
                                                        );
                                                    } else if (hoverIndex == 23) {
                                                        itemStates[26] = 9;
                                                        addMessage(new StringBuffer().
                                                                append("Tình trang mới  ").
                                                                append(areaNames[26]).toString()
                                                        );
                                                    } else if (hoverIndex == 24) {
                                                        itemStates[17] = 9;
                                                        addMessage(new StringBuffer().
                                                                append("Tình trang mới  ").
                                                                append(areaNames[17]).toString()
                                                        );
                                                    } else if (hoverIndex == 25) {
                                                        itemStates[25] = 9;
                                                        addMessage(new StringBuffer().
                                                                append("Tình trang mới  ").
                                                                append(areaNames[25]).toString()
                                                        );
                                                    } else if (hoverIndex == 26) {
                                                        itemStates[14] = 9;
                                                        addMessage(new StringBuffer().
                                                                append("Tình trang mới  ").
                                                                append(areaNames[14]).toString()
                                                        );
                                                    } else if (hoverIndex == 27) {
                                                        itemStates[15] = 9;
                                                        addMessage(new StringBuffer().
                                                                append("Tình trang mới  ").
                                                                append(areaNames[15]).toString()
                                                        );
                                                    } else if (hoverIndex == 28) {
                                                        itemStates[16] = 9;
                                                        addMessage(new StringBuffer().
                                                                append("Tình trang mới  ").
                                                                append(areaNames[16]).toString()
                                                        );
                                                    }
                                                    break;
                                                case 2:
                                                    // Marks the quest as status 4 and settles it. It
                                                    // then adds the reward item and, when positive, the
                                                    // gold and experience amounts, each with its own
                                                    // message.
                                                    GameData.setQuestStatus(hoverIndex, 4);
                                                    GameData.settleQuest(hoverIndex);
                                                    GameData.addItem(GameData.
                                                                    getQuestRewardGold(hoverIndex),
                                                            GameData.getQuestRewardItem(hoverIndex)
                                                    );
                                                    if (GameData.getQuestRewardCount(hoverIndex) > 0) {
                                                        GameData.addGold(GameData.
                                                                getQuestRewardCount(hoverIndex));
                                                        addMessage(new StringBuffer().
                                                                append("Nhận được").
                                                                append(GameData.
                                                                        getQuestRewardCount(hoverIndex)).
                                                                append("Vàng").toString()
                                                        );
                                                    }

                                                    if (GameData.getQuestRewardItemId(hoverIndex) > 0) {
                                                        GameData.addExperience(GameData.
                                                                getQuestRewardItemId(hoverIndex));
                                                        addMessage(new StringBuffer().
                                                                append("Nhận được").
                                                                append(GameData.
                                                                        getQuestRewardItemId(hoverIndex)).
                                                                append("Ngũ Viên").toString()
                                                        );
                                                    }

                                                    // A main quest chains on: the next quest becomes
                                                    // active at status 1 and its dialogue starts. An
                                                    // optional second quest is opened too.
                                                    if (GameData.isMainQuest(hoverIndex)) {
                                                        GameData.activeQuest = GameData.
                                                                getQuestExtraA(hoverIndex);
                                                        GameData.setQuestStatus(GameData.activeQuest, 1);
                                                        GameData.shiftQuestTarget(GameData.activeQuest);
                                                        startDialog(GameData.activeQuest, 1);
                                                        if (GameData.getQuestExtraB(hoverIndex) > 0) {
                                                            GameData.setQuestStatus(
                                                                    GameData.getQuestExtraB(hoverIndex), 1
                                                            );
                                                        }
                                                    } else if (GameData.getQuestExtraA(hoverIndex) > 0) {
                                                        GameData.setQuestStatus(
                                                                GameData.getQuestExtraA(hoverIndex), 1
                                                        );
                                                    }
                                            }
                                        }
                                    }
                                }
                            } else {
                                StoryScript.runScript();
                                animator.setActive(true);
                                StoryScript.flushPendingStory();
                                // For sprite 0 of these kinds with status 0, a black screen with a
                                // banner replaces the map background.
                                if (GameState.sprites[0].kind == 4 && GameState.sprites[0].status == 0) {
                                    Gfx.fillScreen(GameState.graphics, 0);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImages[4], 0, 80, 127, 26, 0,
                                            198
                                    );
                                } else if (GameState.sprites[0].kind == 3 && GameState.sprites[0].status == 0) {
                                    Gfx.fillScreen(GameState.graphics, 0);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImages[3], 0, 80, 100, 25, 0,
                                            84
                                    );
                                } else if (GameState.sprites[0].kind == 38 && GameState.sprites[0].status == 0) {
                                    Gfx.fillScreen(GameState.graphics, 0);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImages[4], 0, 80, 107, 26, 0,
                                            145
                                    );
                                } else if (GameState.sprites[0].kind == 39 && GameState.sprites[0].status == 0) {
                                    Gfx.fillScreen(GameState.graphics, 0);
                                    Gfx.drawImageClipped(GameState.graphics, bannerImages[4], 0, 80, 109, 29, 0,
                                            190
                                    );
                                } else {
                                    Background.draw(GameState.mapX, GameState.mapY, GameState.graphics);
                                }

                                // screenMode is checked again because runScript above may have
                                // left this mode during this frame.
                                if (GameState.screenMode == 7) {
                                    ScreenFx.run();
                                    if (gaugeValue > 0) {
                                        Gfx.drawImageAt(GameState.graphics, bossBloodImage, 59, 289);
                                        GameState.graphics.setColor(16711680);
                                        // Multiplies before dividing so the integer bar keeps its
                                        // precision. Value 30 with cost 120 gives a 25-pixel bar.
                                        // getExpCost(gaugeMax) must not be 0.
                                        GameState.graphics.fillRect(
                                                70, 293, 100 * gaugeValue /
                                                        GameData.getExpCost(gaugeMax), 3
                                        );
                                    }

                                    if (this.labelTimer > 0) {
                                        --this.labelTimer;
                                        // Targets 1 and 2 draw bubbles instead of the area label.
                                        if (GameState.scriptTarget != 1 && GameState.scriptTarget != 2) {
                                            String name = new StringBuffer().append(areaNames[choiceIndex]).
                                                    append("").toString();
                                            TextPanel.drawOutlinedText(
                                                    GameState.graphics, name, -1, 320 - Metrics.fontHeight >> 1,
                                                    0, 16777215, 20
                                            );
                                        }
                                    }

                                    this.drawDigits();
                                    if (GameState.scriptTarget == 1 || GameState.scriptTarget == 2) {
                                        Gfx.drawImageAt(GameState.graphics, bubbleImages[0], 0,
                                                190 + this.bobOffset
                                        );
                                        Gfx.drawImageAt(GameState.graphics, bubbleImages[1], 0,
                                                150 + this.bobOffset / 2
                                        );
                                        Gfx.drawImageAt(GameState.graphics, bubbleImages[1], 0,
                                                180 - this.bobOffset / 2
                                        );
                                        Gfx.drawImageAt(GameState.graphics, bubbleImages[2], 0,
                                                170 - this.bobOffset
                                        );
                                        // bobOffset swings between 0 and 20, one pixel per frame.
                                        switch (this.bobState) {
                                            case 0:
                                                ++this.bobOffset;
                                                if (this.bobOffset >= 20) {
                                                    this.bobState = 1;
                                                }
                                                break;
                                            case 1:
                                                --this.bobOffset;
                                                if (this.bobOffset == 0) {
                                                    this.bobState = 0;
                                                }
                                        }
                                    }

                                    this.drawScene();
                                    // Frames 1-6 show the first two flash images, then frame 7
                                    // falls to the else and resets the timer to 0. The 10-21
                                    // stages play only when the timer is set to 10 or more. Any
                                    // value from 22 up also resets to 0.
                                    if (battleTimer != 0) {
                                        if (battleTimer <= 3) {
                                            Gfx.drawImageAt(GameState.graphics, this.flashImages[0], 0, 0);
                                            ++battleTimer;
                                        } else if (battleTimer <= 6) {
                                            Gfx.drawImageAt(GameState.graphics, this.flashImages[1], 0, 0);
                                            ++battleTimer;
                                        } else if (battleTimer >= 10 && battleTimer <= 12) {
                                            Gfx.drawImageAt(GameState.graphics, this.flashImages[2], 0, 118);
                                            Gfx.drawImageAt(GameState.graphics, this.flashImages[2], 57, 208);
                                            ++battleTimer;
                                        } else if (battleTimer >= 13 && battleTimer <= 15) {
                                            Gfx.drawImageAt(GameState.graphics, this.flashImages[2], 90, 118);
                                            Gfx.drawImageAt(GameState.graphics, this.flashImages[2], 157, 208);
                                            Gfx.drawImageAt(GameState.graphics, this.flashImages[2], -100, 208);
                                            ++battleTimer;
                                        } else if (battleTimer >= 16 && battleTimer <= 18) {
                                            Gfx.drawImageAt(GameState.graphics, this.flashImages[2], 57, 118);
                                            Gfx.drawImageAt(GameState.graphics, this.flashImages[2], 0, 208);
                                            ++battleTimer;
                                        } else if (battleTimer >= 19 && battleTimer <= 21) {
                                            Gfx.drawImageAt(GameState.graphics, this.flashImages[2], -100, 118);
                                            Gfx.drawImageAt(GameState.graphics, this.flashImages[2], 157, 118);
                                            Gfx.drawImageAt(GameState.graphics, this.flashImages[2], 30, 208);
                                            ++battleTimer;
                                        } else {
                                            battleTimer = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 8:
                    switch (this.listIndex) {
                        case 0:
                            this.listIndex = 1;
                            break;
                        case 1:
                            Gfx.fillScreen(GameState.graphics, 0);
                            if (splashImages[1] != null) {
                                GameState.graphics.drawImage(splashImages[1], 120, 160, 3);
                            }

                            TextPanel.drawOutlinedText(
                                    GameState.graphics, "Tắt âm thanh?", -1, 320 - Metrics.fontHeight - 60, 16770143,
                                    0, 20
                            );
                            TextPanel.drawOutlinedText(GameState.graphics, "Mở nhạc?", -1,
                                    267 + (26 - Metrics.fontHeight >> 1), 16770143, 0, 20
                            );
                            TextPanel.drawSoftKeys(GameState.graphics, "Chấp nhận", "Không ");
                            // Uses the edge-triggered keysPressed bits, so a held key answers only
                            // once. Both answers go on to mode 6.
                            if ((GameState.keysPressed & 0x8000) != 0) {
                                GameState.screenMode = 6;
                                this.menu.open("cg", false, 1);
                                GameState.flagU = true;
                                this.listIndex = 0;
                            } else if ((GameState.keysPressed & 0x10000) != 0) {
                                GameState.screenMode = 6;
                                GameState.flagU = false;
                                this.listIndex = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 9:
                    this.updateSettings();
                    break;
                case 11:
                    this.drawOptionsMenu();
                    break;
                case 16:
                    Gfx.drawImageAt(GameState.graphics, splashImages[2], 0, 0);
                    if (TextPanel.scrollCredits(GameState.graphics)) {
                        // Credits return to the mode stored in textPosition, which is set to 4 or
                        // 5 before the credits start.
                        GameState.screenMode = GameState.textPosition;
                    } else if (isKeyDown(65536)) {
                        TextPanel.beginFadeOut();
                    }
                    break;
                case 17:
                    this.updateMenu2();
                    break;
                case 18:
                    this.update();
                    break;
                case 19:
                    this.updateNpcMenu();
                    break;
                case 20:
                    this.drawSaveLoad();
                    break;
                case 22:
                    this.drawMapSelect();
                    break;
                case 24:
                    this.updateItemMenu();
                    break;
                case 25:
                    this.updateMenu();
                    break;
                case 26:
                    this.updateSaveMenu();
                    break;
                case 27:
                    this.updateMissionMenu();
                    break;
                case 90:
                    this.drawExitDialog();
                    break;
                case 91:
                    Gfx.fillScreen(GameState.graphics, 0);
                    TextPanel.drawOutlinedText(GameState.graphics, "确认返回？", -1, 160, 16777215, 0, 0);
                    TextPanel.drawSoftKeys(GameState.graphics, "是", "否");
                    // Confirm reloads the splash screen; the other key returns to mode 9 with
                    // scriptOffset reset.
                    if (isKeyDown(32768)) {
                        this.loadSplashScreen();
                        System.gc();
                    } else if (isKeyDown(65536)) {
                        GameState.scriptOffset = 0;
                        GameState.screenMode = 9;
                        System.gc();
                    }
            }

            if (GameState.keysHandled != 0) {
                GameState.keysDown = 0;
            }

            GameState.keysHandled = 0;
            GameState.graphics = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
