/*
 * Drives the whole game on one canvas. runLoop repaints about every 75 ms, and paint works out the
 * key bits and dispatches on GameState.screenMode to the intro logos, the sound prompt, the
 * loading bar, the story cutscenes, the title menu, the level loader, play mode, and the NPC,
 * status, save and system menus. Screens hand off by setting screenMode and shared static flags
 * such as popupOpen, dialogOpen, savePromptOpen and questBannerTick, which play mode checks in a
 * fixed order. Images live in lazily filled slots that releaseImages clears and that
 * loadLevelImages or loadImages refill, so every menu exit repeats release, reload, animation
 * reset and resetPartyPose before it returns to mode 7. Progress is written field by field into
 * one record per save slot.
 */
package main;

import app.TileMap;
import app.Gfx;
import app.FrameTimer;
import app.MusicPlayer;
import app.Metrics;
import app.Preloader;
import app.ResourceLoader;
import app.TextPanel;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extends GameState, whose statics (screenMode, the key bit fields, graphics, mapId, sprites,
 * animations) are used here both qualified and bare. Metrics supplies the font and layout values
 * such as fontHeight and screenScale.
 */
public final class GameScreen extends GameState implements Metrics {


    private static InputState inputState = new InputState();

    /**
     * There is one player per screen instance. The constructor loads the menu track into it. The
     * level loader and the system menu switch between the menu track on map 101 and the gate track
     * elsewhere, and the sound prompt plays the cg track once.
     */
    private MusicPlayer musicPlayer = new MusicPlayer();

    private static LevelRunner levelRunner = new LevelRunner();

    /**
     * Hero sprite sheets, public so other classes can draw from them. Slots 0 and 3 are loaded for
     * every level. Slots 1 and 4 depend on the weapon family in GameData.equipSlots[1], so
     * loadLevelImages nulls them before choosing. Slot 2 is only ever cleared in this class.
     */
    public static Image[] heroImages = new Image[5];
    private Image worldMapImage;
    private Image mapMarkerImage;
    private Image hudFrameImage;
    private Image statLabelImage;
    private Image weaponIcon;
    private Image itemIconImage;
    private Image quickSlotImage;
    private Image heroPortraitImage;
    /**
     * Portrait of the current dialogue line's speaker. loadHeadImage fills it, and it is dropped
     * when the line advances.
     */
    private Image portraitImage;
    private Image moneyIcon;
    private Image attributeIcon;
    private Image victoryImage;
    /**
     * Three overlays for play mode's flash sequence. The first two cover the whole screen in turn,
     * and the third is stamped in bursts at several positions.
     */
    private Image[] flashImages = new Image[3];
    public static Image eatImage;
    public static Image attackProImage;
    public static Image bulletImage;
    private static Image smallDigitImage;
    public static Image[] numImages = new Image[2];
    /**
     * Digit sheets for the combo counter. Index 1 supplies the label and the large ones digit
     * shown on the first two frames after a hit; index 0 supplies the small digits otherwise.
     */
    private static Image[] hitNumImages = new Image[2];
    public static Image questMarkImage;
    private static Image questStatusImage;
    private static Image quantityArrowImage;
    public static Image bagImage;
    private static Image equipTypeIcon;
    private static Image bossHealthBarImage;
    /**
     * NPC sheets. Level 101 fills indexes 0-5 from /npc1.png to /npc6.png, and level 301 fills
     * index 6.
     */
    public static Image[] npcImages = new Image[7];
    public static Image doorImage;
    public static Image ceoImage;
    private static Image sceneImage;
    public static Image[] enemyImages = new Image[10];
    /**
     * Menu and title artwork by slot. Slot 1 backs the title, sound prompt and loading screens.
     * Slots 2 and 9 are layered behind every menu, slot 6 holds the selected and unselected row
     * strips, and slot 4 the title arrows. drawChoiceDialog needs slots 2, 6 and 9 loaded.
     */
    private static Image[] splashImages = new Image[10];
    private static Image introLogoImage;
    private static Image kingImage;
    private static Image dialogImage;
    public static Image floorSpikeImage;
    public static Image brokenBridgeImage;
    public static Image dartImage;
    public static Image floatingPlatformImage;
    public static Image machineGunImage;
    public static Image wallSpikeImage;
    public static Image bossImage;
    public static Image stoneTabletImage;
    public static Image helpImage;
    private static Image[] bubbleImages = new Image[3];
    public static Image ballImage;
    /**
     * Story phase. loadResources sets it to 0, it becomes 1 once all five clue notes are read, and
     * 2 when the banner shown after that has run its 30 frames.
     */
    public static byte phase = 0;
    /**
     * While this is set, every is*Pressed helper reports no key, so player input is frozen but the
     * frame keeps running.
     */
    public static boolean controlsBlocked = false;
    /**
     * Step of the save-slot dialog in drawSaveLoad. The title menu and the intro reset it to 0
     * before that screen opens.
     */
    private static int slotDialogStep;
    private static int[] menuKeys = {39, 1, 2, 3, 4, 35, 36};
    /**
     * Combo state shared by startCombo and drawScene. comboCount counts hits, and comboActive is
     * cleared together with the count when the display countdown runs out.
     */
    static boolean comboActive = false;
    private static int comboCount;
    private static int comboTick = 0;
    private static int comboLength = 0;
    private static int[] stageOrder;
    private static int stageCounter;
    private static int section;
    private static byte mode;
    private static int stageIndex;
    /**
     * setDigits sets this for a non-negative value and clears it for a negative one. drawDigits
     * draws nothing while it is false.
     */
    private static boolean digitsShown = false;
    /**
     * The save menu raises this flag. Play mode then shows the save confirm box over the running
     * level, instead of the normal update, until the player answers.
     */
    private static boolean savePromptOpen = false;
    private int tipIndex;
    private int tipTimer;
    /**
     * Loading tips. tipCursor steps through the 13 entries once per finished level load and wraps
     * back to the first.
     */
    private String[] tipTexts = {"B\u1ea1n c\u00f3 th\u1ec3 thay \u0111\u1ed5i Status",
            "Nh\u1ea5n ph\u00edm 5 \u0111\u1ec3 t\u1ea5n c\u00f4ng tr\u00ean kh\u00f4ng",
            "N\u1ebfu npc c\u00f3 bi\u1ec3u t\u01b0\u1ee3ng (!) tr\u00ean \u0111\u1ea7u, ngh\u0129a l\u00e0 b\u1ea1n c\u00f3 th\u1ec3 ch\u1ea5p nh\u1eadn nhi\u1ec7m v\u1ee5 t\u1eeb n\u00f3.",
            "Thanh Menu cho b\u1ea1n xem qu\u00e1 tr\u00ecnh ch\u01a1i",
            "Xinh Thi\u00ean C\u00f3 th\u1ec3 cung c\u1ea5p v\u00e0 \u0111\u1ed5i v\u0169 kh\u00ed cho b\u1ea1n",
            "Trong c\u1eeda h\u00e0ng, n\u1ea1n c\u00f3 th\u1ec3 mua nh\u1eefng v\u1eadt ph\u1ea9m t\u1ed1t ",
            "C\u00e0i \u0111\u1eb7t ph\u00edm t\u1eaft trong thanh Menu \u0111\u1ec3 s\u1eed d\u1ee5ng t\u1ea5t c\u1ea3 c\u00e1c k\u0129 n\u0103ng ",
            "\u1ea4n ph\u00edm 5 \u0111\u1ec3 t\u1ea5n c\u00f4ng \u0111\u1ed1i ph\u01b0\u01a1ng",
            "Thi\u1ebft l\u1eadp ph\u00edm t\u1eaft (1 ho\u1eb7c 3) \u0111\u1ec3 s\u1eed d\u1ee5ng v\u1eadt ph\u1ea9m ",
            "T\u1eaft \u00e2m thanh cho tr\u00f2 ch\u01a1i d\u1ec5 d\u00e0ng h\u01a1n ",
            "Thanh c\u00f4ng c\u1ee5 gi\u00fap b\u1ea1n thay \u0111\u1ed1i c\u00f4ng c\u1ee5 m\u1ed9t c\u00e1ch ph\u00f9 h\u1ee3p ",
            "C\u1eeda h\u00e0ng l\u00e0 n\u01a1i b\u1ea1n c\u00f3 th\u1ec3 mua c\u00f4ng c\u1ee5",
            "\u0110\u1eebng b\u1ecf \u0111i b\u1ea5t c\u1ee9 v\u1eadt ph\u1ea9m n\u00e0o, c\u00f3 th\u1ec3 b\u00e1n ch\u00fang cho c\u1eeda h\u00e0ng"};
    /**
     * Advanced modulo tipTexts.length at the end of each level load, and put back to 0 by
     * loadResources.
     */
    private int tipCursor = 0;
    /**
     * Selects what mode 4 plays. Values 1 to 4 are drawn from storyImage, and 5 runs
     * updateStoryScene. Both the intro and the loading screen choose 5.
     */
    static int cutsceneId = 0;
    private Image[] loadedImages;
    private String recordName;
    private static boolean menuOpen = false;
    private int menuCursor;
    private int menuTop;
    private String[] textLines;
    private String[] dialogText;
    private String[] npcItemMenuRows;
    static int scrollOffset = 0;
    static int scrollLimit = 0;
    private int[] stats;
    private int statIndex;
    private int statCursor;
    private int statPoints;
    private int statTimer;
    /**
     * Up to 20 particles for the story intro, one row each, laid out as: type (0 means free), x,
     * frame, frame timer, x speed, y speed, y. spawnParticle fills them and updateParticles moves
     * and draws them.
     */
    private int[][] particleSlots;
    /**
     * Vertical bob offsets that cutscene 2 steps through with animStep once its dialogue starts.
     */
    private byte[] frameYOffsets;
    private int specialCount;
    static int sceneIndex;
    public static boolean[] unlockedFlags = {false, false, false, false, false};
    /** 地图上各区域的名称 */
    private static String[] mapNames = {"Thi\u1ebfu L\u00e2m", "Thanh Vi\u1ec5n 1", "Thanh Vi\u1ec5n 2", "Thanh Vi\u1ec5n 3",
            "Thanh Vi\u1ec5n 4", "Thanh Vi\u1ec5n 5", "Ph\u00eda b\u00ean ngo\u00e0i ph\u1ee7 c\u1ee7a tri huy\u1ec7n",
            "B\u00ean trong ph\u1ee7 c\u1ee7a tri huy\u1ec7n 1", "B\u00ean trong ph\u1ee7 c\u1ee7a tri huy\u1ec7n 2",
            "Ng\u00f4i nh\u00e0 b\u00ed m\u1eadt c\u1ee7a tri huy\u1ec7n ", "Thung l\u0169ng R\u1ed3ng1",
            "Thung l\u0169ng R\u1ed3ng2", "Ph\u00eda trong thung l\u0169ng1", "Ph\u00eda trong thung l\u0169ng2",
            "B\u00ean ngo\u00e0i trung t\u00e2m Ma Gi\u00e1o", "B\u00ean trong trung t\u00e2m Ma gi\u00e1o",
            "Ngo\u00e0i ti\u1ec1n s\u1ea3nh ", "C\u00e0n ", "\u0110o\u00e0i", "Li", "Ch\u1ea5n ", "T\u1ed1n ",
            "Kh\u1ea3m ", "C\u1ea5n", "Kh\u00f4n", "V\u0169 tr\u1ee5 ", "Kim", "M\u1ed9c", "Th\u1ee7y", "H\u1ecfa",
            "Th\u1ed5 "};
    private int[] sceneIds;
    static byte[] sceneVisited = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /** 地图上各区域的坐标 (x, y 成对) */
    private int[] mapPoints;
    private int mapCursor;
    static boolean mapOpen = false;
    private static String[] messageQueue = {null, null, null, null, null, null, null, null, null, null};
    private String[] promptLines;
    static boolean promptActive = false;
    static int selectedIndex = -1;
    private String[] serviceItems;
    private int serviceCursor;
    private int serviceTop;
    private int serviceState;
    private String[] statusMenuItems;
    private int statusCursor;
    private byte statusPage;
    private int itemCursor;
    private int itemTop;
    private int[] equipped;
    private int equipCursor;
    private int equipTop;
    private String[] equipSlotNames;
    private int equipPage;
    private boolean equipChanged;
    /**
     * Text shown by drawTextBox and by the error screen. The menus set it first and then raise
     * popupOpen or resultBoxOpen, so it is in place when either box opens.
     */
    private static String message;
    private static int messageTimer;
    /**
     * The title menu fills this from hasSave just before the slot screen opens. A slot's flag is
     * cleared when its record store is deleted.
     */
    private boolean[] slotHasSave;
    private int optionCursor;
    /**
     * Entry 0 is the dialog title and entries 1-5 are the rows. Entry 3 is rewritten on every
     * frame of the system menu to show the current sound setting.
     */
    private static String[] systemMenuItems;
    private static boolean systemMenuOpen;
    private boolean helpOpen;
    public static boolean gamePaused;
    static int frameDelay;
    int menuFrame;
    private int mainMenuState;
    private static int[] keyBuffer;
    private static int keyCount;
    /**
     * Floating-text slots. [i][0] is 1 while slot i is active and [i][1] is its y; effectTexts
     * holds the matching strings, so both arrays must keep the same length of 10.
     */
    private static int[][] effectPositions;
    private static String[] effectTexts;
    private static int effectCount;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private String[] mainMenuItems;
    private int arrowTick;
    /**
     * Step of the loading screen, from 0 to 16. Each frame of mode 6 performs one step and grows
     * the progress bar by 15 pixels.
     */
    private static int loadStep;
    static int loadProgress;
    private static int loadTarget;
    static String[] helpLines;
    private boolean aboutShown;
    private boolean helpShown;
    private int helpPage;
    private int helpLine;

    static {
        String[] serviceLabels = {"SMS ", "\u0110\u1ed5i v\u00e0ng", "Gi\u1edbi h\u1ea1n MP",
                "Nh\u00e2n \u0111\u00f4i kinh nghi\u1ec7m"};
        messageTimer = 0;
        // Rows line up with menuChoice: choice n shows entry n and runs systemMenuIds[n]. With the
        // default ids, choice 1 resumes play, 2 returns to the title, 3 toggles sound, 4 opens
        // help and 5 exits.
        systemMenuItems = new String[]{"H\u1ec7 th\u1ed1ng Menu", "Quay l\u1ea1i Game", "Quay l\u1ea1i Menu ch\u00ednh",
                "\u00c2m thanh", "Tr\u1ee3 gi\u00fap", "Tho\u00e1t"};
        gamePaused = false;
        // This sets the starting delay between frames; nothing reads frameDelay.
        frameDelay = 30;
        keyBuffer = new int[]{0, 0, 0, 0};
        keyCount = 0;
        // Ten slots, each holding an active flag and a y coordinate. addFloatingText and drawScene
        // index them together with effectTexts.
        effectPositions = new int[10][2];
        effectTexts = new String[]{null, null, null, null, null, null, null, null, null, null};
        shakeX = 0;
        shakeY = 0;
    }

    /** 开始连击计时 (参数未使用) */
    public static void startCombo(int value) {
        comboActive = true;
        // Hits keep adding to the same count while drawScene keeps showing it. A gap of ten drawn
        // frames with no new call lets the countdown reach zero, and the next chain then starts
        // again from one.
        comboCount++;
        comboTick = 0;
        comboLength = 10;
        // drawScene shows the count on comboFrame and ends it when comboDisplayTimer runs down.
        comboFrame = comboTick;
        comboDisplayTimer = comboLength;
    }

    public GameScreen() {
        byte[] sequence = {1, 2, 3, 5, 5, 6, 7, 8};
        // Twelve cutscene slots. The loading screen fills them from /cg/cg1.png to /cg/cg12.png,
        // and the story intro reads indexes up to 11.
        cutsceneImages = new Image[12];
        recordName = "shaolin3";
        // Width of each revealed strip in the story intro's wipe. Only the first eight are drawn,
        // but the intro zeroes all fourteen when a pass ends.
        columnOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        statIndex = 0;
        statCursor = 0;
        statPoints = 0;
        statTimer = 0;
        // Particle table for the story intro: 20 slots of 7 ints each, in the layout that
        // spawnParticle writes.
        particleSlots = new int[20][7];
        frameYOffsets = new byte[]{1, 2, 3, 2};
        specialCount = 0;
        // Holds 31 ids, the same count as mapNames, areaStates and the 31 pairs in mapPoints, so
        // one index can address all four. When adding or removing an area, change all four
        // together or the lookups will drift out of step.
        sceneIds = new int[]{101, 301, 302, 201, 202, 203, 401, 501, 502, 601, 303, 304, 305, 306, 1102, 1103, 1104, 1001,
                1002, 1003, 1004, 1005, 1006, 1007, 1008, 1101, 801, 802, 901, 902, 3};
        // Screen positions of the area markers on the world map, stored as x, y pairs.
        // drawMapSelect reads x at 2i and y at 2i + 1, and adds the marker offsets.
        mapPoints = new int[]{66, 167, 58, 106, 93, 103, 42, 80, 93, 72, 66, 64, 192, 103, 157, 84, 178, 73, 178, 48, 146, 103,
                146, 134, 138, 164, 167, 161, 87, 269, 71, 253, 53, 236, 142, 206, 152, 215, 152, 234, 141, 247, 125,
                248, 109, 236, 107, 218, 125, 204, 126, 229, 165, 226, 164, 202, 188, 198, 201, 226, 179, 242};
        // A title plus two service rows. The status menu's service page starts purchase code 1 for
        // the first row and code 3 for the second.
        serviceItems = new String[]{"SMS ", "\u0110\u1ed5i v\u00e0ng", "Gi\u1edbi h\u1ea1n MP"};
        shopIndex = 0;
        serviceTop = 0;
        serviceState = 0;
        // A title plus six rows. Confirming the row at cursor c opens status sub-screen c + 1.
        statusMenuItems = new String[]{"Tr\u1ea1ng th\u00e1i", "T\u00ecnh trang ", "K\u0129 n\u0103ng \u0111\u1eb7c bi\u1ec7t",
                "Trang b\u1ecb", "C\u00f4ng c\u1ee5 ", "Nhi\u1ec7m v\u1ee5", "SMS "};
        statusMenuCursor = 0;
        statusPage = 0;
        int[] prices = {1000, 2000, 10000, 15000, 3000, 3000, 5000};
        String[] itemDescriptions = {"\u53ea\u9700\u82b1\u8d391000\u91d1\u5e01\u4fbf\u53ef\u8d2d\u4e70\u4e00\u5f20\u5956\u5238.100%\u51e0\u7387\u4e2d\u5956\uff01\u5956\u91d1\u6700\u9ad8\u989d\u5ea6\u4e94\u767e\u4e07\u91d1\u5e01\uff01\u8fd8\u7b49\u4ec0\u4e48,\u8d76\u5feb\u8bd5\u8bd5\u81ea\u5df1\u89c9\u5f97\u8fd0\u6c14\u5427\uff01",
                "\u4f7f\u7528\u540e,\u5728\u975e\u5f3a\u5236\u6218\u6597\u65f6\u4f7f\u7528\u53ef\u7acb\u523b\u56de\u5230\u8f69\u8f95\u90e8\u843d.",
                "\u4e07\u5251\u5f52\u5b97:\u5251\u672f\u7684\u6700\u9ad8\u5883\u754c,\u4f7f\u7528\u65f6\u65e0\u6570\u5251\u6c14\u653b\u51fb\u654c\u4eba.",
                "\u5fa1\u5251\u98de\u884c:\u811a\u8e0f\u4ed9\u5251,\u7075\u7a7a\u98de\u884c,\u4e09\u5343\u4e16\u754c,\u4efb\u541b\u9a70\u9a8b.",
                "\u4f7f\u7528\u540e,\u653b\u51fb\u529b+5,\u6c38\u4e45\u63d0\u5347.",
                "\u4f7f\u7528\u540e,\u9632\u5fa1\u529b+5,\u6c38\u4e45\u63d0\u5347.",
                "\u4ed9\u4e39,\u77ac\u95f4\u6fc0\u53d1\u4f7f\u7528\u8005\u6f5c\u80fd,\u4f7f\u5176\u80fd\u529b\u5927\u5e45\u63d0\u5347.\u9632\u5fa1\u529b+4,\u66b4\u51fb+3,\u6c38\u4e45\u63d0\u5347."};
        itemCursor = 0;
        itemTop = 0;
        // There is one pending count per stat that takes points (four).
        pendingStatPoints = new int[]{0, 0, 0, 0};
        equipCursor = 0;
        equipTop = 0;
        // Names of the four changeable equipment slots. Row i describes GameData.equipSlots[i +
        // 1], because slot 0 is not offered for change.
        equipSlotNames = new String[]{"V\u0169 kh\u00ed", "Ruy B\u0103ng", "Y ph\u1ee5c ", "Gi\u1ea7y"};
        equipPage = 0;
        equipChanged = false;
        String[] shopListTitles = {"", "Danh s\u00e1ch thu\u1ed1c  ", "Danh s\u00e1ch v\u0169 kh\u00ed",
                "Danh s\u00e1ch  n\u00f3n", "Danh s\u00e1ch y ph\u1ee5c  ", "Danh s\u00e1ch b\u00f9a ch\u00fa "};
        // There is one flag per save slot, set while that slot holds a record.
        slotHasSave = new boolean[]{false, false, false};
        optionCursor = 0;
        menuFrame = 0;
        mainMenuState = 0;
        // Labels for the five title choices. The title screen shows mainMenuItems[menuChoice - 1]
        // between its arrows.
        mainMenuItems = new String[]{"B\u1eaft \u0111\u1ea7u", "L\u1ef1a ch\u1ecdn", "Tr\u1ee3 gi\u00fap ",
                "M\u00f4 t\u1ea3 Game ", "Tho\u00e1t"};
        arrowTick = 0;
        aboutShown = false;
        helpShown = false;
        helpPage = 0;
        helpLine = 0;
        // Input state is cleared before the first frame is painted, and the menu track is loaded
        // into this instance's player.
        InputState.reset();
        musicPlayer.load("menu", true, 1);
        // The about and help string tables are read once here and kept in TextStore. Options pages
        // 4 and 3 page through them.
        TextStore.ABOUT = ResourceLoader.loadStringTable("/about.bin");
        TextStore.TIPS = ResourceLoader.loadStringTable("/help.bin");
    }

    /** 加载菜单界面用到的图片, 已加载的不再重复加载 */
    private void loadImages() {
        // One try covers every load below. A failing createImage therefore leaves its slot, and
        // every slot after it in the list, null until the next call.
        try {
            // releaseImages(false) runs first. It nulls every slot tested below except
            // attributeIcon, so in practice each call loads those images again. It also strips
            // each animation's sheet, which is why callers that leave a menu afterwards run
            // loadLevelImages and reset the animations.
            releaseImages(false);
            // Each image is loaded only while its slot is still null. The static slots persist
            // across instances and are loaded once. The instance fields (moneyIcon, attributeIcon,
            // statLabelImage, heroPortraitImage) start out null in every new screen, so each new
            // screen loads them again.
            if (splashImages[2] == null) {
                splashImages[2] = Image.createImage("/splash2.png");
            }
            if (splashImages[6] == null) {
                splashImages[6] = Image.createImage("/splash6.png");
            }
            if (splashImages[9] == null) {
                splashImages[9] = Image.createImage("/splash9.png");
            }
            if (equipTypeIcon == null) {
                equipTypeIcon = Image.createImage("/weapsmllicon.png");
            }
            if (quantityArrowImage == null) {
                quantityArrowImage = Image.createImage("/point.png");
            }
            if (smallDigitImage == null) {
                smallDigitImage = Image.createImage("/num.png");
            }
            if (moneyIcon == null) {
                moneyIcon = Image.createImage("/money.png");
            }
            if (attributeIcon == null) {
                attributeIcon = Image.createImage("/shuxing.png");
            }
            if (questStatusImage == null) {
                questStatusImage = Image.createImage("/tash.png");
            }
            if (statLabelImage == null) {
                statLabelImage = Image.createImage("/cool2.png");
            }
            if (heroPortraitImage == null) {
                heroPortraitImage = Image.createImage("/head1.png");
            }
        } catch (Exception ex) {
        }
    }
  /**
   * Artwork for cutscenes 1-4. loadStoryImage fills it and releaseImages clears it.
   */
  private static Image storyImage;

  /**
   * Fills the image set for level id level, which every caller here passes as mapId. It loads, in
   * order, the HUD and hero sheets shared by all levels, the weapon-specific hero sheets, the tile
   * set, and then the props and enemies listed for that id. Each load is skipped when its slot is
   * already set, so callers run releaseImages first to avoid stale sheets. An exception outside
   * the weapon block abandons the remaining loads of the call.
   */
  private void loadLevelImages(int level) {
    try {
      if(dialogImage==null)
        dialogImage=Image.createImage("/dalog.png");
      if(ceoImage==null)
        ceoImage=Image.createImage("/ceo.png");
      if(itemIconImage == null)
        itemIconImage = Image.createImage("/res.png");
      if (eatImage == null)
        eatImage = Image.createImage("/eat.png");
      if (quickSlotImage == null)
        quickSlotImage = Image.createImage("/key.png");
      if (flashImages[0] == null)
        flashImages[0] = Image.createImage("/line1.png");
      if (flashImages[1] == null)
        flashImages[1] = Image.createImage("/line2.png");
      if (flashImages[2] == null)
        flashImages[2] = Image.createImage("/line3.png");
      // Only mapId 1 or 2 chooses the alternate HUD frame, and only while hudFrameImage is
      // null. A frame already loaded for another target is kept.
      if (GameState.mapId == 1 || GameState.mapId == 2) {
        if (hudFrameImage == null)
          hudFrameImage = Image.createImage("/cool0.png");
      } else {
        if (hudFrameImage == null)
          hudFrameImage = Image.createImage("/cool.png");
      }

      if (weaponIcon == null)
        weaponIcon = Image.createImage("/cool3.png");
      if (victoryImage == null)
        victoryImage = Image.createImage("/win.png");
      if (heroImages[0] == null)
        heroImages[0] = Image.createImage("/zhujiao1.png");
      // Slots 1 and 4 and the bullet sheet are cleared every time, so the switch below always
      // loads the sheets for the weapon now equipped even while another family's sheets are still
      // held. The collection then frees the old sheets before the new ones are created.
      heroImages[1] = null;
      heroImages[4] = null;
      bulletImage=null;
      System.gc();
      // sprite sheets depend on the equipped weapon
      try{
        // The weapon ids fall into three families. 0, 3 and 6 use the zhujiao2 and zhujiao5 sheets
        // with animations 1 and 4. 1, 4 and 7 use zhujiao3 and zhujiao7 with animations 36 and 38.
        // 2, 5 and 8 use zhujiao4 and zhujiao8, add the bullet sheet, and use animations 20 and
        // 39. Any other id leaves slots 1 and 4 empty.
        switch (GameData.equipSlots[1]) {
          case 0:
          case 3:
          case 6:
            if (heroImages[1] == null)
              heroImages[1] = Image.createImage("/zhujiao2.png");
            if (heroImages[4] == null)
              heroImages[4] = Image.createImage("/zhujiao5.png");
            // The two animations named for this family are reloaded once their sheets are in
            // place. The surrounding try keeps a failure here from cancelling the shared loads
            // that follow it.
            animations[1].reload();
            animations[4].reload();
            break;
          case 1:
          case 4:
          case 7:
            if (heroImages[1] == null)
              heroImages[1] = Image.createImage("/zhujiao3.png");
            if (heroImages[4] == null)
              heroImages[4] = Image.createImage("/zhujiao7.png");
            animations[36].reload();
            animations[38].reload();
            break;
          case 2:
          case 5:
          case 8:
            if (heroImages[1] == null)
              heroImages[1] = Image.createImage("/zhujiao4.png");
            if (heroImages[4] == null)
              heroImages[4] = Image.createImage("/zhujiao8.png");
            if (bulletImage == null)
              bulletImage = Image.createImage("/Bullet.png");
            animations[20].reload();
            animations[39].reload();
            break;
        }
      }catch (Exception e) {
      }

      if (heroImages[3] == null)
        heroImages[3] = Image.createImage("/zhujiao6.png");
      if(dialogImage==null)
       dialogImage=Image.createImage("/dalog.png");
      if (attackProImage == null)
        attackProImage = Image.createImage("/attackpro.png");
      if (numImages[0] == null)
        numImages[0] = Image.createImage("/num2.png");
      if (numImages[1] == null)
        numImages[1] = Image.createImage("/num3.png");
      if (hitNumImages[0] == null)
        hitNumImages[0] = Image.createImage("/hitnum1.png");
      if (hitNumImages[1] == null)
        hitNumImages[1] = Image.createImage("/hitnum2.png");
      if (questMarkImage == null)
        questMarkImage = Image.createImage("/numflash.png");
      if (helpImage == null)
        helpImage = Image.createImage("/keyhelp.png");
      // The tile set is chosen by the hundreds part of mapId. For example, mapId 302
      // gives 302/100 + 1 = 4, so "/level4_tile.png" and "/level4_0_tile.png" are loaded.
      TileMap.load("/level"+(GameState.mapId/100 +1)+"_tile"+".png",
                   "/level"+(GameState.mapId/100 +1)+"_0_tile"+".png",
                   null);
      // Props and enemies are added by exact level id. An id with no case gets only the shared
      // images and tiles loaded above. Cases 1, 2 and 3 are maps 1 to 3; the others follow the
      // hundreds-based ids listed in sceneIds.
      switch (level) {
        case 1:
          if(bagImage==null)
            bagImage=Image.createImage("/contrlLR.png");
          if(floorSpikeImage==null)
           floorSpikeImage=Image.createImage("/dici.png");
          if(doorImage==null)
           doorImage=Image.createImage("/door.png");
          if (enemyImages[1] == null)
            enemyImages[1] = Image.createImage("/enemy2.png");
          if (bubbleImages[0] == null)
            bubbleImages[0] = Image.createImage("/suny1.png");
          if (bubbleImages[1] == null)
            bubbleImages[1] = Image.createImage("/suny2.png");
          if (bubbleImages[2] == null)
            bubbleImages[2] = Image.createImage("/suny3.png");
          if(dartImage==null)
           dartImage=Image.createImage("/feibiao.png");
          break;
        case 2:
          if(bossImage==null)
           bossImage=Image.createImage("/boss1.png");
          if(bossHealthBarImage==null)
             bossHealthBarImage=Image.createImage("/bossBlood.png");
          if (bubbleImages[0] == null)
            bubbleImages[0] = Image.createImage("/suny1.png");
          if (bubbleImages[1] == null)
            bubbleImages[1] = Image.createImage("/suny2.png");
          if (bubbleImages[2] == null)
            bubbleImages[2] = Image.createImage("/suny3.png");
          break;
        case 3:
          if(doorImage==null)
            doorImage=Image.createImage("/door.png");
          if (enemyImages[2] == null)
            enemyImages[2] = Image.createImage("/enemy3.png");
          if(floorSpikeImage==null)
             floorSpikeImage=Image.createImage("/dici.png");
          if(dartImage==null)
           dartImage=Image.createImage("/feibiao.png");
          if(enemyImages[4]==null)
           enemyImages[4]=Image.createImage("/enemy5.png");
          if(bagImage==null)
            bagImage=Image.createImage("/contrlLR.png");
          if(stoneTabletImage==null)
            stoneTabletImage=Image.createImage("/shibei.png");
          break;

        case 101:
          // Only indexes 0-5 are loaded, because npcImages.length - 1 is 6, from /npc1.png to
          // /npc6.png. Index 6 is left for level 301.
          for (int index = 0; index < npcImages.length - 1; index++) {
            if (npcImages[index] == null)
              npcImages[index] = Image.createImage("/npc" + (index + 1) +
                                                    ".png");
          }

          break;

        case 201:
          if (enemyImages[0] == null)
            enemyImages[0] = Image.createImage("/enemy1.png");
          if (enemyImages[3] == null)
            enemyImages[3] = Image.createImage("/enemy4.png");
          if(floorSpikeImage==null)
             floorSpikeImage=Image.createImage("/dici.png");
          if(dartImage==null)
            dartImage=Image.createImage("/feibiao.png");
          if(doorImage==null)
            doorImage=Image.createImage("/door.png");
          if(floatingPlatformImage==null)
            floatingPlatformImage=Image.createImage("/futai.png");
          break;
        case 202:
          if (enemyImages[0] == null)
            enemyImages[0] = Image.createImage("/enemy1.png");
          if (enemyImages[3] == null)
            enemyImages[3] = Image.createImage("/enemy4.png");
          if(floorSpikeImage==null)
           floorSpikeImage=Image.createImage("/dici.png");
          if(dartImage==null)
           dartImage=Image.createImage("/feibiao.png");
          if(doorImage==null)
             doorImage=Image.createImage("/door.png");
          if(wallSpikeImage==null)
           wallSpikeImage=Image.createImage("/qiangci.png");
          break;
        case 203:
          if (enemyImages[3] == null)
            enemyImages[3] = Image.createImage("/enemy4.png");
          if(floorSpikeImage==null)
           floorSpikeImage=Image.createImage("/dici.png");
          if(dartImage==null)
             dartImage=Image.createImage("/feibiao.png");
          if(doorImage==null)
           doorImage=Image.createImage("/door.png");
          if(wallSpikeImage==null)
           wallSpikeImage=Image.createImage("/qiangci.png");
          if(floatingPlatformImage==null)
            floatingPlatformImage=Image.createImage("/futai.png");
          break;
        case 301:
          if (enemyImages[0] == null)
            enemyImages[0] = Image.createImage("/enemy1.png");
          if (npcImages[6] == null)
            npcImages[6] = Image.createImage("/npc7.png");
          if(floorSpikeImage==null)
            floorSpikeImage=Image.createImage("/dici.png");
          if(wallSpikeImage==null)
            wallSpikeImage=Image.createImage("/qiangci.png");
          if(dartImage==null)
            dartImage=Image.createImage("/feibiao.png");
          break;
        case 302:
          if (enemyImages[0] == null)
            enemyImages[0] = Image.createImage("/enemy1.png");
          if(floorSpikeImage==null)
            floorSpikeImage=Image.createImage("/dici.png");
          if(dartImage==null)
            dartImage=Image.createImage("/feibiao.png");
          if(machineGunImage==null)
            machineGunImage=Image.createImage("/jiguanqiang.png");
          break;
        case 303:
        case 305:
          if(enemyImages[3]==null)
           enemyImages[3]=Image.createImage("/enemy4.png");
          if(enemyImages[4]==null)
            enemyImages[4]=Image.createImage("/enemy5.png");
          if(floorSpikeImage==null)
            floorSpikeImage=Image.createImage("/dici.png");
          if(dartImage==null)
            dartImage=Image.createImage("/feibiao.png");
          if(machineGunImage==null)
            machineGunImage=Image.createImage("/jiguanqiang.png");
          if(doorImage==null)
            doorImage=Image.createImage("/door.png");
          break;
        case 304:
          if(enemyImages[3]==null)
           enemyImages[3]=Image.createImage("/enemy4.png");
          if(enemyImages[4]==null)
            enemyImages[4]=Image.createImage("/enemy5.png");
          if(floorSpikeImage==null)
            floorSpikeImage=Image.createImage("/dici.png");
          if(dartImage==null)
            dartImage=Image.createImage("/feibiao.png");
          if(doorImage==null)
            doorImage=Image.createImage("/door.png");
          if(bagImage==null)
            bagImage=Image.createImage("/contrlLR.png");
          break;
        case 306:
          if(bossImage==null)
            bossImage=Image.createImage("/boss2.png");
          if(bossHealthBarImage==null)
            bossHealthBarImage=Image.createImage("/bossBlood.png");
          break;
        case 401:
          if(enemyImages[0]==null)
            enemyImages[0]=Image.createImage("/enemy1.png");
          if(enemyImages[3]==null)
            enemyImages[3]=Image.createImage("/enemy4.png");
          if(floorSpikeImage==null)
            floorSpikeImage=Image.createImage("/dici.png");
          if(dartImage==null)
            dartImage=Image.createImage("/feibiao.png");
          if(stoneTabletImage==null) stoneTabletImage=Image.createImage("/shibei.png"); // the tablets of notes 13-17
          break;
        case 501:
        case 502:
          if(enemyImages[3]==null)
            enemyImages[3]=Image.createImage("/enemy4.png");
          if(enemyImages[4]==null)
            enemyImages[4]=Image.createImage("/enemy5.png");
          if(floorSpikeImage==null)
            floorSpikeImage=Image.createImage("/dici.png");
          if(dartImage==null)
            dartImage=Image.createImage("/feibiao.png");
          if(machineGunImage==null)
            machineGunImage=Image.createImage("/jiguanqiang.png");
          if(wallSpikeImage==null)
            wallSpikeImage=Image.createImage("/qiangci.png");
          if(doorImage==null)
            doorImage=Image.createImage("/door.png");
          break;
        case 601:
          if(enemyImages[4] == null)
            enemyImages[4] = Image.createImage("/enemy5.png");
          if(enemyImages[2] == null)
            enemyImages[2] = Image.createImage("/enemy3.png");
          if(floorSpikeImage == null)
            floorSpikeImage=Image.createImage("/dici.png");
          if(dartImage==null)
            dartImage=Image.createImage("/feibiao.png");
          if(machineGunImage==null)
            machineGunImage=Image.createImage("/jiguanqiang.png");
          if(wallSpikeImage==null)
            wallSpikeImage=Image.createImage("/qiangci.png");
          if(doorImage==null)
            doorImage=Image.createImage("/door.png");
          break;
        case 701:
          if(enemyImages[2]==null)
            enemyImages[2]=Image.createImage("/enemy3.png");
          if(floorSpikeImage==null)
            floorSpikeImage=Image.createImage("/dici.png");
          if(wallSpikeImage==null)
            wallSpikeImage=Image.createImage("/qiangci.png");
          if(doorImage==null)
            doorImage=Image.createImage("/door.png");
          if(dartImage==null)
            dartImage=Image.createImage("/feibiao.png");
          break;
        case 801:
          if(enemyImages[2]==null)
            enemyImages[2]=Image.createImage("/enemy3.png");
          if(enemyImages[4]==null)
            enemyImages[4]=Image.createImage("/enemy5.png");
          if(dartImage==null)
            dartImage=Image.createImage("/feibiao.png");
          if(floorSpikeImage==null)
            floorSpikeImage=Image.createImage("/dici.png");
          if(machineGunImage==null)
            machineGunImage=Image.createImage("/jiguanqiang.png");
          if(brokenBridgeImage==null)
            brokenBridgeImage=Image.createImage("/duanqiao.png");
          if(stoneTabletImage==null)
            stoneTabletImage=Image.createImage("/shibei.png");
          if(bagImage==null)
            bagImage=Image.createImage("/contrlLR.png");
          break;
        case 802:
          if(enemyImages[2]==null)
            enemyImages[2]=Image.createImage("/enemy3.png");
          if(enemyImages[4]==null)
            enemyImages[4]=Image.createImage("/enemy5.png");
          if(dartImage==null)
            dartImage=Image.createImage("/feibiao.png");
          if(doorImage==null)
            doorImage=Image.createImage("/door.png");
          if(floorSpikeImage==null)
            floorSpikeImage=Image.createImage("/dici.png");
          if(bagImage==null)
            bagImage=Image.createImage("/contrlLR.png");
          if(stoneTabletImage==null)
            stoneTabletImage=Image.createImage("/shibei.png");
          break;
        case 901:
          if(floorSpikeImage==null)
            floorSpikeImage=Image.createImage("/dici.png");
          if(dartImage==null)
            dartImage=Image.createImage("/feibiao.png");
          if(enemyImages[4]==null)
            enemyImages[4]=Image.createImage("/enemy5.png");
          if(stoneTabletImage==null)
            stoneTabletImage=Image.createImage("/shibei.png");
          if(doorImage==null)
            doorImage=Image.createImage("/door.png");
          break;
        case 902:
          if(ballImage==null)
            ballImage=Image.createImage("/ball.png");
          if(doorImage==null)
            doorImage=Image.createImage("/door.png");
          if(enemyImages[2]==null)
            enemyImages[2]=Image.createImage("/enemy3.png");
          if(floorSpikeImage==null)
            floorSpikeImage=Image.createImage("/dici.png");
          if (dartImage == null)
            dartImage = Image.createImage("/feibiao.png");
          if (enemyImages[4] == null)
            enemyImages[4] = Image.createImage("/enemy5.png");
          if(bagImage==null)
            bagImage=Image.createImage("/contrlLR.png");
          if(stoneTabletImage==null)
            stoneTabletImage=Image.createImage("/shibei.png");
          break;
        case 1001:
          if(ballImage==null)
            ballImage=Image.createImage("/ball.png");
          // falls through to the shared set of level 1004
        case 1004:
          if(enemyImages[4]==null)
            enemyImages[4]=Image.createImage("/enemy5.png");
          if(enemyImages[1]==null)
            enemyImages[1]=Image.createImage("/enemy2.png");
          if(brokenBridgeImage==null)
            brokenBridgeImage=Image.createImage("/duanqiao.png");
          if(doorImage==null)
            doorImage=Image.createImage("/door.png");
          if(floorSpikeImage==null)
            floorSpikeImage=Image.createImage("/dici.png");
          if(dartImage==null)
            dartImage=Image.createImage("/feibiao.png");
          if(machineGunImage==null)
            machineGunImage=Image.createImage("/jiguanqiang.png");
          break;
        case 1002:
        case 1003:
          if(enemyImages[3]==null)
            enemyImages[3]=Image.createImage("/enemy4.png");
          if(enemyImages[1]==null)
            enemyImages[1]=Image.createImage("/enemy2.png");
          if(brokenBridgeImage==null)
            brokenBridgeImage=Image.createImage("/duanqiao.png");
          if(doorImage==null)
            doorImage=Image.createImage("/door.png");
          if(floorSpikeImage==null)
            floorSpikeImage=Image.createImage("/dici.png");
          if(dartImage==null)
            dartImage=Image.createImage("/feibiao.png");
          if(machineGunImage==null)
            machineGunImage=Image.createImage("/jiguanqiang.png");
          break;
        case 1005:
        case 1006:
        case 1007:
          if(enemyImages[1]==null)
            enemyImages[1]=Image.createImage("/enemy2.png");
          if(brokenBridgeImage==null)
            brokenBridgeImage=Image.createImage("/duanqiao.png");
          if(doorImage==null)
            doorImage=Image.createImage("/door.png");
          if(floorSpikeImage==null)
            floorSpikeImage=Image.createImage("/dici.png");
          if(dartImage==null)
            dartImage=Image.createImage("/feibiao.png");
          if(machineGunImage==null)
            machineGunImage=Image.createImage("/jiguanqiang.png");
          break;
        case 1008:
          if(enemyImages[1]==null)
            enemyImages[1]=Image.createImage("/enemy2.png");
          if(brokenBridgeImage==null)
            brokenBridgeImage=Image.createImage("/duanqiao.png");
          if(brokenBridgeImage==null)
            brokenBridgeImage=Image.createImage("/duanqiao.png");
          if(doorImage==null)
            doorImage=Image.createImage("/door.png");
          if(floorSpikeImage==null)
            floorSpikeImage=Image.createImage("/dici.png");
          if(dartImage==null)
            dartImage=Image.createImage("/feibiao.png");
          if(machineGunImage==null)
            machineGunImage=Image.createImage("/jiguanqiang.png");
          break;
        case 1101:
          if(bossImage==null)
            bossImage=Image.createImage("/boss1.png");
          if(bossHealthBarImage==null)
            bossHealthBarImage=Image.createImage("/bossBlood.png");
          break;
        case 1102:
          if(enemyImages[1]==null)
            enemyImages[1]=Image.createImage("/enemy2.png");
          if(brokenBridgeImage==null)
            brokenBridgeImage=Image.createImage("/duanqiao.png");
          if(doorImage==null)
            doorImage=Image.createImage("/door.png");
          if(floorSpikeImage==null)
            floorSpikeImage=Image.createImage("/dici.png");
          if(dartImage==null)
            dartImage=Image.createImage("/feibiao.png");
          if(machineGunImage==null)
            machineGunImage=Image.createImage("/jiguanqiang.png");
          break;
        case 1103:
          if(enemyImages[1]==null)
            enemyImages[1]=Image.createImage("/enemy2.png");
          if(doorImage==null)
            doorImage=Image.createImage("/door.png");
          if(floorSpikeImage==null)
            floorSpikeImage=Image.createImage("/dici.png");
          if(dartImage==null)
            dartImage=Image.createImage("/feibiao.png");
          if(machineGunImage==null)
            machineGunImage=Image.createImage("/jiguanqiang.png");
          break;
        case 1104:
          if(enemyImages[1]==null)
            enemyImages[1]=Image.createImage("/enemy2.png");
          if(bossImage==null)
            bossImage=Image.createImage("/boss3.png");
          if(bossHealthBarImage==null)
            bossHealthBarImage=Image.createImage("/bossBlood.png");
          break;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Drops references to almost every image so the collector can reclaim them before the next
   * screen loads its own set. weaponIcon, attributeIcon, eatImage, ballImage, brokenBridgeImage,
   * stoneTabletImage, portraitImage and the cutscene images are not touched. toLoading chooses
   * what else is cleared: true empties the level actors, and false strips each animation's sheet,
   * which is why callers leaving a menu follow it with loadLevelImages and animation resets.
   */
  private void releaseImages(boolean toLoading) {
    heroImages[0] = null;
    heroImages[1] = null;
    heroImages[2] = null;
    heroImages[3] = null;
    heroImages[4] = null;
   bubbleImages[0] = null;
   bubbleImages[1] = null;
   bubbleImages[2] = null;
   flashImages[0] = null;
   flashImages[1] = null;
     flashImages[2] = null;
     victoryImage=null;
    doorImage=null;
    bagImage=null;
     floatingPlatformImage=null;
    floorSpikeImage=null;
      wallSpikeImage=null;
    dartImage=null;
     machineGunImage=null;
    numImages[0] = null;
    numImages[1] = null;
    hitNumImages[0] = null;
    hitNumImages[1] = null;
     hudFrameImage = null;
     statLabelImage=null;
     hudFrameImage = null;
    itemIconImage= null;
    heroPortraitImage= null;
     moneyIcon=null;
     ceoImage = null;
     quantityArrowImage=null;
    bossHealthBarImage=null;
     for (int i = 0; i < npcImages.length; i++) {
      npcImages[i]=null;
    }
    for(int i=0;i<enemyImages.length;i++){
      enemyImages[i]=null;
    }
    bossImage = null;
    storyImage = null;
    worldMapImage = null;
    mapMarkerImage = null;
     smallDigitImage = null;
     for(int i=0;i<splashImages.length;i++){
      splashImages[i]=null;
    }
     dialogImage = null;
     helpImage = null;
    questStatusImage=null;
     equipTypeIcon=null;
     itemIconImage=null;
     quickSlotImage=null;
     attackProImage=null;
     questMarkImage=null;
    if (toLoading) {
      LevelActors.clear();
    } else {
      // Every entry of animations must be non-null here. A null entry would throw and skip the
      // background clear and the collection below.
      for (int i = 0; i < animations.length; i++) {
        animations[i].sheetImage = null;
      }
    }
     // Both paths then clear the tile map and run the collector.
     TileMap.clear();
    System.gc();
  }



  /**
   * Loads one splash slot. On failure it returns false and leaves the slot as it was, which after
   * releaseImages means null. None of the callers here check the result, so a missing splash shows
   * up only as a null draw later.
   */
  private static boolean loadSlot(int index,String name) {
    try {
      splashImages[index] = Image.createImage(name);
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   * Main loop, which runs until screenMode becomes 0. Each pass repaints synchronously and then
   * busy-waits so that a frame takes about 75 ms in total, roughly 13 frames per second, yielding
   * all the while. Leaving the loop stops the music and destroys the MIDlet.
   */
  public final void runLoop() {
    Thread.yield();
    // Mode 1 is the intro. Its two logo images are loaded here before the first frame, and paint
    // drops them again when the intro hands over.
    if(screenMode==1){
      try{
      introLogoImage=Image.createImage("/box.png");
      kingImage=Image.createImage("/king86.png");
      }catch(Exception e){}
    }
    while (screenMode!=0){
      Thread.yield();
      // While paused, the loop keeps spinning with a yield on each pass. It neither repaints nor
      // counts down keyLockFrames.
      if (paused) continue;
      // keyLockFrames counts down once per frame and stops at 0.
      if (keyLockFrames>0)keyLockFrames--;
      // The timestamp is taken before painting, so the wait below absorbs the painting time. A
      // paint that takes longer than 75 ms gets no extra wait at all.
      timestamp = System.currentTimeMillis();
      // serviceRepaints returns only after paint has run, so all of the frame's logic finishes
      // before the wait starts.
      cMIDlet.gameCanvas.repaint();
      cMIDlet.gameCanvas.serviceRepaints();
      // hold each frame for about 75 ms
      if(!canvasHidden){
          long deltaTime;
          do{
          Thread.yield();
          // A negative difference, caused by the clock stepping backwards, also ends the wait, so
          // the loop cannot stall on a clock change.
          deltaTime=System.currentTimeMillis() - timestamp ;
          }
          while (deltaTime < 75L && deltaTime >= 0L) ;
      }
    }
    StoryScript.stopMusic();
    cMIDlet.instance.destroyApp(true);
  }
    /**
     * The page of the options screen. The title menu sets it from menuChoice (2-4), and the system
     * menu's help entry sets it to 3.
     */
    private static byte optionsPage;
    private static int flashTimer = 0;
    /**
     * Bubble bob on maps 1 and 2. bobState 0 raises bobOffset one pixel a frame up to 20, and
     * state 1 lowers it back to 0.
     */
    private int bobState;
    private int bobOffset;
    /**
     * Step of the current cutscene or story intro. Each scene puts it back to 0 when it finishes,
     * and the skip key sets -1 in the intro.
     */
    static int sceneStep = 0;
    /**
     * Per-step animation counter of the cutscenes. Most steps reset it to 0 when they move on, so
     * one counter serves every step.
     */
    private int animStep;
    /**
     * The selected area on the world map, indexing mapNames, sceneIds, areaStates and mapPoints
     * together. Play mode also shows mapNames[areaIndex] as the level label.
     */
    static int areaIndex;
    /**
     * One flag per clue note 13-17. Reading a note sets its flag, the save record keeps all five,
     * and the quest completes when every flag is true.
     */
    public static boolean[] notesFound = new boolean[]{false, false, false, false, false};
    static byte[] areaStates = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0};
    static boolean dialogOpen = false;
    /**
     * Queue of up to ten short messages. addMessage fills the first free slot, and play mode shows
     * them one at a time from the lowest slot.
     */
    private static String[] messageLines = new String[]{null, null, null, null, null,
            null, null, null, null, null};
    /**
     * The selected save slot, 0-2. The in-game save prompt writes to it, and the error screen
     * reloads from it.
     */
    private static int saveSlot;
    private boolean[] slotFlags;
    private int soundPromptStep;
    /**
     * When set, play mode runs a fade-out followed by one story script step instead of the normal
     * frame, and then clears it.
     */
    public static boolean fadeOutPending;
    /**
     * Counter for the victoryImage banner. Setting it to 0 starts the 30-frame banner, and 30
     * means no banner is showing.
     */
    static int questBannerTick;
    /**
     * Frames left to show the area name during play, decremented once per frame while positive.
     */
    int labelTimer;
    private static int bossHealth;
    private static int bossLevel;
    private String[] mainMenuNames;
    /**
     * Id, line position, kind and text of the open NPC dialogue. openDialogue fills them and play
     * mode walks dialogLines using lineIndex.
     */
    private static int pageId;
    static int lineIndex;
    private static int pageKind;
    static String[] dialogLines;
    /**
     * Whether a portrait was found for the current line's speaker and whether it is drawn on the
     * left. Both are cleared whenever the line advances.
     */
    private boolean hasPortrait;
    private boolean portraitOnLeft;

    /**
     * One frame of the whole game. It derives the edge-triggered key bits, publishes the Graphics
     * for the helpers, lets a pending purchase take the frame, dispatches on screenMode, and
     * finally applies the key-consumption rule. Exceptions from any screen are printed and
     * swallowed, so the loop keeps running.
     */
    public final void paint(Graphics g) {
        // keysPressed holds only the keys that went down since the previous frame: keysLast 0x20
        // with keysDown 0x24 gives 0x04. keysLast is advanced afterwards, so the next frame
        // compares against this one.
        GameState.keysPressed = ~GameState.keysLast & GameState.keysDown;
        GameState.keysLast = GameState.keysDown;
        // The helpers draw through the static GameState.graphics, so it is set for the frame and
        // cleared at the end. Any drawing outside paint would find it null.
        GameState.graphics = g;
        Gfx.resetClipRegion(g, 0, 0, 240, 320);

        try {
            // While PurchaseManager.update reports true, it owns the frame. No screen is drawn,
            // but the same key cleanup as the normal path runs before returning.
            if (PurchaseManager.update()) {
                if (GameState.keysHandled != 0) {
                    GameState.keysDown = 0;
                }
                GameState.keysHandled = 0;
                GameState.graphics = null;
                return;
            }

            // The label lets the clue-note check deep inside play mode leave the whole switch
            // while still reaching the key cleanup after it.
            frame:
            switch (GameState.screenMode) {
                // Intro: a white screen with two logos centred (anchor 3), each held for about 20
                // frames.
                case 1:
                    GameState.graphics.setColor(16777215);
                    GameState.graphics.fillRect(0, 0, 240, 320);
                    // modeFrames counts frames. Frames 1-19 show the first image, 20-39 the
                    // second, and frame 40 moves to mode 8. Both images are then dropped so they
                    // can be reclaimed.
                    ++GameState.modeFrames;
                    if (GameState.modeFrames < 20) {
                        if (introLogoImage != null) {
                            GameState.graphics.drawImage(introLogoImage, 120, 160, 3);
                        }
                    } else if (GameState.modeFrames < 40) {
                        if (kingImage != null) {
                            GameState.graphics.drawImage(kingImage, 120, 160, 3);
                        }
                    } else {
                        // The intro hands over to the sound prompt (mode 8). It prepares cutscene
                        // 5 for later and loads splash slot 1 as the prompt's backdrop.
                        GameState.screenMode = 8;
                        cutsceneId = 5;
                        sceneStep = 0;
                        GameState.modeFrames = 0;
                        slotDialogStep = 0;
                        introLogoImage = null;
                        kingImage = null;
                        if (splashImages[1] == null) {
                            loadSlot(1, "/splash1.png");
                        }
                    }
                    break;
                // The level loader advances one state per frame until it switches to play mode
                // itself.
                case 2:
                    this.updateLevelLoad();
                    break;
                // Story cutscenes, chosen by cutsceneId and stepped by sceneStep. Cutscenes 1-4
                // draw regions of storyImage inside a letterboxed window. Their text boxes wait
                // for the confirm mask 49184, which is the -6 soft key, the -5 key or '5'.
                case 4:
                    switch (cutsceneId) {
                        case 1:
                            Gfx.fillScreen(GameState.graphics, 0);
                            // Cutscene 1: step 0 waits for the fade to finish, step 1 draws a
                            // single frame, and the default branch shows the dialogue until
                            // confirm sets sceneStep to 151.
                            switch (sceneStep) {
                                case 0:
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 32, 100, 176, 73, 16, 0);
                                    if (Gfx.runFade(GameState.graphics, false, 0, 1)) {
                                        ++sceneStep;
                                    }
                                    break;
                                case 1:
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 32, 100, 176, 73, 16, 0);
                                    ++sceneStep;
                                    break;
                                default:
                                    if (sceneStep <= 50) {
                                        Gfx.drawImageClipped(GameState.graphics, storyImage, 32, 100, 176, 73, 16,
                                                this.animStep);
                                        // animStep rises by one whenever the main timer reports 5
                                        // ticks, up to 11. It is passed as the last source
                                        // argument of drawImageClipped.
                                        if (FrameTimer.mainTimerElapsed(5) && this.animStep < 11) {
                                            ++this.animStep;
                                        }

                                        TextPanel.drawPagedText(GameState.graphics,
                                                "Chí Không: Có chuyện gì xảy ra ở đây vậy? Sao có nhiều huynh đệ bị sát hại vậy? Ai đã làm chuyện này?",
                                                16777215, 32, 184, 176, 80
                                        );
                                        if (isKeyDown(49184) && TextPanel.advancePage()) {
                                            sceneStep = 151;
                                        }
                                    } else {
                                        GameState.graphics.setColor(4152);
                                        GameState.graphics.fillRect(0, 100, 240, 73);
                                        Gfx.drawImageClipped(GameState.graphics, storyImage, 53 + this.animStep, 100,
                                                154, 73, 176, 90
                                        );
                                        if (FrameTimer.mainTimerElapsed(5) && this.animStep < 23) {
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
                                            sceneStep = 151;
                                        }
                                    }
                            }

                            // The four black bars leave a 176 by 208 window at (32, 56). The same
                            // block closes every cutscene, so art drawn outside the window is
                            // covered.
                            Gfx.resetClip(GameState.graphics);
                            GameState.graphics.setColor(0);
                            GameState.graphics.fillRect(0, 0, 240, 56);
                            GameState.graphics.fillRect(0, 264, 240, 56);
                            GameState.graphics.fillRect(0, 0, 32, 320);
                            GameState.graphics.fillRect(208, 0, 32, 320);
                            // Any value above 150 ends the scene. Setting sceneStep to 151
                            // elsewhere in this phase is how the dialogue finishes it.
                            if (sceneStep > 150) {
                                // Leaving the cutscene restores play. The story script runs, the
                                // level's images replace the story art, every animation restarts,
                                // and the players get their idle pose.
                                this.animStep = 0;
                                TextPanel.reset(false);
                                sceneStep = 0;
                                StoryScript.runScript();
                                this.releaseImages(false);
                                this.loadLevelImages(GameState.mapId);

                                for (int i = 0; i < GameState.animations.length; ++i) {
                                    GameState.animations[i].reset();
                                }

                                this.resetPartyPose();
                            }
                            break;
                        // Cutscene 2 loops four frames whose source y is 157 + (sceneStep % 4) *
                        // 74, so step 5 reads from y 231. Steps 6-9 slide a second figure from x
                        // 193 to 155, and the dialogue runs from step 10.
                        case 2:
                            Gfx.fillScreen(GameState.graphics, 0);
                            if (sceneStep == 0) {
                                Gfx.drawImageClipped(GameState.graphics, storyImage, 32, 100, 176, 73, 0,
                                        157 + sceneStep % 4 * 74
                                );
                                if (Gfx.runFade(GameState.graphics, false, 0, 1)) {
                                    ++sceneStep;
                                }

                                Gfx.resetClip(GameState.graphics);
                                GameState.graphics.setColor(0);
                                GameState.graphics.fillRect(0, 0, 240, 56);
                                GameState.graphics.fillRect(0, 264, 240, 56);
                                GameState.graphics.fillRect(0, 0, 32, 320);
                                GameState.graphics.fillRect(208, 0, 32, 320);
                                break;
                            }

                            Gfx.drawImageClipped(GameState.graphics, storyImage, 32, 100, 176, 73, 0,
                                    157 + sceneStep % 4 * 74
                            );
                            switch (sceneStep) {
                                case 6:
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 193, 100, 61, 73, 330, 90);
                                    break;
                                case 7:
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 176, 100, 61, 73, 330, 90);
                                    break;
                                case 8:
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 163, 100, 61, 73, 330, 90);
                                    break;
                                case 9:
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 155, 100, 61, 73, 330, 90);
                            }

                            // From step 10 on, animStep wraps through 0-3 and indexes frameYOffsets.
                            // frameYOffsets must be non-null and hold at least 4 entries.
                            if (sceneStep >= 10) {
                                Gfx.drawImageClipped(GameState.graphics, storyImage, 148, 100, 61, 73, 330,
                                        90 + this.frameYOffsets[this.animStep]
                                );
                                TextPanel.drawPagedText(GameState.graphics,
                                        "Chí Không: Chuyện gì thế này! Ta cần nhanh chóng tìm ra thủ phạm đã sát hại các huynh đệ",
                                        16777215, 32, 184, 176, 80
                                );
                                if (isKeyDown(49184) && TextPanel.advancePage()) {
                                    this.animStep = 0;
                                    TextPanel.reset(false);
                                    sceneStep = 0;
                                    // The end of the dialogue starts map 2 through the story
                                    // script, rather than returning to play directly.
                                    StoryScript.startMap(2);
                                }
                            }

                            Gfx.resetClip(GameState.graphics);
                            GameState.graphics.setColor(0);
                            GameState.graphics.fillRect(0, 0, 240, 56);
                            GameState.graphics.fillRect(0, 264, 240, 56);
                            GameState.graphics.fillRect(0, 0, 32, 320);
                            GameState.graphics.fillRect(208, 0, 32, 320);
                            // The step counter advances only on mainTimerElapsed(3). animStep starts
                            // cycling only once the text stage is reached.
                            if (FrameTimer.mainTimerElapsed(3)) {
                                if (sceneStep >= 10) {
                                    ++this.animStep;
                                    this.animStep %= 4;
                                }

                                ++sceneStep;
                            }
                            break;
                        // Cutscene 3 has fourteen steps. They alternate between timed animation on
                        // the main timer, fades, and dialogue boxes that wait for confirm.
                        case 3:
                            Gfx.fillScreen(GameState.graphics, 0);
                            switch (sceneStep) {
                                case 0:
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 32, 100, 176, 73, 192,
                                            17 - this.animStep
                                    );
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 64, 95 + this.animStep, 30,
                                            23, 328, 442
                                    );
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 98, 83 + this.animStep,
                                            16, 19, 374, 362
                                    );
                                    // Step 0 lowers two figures by animStep pixels while a black
                                    // strip is painted over y 83 to 100. It ends when animStep
                                    // passes 17.
                                    GameState.graphics.setColor(0);
                                    GameState.graphics.fillRect(32, 83, 240, 17);
                                    if (FrameTimer.mainTimerElapsed(3)) {
                                        ++this.animStep;
                                        if (this.animStep > 17) {
                                            sceneStep = 1;
                                            this.animStep = 0;
                                        }
                                    }
                                    break;
                                case 1:
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 32, 100, 176, 73, 192, 0);
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 64, 112, 30, 23, 328, 442);
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 98, 100, 16, 19, 374, 362);
                                    TextPanel.drawPagedText(GameState.graphics,
                                            "Sư phụ…cẩn thận! Đây là việc rất nguy hiểm. Người này nội công rất thâm hậu, thật không dễ đối phó đâu!",
                                            16777215, 32, 184, 176, 80
                                    );
                                    if (isKeyDown(49184) && TextPanel.advancePage()) {
                                        sceneStep = 2;
                                    }
                                    break;
                                case 2:
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 32, 100, 176, 73, 192, 0);
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 64, 111, 32, 22, 358, 441);
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 98, 100, 16, 19, 374, 362);
                                    if (FrameTimer.mainTimerElapsed(3)) {
                                        sceneStep = 3;
                                    }
                                    break;
                                case 3:
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 32, 100, 176, 73, 192, 0);
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 64, 111, 32, 22, 358, 441);
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 98, 100, 16, 19, 374, 362);
                                    TextPanel.drawPagedText(GameState.graphics, "Chí Không: Dậy đi…dậy đi! Ai đã làm điều này?",
                                            16777215, 32, 184, 176, 80
                                    );
                                    if (isKeyDown(49184) && TextPanel.advancePage()) {
                                        sceneStep = 4;
                                    }
                                    break;
                                case 4:
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 32, 100, 176, 73, 192, 0);
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 64, 111, 32, 22, 358, 441);
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 97, 100, 19, 22, 307, 441);
                                    // Step 4 waits for runFade(true, 2, 1), and step 5 for
                                    // runFade(false, 0, 1) on a new picture. Each moves on only
                                    // once its call reports true.
                                    if (Gfx.runFade(GameState.graphics, true, 2, 1)) {
                                        ++sceneStep;
                                    }
                                    break;
                                case 5:
                                    GameState.graphics.setColor(4152);
                                    GameState.graphics.fillRect(0, 100, 240, 73);
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 48, 100, 87, 73, 176, 236);
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 76, 129, 53, 13, 0, 452);
                                    if (Gfx.runFade(GameState.graphics, false, 0, 1)) {
                                        ++sceneStep;
                                    }
                                    break;
                                case 6:
                                    GameState.graphics.setColor(4152);
                                    GameState.graphics.fillRect(0, 100, 240, 73);
                                    // Steps 6 and 7 scroll the figures right by animStep. Step 7
                                    // keeps moving them on the 3-tick timer until animStep passes
                                    // 41, then resets it for step 8.
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 32 + this.animStep + 16,
                                            100, 87, 73, 176, 236
                                    );
                                    Gfx.drawImageClipped(GameState.graphics, storyImage,
                                            32 + this.animStep + 16 + 28, 129, 53, 13, 0, 452
                                    );
                                    TextPanel.drawPagedText(GameState.graphics,
                                            "Chí Không: Adi đà phật! Thiện tai…thiện tai. Có quá nhiều người chết ở đây",
                                            16777215, 32, 184, 176, 80
                                    );
                                    if (isKeyDown(49184) && TextPanel.advancePage()) {
                                        sceneStep = 7;
                                    }
                                    break;
                                case 7:
                                    GameState.graphics.setColor(4152);
                                    GameState.graphics.fillRect(0, 100, 240, 73);
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 32 + this.animStep + 16,
                                            100, 87, 73, 176, 236
                                    );
                                    Gfx.drawImageClipped(GameState.graphics, storyImage,
                                            32 + this.animStep + 16 + 28, 129, 53, 13, 0, 452
                                    );
                                    if (FrameTimer.mainTimerElapsed(3)) {
                                        ++this.animStep;
                                        if (this.animStep > 41) {
                                            sceneStep = 8;
                                            this.animStep = 0;
                                        }
                                    }
                                    break;
                                case 8:
                                    GameState.graphics.setColor(16777215);
                                    GameState.graphics.drawLine(32, 136, 208, 136);
                                    // Step 8 draws a white line across the picture with two pieces
                                    // for 8 main-timer ticks. Step 9 shows another pair for 3
                                    // ticks before the dialogue of step 10.
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 165, 109, 23, 25, 368, 65);
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 89, 100, 87, 73, 176, 236);
                                    if (FrameTimer.mainTimerElapsed(8)) {
                                        sceneStep = 9;
                                    }
                                    break;
                                case 9:
                                    GameState.graphics.setColor(4152);
                                    GameState.graphics.fillRect(0, 100, 240, 73);
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 79, 114, 81, 59, 307, 382);
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 89, 100, 87, 73, 176, 236);
                                    if (FrameTimer.mainTimerElapsed(3)) {
                                        sceneStep = 10;
                                    }
                                    break;
                                case 10:
                                    GameState.graphics.setColor(4152);
                                    GameState.graphics.fillRect(0, 100, 240, 73);
                                    // Step 10 moves the pieces apart by animStep while the line
                                    // waits. The confirm that ends it clears the text and calls
                                    // the main timer with 0 before step 11.
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 79 - this.animStep, 114, 81,
                                            59, 307, 382
                                    );
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 89 + this.animStep, 100, 87,
                                            73, 176, 236
                                    );
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 117 + this.animStep, 129,
                                            53, 13, 54, 452
                                    );
                                    TextPanel.drawPagedText(GameState.graphics,
                                            "Quy Sinh: Đừng quá hoảng hốt. Người đó chính là ta", 16777215, 32, 184,
                                            176, 80
                                    );
                                    if (isKeyDown(49184) && TextPanel.advancePage()) {
                                        sceneStep = 11;
                                        TextPanel.reset(false);
                                        FrameTimer.mainTimerElapsed(0);
                                    }
                                    break;
                                case 11:
                                    GameState.graphics.setColor(4152);
                                    GameState.graphics.fillRect(0, 100, 240, 73);
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 66, 100, 118, 73, 263,
                                            236
                                    );
                                    TextPanel.drawPagedText(GameState.graphics,
                                            "Quy Sinh: Nhìn kìa! Thật đáng tiếc. Nhưng ta khuyên ngươi nên lo cho bản thân mình. Không ai có thể rời khỏi đây, ngày hôm nay!",
                                            16777215, 32, 184, 176, 80
                                    );
                                    if (isKeyDown(49184)) {
                                        if (TextPanel.advancePage()) {
                                            sceneStep = 12;
                                            this.animStep = 0;
                                        }
                                    } else {
                                        // Without a key press, a small piece is drawn on even
                                        // animStep values, which rise every 3 main-timer ticks, so
                                        // it blinks while the line waits.
                                        if (this.animStep % 2 == 0) {
                                            Gfx.drawImageClipped(GameState.graphics, storyImage, 127, 133, 21, 11,
                                                    108, 453
                                            );
                                        }

                                        if (FrameTimer.mainTimerElapsed(3)) {
                                            ++this.animStep;
                                        }
                                    }
                                    break;
                                case 12:
                                    GameState.graphics.setColor(5177344);
                                    GameState.graphics.fillRect(0, 100, 240, 73);
                                    // Steps 12 and 13 switch the picture background to colour
                                    // 5177344 for the exchange that follows.
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 58, 100, 153, 73, 176, 163);
                                    TextPanel.drawPagedText(GameState.graphics,
                                            "Chí Không: Ngươi là ai?! Tại sao lại giết hại nhiều huynh đệ đến vậy? Ngươi không sợ bị báo ứng sao?",
                                            16777215, 32, 184, 176, 80
                                    );
                                    if (isKeyDown(49184) && TextPanel.advancePage()) {
                                        sceneStep = 13;
                                    }
                                    break;
                                case 13:
                                    GameState.graphics.setColor(5177344);
                                    GameState.graphics.fillRect(0, 100, 240, 73);
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 66, 100, 118, 73, 263,
                                            236
                                    );
                                    TextPanel.drawPagedText(GameState.graphics,
                                            "Quy Sinh: Ngươi sẽ phải chết cho nên không cần biết làm gì. Hãy để ta cho ngươi được toại nguyện.",
                                            16777215, 32, 184, 176, 80
                                    );
                                    if (isKeyDown(49184)) {
                                        if (TextPanel.advancePage()) {
                                            // The last line hands control back to the story script
                                            // and reloads the level images, animations and idle
                                            // poses, in the same way cutscene 1 ends.
                                            StoryScript.runScript();
                                            this.animStep = 0;
                                            this.releaseImages(false);
                                            this.loadLevelImages(GameState.mapId);

                                            for (int i = 0; i < GameState.animations.length; ++i) {
                                                GameState.animations[i].reset();
                                            }

                                            this.resetPartyPose();
                                        }
                                    } else {
                                        if (this.animStep % 2 == 0) {
                                            Gfx.drawImageClipped(GameState.graphics, storyImage, 127, 133, 21, 11,
                                                    108, 453
                                            );
                                        }

                                        if (FrameTimer.mainTimerElapsed(3)) {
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
                        // Cutscene 4 runs in the order 0, 9, 1, 2, 3 and on to 8. Step 0 fades in
                        // and jumps to 9, and the dialogue of step 9 leads to step 1.
                        case 4:
                            Gfx.fillScreen(GameState.graphics, 0);
                            switch (sceneStep) {
                                case 0:
                                    GameState.graphics.setColor(5177344);
                                    GameState.graphics.fillRect(0, 100, 240, 73);
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 115 + this.animStep, 100,
                                            118, 73, 263, 236
                                    );
                                    if (Gfx.runFade(GameState.graphics, false, 0, 1)) {
                                        sceneStep = 9;
                                    }
                                    break;
                                case 1:
                                    GameState.graphics.setColor(5177344);
                                    GameState.graphics.fillRect(0, 100, 240, 73);
                                    Gfx.drawImageClippedMirrored(GameState.graphics, storyImage, -65 + this.animStep,
                                            100, 152, 73, 63, 163
                                    );
                                    TextPanel.drawPagedText(GameState.graphics,
                                            "Chí Không: Vớ vẩn. Lại đây nào, Ta sẽ giết ngươi để đem đến hòa bình cho dân chúng",
                                            16777215, 32, 184, 176, 80
                                    );
                                    // animStep slides the figure by one pixel a frame,
                                    // independently of the text, and stops at 97.
                                    if (this.animStep < 97) {
                                        ++this.animStep;
                                    }

                                    if (isKeyDown(49184) && TextPanel.advancePage()) {
                                        this.animStep = 0;
                                        sceneStep = 2;
                                    }
                                    break;
                                case 2:
                                    GameState.graphics.setColor(5177344);
                                    GameState.graphics.fillRect(0, 100, 240, 73);
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, -31 + this.animStep, 100,
                                            100, 73, 176, 309
                                    );
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 174 - this.animStep, 100,
                                            97, 73, 276, 309
                                    );
                                    // Step 2 adds 2 to animStep each frame. The first line shows
                                    // for values 0-28, the text resets at 30, and the second line
                                    // shows until animStep passes 63, about 32 frames in all.
                                    if (this.animStep < 30) {
                                        TextPanel.drawPagedText(GameState.graphics, "Quy Sinh:Xem đây!", 16777215, 32,
                                                184, 176, 80
                                        );
                                        TextPanel.nextPage();
                                    } else if (this.animStep == 30) {
                                        TextPanel.reset(false);
                                    } else {
                                        TextPanel.drawPagedText(GameState.graphics, "Chí Không:Ah!!!", 16777215, 32, 184,
                                                176, 80
                                        );
                                        TextPanel.nextPage();
                                    }

                                    this.animStep += 2;
                                    if (this.animStep > 63) {
                                        TextPanel.reset(false);
                                        sceneStep = 3;
                                        this.animStep = 0;
                                    }
                                    break;
                                case 3:
                                    GameState.graphics.setColor(5177344);
                                    GameState.graphics.fillRect(0, 100, 240, 73);
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 32, 100, 100, 73, 176,
                                            309
                                    );
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 111, 100, 97, 73, 276, 309);
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 86, 106, 55, 67, 328, 166);
                                    TextPanel.drawPagedText(GameState.graphics, "Kaka…", 16777215, 32, 184, 176, 80);
                                    TextPanel.nextPage();
                                    // Each step waits for the main frame timer to pass 3 frames.
                                    if (FrameTimer.mainTimerElapsed(3)) {
                                        sceneStep = 4;
                                    }
                                    break;
                                case 4:
                                    GameState.graphics.setColor(16777215);
                                    GameState.graphics.fillRect(0, 100, 240, 73);
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 32, 100, 100, 73, 176,
                                            309
                                    );
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 111, 100, 97, 73, 276, 309);
                                    // Step 4 paints the picture area white with an extra overlay
                                    // for 3 ticks and then clears the text.
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 32, 100, 131, 73, 176, 382);
                                    TextPanel.drawPagedText(GameState.graphics, "Kaka…", 16777215, 32, 184, 176, 80);
                                    if (FrameTimer.mainTimerElapsed(3)) {
                                        sceneStep = 5;
                                        TextPanel.reset(false);
                                    }
                                    break;
                                case 5:
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 32, 100, 100, 73, 176,
                                            309
                                    );
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 111, 100, 97, 73, 276, 309);
                                    if (Gfx.runFade(GameState.graphics, true, 2, 1)) {
                                        sceneStep = 6;
                                    }
                                    break;
                                case 6:
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 32, 100, 176, 73, 0, 84);
                                    // Steps 5 and 6 each fade out, first over the two figures and
                                    // then over a new picture, before the story text starts.
                                    if (Gfx.runFade(GameState.graphics, true, 0, 1)) {
                                        sceneStep = 7;
                                    }
                                    break;
                                case 7:
                                    // showText starts the story text. Splash slot 2, its
                                    // background in mode 16, is reloaded first if loading had
                                    // released it.
                                    StoryScript.showText(GameData.storyText[0]);
                                    if (splashImages[2] == null) {
                                        loadSlot(2, "/splash2.png");
                                    }

                                    // textReturnMode records where screen 16 returns after the
                                    // credits; see the case 16 branch.
                                    GameState.textReturnMode = 4;
                                    sceneStep = 8;
                                    break;
                                case 8:
                                    // The text is centred in the 176 by 73 picture area: x = 32 +
                                    // (176 - width) / 2 and y = 100 + (73 - fontHeight) / 2.
                                    TextPanel.drawPagedText(
                                            GameState.graphics, "10 Ngày sau…", 16777215, 32 +
                                                    (176 - Metrics.font.stringWidth("10 Ngày sau…") >> 1),
                                            100 + (73 - Metrics.fontHeight >> 1), 176, 80
                                    );
                                    // After 20 ticks the cutscene ends by running the story script
                                    // and freeing the shared data tables and images.
                                    if (FrameTimer.mainTimerElapsed(20)) {
                                        sceneStep = 0;
                                        TextPanel.reset(false);
                                        StoryScript.runScript();
                                        // Nulls the shared data tables before System.gc() so their
                                        // memory can be reclaimed before releaseImages(true).
                                        GameData.itemNames = null;
                                        GameData.itemDescriptions = null;
                                        GameData.inventory = null;
                                        GameData.stageNotes = null;
                                        GameData.questDefaults = null;
                                        GameData.questData = null;
                                        GameData.questText = null;
                                        System.gc();
                                        this.releaseImages(true);
                                    }
                                    break;
                                case 9:
                                    GameState.graphics.setColor(5177344);
                                    GameState.graphics.fillRect(0, 100, 240, 73);
                                    Gfx.drawImageClipped(GameState.graphics, storyImage, 115 + this.animStep, 100,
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
                                        sceneStep = 1;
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
                // Title menu. One choice is shown at a time between two animated arrows, and the
                // direction keys cycle menuChoice through 1-5.
                case 5:
                    Gfx.fillScreen(GameState.graphics, 16711680);
                    Gfx.resetClipRegion(GameState.graphics, 0, 0, 240, 320);
                    // splashImages[1] must be loaded here; loadSplashScreen and the intro's step
                    // 13 reload it before this mode is entered.
                    GameState.graphics.drawImage(splashImages[1], 0, 0, 20);
                    // arrowTick cycles 0-11, and (index / 3) % 3 gives offsets
                    // 0,0,0,1,1,1,2,2,2,0,0,0. The two arrows move in opposite directions.
                    Gfx.drawImageAt(GameState.graphics, splashImages[4], 180 - this.arrowTick / 3 % 3, 271);
                    Gfx.drawImageClippedMirrored(GameState.graphics, splashImages[4], 48 + this.arrowTick / 3 % 3,
                            271, 12, 17, 0, 0
                    );
                    ++this.arrowTick;
                    this.arrowTick %= 12;
                    // menuChoice must stay in 1-5 because it indexes mainMenuItems[menuChoice - 1]. The left
                    // and right handlers below wrap it at both ends.
                    TextPanel.drawOutlinedText(GameState.graphics, this.mainMenuItems[GameState.menuChoice - 1], -1,
                            267 + (26 - Metrics.fontHeight >> 1), 15597476, 6764371, 20
                    );
                    if (isKeyDown(49184)) {
                        switch (GameState.menuChoice) {
                            case 1:
                                // Start refreshes the save flags from the record stores before the
                                // slot screen (mode 18) draws them.
                                for (int i = 0; i < this.slotHasSave.length; ++i) {
                                    this.slotHasSave[i] = this.hasSave(i);
                                }

                                GameState.screenMode = 18;
                                break;
                            case 2:
                            case 3:
                            case 4: {
                                // optionsPage becomes menuChoice (2-4) for mode 11.
                                int choice = GameState.menuChoice + 1;
                                GameState.modeFrames = 0;
                                optionsPage = (byte) (choice - 1);
                                GameState.screenMode = 11;
                                break;
                            }
                            // Exit sets mode 0, which ends runLoop and destroys the application.
                            case 5:
                                GameState.screenMode = 0;
                        }

                        // modeFrames and slotDialogStep are reset for every confirmed choice,
                        // including exit (case 5).
                        GameState.modeFrames = 0;
                        slotDialogStep = 0;
                    }

                    // 5140 combines the up and left bits and 10560 the down and right bits, so
                    // either pair of directions moves the choice.
                    if (isKeyDown(5140)) {
                        --GameState.menuChoice;
                        if (GameState.menuChoice < 1) {
                            GameState.menuChoice = 5;
                        }
                    } else if (isKeyDown(10560)) {
                        ++GameState.menuChoice;
                        if (GameState.menuChoice > 5) {
                            GameState.menuChoice = 1;
                        }
                    }
                    break;
                case 6:
                    this.drawLoading();
                    break;
                // Play mode. fadeOutPending first finishes a fade and runs the script. Otherwise
                // the frame handles exactly one of these, in priority order: the end-of-game text,
                // the save prompt, the banner, queued messages, an NPC dialogue, or the normal
                // level update.
                case 7:
                    if (fadeOutPending) {
                        if (Gfx.runFade(GameState.graphics, true, 2, 1)) {
                            fadeOutPending = false;
                            StoryScript.runScript();
                        }
                        break;
                    } else {
                        // Reloads all splash slots after releasing images. The menu music opens
                        // only when soundEnabled is set.
                        if (GameState.prologueDone) {
                            this.releaseImages(true);
                            loadSlot(1, "/splash1.png");
                            loadSlot(4, "/splash4.png");
                            loadSlot(2, "/splash2.png");
                            loadSlot(6, "/splash6.png");
                            loadSlot(9, "/splash9.png");
                            if (GameState.soundEnabled) {
                                this.musicPlayer.play("menu", true, 1);
                            }

                            // After the final story text, the credits return to the title because
                            // textReturnMode is 5.
                            StoryScript.showText(GameData.storyText[1]);
                            GameState.textReturnMode = 5;
                            break;
                        } else {
                            if (savePromptOpen) {
                                // The level keeps drawing behind the prompt, but the story script
                                // does not advance. drawScene stops after the HUD bars because
                                // savePromptOpen is set, so the quick slots and soft keys are
                                // hidden.
                                TileMap.draw(GameState.mapX, GameState.mapY, GameState.graphics);
                                LevelRunner.run();
                                this.drawScene();
                                int choice;
                                // Saving costs 500 gold unless mapId is 101. Without enough
                                // gold nothing is saved and only a message is queued.
                                if (GameState.mapId == 101) {
                                    choice = this.drawConfirmBox("Lưu kết quả? ", "Chấp thuận", "Từ chối");
                                } else {
                                    choice = this.drawConfirmBox("Sử dụng 500 vàng để lưu lại ?",
                                            "Chấp thuận", "Từ chối"
                                    );
                                }

                                if (choice == 1) {
                                    if (GameState.mapId != 101) {
                                        if (GameData.gold >= 500) {
                                            GameData.gold -= 500;
                                            this.saveGame(saveSlot);
                                            addMessage("Đã lưu lại");
                                        } else {
                                            addMessage("Không đủ vàng");
                                        }
                                    } else {
                                        // On map 101 saving is free, and saving there completes
                                        // quest 15 when it is at status 2.
                                        this.saveGame(saveSlot);
                                        addMessage("Đã lưu lại");
                                        if (GameData.getQuestStatus(15) == 2) {
                                            GameData.setQuestStatus(15, 3);
                                            questBannerTick = 0;
                                        }
                                    }
                                    // Either answer closes the prompt. With no answer yet (0), it
                                    // stays open for the next frame.
                                    savePromptOpen = false;
                                } else if (choice == 2) {
                                    savePromptOpen = false;
                                }
                            } else if (questBannerTick < 30) {
                                // During the banner, every frame clears all key state and sets
                                // keyLockFrames to 3, so no key reaches the level until
                                // questBannerTick reaches 30.
                                resetCounters(3);
                                GameState.musicOn = false;
                                levelRunner.setActive(true);
                                TileMap.draw(GameState.mapX, GameState.mapY, GameState.graphics);
                                LevelRunner.run();
                                this.drawScene();
                                Gfx.drawImageAt(GameState.graphics, this.victoryImage, 21, 108);
                                ++questBannerTick;
                                // The banner that follows the clue notes (phase 1) moves the story
                                // on to phase 2 when it finishes.
                                if (questBannerTick == 30 && phase == 1) {
                                    phase = 2;
                                }
                            } else if (dialogOpen) {
                                TileMap.draw(GameState.mapX, GameState.mapY, GameState.graphics);
                                LevelRunner.run();
                                this.drawScene();

                                int c;
                                // Only the first queued line is shown. The loop breaks after
                                // drawing it, so c reaches the array's length only when every slot
                                // is empty.
                                for (c = 0; c < messageLines.length; ++c) {
                                    if (messageLines[c] != null) {
                                        Gfx.drawFramedRect(GameState.graphics, 0, 145, 240,
                                                30, 16756737, 16354824
                                        );
                                        Gfx.drawFramedRect(GameState.graphics, 3, 148, 234,
                                                24, 16354824, 9324073
                                        );
                                        // The box is 240 - screenScale wide and starts near x (6 +
                                        // screenScale) / 2. Its height is the number of whole
                                        // lines that fit in 24 pixels: fontHeight 12 gives 24, and
                                        // fontHeight 16 gives 16.
                                        TextPanel.drawPagedText(GameState.graphics,
                                                messageLines[c], 16777215, 240 - (238 - Metrics.screenScale) + 4 >> 1,
                                                148 + (24 - Metrics.fontHeight >> 1), 240 - Metrics.screenScale,
                                                Metrics.fontHeight * (24 / Metrics.fontHeight)
                                        );
                                        // Confirm first completes a page that is still typing,
                                        // then turns pages. On the last page it frees the slot, so
                                        // the next queued line shows on the following frame.
                                        if (isKeyDown(49184)) {
                                            if (TextPanel.isPageDone()) {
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
                            } else if (GameState.popupOpen) {
                                TileMap.draw(GameState.mapX, GameState.mapY, GameState.graphics);
                                LevelRunner.run();
                                this.drawScene();
                                if (GameState.popupOpen) {
                                    int color = 16777215;
                                    // The portrait is loaded lazily once per line. Advancing a line clears
                                    // it so the next line loads its own.
                                    if (!this.hasPortrait) {
                                        this.loadHeadImage();
                                    }

                                    if (this.hasPortrait) {
                                        if (this.portraitOnLeft) {
                                            Gfx.drawImageAt(GameState.graphics, this.portraitImage, 0,
                                                    261 - this.portraitImage.getHeight()
                                            );
                                        } else {
                                            Gfx.drawImageAt(GameState.graphics, this.portraitImage,
                                                    240 - this.portraitImage.getWidth(),
                                                    261 - this.portraitImage.getHeight()
                                            );
                                        }
                                    }

                                    Gfx.drawImageAt(GameState.graphics, dialogImage, 0, 260);
                                    // The line sits in the 60-pixel box at y 260, centred for two
                                    // text lines: with fontHeight 15 its top is at 260 + 15 = 275.
                                    TextPanel.drawPagedText(
                                            GameState.graphics, dialogLines[lineIndex], color, 10,
                                            320 + (60 - 2 * Metrics.fontHeight >> 1) - 60, 220,
                                            Metrics.fontHeight * 2
                                    );
                                    if (isKeyDown(49184) && TextPanel.advancePage()) {
                                        TextPanel.reset(false);
                                        ++lineIndex;
                                        this.portraitImage = null;
                                        this.hasPortrait = false;
                                        System.gc();
                                        // After the last line, pageKind selects what the
                                        // finished dialogue does with the quest in pageId.
                                        if (lineIndex >= dialogLines.length) {
                                            lineIndex = 0;
                                            GameState.popupOpen = false;
                                            dialogLines = null;
                                            // pageKind 0 holds stage notes, 1 a quest's opening
                                            // dialogue and 2 its completion text. The action runs
                                            // once, after dialogLines is cleared and popupOpen is
                                            // lowered.
                                            switch (pageKind) {
                                                case 0:
                                                    switch (pageId) {
                                                        // Reading note 11 makes quest 0 available at status
                                                        // 1.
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
                                                            // Each of the five clue notes, once read, is found.
                                                            notesFound[pageId - 13] = true;
                                                            for (int c = 0; c < 5; ++c) {
                                                                if (!notesFound[c]) {
                                                                    // Leaves the whole screenMode switch. The quest
                                                                    // completion below runs only when all five notesFound entries are
                                                                    // true. The key cleanup after the switch still runs.
                                                                    break frame;
                                                                }
                                                            }

                                                            // With all five notes found, the active quest is set
                                                            // to status 3, the banner restarts, the phase moves
                                                            // to 1, and the map selection returns to area 0.
                                                            GameData.setQuestStatus(GameData.activeQuest, 3);
                                                            questBannerTick = 0;
                                                            phase = 1;
                                                            areaIndex = 0;
                                                    }
                                                    break;
                                                case 1:
                                                    // A type-2 quest is accepted straight into status 3.
                                                    // Any other type goes to status 2, and type 1 also
                                                    // refreshes the quest state.
                                                    if (GameData.getQuestType(pageId) == 2) {
                                                        GameData.setQuestStatus(pageId, 3);
                                                    } else {
                                                        GameData.setQuestStatus(pageId, 2);
                                                        if (GameData.getQuestType(pageId) == 1) {
                                                            GameData.updateQuestState();
                                                        }
                                                    }

                                                    // Certain quest indices set one areaStates entry to
                                                    // 9 and announce the matching area name. Other
                                                    // indices do nothing extra.
                                                    if (pageId == 1) {
                                                        areaStates[1] = 9;
                                                        addMessage(new StringBuffer().
                                                                append("Tình trang mới  ").
                                                                append(mapNames[1]).toString()
                                                        );
                                                    } else if (pageId == 13) {
                                                        areaStates[6] = 9;
                                                        addMessage(new StringBuffer().
                                                                append("Tình trang mới  ").
                                                                append(mapNames[6]).toString()
                                                        );
                                                    } else if (pageId == 20) {
                                                        areaStates[10] = 9;
                                                        addMessage(new StringBuffer().
                                                                append("Tình trang mới  ").
                                                                append(mapNames[10]).toString()
                                                        );
                                                    } else if (pageId == 23) {
                                                        areaStates[26] = 9;
                                                        addMessage(new StringBuffer().
                                                                append("Tình trang mới  ").
                                                                append(mapNames[26]).toString()
                                                        );
                                                    } else if (pageId == 24) {
                                                        areaStates[17] = 9;
                                                        addMessage(new StringBuffer().
                                                                append("Tình trang mới  ").
                                                                append(mapNames[17]).toString()
                                                        );
                                                    } else if (pageId == 25) {
                                                        areaStates[25] = 9;
                                                        addMessage(new StringBuffer().
                                                                append("Tình trang mới  ").
                                                                append(mapNames[25]).toString()
                                                        );
                                                    } else if (pageId == 26) {
                                                        areaStates[14] = 9;
                                                        addMessage(new StringBuffer().
                                                                append("Tình trang mới  ").
                                                                append(mapNames[14]).toString()
                                                        );
                                                    } else if (pageId == 27) {
                                                        areaStates[15] = 9;
                                                        addMessage(new StringBuffer().
                                                                append("Tình trang mới  ").
                                                                append(mapNames[15]).toString()
                                                        );
                                                    } else if (pageId == 28) {
                                                        areaStates[16] = 9;
                                                        addMessage(new StringBuffer().
                                                                append("Tình trang mới  ").
                                                                append(mapNames[16]).toString()
                                                        );
                                                    }
                                                    break;
                                                case 2:
                                                    // Completion sets status 4 and settles the quest.
                                                    // Then the item, gold and experience rewards are
                                                    // given, and gold and experience are each announced
                                                    // with a queued message when positive.
                                                    GameData.setQuestStatus(pageId, 4);
                                                    GameData.settleQuest(pageId);
                                                    GameData.addItem(GameData.
                                                                    getRewardItemId(pageId),
                                                            GameData.getRewardItemCount(pageId)
                                                    );
                                                    if (GameData.getRewardGold(pageId) > 0) {
                                                        GameData.addGold(GameData.
                                                                getRewardGold(pageId));
                                                        addMessage(new StringBuffer().
                                                                append("Nhận được").
                                                                append(GameData.
                                                                        getRewardGold(pageId)).
                                                                append("Vàng").toString()
                                                        );
                                                    }

                                                    if (GameData.getRewardExp(pageId) > 0) {
                                                        GameData.addExperience(GameData.
                                                                getRewardExp(pageId));
                                                        addMessage(new StringBuffer().
                                                                append("Nhận được").
                                                                append(GameData.
                                                                        getRewardExp(pageId)).
                                                                append("Ngũ Viên").toString()
                                                        );
                                                    }

                                                    // A main quest chains to the next one. The next
                                                    // quest becomes active at status 1 and, since
                                                    // popupOpen was just cleared, openDialogue opens its
                                                    // dialogue at once. Its side quest, if there is one,
                                                    // also becomes available.
                                                    if (GameData.isMainQuest(pageId)) {
                                                        GameData.activeQuest = GameData.
                                                                getNextQuest(pageId);
                                                        GameData.setQuestStatus(GameData.activeQuest, 1);
                                                        GameData.shiftQuestTarget(GameData.activeQuest);
                                                        openDialogue(GameData.activeQuest, 1);
                                                        if (GameData.getSideQuest(pageId) > 0) {
                                                            GameData.setQuestStatus(
                                                                    GameData.getSideQuest(pageId), 1
                                                            );
                                                        }
                                                    } else if (GameData.getNextQuest(pageId) > 0) {
                                                        GameData.setQuestStatus(
                                                                GameData.getNextQuest(pageId), 1
                                                        );
                                                    }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // The quest chosen in screen 24 opens its dialogue: to take it at
                                // status 1, to hand it in at status 3.
                                if (questChosen) {
                                    questChosen = false;
                                    openDialogue(chosenQuestId, GameData.getQuestStatus(chosenQuestId) == 1 ? 1 : 2);
                                }
                                // Normal play: the story script and the pending story run first.
                                // Either may switch screenMode, which is why the level update
                                // below checks for mode 7 again.
                                StoryScript.runScript();
                                levelRunner.setActive(true);
                                StoryScript.flushPendingStory();
                                // While sprite 0 is of kind 4, 3, 38 or 39 with status 0, the map
                                // is replaced by a black screen showing a strip of heroImages[4]
                                // or heroImages[3] at y 80.
                                if (GameState.sprites[0].kind == 4 && GameState.sprites[0].status == 0) {
                                    Gfx.fillScreen(GameState.graphics, 0);
                                    Gfx.drawImageClipped(GameState.graphics, heroImages[4], 0, 80, 127, 26, 0,
                                            198
                                    );
                                } else if (GameState.sprites[0].kind == 3 && GameState.sprites[0].status == 0) {
                                    Gfx.fillScreen(GameState.graphics, 0);
                                    Gfx.drawImageClipped(GameState.graphics, heroImages[3], 0, 80, 100, 25, 0,
                                            84
                                    );
                                } else if (GameState.sprites[0].kind == 38 && GameState.sprites[0].status == 0) {
                                    Gfx.fillScreen(GameState.graphics, 0);
                                    Gfx.drawImageClipped(GameState.graphics, heroImages[4], 0, 80, 107, 26, 0,
                                            145
                                    );
                                } else if (GameState.sprites[0].kind == 39 && GameState.sprites[0].status == 0) {
                                    Gfx.fillScreen(GameState.graphics, 0);
                                    Gfx.drawImageClipped(GameState.graphics, heroImages[4], 0, 80, 109, 29, 0,
                                            190
                                    );
                                } else {
                                    TileMap.draw(GameState.mapX, GameState.mapY, GameState.graphics);
                                }

                                if (GameState.screenMode == 7) {
                                    LevelRunner.run();
                                    if (bossHealth > 0) {
                                        Gfx.drawImageAt(GameState.graphics, bossHealthBarImage, 59, 289);
                                        GameState.graphics.setColor(16711680);
                                        // Multiplies before dividing so the integer bar keeps its
                                        // precision. Value 30 with cost 120 gives a 25-pixel bar.
                                        // getExpCost(bossLevel) must not be 0.
                                        GameState.graphics.fillRect(
                                                70, 293, 100 * bossHealth /
                                                        GameData.getExpCost(bossLevel), 3
                                        );
                                    }

                                    // The area name is drawn at y (320 - fontHeight) / 2 for as
                                    // long as labelTimer runs, except on maps 1 and 2.
                                    if (this.labelTimer > 0) {
                                        --this.labelTimer;
                                        if (GameState.mapId != 1 && GameState.mapId != 2) {
                                            String name = new StringBuffer().append(mapNames[areaIndex]).
                                                    append("").toString();
                                            TextPanel.drawOutlinedText(
                                                    GameState.graphics, name, -1, 320 - Metrics.fontHeight >> 1,
                                                    0, 16777215, 20
                                            );
                                        }
                                    }

                                    this.drawDigits();
                                    // On maps 1 and 2 four bubble layers bob. bobOffset climbs to
                                    // 20 and falls back to 0, one pixel a frame, and the layers
                                    // use the full or half offset in opposite directions.
                                    if (GameState.mapId == 1 || GameState.mapId == 2) {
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
                                    // flashTimer counts frames. Values 1-3 draw the first overlay,
                                    // 4-6 the second, and 10-21 bursts of the third in four groups
                                    // of three frames. Any other value ends the sequence, so
                                    // startFlash(1) plays 6 frames, startFlash(10) plays 12, and
                                    // codes 7-9 end at once.
                                    if (flashTimer != 0) {
                                        if (flashTimer <= 3) {
                                            Gfx.drawImageAt(GameState.graphics, this.flashImages[0], 0, 0);
                                            ++flashTimer;
                                        } else if (flashTimer <= 6) {
                                            Gfx.drawImageAt(GameState.graphics, this.flashImages[1], 0, 0);
                                            ++flashTimer;
                                        } else if (flashTimer >= 10 && flashTimer <= 12) {
                                            Gfx.drawImageAt(GameState.graphics, this.flashImages[2], 0, 118);
                                            Gfx.drawImageAt(GameState.graphics, this.flashImages[2], 57, 208);
                                            ++flashTimer;
                                        } else if (flashTimer >= 13 && flashTimer <= 15) {
                                            Gfx.drawImageAt(GameState.graphics, this.flashImages[2], 90, 118);
                                            Gfx.drawImageAt(GameState.graphics, this.flashImages[2], 157, 208);
                                            Gfx.drawImageAt(GameState.graphics, this.flashImages[2], -100, 208);
                                            ++flashTimer;
                                        } else if (flashTimer >= 16 && flashTimer <= 18) {
                                            Gfx.drawImageAt(GameState.graphics, this.flashImages[2], 57, 118);
                                            Gfx.drawImageAt(GameState.graphics, this.flashImages[2], 0, 208);
                                            ++flashTimer;
                                        } else if (flashTimer >= 19 && flashTimer <= 21) {
                                            Gfx.drawImageAt(GameState.graphics, this.flashImages[2], -100, 118);
                                            Gfx.drawImageAt(GameState.graphics, this.flashImages[2], 157, 118);
                                            Gfx.drawImageAt(GameState.graphics, this.flashImages[2], 30, 208);
                                            ++flashTimer;
                                        } else {
                                            flashTimer = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 8:
                    // Sound prompt. Step 0 only lets one frame pass, and step 1 waits for a soft
                    // key.
                    switch (this.soundPromptStep) {
                        case 0:
                            this.soundPromptStep = 1;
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
                            // The -6 soft key (0x8000) turns sound on and plays the cg track once,
                            // and the -7 soft key (0x10000) turns sound off. Both go on to the
                            // loading screen (mode 6) with the step reset for next time.
                            if ((GameState.keysPressed & 0x8000) != 0) {
                                GameState.screenMode = 6;
                                this.musicPlayer.play("cg", false, 1);
                                GameState.soundEnabled = true;
                                this.soundPromptStep = 0;
                            } else if ((GameState.keysPressed & 0x10000) != 0) {
                                GameState.screenMode = 6;
                                GameState.soundEnabled = false;
                                this.soundPromptStep = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 9:
                    this.updateSystemMenu();
                    break;
                case 11:
                    this.drawOptionsMenu();
                    break;
                case 16:
                    // A story's text in play finds the splash released with the level's loading.
                    if (splashImages[2] == null) {
                        loadSlot(2, "/splash2.png");
                    }
                    Gfx.drawImageAt(GameState.graphics, splashImages[2], 0, 0);
                    if (TextPanel.scrollCredits(GameState.graphics)) {
                        // Credits return to the mode stored in textReturnMode, which is set to 4 or
                        // 5 before the credits start.
                        GameState.screenMode = GameState.textReturnMode;
                    } else if (isKeyDown(65536)) {
                        // The -7 soft key starts the fade that ends the text early.
                        TextPanel.beginFadeOut();
                    }
                    break;
                case 17:
                    this.updateStatusMenu();
                    break;
                case 18:
                    this.drawSaveLoad();
                    break;
                case 19:
                    this.updateNpcMenu();
                    break;
                case 20:
                    this.updateNpcItemMenu();
                    break;
                case 22:
                    this.drawMapSelect();
                    break;
                case 24:
                    this.updateQuestMenu();
                    break;
                case 25:
                    this.updateSkillMenu();
                    break;
                case 26:
                    this.updateSaveMenu();
                    break;
                case 27:
                    this.updateMonkMenu();
                    break;
                case 90:
                    this.drawExitDialog();
                    break;
                // Confirmation screen for returning to the title.
                case 91:
                    Gfx.fillScreen(GameState.graphics, 0);
                    TextPanel.drawOutlinedText(GameState.graphics, "确认返回？", -1, 160, 16777215, 0, 0);
                    TextPanel.drawSoftKeys(GameState.graphics, "是", "否");
                    // Confirm reloads the splash screen; the other key returns to mode 9 with
                    // modeFrames reset.
                    if (isKeyDown(32768)) {
                        this.loadSplashScreen();
                        System.gc();
                    } else if (isKeyDown(65536)) {
                        GameState.modeFrames = 0;
                        GameState.screenMode = 9;
                        System.gc();
                    }
            }

            // When keysHandled is set, keysDown is cleared, so a held key must be released and
            // pressed again to register. keysHandled itself is reset every frame.
            if (GameState.keysHandled != 0) {
                GameState.keysDown = 0;
            }

            GameState.keysHandled = 0;
            GameState.graphics = null;
        } catch (Exception ex) {
            // An exception aborts the rest of the frame and is only printed. The key cleanup above
            // is then skipped for that frame.
            ex.printStackTrace();
        }

    }
    /**
     * Static actor manager. The level loader prepares it and draws the actors through it while the
     * screen fades in.
     */
    private static LevelActors levelActors = new LevelActors();
    private static boolean saveRequested = false;
    /**
     * State of updateLevelLoad: 0 reset, 1 preload, 2 load, 6 fade out, 7 fade in, 8 start play.
     */
    private int loadState;
    /**
     * Width of each black strip in drawFade, from 0 to 16 pixels.
     */
    private int fadeWidth;
    private String storeName;
    private String[] monkMenuRows;
    private String[] saveMenuRows;
    private String[] skillMenuRows;
    /**
     * Story progress, written to and read back from the save record.
     */
    static int storyStage;
    private static boolean stageFlag;
    private boolean freshStart;
    private static int selectedEntry;

    // Draws 15 vertical black strips; direction 1 widens them, any other value narrows them.
    private void drawFade(int columns, int direction) {
        graphics.setColor(0);
        Gfx.resetClipRegion(graphics, 0, 0, 240, 320);
        // Each call changes the width by one pixel. Widening past 16 covers the screen, because
        // the strips start 16 pixels apart, and moves the loader to state 7; narrowing below 0
        // moves it to state 8. The transition frame returns before drawing.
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
        // Fifteen strips at x = 0, 16, ..., 224 span the full 240-pixel width once fadeWidth
        // reaches 16.
        for(int i = 0; i < 15; i++) {
            graphics.fillRect(i << 4, 0, fadeWidth, 320);
        }
    }

    // Level loading steps: reset, wait for preloading, load the level, fade, draw, start.
    private void updateLevelLoad() {
        switch(loadState) {
            // State 0 resets per-level play state: the script, cursor and selection, the
            // hidden-level flag, the banner, the flash, the digit overlay and the boss gauge.
            case 0:
                musicPlayer.stop();
                frameCount = 0;
                controlsBlocked = false;
                storyScript = null;
                GameState.storyIndex = 0;
                scriptRunning = false;
                cursor = 0;
                selectedEntry = -1;
                freshStart = true;
                stageFlag = false;
                TileMap.levelHidden = false;
                musicOn = true;
                GameData.useAltFormula = false;
                // 30 is the finished value of the banner counter, so a new level starts without
                // the banner.
                GameScreen.questBannerTick = 30;
                // flashTimer is cleared here so that startFlash accepts a new code after each
                // level load.
                flashTimer = 0;
                // A negative value hides the digit overlay, and a zero boss value keeps the boss
                // bar from drawing.
                setDigits(-1, -1);
                setBossGauge(0, 0);
                TextPanel.reset(false);
                LevelActors.setMode(0);
                // A zero modeFrames is raised to 1 for the duration of the load. Step 8 clears
                // it again.
                if(modeFrames == 0) {
                    modeFrames = 1;
                }
                loadState = 1;
                break;

            case 1:
                Gfx.fillScreen(graphics, 0);
                TextPanel.drawOutlinedText(graphics, "\u0110ang t\u1ea3i\u2026", -1, 275, 0xffffff, 0, 20);
                // The preloader is advanced by 20 each frame while the loader's text is shown,
                // until it reports done.
                if(Preloader.advance(20)) {
                    loadState = 2;
                }
                break;

            case 2:
                // Old images are released before the new level's images are loaded. The script and
                // map are then read for the same mapId, and the players are placed
                // afterwards.
                releaseImages(true);
                loadLevelImages(mapId);
                StoryScript.loadScript(mapId);
                StoryScript.loadMap(mapId);
                levelActors.prepare();
                resetPartyPose();
                // The loader jumps straight to state 6, which darkens the screen with drawFade
                // before the level is shown.
                loadState = 6;
                break;

            case 6:
                drawFade(15, 1);
                break;

            case 7:
                // State 7 draws the freshly loaded level on each frame while the strips narrow,
                // revealing it; levelActors.update(false) runs on each of these frames.
                levelActors.update(false);
                TileMap.draw(mapX, mapY, graphics);
                LevelActors.drawAll();
                drawScene();
                drawFade(15, 2);
                break;

            case 8:
                loadState = 0;
                modeFrames = 0;
                // State 8 starts play: menu music on map 101 and gate music elsewhere when sound
                // is on, the next tip, and mode 7. It also starts the opening that belongs to the
                // map: story 1 on map 1, story 5 on 306 before quest 22 reaches 3, note 11 on 101
                // while quest 0 is untaken, story 6 on 1101 before quest 25 reaches 3, and story 7
                // on 1104.
                if(GameState.soundEnabled) {
                    if(mapId == 101) {
                        musicPlayer.play("menu", true, 1);
                    } else {
                        musicPlayer.play("gate", true, 1);
                    }
                }
                tipCursor++;
                tipCursor %= tipTexts.length;
                screenMode = 7;
                if(mapId == 1) {
                    StoryScript.loadStory(1);
                } else {
                    if(mapId == 306) {
                        if(GameData.getQuestStatus(22) < 3) {
                            StoryScript.loadStory(5);
                        }
                    } else if(mapId == 101) {
                        if(GameData.getQuestStatus(0) == 0) {
                            openDialogue(11, 0);
                        }
                    } else if(mapId == 1101) {
                        if(GameData.getQuestStatus(25) < 3) {
                            StoryScript.loadStory(6);
                        }
                    } else if(mapId == 1104) {
                        StoryScript.loadStory(7);
                    }
                }
                break;
        }
    }

    /**
     * Called when the canvas is hidden. The music stops, runLoop stops painting frames, and its
     * frame wait is skipped until resumeOnShow clears both flags.
     */
    public static void pauseOnHide() {
        StoryScript.stopMusic();
        canvasHidden = true;
        paused = true;
    }

    /**
     * Returning during play opens the system menu and calls resetCounters(2), unless a purchase is
     * in progress. In the status menu (mode 17), the map's music resumes when sound is on.
     */
    public final void resumeOnShow() {
        paused = false;
        canvasHidden = false;
        if(screenMode == 7 && !PurchaseManager.active) {
            openSystemMenu();
            resetCounters(2);
        } else if(screenMode == 17 && GameState.soundEnabled) {
            if(mapId == 101) {
                StoryScript.playMusic("menu", true, 1);
            } else {
                StoryScript.playMusic("gate", true, 1);
            }
        }
    }

    // map key code to bitmask
    public static int keyMask(int code) {
        // Each negative code shares a bit with a digit, so either key triggers the same action: -1
        // with '2' (0x404), -2 with '8' (0x900), -3 with '4' (0x1010), -4 with '6' (0x2040) and -5
        // with '5' (0x4020). Digits map to 1 << (code - 48), so '7' (55) gives 0x80. '*' gets
        // 0x40000 and '#' 0x80000, the soft keys -6 and -7 get 0x8000 and 0x10000, and any other
        // code gets 0.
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
     * Tests against keysPressed, so any bit of a combined mask is enough.
     */
    public static boolean isKeyDown(int mask) {
        // keysPressed only holds new presses, so holding a key reports true only on the frame it
        // went down. 49184 (0xC020), the usual confirm mask, matches the -6 soft key, -5 and '5'.
        if((keysPressed & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false while health is negative, while a popup is open or while controlsBlocked is set.
     * A false argument tests keysLast, a true argument tests keysPressed. The mask 0x4020 matches
     * both the key -5 bit and '5'.
     */
    static boolean isActionPressed(boolean newPressOnly) {
        if(GameData.health >= 0 && !popupOpen && !controlsBlocked) {
            int keys = !newPressOnly ? keysLast : keysPressed;
            if((keys & 0x4020) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gated in the same way as isActionPressed. 0x900 matches -2 and '8'.
     */
    static boolean isDownPressed(boolean newPressOnly) {
        if(GameData.health >= 0 && !popupOpen && !controlsBlocked) {
            int keys = !newPressOnly ? keysLast : keysPressed;
            if((keys & 0x900) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gated like isActionPressed. 0x404 matches -1 and '2'.
     */
    static boolean isUpPressed(boolean newPressOnly) {
        if(GameData.health >= 0 && !popupOpen && !controlsBlocked) {
            int keys = !newPressOnly ? keysLast : keysPressed;
            if((keys & 0x404) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gated like isActionPressed. 0x1010 matches -3 and '4'.
     */
    static boolean isLeftPressed(boolean newPressOnly) {
        if(GameData.health >= 0 && !popupOpen && !controlsBlocked) {
            int keys = !newPressOnly ? keysLast : keysPressed;
            if((keys & 0x1010) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gated like isActionPressed. 0x2040 matches -4 and '6'.
     */
    static boolean isRightPressed(boolean newPressOnly) {
        if(GameData.health >= 0 && !popupOpen && !controlsBlocked) {
            int keys = !newPressOnly ? keysLast : keysPressed;
            if((keys & 0x2040) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 0x3050 is the union of the left and right masks, so either direction reports true.
     */
    static boolean isLeftOrRightPressed(boolean newPressOnly) {
        if(GameData.health >= 0 && !popupOpen && !controlsBlocked) {
            int keys = !newPressOnly ? keysLast : keysPressed;
            if((keys & 0x3050) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * This tests the held state in keysLast, whatever the argument, so it stays true for as long
     * as '1' is held.
     */
    static boolean isKey1Pressed(boolean newPressOnly) {
        if(GameData.health >= 0 && !popupOpen && !controlsBlocked) {
            if((keysLast & 2) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * This tests the held '3' bit (8) in keysLast, whatever the argument.
     */
    static boolean isKey3Pressed(boolean newPressOnly) {
        if(GameData.health >= 0 && !popupOpen && !controlsBlocked) {
            if((keysLast & 8) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * This tests the held '7' bit (0x80) in keysLast, whatever the argument.
     */
    static boolean isKey7Pressed(boolean newPressOnly) {
        if(GameData.health >= 0 && !popupOpen && !controlsBlocked) {
            if((keysLast & 0x80) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * This tests the held '9' bit (0x200) in keysLast, whatever the argument.
     */
    static boolean isKey9Pressed(boolean newPressOnly) {
        if(GameData.health >= 0 && !popupOpen && !controlsBlocked) {
            if((keysLast & 0x200) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The argument is ignored; only keysPressed is tested.
     */
    static boolean isKey0Pressed(boolean newPressOnly) {
        if(GameData.health >= 0 && !popupOpen && !controlsBlocked) {
            if((keysPressed & 1) != 0) {
                return true;
            }
        }
        return false;
    }

    // save game to RMS slot
    private void saveGame(int slot) {
        // The record is written in a fixed order that loadGame reads back field by field, so a
        // field added here must be added at the same position there. Array lengths are not stored,
        // so both sides rely on GameData's arrays having the same lengths when saving and loading.
        byte buf[] = null;
        try {
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream dos = new java.io.DataOutputStream(baos);
            dos.writeInt(mapId);
            dos.writeInt(GameData.level);
            dos.writeInt(GameData.health);
            dos.writeInt(GameData.mana);
            dos.writeInt(GameData.experience);
            for (int i = 0; i < GameData.equipSlots.length; i++) {
                dos.writeInt(GameData.equipSlots[i]);
            }
            for (int i = 0; i < areaStates.length; i++) {
                dos.writeByte(areaStates[i]);
            }
            for (int i = 0; i < GameData.skillLevels.length; i++) {
                dos.writeByte(GameData.skillLevels[i]);
            }
            // Only the first four ints of each eight-int quest entry are stored: with 16 entries,
            // that is indexes 0-3 and 8-11. The other four come from the defaults that
            // loadResources copies in before a load.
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
            // The hero's position is written here. loadGame reads these two ints back and discards
            // them.
            dos.writeInt(sprites[0].posX);
            dos.writeInt(sprites[0].posY);
            dos.writeInt(GameData.starKeyItem);
            dos.writeInt(GameData.hashKeyItem);
            dos.writeInt(GameData.gold);
            dos.writeInt(storyStage);
            for (int i = 0; i < GameData.statAllocations.length; i++) {
                dos.writeInt(GameData.statAllocations[i]);
            }
            for (int i = 0; i < notesFound.length; i++) {
                dos.writeBoolean(notesFound[i]);
            }
            dos.writeInt(GameData.reserveHp);
            dos.writeInt(GameData.reserveMp);
            dos.writeInt(GameData.statPoints);
            buf = baos.toByteArray();
            baos.close();
            dos.close();
        } catch (Exception e) {}
        // If serialization threw, buf is still null, so buf.length throws inside this try. Nothing
        // is then stored and the failure stays silent.
        try {
            // There is one record store per slot, named recordName + slot. The first save adds
            // record 1 and later saves overwrite it, so each store holds at most one record.
            javax.microedition.rms.RecordStore rs
                = javax.microedition.rms.RecordStore.openRecordStore(recordName + slot, true);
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
        // Opening with create set to true makes an empty store for a slot that has none. Only a
        // store holding a record counts as a save, and any failure reports no save.
        javax.microedition.rms.RecordStore rs = null;
        try {
            rs = javax.microedition.rms.RecordStore.openRecordStore(recordName + slot, true);
            if (rs.getNumRecords() > 0) {
                rs.closeRecordStore();
                return true;
            }
            rs.closeRecordStore();
        } catch (Exception e) {}
        return false;
    }

    /**
     * Reads the record that saveGame wrote. GameData's arrays (equipSlots, skillLevels, questData,
     * inventory, statAllocations) must already exist with the saved lengths, which is why callers
     * run loadResources first. Returns false when the slot is empty or anything fails. A failure
     * part way through leaves the fields read so far overwritten.
     */
    private boolean loadGame(int slot) {
        javax.microedition.rms.RecordStore rs = null;
        try {
            rs = javax.microedition.rms.RecordStore.openRecordStore(recordName + slot, true);
            if (rs.getNumRecords() > 0) {
                byte buf[] = rs.getRecord(1);
                java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(buf);
                java.io.DataInputStream dis = new java.io.DataInputStream(bais);
                mapId = dis.readInt();
                GameData.level = dis.readInt();
                GameData.health = dis.readInt();
                GameData.mana = dis.readInt();
                GameData.experience = dis.readInt();
                for (int i = 0; i < GameData.equipSlots.length; i++) {
                    GameData.equipSlots[i] = dis.readInt();
                }
                for (int i = 0; i < areaStates.length; i++) {
                    areaStates[i] = dis.readByte();
                }
                for (int i = 0; i < GameData.skillLevels.length; i++) {
                    GameData.skillLevels[i] = dis.readByte();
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
                // The saved hero position is skipped so that the reads stay aligned with the
                // layout.
                dis.readInt();
                dis.readInt();
                GameData.starKeyItem = dis.readInt();
                GameData.hashKeyItem = dis.readInt();
                GameData.gold = dis.readInt();
                storyStage = dis.readInt();
                for (int i = 0; i < GameData.statAllocations.length; i++) {
                    GameData.statAllocations[i] = dis.readInt();
                }
                for (int i = 0; i < notesFound.length; i++) {
                    notesFound[i] = dis.readBoolean();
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
     * Returns the next byte as 0-255, or -1 at the end of the stream or on an exception.
     */
    static int readByte(java.io.InputStream is) {
        try {
            return is.read();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Reads a big-endian unsigned 16-bit value, correcting Java's signed bytes. Bytes 0x01, 0xF0
     * give 256 - 16 + 256 = 496, that is 0x01F0.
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
     * It returns 0 if anything throws, which leaves animations partly filled.
     */
    private int loadAnimations() {
        java.io.InputStream f; int count; int total;
        try {
            f = getClass().getResourceAsStream("/a.bin");
            // The first short of /a.bin is the animation count, and the animations follow back to
            // back in readAnimation's layout.
            count = ResourceLoader.readShort(f);
            total = 2;
            animations = new Animation[count];
            for (int i = 0; i < count; i++) {
                Animation eff = new Animation();
                animations[i] = eff;
                total += readAnimation(f, eff);
            }
            f.close();
        } catch (Exception e) {
            System.out.println("Anim_err");
            return 0;
        }
        return total;
    }

    // read animation from bin stream
    private int readAnimation(java.io.InputStream f, Animation anim) {
        anim.id = ResourceLoader.readShort(f);
        int byteCount = 0;
        int nImg = ResourceLoader.readShort(f);
        byteCount += 4;
        anim.images = new byte[nImg * 4];
        byteCount += ResourceLoader.readBytes(f, anim.images, 0, nImg * 4);
        int nCluster = ResourceLoader.readShort(f);
        byteCount += 2;
        anim.clusterBounds = new byte[nCluster * 8];
        anim.clusters = new byte[nCluster][];
        for (int i = 0; i < nCluster; i++) {
            // The first byte of each cluster header is read and discarded.
            readByte(f);
            int partCount = readByte(f);
            byteCount += 2;
            anim.clusters[i] = new byte[partCount * 4];
            byteCount += ResourceLoader.readBytes(f, anim.clusters[i], 0, partCount * 4);
            byteCount += ResourceLoader.readBytes(f, anim.clusterBounds, i * 8, 8);
        }
        int nRender = ResourceLoader.readShort(f);
        byteCount += 2;
        anim.renderLengths = new byte[nRender];
        anim.renders = new byte[nRender][];
        anim.renderFlags = new byte[nRender];
        anim.renderParams = new short[nRender * 4];
        for (int i = 0; i < nRender; i++) {
            // Each render block starts with its byte size and entry count. The entries are two
            // bytes each and are followed by a flag byte and the parameter shorts.
            int blockSize = readByte(f);
            int entryCount = readByte(f);
            byteCount += 2;
            anim.renderLengths[i] = (byte)entryCount;
            anim.renders[i] = new byte[entryCount * 2];
            byteCount += ResourceLoader.readBytes(f, anim.renders[i], 0, entryCount * 2);
            anim.renderFlags[i] = (byte)readByte(f);
            byteCount += 1;
            // blockSize appears to be the byte length of the render block. Taking away the
            // entryCount byte, the entryCount * 2 entry bytes and the flag byte leaves the parameter
            // bytes, read as shorts. For example, blockSize 9 and entryCount 2 give
            // (9 - 1 - 4 - 1) / 2 = 1 parameter.
            int paramCount = (blockSize - 1 - entryCount * 2 - 1) / 2;
            for (int j = 0; j < paramCount; j++) {
                // Parameters go into four fixed slots per render, so paramCount must not exceed 4.
                // A larger count would write into the next render's slots or past the array's end.
                anim.renderParams[i * 4 + j] = (short)ResourceLoader.readShort(f);
                byteCount += 2;
            }
        }
        return byteCount;
    }

    /**
     * Only the first code is kept. Later calls are ignored until flashTimer returns to 0, which
     * happens on the next level load.
     */
    public static void startFlash(int code) {
        if (flashTimer == 0) flashTimer = code;
    }

    /**
     * The three-row form inserts an extra row at index 1, used when withQuest is true.
     * updateMonkMenu relies on the length being 2 or 3 to tell the forms apart.
     */
    public final void openMonkMenu(boolean withQuest) {
        if (withQuest) {
            monkMenuRows = new String[3];
            monkMenuRows[0] = "Th\u1ee7 l\u0129nh V\u00f5 T\u0103ng";
            monkMenuRows[1] = "   Nhi\u1ec7m v\u1ee5  ";
            monkMenuRows[2] = "\u0110\u1ecba b\u00e0n V\u00f5 T\u0103ng";
        } else {
            monkMenuRows = new String[2];
            monkMenuRows[0] = "Th\u1ee7 l\u0129nh V\u00f5 T\u0103ng";
            monkMenuRows[1] = "\u0110\u1ecba b\u00e0n V\u00f5 T\u0103ng";
        }
        // The menu replaces the level on screen. levelHidden stops drawScene, and loadImages,
        // which releases the level images first, loads the menu art.
        TextPanel.reset(false);
        loadImages();
        menuTop = 0;
        TileMap.levelHidden = true;
        screenMode = 27;
    }

    // skill menu logic
    private void updateMonkMenu() {
        // drawChoiceDialog draws the rows after the title, so menuCursor 0 is the first row under
        // it. menuCursor is shared with updateSaveMenu, and each exit resets it to 0.
        drawChoiceDialog(monkMenuRows, menuCursor, true, true);
        if (isKeyDown(49184)) {
            // With the quest row present, cursor 0 opens the quests of NPC 14. Any other choice,
            // including the only row of the short form, starts map 701.
            if (monkMenuRows.length == 3 && menuCursor == 0) {
                TextPanel.reset(false);
                openQuestMenu(14);
            } else {
                StoryScript.startMap(701);
            }
        } else if (isKeyDown(65536)) {
            // Leaving restores the level state: images are reloaded for mapId, every
            // animation is reset, and the players are repositioned before returning to screen mode
            // 7.
            monkMenuRows = null;
            menuCursor = 0;
            TextPanel.reset(false);
            releaseImages(false);
            loadLevelImages(mapId);
            for (int i = 0; i < animations.length; i++) {
                animations[i].reset();
            }
            resetPartyPose();
            TileMap.levelHidden = false;
            screenMode = 7;
        } else if (isKeyDown(5140)) {
            // The cursor wraps within 0 to length - 2, which is the number of rows minus one.
            menuCursor--;
            if (menuCursor < 0) menuCursor = monkMenuRows.length - 2;
        } else if (isKeyDown(10560)) {
            menuCursor++;
            if (menuCursor > monkMenuRows.length - 2) menuCursor = 0;
        }
    }

    // open save menu
    public final void openSaveMenu(boolean withQuest) {
        // Same layout as openMonkMenu: with a quest, the quest row comes first. This menu uses
        // screen mode 26.
        if (withQuest) {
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
        TileMap.levelHidden = true;
        screenMode = 26;
    }

    // save menu logic
    private void updateSaveMenu() {
        drawChoiceDialog(saveMenuRows, menuCursor, true, true);
        if (isKeyDown(49184)) {
            // With the quest row, cursor 0 opens the quests of NPC 16.
            if (saveMenuRows.length == 3 && menuCursor == 0) {
                TextPanel.reset(false);
                openQuestMenu(16);
            } else {
                // This only sets savePromptOpen; saveGame is not called here. The menu then closes
                // the same way as backing out.
                savePromptOpen = true;
                saveMenuRows = null;
                menuCursor = 0;
                TextPanel.reset(false);
                releaseImages(false);
                loadLevelImages(mapId);
                for (int i = 0; i < animations.length; i++) {
                    animations[i].reset();
                }
                resetPartyPose();
                TileMap.levelHidden = false;
                screenMode = 7;
            }
        } else if (isKeyDown(65536)) {
            saveMenuRows = null;
            menuCursor = 0;
            TextPanel.reset(false);
            releaseImages(false);
            loadLevelImages(mapId);
            for (int i = 0; i < animations.length; i++) {
                animations[i].reset();
            }
            resetPartyPose();
            TileMap.levelHidden = false;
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
    public final void openSkillMenu(boolean withQuest) {
        // Same two layouts as the other NPC menus, opening mode 25.
        if (withQuest) {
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
        TileMap.levelHidden = true;
        screenMode = 25;
    }
    /**
     * Layout of the list panel in the skill screens.
     */
    private static final int PANEL_X = 12;
    private static final int PANEL_Y = 56;
    private static final int PANEL_W = 210;

    private Image[] cutsceneImages;
    private String[] menuItems;
    private int[] columnOffsets;
    private int columnIndex;
    private int wipeTick;
    private int animDelay;
    private int fadeDelay;
    /**
     * State of updateSkillMenu: 0 the NPC choice, 1 the training list, 2 the upgrade confirmation.
     */
    private int subState;
    /**
     * Cursor of the skill, quest and NPC tool menus. Each of them resets it to 0 when leaving.
     */
    private int listCursor;
    /**
     * While set, the current menu shows message in a text box and ignores its own keys.
     * drawTextBox clears it when the box is closed.
     */
    private boolean resultBoxOpen;

    /**
     * Draws and handles the skill screen: the choice list, the skill
     * upgrade list and the upgrade confirmation.
     */
    private void updateSkillMenu() {
        int i;
        Gfx.drawImageAt(GameState.graphics, splashImages[2], 0, 0);
        switch(this.subState) {
            case 0:
                this.drawChoiceDialog(this.skillMenuRows, this.listCursor, true, true);
                if (isKeyDown(49184)) {
                    this.subState = 1;
                    // With the quest row, cursor 0 opens the quests of NPC 13, and subState is put
                    // back to 0 so the choice list reappears on return.
                    if (this.skillMenuRows.length == 3 && this.listCursor == 0) {
                        this.npcItemMenuRows = null;
                        this.listCursor = 0;
                        this.subState = 0;
                        TextPanel.reset(false);
                        this.openQuestMenu(13);
                    } else {
                        this.subState = 1;
                        // buildSkillTrainingMenu fills GameData's menu arrays, which states 1 and
                        // 2 draw and index.
                        GameData.buildSkillTrainingMenu();
                    }
                } else if (isKeyDown(65536)) {
                    this.skillMenuRows = null;
                    this.listCursor = 0;
                    TextPanel.reset(false);
                    this.releaseImages(false);
                    this.loadLevelImages(GameState.mapId);

                    for(i = 0; i < GameState.animations.length; ++i) {
                        GameState.animations[i].reset();
                    }

                    resetPartyPose();
                    TileMap.levelHidden = false;
                    GameState.screenMode = 7;
                } else if (isKeyDown(5140)) {
                    --this.listCursor;
                    if (this.listCursor < 0) {
                        // Entry 0 is the title, so the cursor wraps within the other
                        // length-1 entries.
                        this.listCursor = this.skillMenuRows.length - 2;
                    }
                } else if (isKeyDown(10560)) {
                    ++this.listCursor;
                    if (this.listCursor > this.skillMenuRows.length - 2) {
                        this.listCursor = 0;
                    }
                }
                break;
            case 1:
                Gfx.drawImageAt(GameState.graphics, splashImages[2], 0, 0);
                Gfx.drawImageAt(GameState.graphics, splashImages[9], 0, 0);
                Gfx.drawFramedRect(GameState.graphics, 80, 274, 78, 21, 7299920, 14658680);
                Gfx.drawFramedRect(GameState.graphics, 82, 275, 74, 19, 14658680, 16708041);
                Gfx.drawImageAt(GameState.graphics, this.moneyIcon, 82, 276);
                Gfx.drawNumber(GameState.graphics, smallDigitImage, GameData.gold, 102, 281, 7, 7, 0);
                TextPanel.drawOutlinedText(GameState.graphics, "Th\u00f4ng tin v\u1ec1 k\u0129 n\u0103ng ", -1, 30 - FONT_HEIGHT >> 1, 15597476, 6764371, 20);
                TextPanel.drawMenu(GameState.graphics, GameData.menuLabels, null, GameData.menuDetails, PANEL_X, PANEL_Y, PANEL_W, 4);
                Gfx.drawFramedRect(GameState.graphics, PANEL_X, 198, PANEL_W, 68, 6907220, 14593146);
                Gfx.drawFramedRect(GameState.graphics, 14, 200, 206, 64, 9600109, 8020827);
                TextPanel.drawSoftKeys(GameState.graphics, "Luy\u1ec7n th\u00e0nh c\u00f4ng", "Quay l\u1ea1i");
                if (this.resultBoxOpen) {
                    this.drawTextBox(200, 2);
                } else {
                    // Rows with a negative id carry no skill, so no description is shown for them.
                    if (GameData.menuIds[TextPanel.getSelectedIndex()] >= 0) {
                        TextPanel.drawPagedText(GameState.graphics, new StringBuffer().append(GameData.skillDescriptions[GameData.menuIds[TextPanel.getSelectedIndex()]]).append(GameData.describeSkill(GameData.menuIds[TextPanel.getSelectedIndex()], true)).toString(), 15597476, 16, 201, 206, 62);
                        // A long description pages itself: once a page is fully shown, the next
                        // page follows when FrameTimer.timerElapsed(40) reports true.
                        if (TextPanel.isPageDone() && FrameTimer.timerElapsed(40)) {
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
                        // A skill below its maximum level goes on to the confirmation, preceded by
                        // a text box with the required gold and level. A skill at its maximum just
                        // shows a notice.
                        if (GameData.skillLevels[GameData.menuIds[TextPanel.getSelectedIndex()]] < GameData.maxSkillLevels[GameData.menuIds[TextPanel.getSelectedIndex()]]) {
                            message = new StringBuffer().append("K\u0129 n\u0103ng c\u1ea7n thi\u1ebft:").append(GameData.skillUpgradeCost(GameData.menuIds[TextPanel.getSelectedIndex()])).append("C\u1ea7n c\u00f3 v\u00e0ng v\u00e0 k\u0129 n\u0103ng c\u1ea7n thi\u1ebft \u0111\u1ec3 l\u00ean ").append(GameData.skillLevelRequired(GameData.menuIds[TextPanel.getSelectedIndex()])).append("Level.").toString();
                            this.subState = 2;
                            // popupOpen makes state 2 first show the requirement text. The
                            // confirm box appears only once that text box is closed.
                            GameState.popupOpen = true;
                        } else {
                            message = "L\u1edbn nh\u1ea5t.";
                            this.resultBoxOpen = true;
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
                Gfx.drawImageAt(GameState.graphics, this.moneyIcon, 82, 292);
                Gfx.drawNumber(GameState.graphics, smallDigitImage, GameData.gold, 102, 297, 7, 7, 0);
                TextPanel.drawOutlinedText(GameState.graphics, "Th\u00f4ng tin v\u1ec1 k\u0129 n\u0103ng ", -1, 30 - FONT_HEIGHT >> 1, 15597476, 6764371, 20);
                TextPanel.drawMenu(GameState.graphics, GameData.menuLabels, null, GameData.menuDetails, PANEL_X, PANEL_Y, PANEL_W, 4);
                Gfx.drawFramedRect(GameState.graphics, PANEL_X, 198, PANEL_W, 68, 6907220, 14593146);
                Gfx.drawFramedRect(GameState.graphics, 14, 200, 206, 64, 9600109, 8020827);
                // While the requirement box is open, only that box is drawn and handled.
                // drawTextBox lowers popupOpen when it closes, and the confirm box follows on the
                // next frame.
                if (GameState.popupOpen) {
                    this.drawTextBox(200, 4);
                    break;
                }

                i = this.drawConfirmBox("Luy\u1ec7n k\u0129 n\u0103ng n\u00e0y?", "Ch\u1ea5p nh\u1eadn", "Kh\u00f4ng");
                if (i == 1) {
                    // The upgrade needs both enough gold and level >= skillLevelRequired. On failure
                    // nothing is deducted, and only the error message is set.
                    if (GameData.gold >= GameData.skillUpgradeCost(GameData.menuIds[TextPanel.getSelectedIndex()]) && GameData.level >= GameData.skillLevelRequired(GameData.menuIds[TextPanel.getSelectedIndex()])) {
                        this.resultBoxOpen = true;
                        message = "Luy\u1ec7n th\u00e0nh c\u00f4ng";
                        GameData.gold -= GameData.skillUpgradeCost(GameData.menuIds[TextPanel.getSelectedIndex()]);
                        GameData.upgradeSkill(GameData.menuIds[TextPanel.getSelectedIndex()]);
                        // Quest 14 moves from status 2 to 3 on the first successful upgrade made
                        // while it is in that status, and questBannerTick is cleared.
                        if (GameData.getQuestStatus(14) == 2) {
                            GameData.setQuestStatus(14, 3);
                            questBannerTick = 0;
                        }

                        // The list is rebuilt so it shows the new level and cost.
                        GameData.buildSkillTrainingMenu();
                    } else {
                        this.resultBoxOpen = true;
                        message = "L\u1ed7i ";
                    }

                    // Whether it succeeds or fails, the result box opens over the list in state 1.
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
        // Everything else is released first. Story ids 1 to 4 share one sheet, and any other id
        // loads nothing.
        this.releaseImages(false);

        try {
            switch (storyId) {
                case 1:
                case 2:
                case 3:
                case 4:
                    if (storyImage == null) {
                        storyImage = Image.createImage("/story1.png");
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Runs one frame of the story intro, a state machine keyed on sceneStep. Each case draws
     * its own frame, then usually advances on a fade or timer. Any value outside 0..14, including
     * the -1 set by the skip key, lands in the default branch, which ends the scene.
     */
    private void updateStoryScene() {
        switch (sceneStep) {
            case 0:
                Gfx.fillScreen(GameState.graphics, 0);

                // Eight horizontal strips of cutsceneImages[1], each 16 pixels tall from source y
                // i * 16, are drawn 24 pixels apart from y 63 and widened from x 24 one strip at a
                // time.
                for(int i = 0; i < 8; ++i) {
                    Gfx.drawImageClipped(GameState.graphics, cutsceneImages[1], 24, 63 + i * 24, this.columnOffsets[i], 16, 0, i << 4);
                }

                // wipeTick is post-incremented, so a column only grows on every 4th frame (when
                // the old value is 3). Each growth adds 24 px, so a column passes 192 after 9
                // growths (216 px), which takes about 36 frames.
                if (this.wipeTick++ > 2) {
                    this.columnOffsets[this.columnIndex] += 24;
                    this.wipeTick = 0;
                    if (this.columnOffsets[this.columnIndex] > 192) {
                        ++this.columnIndex;
                        // Step 0 ends as soon as the first strip is complete (columnIndex 1).
                        // Steps 1 and 2 carry on widening the rest.
                        if (this.columnIndex < 3) {
                            sceneStep = 1;
                        }
                    }
                }

                this.updateParticles();
                break;
            case 1:
                Gfx.fillScreen(GameState.graphics, 0);
                this.drawStoryCharacter();
                if (Gfx.runFade(GameState.graphics, false, 0, 1)) {
                    sceneStep = 2;
                }

                for(int i = 0; i < 8; ++i) {
                    Gfx.drawImageClipped(GameState.graphics, cutsceneImages[1], 24, 63 + i * 24, this.columnOffsets[i], 16, 0, i << 4);
                }

                if (this.wipeTick++ > 2) {
                    this.columnOffsets[this.columnIndex] += 24;
                    this.wipeTick = 0;
                    if (this.columnOffsets[this.columnIndex] > 192) {
                        ++this.columnIndex;
                        // After the eighth strip the wipe starts again from empty, so step 1 keeps
                        // it looping while the figure fades in.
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
                    Gfx.drawImageClipped(GameState.graphics, cutsceneImages[1], 24, 63 + i * 24, this.columnOffsets[i], 16, 0, i << 4);
                }

                if (this.wipeTick++ > 2) {
                    this.columnOffsets[this.columnIndex] += 24;
                    this.wipeTick = 0;
                    if (this.columnOffsets[this.columnIndex] > 192) {
                        ++this.columnIndex;
                        // In step 2, finishing the eighth strip moves on to step 3 instead of
                        // looping.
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
                            sceneStep = 3;
                        }
                    }
                }

                this.updateParticles();
                break;
            case 3:
                Gfx.fillScreen(GameState.graphics, 0);
                this.drawStoryCharacter();

                for(int i = 0; i < 8; ++i) {
                    // Step 3 draws all eight strips at their full width of 192 pixels.
                    Gfx.drawImageClipped(GameState.graphics, cutsceneImages[1], 24, 63 + i * 24, 192, 16, 0, i << 4);
                }

                this.updateParticles();
                // The && short-circuit keeps the fade from starting until fadeDelay has passed 15,
                // a pause of about 16 frames.
                if (this.fadeDelay++ > 15 && Gfx.runFade(GameState.graphics, true, 2, 1)) {
                    // Step 3 goes on to step 7. Both the timer and the alternate timer are called
                    // with 0 before the later steps use them.
                    sceneStep = 7;
                    this.fadeDelay = 0;
                    FrameTimer.timerElapsed(0);
                    FrameTimer.altTimerElapsed(0);
                }
                break;
            case 4:
                // Steps 4-6 scroll two pieces of cutsceneImages[5] left by animStep, one pixel a
                // frame. Step 5 lasts 100 frames, and step 6 continues until its fade reports done
                // and then moves to step 7.
                Gfx.fillScreen(GameState.graphics, 0);
                GameState.graphics.setColor(9926);
                GameState.graphics.fillRect(0, 73, 240, 63);
                Gfx.drawImageClipped(GameState.graphics, cutsceneImages[5], 153, 101, 70, 76, 0, 0);
                Gfx.drawImageClipped(GameState.graphics, cutsceneImages[5], 152, 177, 93, 76, 142, 29);
                if (Gfx.runFade(GameState.graphics, false, 0, 1)) {
                    sceneStep = 5;
                    this.fadeDelay = 0;
                    this.animStep = 0;
                }
                break;
            case 5:
                Gfx.fillScreen(GameState.graphics, 0);
                GameState.graphics.setColor(9926);
                GameState.graphics.fillRect(0, 73, 240, 63);
                Gfx.drawImageClipped(GameState.graphics, cutsceneImages[5], 153 - this.animStep, 101, 70, 76, 0, 0);
                Gfx.drawImageClipped(GameState.graphics, cutsceneImages[5], 152 - this.animStep, 177, 93, 76, 142, 29);
                ++this.animStep;
                if (this.animStep > 99) {
                    this.animStep = 0;
                    sceneStep = 6;
                }
                break;
            case 6:
                Gfx.fillScreen(GameState.graphics, 0);
                GameState.graphics.setColor(9926);
                GameState.graphics.fillRect(0, 73, 240, 63);
                Gfx.drawImageClipped(GameState.graphics, cutsceneImages[5], 53 - this.animStep, 102, 70, 76, 71, 0);
                Gfx.drawImageClipped(GameState.graphics, cutsceneImages[5], 53 - this.animStep, 177, 93, 76, 142, 29);
                ++this.animStep;
                if (Gfx.runFade(GameState.graphics, true, 2, 1)) {
                    this.animStep = 0;
                    sceneStep = 7;
                }
                break;
            case 7:
                Gfx.fillScreen(GameState.graphics, 0);
                // Steps 7-10 draw a background from cutsceneImages[6] and its mirror image, with
                // one picture on top that runFade fades before the next step.
                Gfx.drawImageClipped(GameState.graphics, cutsceneImages[6], 0, 51, 121, 221, 0, 0);
                Gfx.drawImageClippedMirrored(GameState.graphics, cutsceneImages[6], 121, 51, 121, 221, 0, 0);
                Gfx.drawImageAt(GameState.graphics, cutsceneImages[7], 31, 113);
                if (Gfx.runFade(GameState.graphics, true, 2, 5)) {
                    sceneStep = 8;
                }
                break;
            case 8:
                Gfx.fillScreen(GameState.graphics, 0);
                Gfx.drawImageClipped(GameState.graphics, cutsceneImages[6], 0, 51, 121, 221, 0, 0);
                Gfx.drawImageClippedMirrored(GameState.graphics, cutsceneImages[6], 121, 51, 121, 221, 0, 0);
                // From state 8 through 10 the state number doubles as the image index, so
                // cutsceneImages must have at least 11 entries here. State 11 also uses index 11, so
                // it needs 12.
                Gfx.drawImageAt(GameState.graphics, cutsceneImages[sceneStep], 43, 59);
                if (Gfx.runFade(GameState.graphics, true, 0, 5)) {
                    ++sceneStep;
                }
                break;
            case 9:
                Gfx.fillScreen(GameState.graphics, 0);
                Gfx.drawImageClipped(GameState.graphics, cutsceneImages[6], 0, 51, 121, 221, 0, 0);
                Gfx.drawImageClippedMirrored(GameState.graphics, cutsceneImages[6], 121, 51, 121, 221, 0, 0);
                Gfx.drawImageAt(GameState.graphics, cutsceneImages[sceneStep], 0, 65);
                if (Gfx.runFade(GameState.graphics, true, 0, 5)) {
                    ++sceneStep;
                }
                break;
            case 10:
                Gfx.fillScreen(GameState.graphics, 0);
                Gfx.drawImageClipped(GameState.graphics, cutsceneImages[6], 0, 51, 121, 221, 0, 0);
                Gfx.drawImageClippedMirrored(GameState.graphics, cutsceneImages[6], 121, 51, 121, 221, 0, 0);
                Gfx.drawImageAt(GameState.graphics, cutsceneImages[sceneStep], 0, 54);
                if (Gfx.runFade(GameState.graphics, true, 0, 5)) {
                    ++sceneStep;
                    this.animStep = 0;
                }
                break;
            case 11:
                Gfx.fillScreen(GameState.graphics, 0);
                // Step 11 plays eleven frames (animStep 0-10) built from pieces of
                // cutsceneImages[11], advancing one frame every 3 ticks of the alternate timer.
                if (this.animStep == 0) {
                    Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 120, 73, 13, 37, 0, 0);
                } else {
                    switch (this.animStep) {
                        case 1:
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 112, 63, 22, 91, 0, 37);
                            break;
                        case 2:
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 107, 51, 35, 137, 22, 0);
                            break;
                        case 3:
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 112, 63, 22, 91, 0, 37);
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 115, 62, 16, 95, 57, 0);
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 134, 73, 13, 37, 0, 0);
                            break;
                        case 4:
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 120, 73, 13, 37, 0, 0);
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 115, 62, 16, 95, 57, 0);
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 126, 63, 22, 91, 0, 37);
                            break;
                        case 5:
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 115, 62, 16, 95, 57, 0);
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 121, 51, 35, 137, 22, 0);
                            break;
                        case 6:
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 115, 62, 16, 95, 57, 0);
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 126, 63, 22, 91, 0, 37);
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 129, 62, 16, 95, 57, 0);
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 148, 73, 13, 37, 0, 0);
                            break;
                        case 7:
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 115, 62, 16, 95, 57, 0);
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 134, 73, 13, 37, 0, 0);
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 129, 62, 16, 95, 57, 0);
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 140, 63, 22, 91, 0, 37);
                            break;
                        case 8:
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 115, 62, 16, 95, 57, 0);
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 129, 62, 16, 95, 57, 0);
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 135, 51, 35, 137, 22, 0);
                            break;
                        case 9:
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 115, 62, 16, 95, 57, 0);
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 129, 62, 16, 95, 57, 0);
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 140, 63, 22, 91, 0, 37);
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 143, 62, 16, 95, 57, 0);
                            break;
                        case 10:
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 115, 62, 16, 95, 57, 0);
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 129, 62, 16, 95, 57, 0);
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 143, 62, 16, 95, 57, 0);
                            Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 148, 73, 13, 37, 0, 0);
                    }
                }

                if (FrameTimer.altTimerElapsed(3)) {
                    ++this.animStep;
                    if (this.animStep > 10) {
                        this.animStep = 0;
                        sceneStep = 12;
                    }
                }
                break;
            case 12:
                Gfx.fillScreen(GameState.graphics, 0);
                // Step 12 draws three pieces from one of three source columns for three frames,
                // and waits a fourth before step 13.
                if (this.animStep == 0) {
                    Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 115, 62, 16, 95, 73, 0);
                    Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 129, 62, 16, 95, 73, 0);
                    Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 143, 62, 16, 95, 73, 0);
                } else if (this.animStep == 1) {
                    Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 115, 62, 16, 95, 89, 0);
                    Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 129, 62, 16, 95, 89, 0);
                    Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 143, 62, 16, 95, 89, 0);
                } else if (this.animStep == 2) {
                    Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 115, 62, 16, 95, 105, 0);
                    Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 129, 62, 16, 95, 105, 0);
                    Gfx.drawImageClipped(GameState.graphics, cutsceneImages[11], 143, 62, 16, 95, 105, 0);
                }

                if (FrameTimer.altTimerElapsed(3)) {
                    ++this.animStep;
                    if (this.animStep > 3) {
                        this.animStep = 0;
                        sceneStep = 13;
                    }
                }
                break;
            case 13:
                // A single white frame, after which state 14 fades in the splash image, which the
                // end of loading released.
                Gfx.fillScreen(GameState.graphics, 16777215);
                loadSlot(1, "/splash1.png");
                ++sceneStep;
                break;
            case 14:
                Gfx.drawImageAt(GameState.graphics, splashImages[1], 0, 0);
                if (Gfx.runFade(GameState.graphics, false, 0, 1)) {
                    ++sceneStep;
                }
                break;
            default:
                // Any step past 14, or the -1 set by the skip key, frees the cutscene images and
                // goes to the title screen.
                for(int i = 0; i < this.cutsceneImages.length; ++i) {
                    this.cutsceneImages[i] = null;
                }

                System.gc();
                this.loadSplashScreen();
                break;
        }

        // The skip soft key is drawn and checked after every step. Setting sceneStep to -1 takes
        // effect on the next frame, through the default branch.
        TextPanel.drawSoftKeys(GameState.graphics, null, "B\u1ecf qua");
        if (isKeyDown(65536)) {
            sceneStep = -1;
        }

    }

    /**
     * Draws the animated figure. Even and odd animStep values alternate the body images and upper
     * pieces, and animStep % 4 picks one of four lower pieces.
     */
    private void drawStoryCharacter() {
        if (this.animStep % 2 == 0) {
            Gfx.drawImageAt(GameState.graphics, this.cutsceneImages[2], 0, 51);
            Gfx.drawImageClipped(GameState.graphics, this.cutsceneImages[4], 129, 110, 118, 69, 0, 0);
        } else {
            Gfx.drawImageAt(GameState.graphics, this.cutsceneImages[3], 0, 51);
            Gfx.drawImageClipped(GameState.graphics, this.cutsceneImages[4], 129, 110, 120, 69, 118, 0);
        }

        switch (this.animStep % 4) {
            case 0:
                Gfx.drawImageClipped(GameState.graphics, this.cutsceneImages[4], 129, 176, 118, 95, 0, 69);
                break;
            case 1:
                Gfx.drawImageClipped(GameState.graphics, this.cutsceneImages[4], 129, 176, 120, 95, 0, 69);
                break;
            case 2:
                Gfx.drawImageClipped(GameState.graphics, this.cutsceneImages[4], 129, 176, 118, 95, 0, 164);
                break;
            case 3:
                Gfx.drawImageClipped(GameState.graphics, this.cutsceneImages[4], 129, 176, 120, 95, 0, 164);
                break;
            default:
                break;
        }

        // animDelay is post-incremented, so animStep advances once every 4 calls.
        if (this.animDelay++ >= 3) {
            ++this.animStep;
            this.animDelay = 0;
        }

    }

    /**
     * Puts a particle into the first free slot. A slot holds: type, x,
     * frame, frame timer, x speed, y speed, y.
     */
    private void spawnParticle(int type, int x) {
        // Scans for the first free slot (type 0). Type 1 starts 120 pixels left of x and moves 3
        // right and 2 down per frame; other types start at x and move 2 right and 4 down. y always
        // starts at 0. When all 20 slots are in use, the particle is dropped.
        for(int slot = 0; slot < this.particleSlots.length; ++slot) {
            if (this.particleSlots[slot][0] == 0) {
                this.particleSlots[slot][0] = type;
                this.particleSlots[slot][1] = x;
                this.particleSlots[slot][2] = 0;
                this.particleSlots[slot][3] = 0;
                if (type == 1) {
                    this.particleSlots[slot][1] -= 120;
                    this.particleSlots[slot][4] = 3;
                    this.particleSlots[slot][5] = 2;
                } else {
                    this.particleSlots[slot][4] = 2;
                    this.particleSlots[slot][5] = 4;
                }

                this.particleSlots[slot][6] = 0;
                return;
            }
        }

    }

    private void updateParticles() {
        // Two independent timers each spawn one particle of each type, at a random multiple of 48
        // for x.
        if (FrameTimer.timerElapsed(30)) {
            this.spawnParticle(1, FrameTimer.random(5) * 48);
            this.spawnParticle(2, FrameTimer.random(5) * 48);
        }

        if (FrameTimer.altTimerElapsed(40)) {
            this.spawnParticle(1, FrameTimer.random(5) * 48);
            this.spawnParticle(2, FrameTimer.random(5) * 48);
        }

        for(int i = 0; i < this.particleSlots.length; ++i) {
            if (this.particleSlots[i][0] > 0) {
                // A particle moves until its x passes 240 or its y passes 320. Its slot is then
                // freed on that frame without moving.
                if (this.particleSlots[i][1] <= 240 && this.particleSlots[i][6] <= 320) {
                    this.particleSlots[i][1] += this.particleSlots[i][4];
                    this.particleSlots[i][6] += this.particleSlots[i][5];
                } else {
                    this.particleSlots[i][0] = 0;
                }
            }
        }

        for(int i = 0; i < this.particleSlots.length; ++i) {
            if (this.particleSlots[i][0] != 0) {
                // Type 2 cycles through four frames and type 1 through six. The post-incremented
                // timer moves to the next frame on every seventh draw.
                if (this.particleSlots[i][0] == 2) {
                    switch (this.particleSlots[i][2]) {
                        case 0:
                            Gfx.drawImageClipped(GameState.graphics, this.cutsceneImages[0], this.particleSlots[i][1], this.particleSlots[i][6], 10, 6, 0, 22);
                            break;
                        case 1:
                            Gfx.drawImageClipped(GameState.graphics, this.cutsceneImages[0], this.particleSlots[i][1], this.particleSlots[i][6], 14, 6, 10, 22);
                            break;
                        case 2:
                            Gfx.drawImageClipped(GameState.graphics, this.cutsceneImages[0], this.particleSlots[i][1], this.particleSlots[i][6], 10, 5, 24, 22);
                            break;
                        case 3:
                            Gfx.drawImageClipped(GameState.graphics, this.cutsceneImages[0], this.particleSlots[i][1], this.particleSlots[i][6], 5, 2, 36, 22);
                    }

                    if (this.particleSlots[i][3]++ > 5) {
                        ++this.particleSlots[i][2];
                        this.particleSlots[i][3] = 0;
                        if (this.particleSlots[i][2] > 3) {
                            this.particleSlots[i][2] = 0;
                        }
                    }
                } else {
                    switch (this.particleSlots[i][2]) {
                        case 0:
                            Gfx.drawImageClipped(GameState.graphics, this.cutsceneImages[0], this.particleSlots[i][1], this.particleSlots[i][6], 30, 9, 0, 0);
                            break;
                        case 1:
                            Gfx.drawImageClipped(GameState.graphics, this.cutsceneImages[0], this.particleSlots[i][1], this.particleSlots[i][6], 26, 19, 30, 0);
                            break;
                        case 2:
                            Gfx.drawImageClipped(GameState.graphics, this.cutsceneImages[0], this.particleSlots[i][1] + 10, this.particleSlots[i][6] - 10, 12, 28, 56, 0);
                            break;
                        case 3:
                            Gfx.drawImageClipped(GameState.graphics, this.cutsceneImages[0], this.particleSlots[i][1], this.particleSlots[i][6], 31, 15, 68, 0);
                            break;
                        case 4:
                            Gfx.drawImageClipped(GameState.graphics, this.cutsceneImages[0], this.particleSlots[i][1], this.particleSlots[i][6], 29, 7, 99, 0);
                            break;
                        case 5:
                            Gfx.drawImageClipped(GameState.graphics, this.cutsceneImages[0], this.particleSlots[i][1], this.particleSlots[i][6], 24, 23, 128, 0);
                    }

                    if (this.particleSlots[i][3]++ > 5) {
                        ++this.particleSlots[i][2];
                        this.particleSlots[i][3] = 0;
                        if (this.particleSlots[i][2] > 5) {
                            this.particleSlots[i][2] = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the quest menu for the given NPC id, loads its images,
     * shows the map layer and switches the screen mode.
     */
    public final void openQuestMenu(int npcId) {
        // buildQuestMenu puts a title in entry 0 of GameData.menuLabels and the quests in later
        // entries, with their ids in menuIds at the same positions.
        GameData.buildQuestMenu(npcId);
        this.loadImages();
        TileMap.levelHidden = true;
        GameState.screenMode = 24;
    }
    private int[] itemIds;
    private int[] itemPositions;
    private int blinkTick;
    private String[] npcMenuItems;
    /**
     * The quest menu sets these. Play mode consumes them on its next normal frame and opens the
     * quest's opening dialogue at status 1, or its completion text at status 3.
     */
    static boolean questChosen = false;
    static int chosenQuestId = -1;
    /**
     * Sub-screen state shared by updateStatusMenu, updateNpcMenu, updateNpcItemMenu and
     * updateCraft. These menus return to play only from state 0 or after setting 0, so the next
     * menu usually starts at 0; openStatusScreen sets 1 instead.
     */
    private int state;
    /**
     * Reused by several screens: the buy or sell quantity in the NPC tool menu, the category (0-2)
     * in the status item page, and the slot (0-3) in the equipment pages.
     */
    private int equipIndex;
    /**
     * Step of the buy and sell dialog (0 list, 1 quantity, 2 confirm), and of the upgrade and
     * crafting dialogs.
     */
    private int confirmStep;

    /** Draws and handles the quest menu. */
    private void updateQuestMenu() {
        Gfx.drawImageAt(graphics, splashImages[2], 0, 0);

        drawChoiceDialog(GameData.menuLabels, listCursor, true, true);

        // Same top as drawChoiceDialog, (320 - rows * 26) / 2, so three quests start at y 121.
        int menuY = (320 - (GameData.menuLabels.length - 1) * 26) >> 1;

        // draw each item's status icon next to its name
        for (int item = 1; item < GameData.menuLabels.length; ++item) {
            int labelX = (240 - font.stringWidth(GameData.menuLabels[item])) >> 1;
            // The status icon is taken 12 pixels per status from the sheet, with status 1 at x 0
            // and status 3 at x 24. It is placed 28 pixels left of the centred label.
            Gfx.drawImageClipped(graphics, questStatusImage, labelX - 28, menuY + 4 + (item - 1) * 26, 12, 17,
                    12 * (GameData.getQuestStatus(GameData.menuIds[item]) - 1), 0);
        }

        if (isKeyDown(49184)) {
            // listCursor + 1 skips the title entry. Only quests at status 1 (to take) or 3 (to
            // hand in) can be chosen, and other rows ignore confirm.
            if (GameData.getQuestStatus(GameData.menuIds[listCursor + 1]) == 1) {
                chosenQuestId = GameData.menuIds[listCursor + 1];
            } else if (GameData.getQuestStatus(GameData.menuIds[listCursor + 1]) == 3) {
                chosenQuestId = GameData.menuIds[listCursor + 1];
            } else {
                return; // only items with status 1 or 3 can be chosen
            }
            questChosen = true;
            listCursor = 0;
            TextPanel.reset(false);
            GameData.clearMenus();
            releaseImages(false);
            loadLevelImages(mapId);
            for (int i = 0; i < animations.length; ++i) {
                animations[i].reset();
            }
            resetPartyPose();
            TileMap.levelHidden = false;
            GameState.screenMode = 7;
        } else if (isKeyDown(65536)) {
            listCursor = 0;
            TextPanel.reset(false);
            GameData.clearMenus();
            releaseImages(false);
            loadLevelImages(mapId);
            for (int i = 0; i < animations.length; ++i) {
                animations[i].reset();
            }
            resetPartyPose();
            TileMap.levelHidden = false;
            GameState.screenMode = 7;
        } else if (isKeyDown(5140)) { // move cursor up
            --listCursor;
            if (listCursor < 0) {
                listCursor = GameData.menuLabels.length - 2;
            }
        } else if (isKeyDown(10560)) { // move cursor down
            ++listCursor;
            if (listCursor > GameData.menuLabels.length - 2) {
                listCursor = 0;
            }
        }
    }

    /** Open the map-selection screen. */
    public final void startMapSelect() {
        // Releases the level images and stops the music. A failed image load leaves its slot null,
        // and levelHidden keeps drawScene from drawing over the map.
        releaseImages(true);
        musicPlayer.stop();
        try {
            worldMapImage = Image.createImage("/mapworld.png"); // world-map background
            mapMarkerImage = Image.createImage("/selectmap.png"); // map marker frames
        } catch (IOException e) {
        }
        TileMap.levelHidden = true;
        GameState.screenMode = 22; // show the map-selection screen
    }

    /** Draws and handles the map-selection screen. */
    private void drawMapSelect() {
        Gfx.drawImageAt(graphics, worldMapImage, 0, 0);
        TextPanel.drawOutlinedText(graphics, "B\u1ea3n  \u0110\u1ed3 ", -1, 30 - lineHeight >> 1, 15597476, 6764371,
                20);

        // mapPoints holds an x, y pair per map: x at 2*i and y at 2*i + 1. It must have at
        // least twice as many entries as areaStates.
        for (int i = 0; i < areaStates.length; ++i) {
            // areaStates values: 0 is an open area drawn with a small marker. Values above 9 (new
            // games set 10) are never drawn and cannot be chosen. Values 2-9 count down by one per
            // frame, so an area set to 9 by a quest shows six highlighted frames, for values 8
            // down to 3, and then becomes 0.
            if (areaStates[i] == 0) {
                Gfx.drawImageClipped(graphics, mapMarkerImage, mapPoints[i << 1], mapPoints[(i << 1) + 1], 10, 11, 171, 22);
            }

            if (areaStates[i] > 0) {
                switch (areaStates[i]) {
                case 3:
                case 8:
                    Gfx.drawImageClipped(graphics, mapMarkerImage, mapPoints[i << 1] - 5, mapPoints[(i << 1) + 1] - 5, 21,
                            21, 111, 22);
                    break;
                case 4:
                case 7:
                    Gfx.drawImageClipped(graphics, mapMarkerImage, mapPoints[i << 1] - 5, mapPoints[(i << 1) + 1] - 5, 21,
                            21, 127, 22);
                    break;
                case 5:
                case 6:
                    Gfx.drawImageClipped(graphics, mapMarkerImage, mapPoints[i << 1] - 5, mapPoints[(i << 1) + 1] - 5, 21,
                            21, 148, 22);
                    break;
                default:
                    break;
                }

                if (areaStates[i] > 1 && areaStates[i] <= 9) {
                    areaStates[i]--;
                    if (areaStates[i] == 1) {
                        areaStates[i] = 0;
                    }
                }
            }
        }

        // The selection marker alternates between two sizes every 5 main-timer ticks, and
        // blinkTick is reduced modulo 2 after drawing.
        if (FrameTimer.mainTimerElapsed(5)) {
            ++blinkTick;
        }

        if (blinkTick == 0) {
            Gfx.drawImageClipped(graphics, mapMarkerImage, mapPoints[areaIndex << 1] - 12, mapPoints[(areaIndex << 1) + 1] - 12, 34,
                    35, 210, 3);
        } else {
            Gfx.drawImageClipped(graphics, mapMarkerImage, mapPoints[areaIndex << 1] - 15, mapPoints[(areaIndex << 1) + 1] - 15, 40,
                    41, 247, 0);
        }

        blinkTick %= 2;
        Gfx.drawImageClipped(graphics, mapMarkerImage, 16, 282, 207, 22, 0, 0);
        TextPanel.drawSoftKeys(graphics, "Ch\u1ea5p nh\u1eadn", null);
        TextPanel.drawOutlinedText(graphics, mapNames[areaIndex], -1, 282 + (22 - lineHeight >> 1), 16777165, 4923904,
                20);
        // Only an open area (state 0) can be entered. Its id from sceneIds becomes mapId, and the
        // level loader (mode 2) takes over.
        if (isKeyDown(49184)) { // go to the chosen map
            if (areaStates[areaIndex] == 0) {
                // sceneIds must run parallel to areaStates; the chosen id becomes the travel
                // target.
                mapId = sceneIds[areaIndex];
                areaStates[areaIndex] = 0;
                GameState.travelPending = true;
                GameState.screenMode = 2;
            }
        } else if (isKeyDown(4112)) { // previous map in the same group
            if (areaIndex != 0 && areaIndex != 1 && areaIndex != 6 && areaIndex != 10 && areaIndex != 14
                    && areaIndex != 17 && areaIndex != 26) {
                --areaIndex;
            }
        } else if (isKeyDown(8256)) { // next map in the same group
            if (areaIndex != 0 && areaIndex != 5 && areaIndex != 9 && areaIndex != 13 && areaIndex != 16
                    && areaIndex != 25 && areaIndex != 30) {
                ++areaIndex;
            }
        } else if (isKeyDown(1028)) { // first map of the next group
            if (areaIndex == 0) {
                areaIndex = 1;
            } else if (areaIndex >= 1 && areaIndex <= 5) {
                areaIndex = 6;
            } else if (areaIndex >= 6 && areaIndex <= 9) {
                areaIndex = 10;
            } else if (areaIndex >= 10 && areaIndex <= 13) {
                areaIndex = 14;
            } else if (areaIndex >= 14 && areaIndex <= 16) {
                areaIndex = 17;
            } else if (areaIndex >= 17 && areaIndex <= 25) {
                areaIndex = 26;
            } else if (areaIndex >= 26 && areaIndex <= 30) {
                areaIndex = 0;
            }
        } else if (isKeyDown(2304)) { // first map of the previous group
            if (areaIndex == 0) {
                areaIndex = 26;
            } else if (areaIndex >= 1 && areaIndex <= 5) {
                areaIndex = 0;
            } else if (areaIndex >= 6 && areaIndex <= 9) {
                areaIndex = 1;
            } else if (areaIndex >= 10 && areaIndex <= 13) {
                areaIndex = 6;
            } else if (areaIndex >= 14 && areaIndex <= 16) {
                areaIndex = 10;
            } else if (areaIndex >= 17 && areaIndex <= 25) {
                areaIndex = 14;
            } else if (areaIndex >= 26 && areaIndex <= 30) {
                areaIndex = 17;
            }
        }
    }

    /** Queue a new line to be shown; dropped when the queue is full. */
    public static void addMessage(String text) {
        // Setting dialogOpen makes play mode show the queue, lowest slot first, from its next
        // frame.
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
        // With quests the quest row comes first. Without quests the rows are buy, then sell.
        if (withQuests) {
            npcMenuItems = new String[4];
            npcMenuItems[0] = "C\u00f4ng c\u1ee5 NPC";
            npcMenuItems[2] = "Mua";
            npcMenuItems[3] = "B\u00e1n";
            npcMenuItems[1] = "   Nhi\u1ec7m v\u1ee5   ";
        } else {
            npcMenuItems = new String[3];
            npcMenuItems[0] = "C\u00f4ng c\u1ee5 NPC";
            npcMenuItems[1] = "Mua";
            npcMenuItems[2] = "B\u00e1n";
        }

        TextPanel.reset(false);
        loadImages();
        TileMap.levelHidden = true;
        GameState.screenMode = 19;
    }

    /** Draws and handles the NPC tool menu and its buy and sell screens. */
    private void updateNpcMenu() {
        Gfx.drawImageAt(graphics, splashImages[2], 0, 0);

        switch (state) {
        case 0: // NPC tool menu
            drawChoiceDialog(npcMenuItems, listCursor, true, true);
            if (isKeyDown(49184)) {
                // Categories 13 and 14 are the buy and sell lists. With three rows, cursor 0 buys
                // and cursor 1 sells. With four rows, cursor 0 opens the quests of NPC 15 on map
                // 101 and of NPC 17 elsewhere, cursor 1 buys and cursor 2 sells.
                if (npcMenuItems.length == 3) {
                    if (listCursor == 0) { // buy
                        state = 1;
                        GameData.buildCategoryMenu(13);
                    } else if (listCursor == 2) {
                        listCursor = 0;
                        npcMenuItems = null;
                        state = 0;
                        TextPanel.reset(false);
                        if (mapId == 101) {
                            openQuestMenu(15);
                        } else {
                            openQuestMenu(17);
                        }
                    } else { // sell
                        state = 2;
                        GameData.buildCategoryMenu(14);
                    }
                } else if (listCursor == 1) { // buy
                    state = 1;
                    GameData.buildCategoryMenu(13);
                } else if (listCursor == 0) { // quest
                    listCursor = 0;
                    npcMenuItems = null;
                    state = 0;
                    TextPanel.reset(false);
                    if (mapId == 101) {
                        openQuestMenu(15);
                    } else {
                        openQuestMenu(17);
                    }
                } else { // sell
                    state = 2;
                    GameData.buildCategoryMenu(14);
                }

                TextPanel.reset(false);
            } else if (isKeyDown(65536)) { // leave the menu
                listCursor = 0;
                npcMenuItems = null;
                TextPanel.reset(false);
                releaseImages(false);
                loadLevelImages(mapId);
                for (int i = 0; i < animations.length; ++i) {
                    animations[i].reset();
                }
                resetPartyPose();
                TileMap.levelHidden = false;
                GameState.screenMode = 7;
            } else if (isKeyDown(5140)) { // move cursor up
                --listCursor;
                if (listCursor < 0) {
                    listCursor = npcMenuItems.length - 2;
                }
            } else if (isKeyDown(10560)) { // move cursor down
                ++listCursor;
                if (listCursor > npcMenuItems.length - 2) {
                    listCursor = 0;
                }
            }
            break;
        case 1:
        case 2: // buy (1) or sell (2) screen
            TextPanel.drawSoftKeys(graphics, "Ch\u1ea5p nh\u1eadn", "Quay l\u1ea1i");
            // The screen title reuses the NPC menu entry under the cursor, offset by the title
            // row. npcMenuItems must still be set while in state 1 or 2.
            TextPanel.drawOutlinedText(graphics, npcMenuItems[listCursor + 1], -1, 30 - lineHeight >> 1, 15597476,
                    6764371, 20);

            Gfx.drawFramedRect(graphics, 80, 290, 78, 21, 7299920, 14658680);
            Gfx.drawFramedRect(graphics, 82, 291, 74, 19, 14658680, 16708041);
            Gfx.drawImageAt(graphics, moneyIcon, 82, 292);
            Gfx.drawNumber(graphics, smallDigitImage, GameData.gold, 102, 297, 7, 7, 0);
            TextPanel.drawMenu(graphics, GameData.menuLabels, null, GameData.menuDetails, 12, 56, 214, 6);
            // A result message takes priority over the quantity and confirm steps.
            if (GameState.popupOpen) { // a message is being displayed
                drawTextBox(164, 3);
            } else if (confirmStep == 1) { // quantity picker
                Gfx.drawFramedRect(graphics, 32, 130, 176, 60, 6907220, 15580812);
                Gfx.drawFramedRect(graphics, 34, 132, 172, 56, 15580812, 16707534);
                graphics.setColor(13549230);
                graphics.fillRect(36, 138, 64, 20);
                graphics.fillRect(101, 138, 101, 20);
                Gfx.drawImageClipped(graphics, quantityArrowImage, 146, 129, 11, 11, 22, 0);
                Gfx.drawImageClipped(graphics, quantityArrowImage, 146, 155, 11, 11, 33, 0);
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
                    // The quarter price is divided before multiplying, so a price of 150 sells 3
                    // items for 37 * 3 = 111.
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
                    if (equipIndex > 1) {
                        --equipIndex;
                    }
                } else if (isKeyDown(9284)) {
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
                        // A purchase needs gold for the whole quantity. Otherwise only the message
                        // is set and nothing changes.
                        if (GameData.gold >= GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 8, false) * equipIndex) {
                            message = GameData.menuLabels[TextPanel.getSelectedIndex()] + "\u0110\u00e3 mua.";
                            GameData.addItem(GameData.menuIds[TextPanel.getSelectedIndex()], equipIndex);
                            GameData.gold -= GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 8, false) * equipIndex;
                        } else {
                            message = "Kh\u00f4ng \u0111\u1ee7 v\u00e0ng ";
                        }

                    } else {
                    message = GameData.menuLabels[TextPanel.getSelectedIndex()] + "\u0110\u00e3 b\u00e1n.";
                        GameData.addItem(GameData.menuIds[TextPanel.getSelectedIndex()], -equipIndex);
                        // Selling the last copy of an item assigned to a shortcut key clears that
                        // shortcut.
                        if (GameData.menuIds[TextPanel.getSelectedIndex()] == GameData.starKeyItem
                                && GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 6, false) == 0) {
                            GameData.starKeyItem = -1;
                        }

                        if (GameData.menuIds[TextPanel.getSelectedIndex()] == GameData.hashKeyItem
                                && GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 6, false) == 0) {
                            GameData.hashKeyItem = -1;
                        }

                        GameData.addGold(GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 8, false) / 4 * equipIndex);
                        // The sell list is rebuilt so sold-out items and new counts show. The buy
                        // list is left as it is.
                        GameData.clearMenus();
                        GameData.buildCategoryMenu(14);
                    }

                    TextPanel.reset(false);
                    // The result message opens through popupOpen and is drawn in the 164-wide box
                    // on the following frames.
                    GameState.popupOpen = true;
                    confirmStep = 0;
                } else if (result == 2) {
                    confirmStep = 0;
                }
            } else { // item list with description
                Gfx.drawFramedRect(graphics, 12, 212, 214, 68, 6907220, 14593146);
                Gfx.drawFramedRect(graphics, 14, 214, 210, 64, 9600109, 8020827);
                TextPanel.drawPagedText(graphics, GameData.describeItem(GameData.menuIds[TextPanel.getSelectedIndex()], false), 15597476, 16, 215, 206, 62);
                if (TextPanel.isPageDone() && FrameTimer.mainTimerElapsed(20)) {
                    TextPanel.nextPage();
                }

                if (isKeyDown(65536)) {
                    equipIndex = 0;
                    state = 0;
                    TextPanel.resetSelection();
                    GameData.clearMenus();
                } else if (isKeyDown(49184)) {
                    // The quantity starts at 1. Selling is refused for rows with an id of 0 or
                    // less.
                    equipIndex = 1;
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
            // one. Code reading npcItemMenuRows by position must account for both layouts.
            npcItemMenuRows = new String[6];
            npcItemMenuRows[0] = "V\u1eadt ph\u1ea9m NPC";
            npcItemMenuRows[1] = "   Nhi\u1ec7m v\u1ee5   ";
            npcItemMenuRows[2] = "V\u1eadt d\u1ee5ng c\u1ea7n thi\u1ebft ";
            npcItemMenuRows[3] = "Mua ";
            npcItemMenuRows[4] = "B\u00e1n";
            npcItemMenuRows[5] = "T\u1ed5ng h\u1ee3p ";
        } else {
            npcItemMenuRows = new String[5];
            npcItemMenuRows[0] = "V\u1eadt ph\u1ea9m NPC";
            npcItemMenuRows[1] = "V\u1eadt d\u1ee5ng c\u1ea7n thi\u1ebft ";
            npcItemMenuRows[2] = "Mua ";
            npcItemMenuRows[3] = "B\u00e1n";
            npcItemMenuRows[4] = "T\u1ed5ng h\u1ee3p ";
        }

        TextPanel.reset(false);
        loadImages();
        TileMap.levelHidden = true;
        GameState.screenMode = 20;
    }
    private Image goldIcon;
    private static Image digitImage;
    private int menuIndex;
    private int listScroll;
    static int questCounter;

    private void updateNpcItemMenu() {
        Gfx.drawImageAt(graphics, splashImages[2], 0, 0);
        // States: 0 is the main choice. 101-103 build the list for the chosen row on the next
        // frame and drop to 1-3. States 1-3 browse, and confirm adds 10 to reach 11 (upgrade), 12
        // (buy one) or 13 (sell). 4 is the crafting list and 14 crafting itself. Each detail state
        // subtracts 10 to go back.
        switch (state) {
            case 0:
                {
                    drawChoiceDialog(npcItemMenuRows, menuIndex, true, true);
                    if (isKeyDown(49184)) {
                        if (npcItemMenuRows.length == 5) {
                            // In the five-row layout the state is menuIndex + 101, so the fourth
                            // row (104) goes straight to the crafting list.
                            state = menuIndex + 1 + 100;
                            if (state == 104) {
                                GameData.buildCategoryMenu(15);
                                state = 4;
                                break;
                            }
                        } else {
                            // In the six-row layout, row 0 opens the quests of NPC 12, rows 1-3
                            // map to states 101-103, and row 4 opens crafting.
                            if (menuIndex == 0) {
                                npcItemMenuRows = null;
                                menuIndex = 0;
                                state = 0;
                                TextPanel.reset(false);
                                openQuestMenu(12);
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
                                GameData.buildCategoryMenu(15);
                                state = 4;
                                break;
                            }
                        }
                    } else {
                        // Leaving the menu reloads the level images and resets every actor and the
                        // world before switching to screenMode 7. Menu fields are cleared so the
                        // next entry starts from index 0.
                        if (isKeyDown(65536)) {
                            npcItemMenuRows = null;
                            menuIndex = 0;
                            TextPanel.reset(false);
                            releaseImages(false);
                            loadLevelImages(GameState.mapId);
                            for (int k = 0; k < animations.length; k++) {
                                animations[k].reset();
                            }
                            resetPartyPose();
                            TileMap.levelHidden = false;
                            screenMode = 7;
                            break;
                        }
                        // Selection wraps within 0..length-2. npcItemMenuRows[menuIndex + 1] is read as
                        // the title in states 1..3 and 12..13, so the index must stay one below
                        // the array's end.
                        if (isKeyDown(5140)) {
                            menuIndex--;
                            if (menuIndex < 0) {
                                menuIndex = npcItemMenuRows.length - 2;
                                break;
                            }
                        } else if (isKeyDown(10560)) {
                            menuIndex++;
                            if (menuIndex > npcItemMenuRows.length - 2) {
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
                    TextPanel.drawOutlinedText(graphics, npcItemMenuRows[menuIndex + 1], -1, 30 - Metrics.FONT_HEIGHT >> 1, 15597476, 6764371, 20);
                    Gfx.drawFramedRect(graphics, 80, 290, 78, 21, 7299920, 14658680);
                    Gfx.drawFramedRect(graphics, 82, 291, 74, 19, 14658680, 16708041);
                    Gfx.drawImageAt(graphics, moneyIcon, 82, 292);
                    Gfx.drawNumber(graphics, smallDigitImage, GameData.gold, 102, 297, 7, 7, 0);
                    TextPanel.drawMenu(graphics, GameData.menuLabels, null, GameData.menuDetails, 12, 56, 214, 6);
                    Gfx.drawFramedRect(graphics, 12, 212, 214, 68, 6907220, 14593146);
                    Gfx.drawFramedRect(graphics, 14, 214, 210, 64, 9600109, 8020827);
                    TextPanel.drawPagedText(graphics, GameData.describeItem(GameData.menuIds[TextPanel.getSelectedIndex()], false), 15597476, 16, 215, 206, 62);
                    if (TextPanel.isPageDone() && FrameTimer.pageTimerElapsed(20)) {
                        TextPanel.nextPage();
                    }
                    if (isKeyDown(65536)) {
                        state = 0;
                        listScroll = 0;
                        TextPanel.resetSelection();
                        GameData.clearMenus();
                        TextPanel.reset(false);
                        break;
                    }
                    if (isKeyDown(49184)) {
                        // Rows with a negative id cannot be acted on.
                        if (GameData.menuIds[TextPanel.getSelectedIndex()] >= 0) {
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
                    TextPanel.drawOutlinedText(graphics, "T\u1ed5ng h\u1ee3p", -1, 5 + (20 - Metrics.FONT_HEIGHT >> 1), 15597476, 6362880, 20);
                    Gfx.drawFramedRect(graphics, 80, 290, 78, 21, 7299920, 14658680);
                    Gfx.drawFramedRect(graphics, 82, 291, 74, 19, 14658680, 16708041);
                    Gfx.drawImageAt(graphics, moneyIcon, 82, 292);
                    Gfx.drawNumber(graphics, smallDigitImage, GameData.gold, 102, 297, 7, 7, 0);
                    TextPanel.drawMenu(graphics, GameData.menuLabels, null, null, 12, 46, 214, 6);
                    Gfx.drawFramedRect(graphics, 12, 222, 214, 68, 6907220, 14593146);
                    Gfx.drawFramedRect(graphics, 14, 224, 210, 64, 9600109, 8020827);
                    if (resultBoxOpen) {
                        drawTextBox(200, 2);
                        break;
                    }
                    TextPanel.drawPagedText(graphics, GameData.describeItem(GameData.menuIds[TextPanel.getSelectedIndex()], false), 15597476, 16, 225, 206, 62);
                    if (TextPanel.isPageDone() && FrameTimer.pageTimerElapsed(20)) {
                        TextPanel.nextPage();
                    }
                    if (isKeyDown(65536)) {
                        GameData.clearMenus();
                        TextPanel.reset(false);
                        TextPanel.resetSelection();
                        state = 0;
                        break;
                    }
                    if (isKeyDown(49184)) {
                        // Confirm on the crafting list enters crafting at confirmStep 1, which is
                        // the recipe text.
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
                    TextPanel.drawOutlinedText(graphics, GameData.menuLabels[TextPanel.getSelectedIndex()], -1, 5 + (20 - Metrics.FONT_HEIGHT >> 1), 15597476, 6362880, 20);
                    Gfx.drawFramedRect(graphics, 80, 290, 78, 21, 7299920, 14658680);
                    Gfx.drawFramedRect(graphics, 82, 291, 74, 19, 14658680, 16708041);
                    Gfx.drawImageAt(graphics, moneyIcon, 82, 292);
                    Gfx.drawNumber(graphics, smallDigitImage, GameData.gold, 102, 297, 7, 7, 0);
                    if (resultBoxOpen) {
                        drawTextBox(200, 2);
                        break;
                    }
                    // confirmStep 1 asks for confirmation. An upgrade level of 10 or more (stat 6
                    // read with true) is treated as the maximum.
                    if (confirmStep == 1) {
                        int choice;
                        if ((choice = drawConfirmBox(new StringBuffer().append("N\u00e2ng c\u1ea5p ").append(GameData.menuLabels[TextPanel.getSelectedIndex()])
                                .append("\u0110\u1ed3ng \u00fd kh\u00f4ng? ").toString(), "Ch\u1ea5p nh\u1eadn",
                                "B\u1ecf qua ")) != 1) {
                            if (choice == 2) {
                                confirmStep = 0;
                            }
                            break;
                        }
                        if (GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 6, true) >= 10) {
                            message = "\u0110\u00e3 \u0111\u1ea1t m\u1ee9c t\u1ed1i \u0111a.";
                            confirmStep = 0;
                        } else if (GameData.gold >= GameData.getUpgradeCost(GameData.menuIds[TextPanel.getSelectedIndex()]) && GameData.hasItem(33) && GameData.hasItem(34)) {
                            GameData.gold -= GameData.getUpgradeCost(GameData.menuIds[TextPanel.getSelectedIndex()]);
                            GameData.removeItem(33, 1);
                            GameData.removeItem(34, 1);
                            if (GameData.rollUpgrade(GameData.menuIds[TextPanel.getSelectedIndex()])) {
                                message = new StringBuffer().append(GameData.menuLabels[TextPanel.getSelectedIndex()])
                                        .append("N\u00e2ng c\u1ea5p th\u00e0nh c\u00f4ng.").toString();
                                GameData.upgradeItem(GameData.menuIds[TextPanel.getSelectedIndex()]);
                                // A successful upgrade advances quest 9 from state 2 to 3 and
                                // restarts questBannerTick.
                                if (GameData.getQuestStatus(9) == 2) {
                                    GameData.setQuestStatus(9, 3);
                                    questBannerTick = 0;
                                }
                            } else {
                                message = "N\u00e2ng c\u1ea5p b\u1ecb l\u1ed7i, gi\u1ea3m 1 c\u1ea5p \u0111\u1ed9.";
                                GameData.downgradeItem(GameData.menuIds[TextPanel.getSelectedIndex()]);
                            }
                            confirmStep = 0;
                        } else {
                            message = "Kh\u00f4ng \u0111\u1ee7 v\u00e0ng ho\u1eb7c v\u1eadt ph\u1ea9m.";
                            // Step 2 is only acted on once the message is closed, because the
                            // resultBoxOpen check above runs first each frame.
                            confirmStep = 2;
                        }
                        TextPanel.reset(false);
                        resultBoxOpen = true;
                    } else {
                        // the "not enough gold or materials" message has been closed
                        if (confirmStep == 2) {
                            PurchaseManager.startPurchase(1);
                            confirmStep = 0;
                            break;
                        }
                        // With confirmStep 0, the item's description, plus the materials and cost
                        // while it can still be upgraded, fill a large box. Confirm on its last
                        // page moves to the confirmation.
                        if (GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 6, true) >= 10) {
                            Gfx.drawFramedRect(graphics, 12, 46, 214, 214, 6907220, 14593146);
                            Gfx.drawFramedRect(graphics, 14, 48, 210, 210, 9600109, 8020827);
                            TextPanel.drawPagedText(graphics, GameData.describeItem(GameData.menuIds[TextPanel.getSelectedIndex()], false), 15597476, 16, 49, 206, 208);
                        } else {
                            Gfx.drawFramedRect(graphics, 12, 46, 214, 214, 6907220, 14593146);
                            Gfx.drawFramedRect(graphics, 14, 48, 210, 210, 9600109, 8020827);
                            TextPanel.drawPagedText(graphics,
                                    new StringBuffer().append(GameData.describeItem(GameData.menuIds[TextPanel.getSelectedIndex()], true))
                                    .append("\n\u0110i\u1ec1u ki\u1ec7n n\u00e2ng c\u1ea5p thi\u1ebft b\u1ecb\n")
                                    .append(GameData.itemNames[33]).append(":").append(GameData.getItemStat(33, 6, false)).append("/1\n")
                                    .append(GameData.itemNames[34]).append(":").append(GameData.getItemStat(34, 6, false)).append("/1\n")
                                    .append("V\u00e0ng:").append(GameData.getUpgradeCost(GameData.menuIds[TextPanel.getSelectedIndex()]))
                                    .append("\nCh\u00fa \u00fd: N\u00e2ng c\u1ea5p \u0111\u00f4i khi b\u1ecb th\u1ea5t b\u1ea1i. L\u00fac \u0111\u00f3, s\u1ee9c m\u1ea1nh c\u1ee7a v\u0169 kh\u00ed gi\u1ea3m xu\u1ed1ng m\u1ed9t c\u1ea5p \u0111\u1ed9")
                                    .toString(), 15597476, 16, 49, 206, 208);
                        }
                        if (isKeyDown(65536)) {
                            TextPanel.reset(false);
                            // In screenMode 20 going back lowers state to the list state. Otherwise
                            // subState is lowered instead and state is left unchanged.
                            if (screenMode == 20) {
                                state -= 10;
                                break;
                            }
                            subState -= 10;
                            break;
                        }
                        if (isKeyDown(49184)) {
                            if (TextPanel.isPageDone()) {
                                if (!TextPanel.nextPage() && GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 6, true) < 10) {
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
                    TextPanel.drawOutlinedText(graphics, npcItemMenuRows[menuIndex + 1], -1, 30 - Metrics.FONT_HEIGHT >> 1, 15597476, 6764371, 20);
                    Gfx.drawFramedRect(graphics, 80, 290, 78, 21, 7299920, 14658680);
                    Gfx.drawFramedRect(graphics, 82, 291, 74, 19, 14658680, 16708041);
                    Gfx.drawImageAt(graphics, moneyIcon, 82, 292);
                    Gfx.drawNumber(graphics, smallDigitImage, GameData.gold, 102, 297, 7, 7, 0);
                    if (resultBoxOpen) {
                        drawTextBox(200, 2);
                        if (!resultBoxOpen) {
                            TextPanel.reset(false);
                            state -= 10;
                        }
                        break;
                    }
                    // Buying here takes one item at its full price (stat 8).
                    int choice;
                    if ((choice = drawConfirmBox(new StringBuffer().append(GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 8, false)).append("Mua v\u00e0ng")
                            .append(GameData.itemNames[GameData.menuIds[TextPanel.getSelectedIndex()]]).append("?").toString(), "Ch\u1ea5p nh\u1eadn", "B\u1ecf qua"))
                            == 1) {
                        if (GameData.gold >= GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 8, false)) {
                            GameData.gold -= GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 8, false);
                            GameData.addItem(GameData.menuIds[TextPanel.getSelectedIndex()], 1);
                            message = "Th\u00e0nh c\u00f4ng.";
                        } else {
                            message = "L\u1ed7i, kh\u00f4ng \u0111\u1ee7 v\u00e0ng.";
                        }
                        resultBoxOpen = true;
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
                    TextPanel.drawOutlinedText(graphics, npcItemMenuRows[menuIndex + 1], -1, 30 - Metrics.FONT_HEIGHT >> 1, 15597476, 6764371, 20);
                    Gfx.drawFramedRect(graphics, 80, 290, 78, 21, 7299920, 14658680);
                    Gfx.drawFramedRect(graphics, 82, 291, 74, 19, 14658680, 16708041);
                    Gfx.drawImageAt(graphics, moneyIcon, 82, 292);
                    Gfx.drawNumber(graphics, smallDigitImage, GameData.gold, 102, 297, 7, 7, 0);
                    if (resultBoxOpen) {
                        drawTextBox(164, 2);
                        if (!resultBoxOpen) {
                            TextPanel.reset(false);
                            state -= 10;
                        }
                        break;
                    }
                    int choice;
                    // Selling here pays half the price once and removes the item through
                    // deleteItem. The equipped weapon and items with price 0 are refused with a
                    // message.
                    if ((choice = drawConfirmBox(new StringBuffer().append(GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 8, false) / 2)
                            .append("B\u00e1n v\u00e0ng").append(GameData.itemNames[GameData.menuIds[TextPanel.getSelectedIndex()]]).append("?").toString(),
                            "Ch\u1ea5p nh\u1eadn", "B\u1ecf qua")) == 1) {
                        // The item in equipSlots[1] cannot be sold.
                        if (GameData.menuIds[TextPanel.getSelectedIndex()] == GameData.equipSlots[1]) {
                            message = "Kh\u00f4ng th\u1ec3 b\u00e1n, n\u00f3 \u0111ang \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng.";
                            TextPanel.reset(false);
                            resultBoxOpen = true;
                            break;
                        }
                        if (GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 8, false) == 0) {
                            message = "c";
                            TextPanel.reset(false);
                            resultBoxOpen = true;
                            break;
                        }
                        GameData.addGold(GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 8, false) / 2);
                        GameData.deleteItem(GameData.menuIds[TextPanel.getSelectedIndex()]);
                        TextPanel.reset(false);
                        state -= 10;
                        GameData.clearMenus();
                        GameData.buildCategoryMenu(9);
                        break;
                    }
                    if (choice == 2) {
                        TextPanel.reset(false);
                        state -= 10;
                    }
                    return;
                }
            case 14:
                updateCraft();
                return;
            case 101:
            case 102:
            case 103:
                {
                    // builds the item list for the chosen entry, then moves to state 1..3
                    if (npcItemMenuRows.length == 5) {
                        if (menuIndex == 1) {
                            GameData.buildCategoryMenu(12);
                            state -= 100;
                            TextPanel.reset(false);
                            return;
                        }
                        if (menuIndex != 0 && menuIndex != 2) {
                            break;
                        }
                        GameData.buildCategoryMenu(9);
                        state -= 100;
                        TextPanel.reset(false);
                        return;
                    }
                    if (menuIndex == 2) {
                        GameData.buildCategoryMenu(12);
                        state -= 100;
                        TextPanel.reset(false);
                        return;
                    }
                    if (menuIndex != 1 && menuIndex != 3) {
                        break;
                    }
                    GameData.buildCategoryMenu(9);
                    state -= 100;
                    TextPanel.reset(false);
                    break;
                }
            default:
                break;
        }
    }
    private String[] shopNames;// cửa hàng
    private int shopIndex;
    private String[] mainItems;
    private int statusMenuCursor;
    private int[] pendingStatPoints;
    /**
     * Cursor of the stat grid, 0-7. Row gridCursor / 2 picks the stat; an even value is the +
     * button and an odd value the - button.
     */
    private int gridCursor;
    /**
     * Animation frame of the grid cursor, 0-2, advanced every 3 timer ticks.
     */
    private int blinkFrame;
    private String[] equipNames;

    /** Opens the in-game menu at its status page. */
    private void openStatusScreen() {
        // Used by the -6 soft key during play. It opens the stat page (state 1) directly, and
        // backing out of that page lands on the status main menu.
        TextPanel.reset(false);
        this.loadImages();
        this.statusMenuCursor = 0;
        this.state = 1;
        GameState.screenMode = 17;
    }

    private void updateStatusMenu() {
        // Status menu states: 0 main list, 1 stats, 2 learned skills, 3 equipment slots, 4 item
        // categories, 5 quests, 6 services, 11 equipment choice and 12 item list.
        switch (this.state) {
            case 0:
                drawChoiceDialog(this.statusMenuItems, this.statusMenuCursor, true, true);
                if (isKeyDown(65536)) {
                    this.listCursor = 0;
                    this.equipIndex = 0;
                    TextPanel.resetSelection();
                    TextPanel.reset(false);
                    releaseImages(false);
                    loadLevelImages(GameState.mapId);
                    for (int i = 0; i < GameState.animations.length; i++) {
                        GameState.animations[i].reset();
                    }
                    resetPartyPose();
                    GameState.screenMode = 7;
                } else {
                    if (isKeyDown(49184)) {
                        // Enter on a main-menu row opens sub-screen statusMenuCursor + 1, so row 0 opens
                        // state 1 (the stat page), row 1 opens state 2, and so on; the level and quest
                        // menus are built here, before that screen first draws.
                        this.state = (this.statusMenuCursor + 1);
                        // Row 1 (skills) and row 4 (quests) need their lists built before the page
                        // draws. The other pages build theirs on their own confirm.
                        switch (this.statusMenuCursor) {
                            case 1:
                                GameData.buildLearnedSkillMenu();
                                break;
                            case 4:
                                GameData.buildActiveQuestMenu();
                        }
                        return;
                    }
                    if (isKeyDown(1028)) {
                        this.statusMenuCursor -= 1;
                        if (this.statusMenuCursor < 0) {
                            // Entry 0 of statusMenuItems is the title, so the cursor wraps between
                            // 0 and length - 2; the upward wrap and the downward limit must keep the
                            // same bound.
                            this.statusMenuCursor = (this.statusMenuItems.length - 2);
                        }
                    } else if (isKeyDown(2304)) {
                        this.statusMenuCursor += 1;
                        if (this.statusMenuCursor > this.statusMenuItems.length - 2) {
                            this.statusMenuCursor = 0;
                        }
                    }
                    return;
                }
                break;
            case 1:
                Gfx.drawImageAt(GameState.graphics, splashImages[2], 0, 0);
                Gfx.drawImageAt(GameState.graphics, splashImages[9], 0, 0);
                TextPanel.drawOutlinedText(GameState.graphics, "Tình trạng", -1,
                    30 - Metrics.FONT_HEIGHT >> 1, 15597476, 6764371, 20);
                for (int i = 0; i < 2; i++) {
                    Gfx.drawFramedRect(GameState.graphics, 71, 83 + i * 25, 92, 18, 0, 1595488);
                    Gfx.drawFramedRect(GameState.graphics, 73, 85 + i * 25, 88, 14, 16777215, 1595488);
                }
                Gfx.drawFramedRect(GameState.graphics, 71, 212, 92, 18, 0, 1595488);
                Gfx.drawFramedRect(GameState.graphics, 73, 214, 88, 14, 16777215, 1595488);
                Gfx.drawFramedRect(GameState.graphics, 71, 58, 55, 18, 0, 1595488);
                Gfx.drawFramedRect(GameState.graphics, 73, 60, 51, 14, 16777215, 1595488);
                Gfx.drawFramedRect(GameState.graphics, 71, 133, 55, 18, 0, 1595488);
                Gfx.drawFramedRect(GameState.graphics, 73, 135, 51, 14, 16777215, 1595488);
                Gfx.drawFramedRect(GameState.graphics, 71, 160, 55, 18, 0, 1595488);
                Gfx.drawFramedRect(GameState.graphics, 73, 162, 51, 14, 16777215, 1595488);
                Gfx.drawFramedRect(GameState.graphics, 71, 187, 55, 18, 0, 1595488);
                Gfx.drawFramedRect(GameState.graphics, 73, 189, 51, 14, 16777215, 1595488);

                Gfx.drawImageClipped(GameState.graphics, this.attributeIcon, 29, 240, 37, 13, 0, 0);
                Gfx.drawFramedRect(GameState.graphics, 71, 237, 55, 18, 0, 1595488);
                Gfx.drawFramedRect(GameState.graphics, 73, 239, 51, 14, 16777215, 1595488);
                Gfx.drawNumber(GameState.graphics, this.smallDigitImage, GameData.statPoints, 99, 243, 7, 7, 2);
                for (int i = 0; i < 4; i++) {
                    Gfx.drawImageClipped(GameState.graphics, this.attributeIcon, 171, 87 + i * 25, 11, 11, 0, 13);
                    Gfx.drawImageClipped(GameState.graphics, this.attributeIcon, 187, 87 + i * 25, 11, 11, 11, 13);
                }
                // The + icon is lit while free points remain, and each - icon while its row holds
                // pending points.
                for (int i = 0; i < 4; i++) {
                    if (GameData.statPoints > 0) {
                        Gfx.drawImageClipped(GameState.graphics, this.attributeIcon, 171, 87 + i * 25, 11, 11, 0, 24);
                    }
                    if (this.pendingStatPoints[i] > 0) {
                        Gfx.drawImageClipped(GameState.graphics, this.attributeIcon, 187, 87 + i * 25, 11, 11, 11, 24);
                    }
                }
                Gfx.drawImageClipped(GameState.graphics, this.statLabelImage, 19, 265, 50, 13, 0, 104);
                Gfx.drawFramedRect(GameState.graphics, 71, 262, 92, 18, 0, 1595488);
                Gfx.drawFramedRect(GameState.graphics, 73, 264, 88, 14, 16777215, 1595488);
                Gfx.drawNumber(GameState.graphics, this.smallDigitImage, GameData.gold, 116, 267, 7, 7, 2);
                Gfx.drawImageClipped(GameState.graphics, this.statLabelImage, 19, 86, 50, 13, 0, 26);
                Gfx.drawNumber(GameState.graphics, this.smallDigitImage, GameData.health, 114, 89, 7, 7, 1);
                Gfx.drawImageClipped(GameState.graphics, this.smallDigitImage, 114, 89, 7, 7, 70, 0);
                Gfx.drawNumber(GameState.graphics, this.smallDigitImage, GameData.getAttack(), 121, 89, 7, 7, 0);
                Gfx.drawImageClipped(GameState.graphics, this.statLabelImage, 19, 111, 50, 13, 0, 13);
                Gfx.drawNumber(GameState.graphics, this.smallDigitImage, GameData.mana, 114, 114, 7, 7, 1);
                Gfx.drawImageClipped(GameState.graphics, this.smallDigitImage, 114, 114, 7, 7, 70, 0);
                Gfx.drawNumber(GameState.graphics, this.smallDigitImage, GameData.getArmor(), 121, 114, 7, 7, 0);
                Gfx.drawImageClipped(GameState.graphics, this.statLabelImage, 19, 215, 50, 13, 0, 91);
                Gfx.drawNumber(GameState.graphics, this.smallDigitImage, GameData.experience, 114, 218, 7, 7, 1);
                Gfx.drawImageClipped(GameState.graphics, this.smallDigitImage, 114, 218, 7, 7, 70, 0);
                Gfx.drawNumber(GameState.graphics, this.smallDigitImage, GameData.getExpForNextLevel(), 121, 218, 7, 7, 0);
                Gfx.drawImageClipped(GameState.graphics, this.statLabelImage, 19, 60, 50, 13, 0, 0);
                Gfx.drawNumber(GameState.graphics, this.smallDigitImage, GameData.level, 92, 63, 7, 7, 0);
                Gfx.drawImageClipped(GameState.graphics, this.statLabelImage, 19, 134, 50, 13, 0, 39);
                Gfx.drawNumber(GameState.graphics, this.smallDigitImage, GameData.getDodge(), 99, 138, 7, 7, 2);
                Gfx.drawImageClipped(GameState.graphics, this.statLabelImage, 19, 161, 50, 13, 0, 52);
                Gfx.drawNumber(GameState.graphics, this.smallDigitImage, GameData.getAgility(), 99, 165, 7, 7, 2);
                Gfx.drawImageClipped(GameState.graphics, this.statLabelImage, 19, 188, 50, 13, 0, 65);
                Gfx.drawNumber(GameState.graphics, this.smallDigitImage, GameData.getCritChance(), 99, 192, 7, 7, 2);
                TextPanel.drawSoftKeys(GameState.graphics, null, "Quay lại");
                // The Accept soft key is drawn only while some point is pending, but its key is
                // read regardless of that; with nothing pending it adds zero.
                if (this.pendingStatPoints[0] > 0 || this.pendingStatPoints[1] > 0 || this.pendingStatPoints[2] > 0 || this.pendingStatPoints[3] > 0) {
                    TextPanel.drawSoftKeys(GameState.graphics, "Chấp nhận", null);
                }
                if ((GameData.statPoints > 0) || (this.pendingStatPoints[0] > 0) || (this.pendingStatPoints[1] > 0) || (this.pendingStatPoints[2] > 0) || (this.pendingStatPoints[3] > 0)) {
                    // The cursor frame sits at x 169 + 16 * (gridCursor % 2) and y 85 + 25 *
                    // (gridCursor / 2). gridCursor 5 is drawn at (185, 135), the - button of the
                    // third row.
                    Gfx.drawImageClipped(GameState.graphics, this.attributeIcon, 169 + ((this.gridCursor % 2) << 4), 85 + (this.gridCursor / 2) * 25, 15, 15, 22 + this.blinkFrame * 15, 13);
                    if (FrameTimer.timerElapsed(3)) {
                        this.blinkFrame += 1;
                        this.blinkFrame %= 3;
                    }
                    // Up and down move by a whole row (2) within 0-7, and left and right switch
                    // between the two buttons of the row.
                    if (isKeyDown(1028)) {
                        if (this.gridCursor >= 2) {
                            this.gridCursor -= 2;
                        }
                    } else if (isKeyDown(2304)) {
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
                        // A "+" moves one point from statPoints into pendingStatPoints for
                        // that row, and a "-" moves it back. The sum of statPoints and all
                        // pendingStatPoints stays constant until the pending points are committed or
                        // cancelled.
                        if (this.gridCursor % 2 == 0) {
                            if (GameData.statPoints > 0) {
                                this.pendingStatPoints[(this.gridCursor / 2)] += 1;
                                GameData.statPoints -= 1;
                            }
                        } else if (this.pendingStatPoints[(this.gridCursor / 2)] > 0) {
                            this.pendingStatPoints[(this.gridCursor / 2)] -= 1;
                            GameData.statPoints += 1;
                        }
                    }
                }
                // Back refunds every pending point to statPoints before leaving, so no point is
                // lost.
                if (isKeyDown(65536)) {
                    this.state = 0;
                    for (int i = 0; i < this.pendingStatPoints.length; i++) {
                        GameData.statPoints += this.pendingStatPoints[i];
                        this.pendingStatPoints[i] = 0;
                    }
                    break;
                }
                // Accept commits the pending points into statAllocations and clears them; statPoints
                // were already reduced when each point was added.
                if (isKeyDown(32768)) {
                    for (int i = 0; i < this.pendingStatPoints.length; i++) {
                        GameData.statAllocations[i] += this.pendingStatPoints[i];
                        this.pendingStatPoints[i] = 0;
                    }
                }
                return;
            case 2:
                Gfx.drawImageAt(GameState.graphics, splashImages[2], 0, 0);
                Gfx.drawImageAt(GameState.graphics, splashImages[9], 0, 0);
                TextPanel.drawOutlinedText(GameState.graphics, "thông tin về kĩ năng ", -1, 30 - Metrics.FONT_HEIGHT >> 1, 15597476, 6764371, 20);
                TextPanel.drawMenu(GameState.graphics, GameData.menuLabels, null, GameData.menuDetails, PANEL_X, PANEL_Y, PANEL_W, 4);
                Gfx.drawFramedRect(GameState.graphics, PANEL_X, 198, PANEL_W, 68, 6907220, 14593146);
                Gfx.drawFramedRect(GameState.graphics, 14, 200, 206, 64, 9600109, 8020827);
                TextPanel.drawSoftKeys(GameState.graphics, null, "Quay lại");
                // A row with a negative id shows a no-skill notice instead of a description.
                if (GameData.menuIds[TextPanel.getSelectedIndex()] < 0) {
                    TextPanel.drawPagedText(GameState.graphics, "Không có kĩ năng. ", 15597476, 16, 201, 206, 62);
                } else {
                    TextPanel.drawPagedText(GameState.graphics, GameData.skillDescriptions[GameData.menuIds[TextPanel.getSelectedIndex()]] + GameData.describeSkill(GameData.menuIds[TextPanel.getSelectedIndex()], false), 15597476, 16, 201, 206, 62);
                }
                if (TextPanel.isPageDone() && FrameTimer.pageTimerElapsed(20)) {
                    TextPanel.nextPage();
                }
                if (isKeyDown(65536)) {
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
                    // Rows 0-2 open categories 9-11 in the item list (state 12). Row 1, category
                    // 10, gets the full use, shortcut and drop actions there.
                    GameData.buildCategoryMenu(9 + this.equipIndex);
                }
                // The cursor keys are checked even on the frame that opened or left the page.
                if (isKeyDown(5140)) {
                    // The first of the four labels is the title, so equipIndex wraps within the
                    // three choices, 0..2.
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
                Gfx.drawImageAt(GameState.graphics, splashImages[2], 0, 0);
                Gfx.drawImageAt(GameState.graphics, splashImages[9], 0, 0);
                TextPanel.drawOutlinedText(GameState.graphics, "Sứ giả", -1, 30 - Metrics.FONT_HEIGHT >> 1, 15597476, 6764371, 20);
                Gfx.drawFramedRect(GameState.graphics, 12, 46, 214, 24, 7299920, 14658680);
                GameState.graphics.setColor(16708041);
                GameState.graphics.fillRect(15, 48, 208, 20);
                TextPanel.drawOutlinedText(GameState.graphics, "Danh sách nhiệm vụ", -1, 46 + (24 - Metrics.FONT_HEIGHT >> 1), 15597476, 7085131, 20);
                TextPanel.drawSoftKeys(GameState.graphics, "Kiểm tra ", "Quay lại");
                if (resultBoxOpen) {
                    drawTextBox(176, 10);
                } else {
                    TextPanel.drawMenu(GameState.graphics, GameData.menuLabels, null, null, 12, 71, 214, 7);
                    if (isKeyDown(65536)) {
                        TextPanel.reset(false);
                        TextPanel.resetSelection();
                        this.state = 0;
                    } else {
                        // A quest is opened only for a row whose id is not negative; its text goes
                        // into the shared message and resultBoxOpen hands input to the text box until
                        // it closes.
                        if (isKeyDown(49184) && GameData.menuIds[TextPanel.getSelectedIndex()] >= 0) {
                            TextPanel.reset(false);
                            message = GameData.describeQuest(GameData.menuIds[TextPanel.getSelectedIndex()]);
                            resultBoxOpen = true;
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
                drawChoiceDialog(this.serviceItems, this.shopIndex, true, true);
                if (isKeyDown(65536)) {
                    this.shopIndex = 0;
                    this.equipIndex = 0;
                    TextPanel.resetSelection();
                    TextPanel.reset(false);
                    resetPartyPose();
                    this.state = 0;
                    break;
                } else if (isKeyDown(49184)) {
                    // Row 0 starts purchase code 1 and row 1 code 3. The menu stays open
                    // afterwards.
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
                        // as entry 0 is the title. Only index 0 and index 1 start a purchase, with
                        // codes 1 and 3.
                        this.shopIndex = (this.serviceItems.length - 2);
                    }
                } else if (isKeyDown(2304)) {
                    this.shopIndex += 1;
                    if (this.shopIndex > this.serviceItems.length - 2) {
                        this.shopIndex = 0;
                    }
                }
                return;
            case 11:
                Gfx.drawImageAt(GameState.graphics, splashImages[2], 0, 0);
                Gfx.drawImageAt(GameState.graphics, splashImages[9], 0, 0);
                TextPanel.drawSoftKeys(GameState.graphics, "Chấp nhận", "Quay lại");
                TextPanel.drawOutlinedText(GameState.graphics, "Dụng cụ", -1, 30 - Metrics.FONT_HEIGHT >> 1, 15597476, 6764371, 20);
                Gfx.drawFramedRect(GameState.graphics, 12, 46, 214, 24, 7299920, 14658680);
                GameState.graphics.setColor(16708041);
                GameState.graphics.fillRect(15, 48, 82, 20);
                GameState.graphics.fillRect(99, 48, 124, 20);
                TextPanel.drawOutlinedText(GameState.graphics, this.equipSlotNames[this.equipIndex], 58, 46 + (24 - Metrics.FONT_HEIGHT >> 1), 15597476, 6764371, 17);
                // equipSlots[equipIndex + 1] is the slot being changed, and a negative value shows
                // the empty-slot text.
                TextPanel.drawOutlinedText(GameState.graphics, GameData.equipSlots[(this.equipIndex + 1)] < 0 ? "Không có vật phẩm " : GameData.itemNames[GameData.equipSlots[(this.equipIndex + 1)]], 161, 46 + (24 - Metrics.FONT_HEIGHT >> 1), 15597476, 7085131, 17);
                TextPanel.drawMenu(GameState.graphics, GameData.menuLabels, null, null, 12, 71, 214, 5);
                Gfx.drawFramedRect(GameState.graphics, 12, 222, 214, 68, 6907220, 14593146);
                Gfx.drawFramedRect(GameState.graphics, 14, 224, 210, 64, 9600109, 8020827);
                if (resultBoxOpen) {
                    drawTextBox(200, 2);
                } else {
                    TextPanel.drawPagedText(GameState.graphics, GameData.describeItem(GameData.menuIds[TextPanel.getSelectedIndex()], false), 15597476, 16, 225, 208, 62);
                    if (TextPanel.isPageDone() && FrameTimer.pageTimerElapsed(20)) {
                        TextPanel.nextPage();
                    }

                    if (isKeyDown(65536)) {
                        TextPanel.reset(false);
                        TextPanel.resetSelection();
                        GameData.clearMenus();
                        this.state = 3;
                        break;
                    }
                    // Rows with id -1 unequip the slot, but slot row 0 can only be swapped. Ids of
                    // -2 or less ignore confirm.
                    if (isKeyDown(49184) && GameData.menuIds[TextPanel.getSelectedIndex()] > -2) {
                        if (GameData.menuIds[TextPanel.getSelectedIndex()] < 0 && this.equipIndex == 0) {
                            message = "Không thể hủy, chỉ có thể đổi";
                        } else if (((sprites[0].animId == 0) && (sprites[0].animFrame == 0)) || ((sprites[0].animId == 19) && (sprites[0].animFrame == 0)) || ((sprites[0].animId == 36) && (sprites[0].animFrame == 0))) {
                            GameData.equipSlots[(this.equipIndex + 1)] = GameData.menuIds[TextPanel.getSelectedIndex()];
                            if (GameData.equipSlots[(this.equipIndex + 1)] < 0) {
                                message = "Đã hủy.";
                            } else {
                                message = GameData.itemNames[GameData.equipSlots[(this.equipIndex + 1)]] + "Được trang bị.";
                            }
                        } else {
                            message = "Trạng thái đặc biệt, không thể đổi vũ khí.";
                        }
                        resultBoxOpen = true;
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
     * Crafting dialog over the crafting list, driven by confirmStep. 0 asks whether to craft with
     * materials or gold, 1 shows the recipe, 2 the gold price, 3 and 4 confirm each way, 5 opens a
     * purchase after a failed gold craft, and 6 returns to the list (state 4).
     */
    private void updateCraft() {
        TextPanel.drawSoftKeys(GameState.graphics, "Chấp nhận", "Quay lại");
        TextPanel.drawOutlinedText(GameState.graphics, GameData.menuLabels[TextPanel.getSelectedIndex()], -1, 5 + (20 - Metrics.FONT_HEIGHT >> 1), 15597476, 6362880, 20);
        Gfx.drawFramedRect(GameState.graphics, 12, 76, 214, 144, 6907220, 14593146);
        Gfx.drawFramedRect(GameState.graphics, 14, 78, 210, 140, 9600109, 8020827);
        Gfx.drawFramedRect(GameState.graphics, 80, 290, 78, 21, 7299920, 14658680);
        Gfx.drawFramedRect(GameState.graphics, 82, 291, 74, 19, 14658680, 16708041);
        Gfx.drawImageAt(GameState.graphics, this.moneyIcon, 82, 292);
        Gfx.drawNumber(GameState.graphics, this.smallDigitImage, GameData.gold, 102, 297, 7, 7, 0);
        if (resultBoxOpen) {
            drawTextBox(200, 2);
        } else {
            int choice = 0;
            if (this.confirmStep == 1) {
                // The recipe id is item stat 7 and the price is stat 8. The last page of the text
                // leads to the material confirmation.
                TextPanel.drawPagedText(GameState.graphics, GameData.describeRecipe(GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 7, false)) + "Vàng:" + GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 8, false), 15597476, 16, 79, 206, 138);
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
                            this.confirmStep = 3;
                            return;
                        }
                    } else {
                        TextPanel.finishPage();
                        return;
                    }
                }
            } else if (this.confirmStep == 2) {
                TextPanel.drawPagedText(GameState.graphics, "Vật phẩm yêu cầu" + (GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 8, false)) + "Vàng.", 15597476, 16, 79, 206, 138);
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
                    // The material path needs both the recipe parts and the price in gold, and
                    // takes both.
                    if ((GameData.hasRecipeParts(GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 7, false))) && (GameData.gold >= GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 8, false))) {
                        message = GameData.menuLabels[TextPanel.getSelectedIndex()] + "Thành công";
                        GameData.addItem(GameData.menuIds[TextPanel.getSelectedIndex()], 1);
                        GameData.consumeRecipe(GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 7, false));
                        GameData.gold -= GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 8, false);
                        // After crafting, each equip slot from index 1 whose item is no longer
                        // owned is lowered by 3 in the material path, but set to -1 in the gold
                        // path below. Slot 0 is skipped in both.
                        for (int i = 1; i < GameData.equipSlots.length; i++) {
                            if (!GameData.hasItem(GameData.equipSlots[i])) {
                                GameData.equipSlots[i] -= 3;
                            }
                        }
                    } else {
                        message = "Lỗi, thiếu vật liệu";
                    }
                    TextPanel.reset(false);
                    resultBoxOpen = true;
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
                    // The gold path needs only the price. On failure it moves to step 5, which
                    // starts a purchase once the message is closed.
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
                    resultBoxOpen = true;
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
                    // Step 5 runs only after the failure dialog has closed, because a set
                    // resultBoxOpen bypasses this whole block.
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
  /**
   * Ids of the system menu rows. Bit 0x20000 marks an entry as not selectable, and the low 16 bits
   * pick the action in runSystemMenuAction. The last id, 36, is the action taken when at most one
   * row is selectable, and it resumes play.
   */
  private static int[] defaultSystemMenuIds = {
    39, 1, 2, 3, 4, 35, 36
  };
  /**
   * After openSystemMenu this refers to the same array as defaultSystemMenuIds.
   */
  private static int[] systemMenuIds;
  /**
   * The id chosen this frame, or -1 when nothing is chosen.
   */
  private static int chosenMenuAction;
  private static int selectableCount;
  private int frameIndex;
  private String resourcePrefix;
  private int itemActionPage;
  private static String[] menuLabels;
  private static boolean errorShown;
  /**
   * Set when help is opened from the system menu, so back from the options and exit screens
   * returns to the system menu (mode 9) instead of the title.
   */
  private boolean fromPauseMenu;
  private int animTick;
  private static int[] overlayDigits;
  static {
    // The four digits that setDigits fills.
    overlayDigits = new int[4];
  }
  /**
   * Index of the sprite the digit overlay follows. setDigits always sets it to 0.
   */
  private static int overlaySprite;
  private static int actionPending;
  private int buttonCursor; // Selected button of the item action box.

  /**
   * Puts sprite 0 and sprite 1 into the idle animations of the equipped weapon's family: 0 and 1,
   * 36 and 37, or 19 and 20. This happens only when sprite 0 is already at frame 0 of one of those
   * idle animations, so a pose in progress is kept. Weapon ids outside 0-8 change nothing.
   */
  private static void resetPartyPose()
  {
    switch (GameData.equipSlots[1])
    {
    default:
      break;

    case 0: // '\0'
    case 3: // '\003'
    case 6: // '\006'
      if (sprites[0].animId == 0 && sprites[0].animFrame == 0 || sprites[0].animId == 19 && sprites[0].animFrame == 0 || sprites[0].animId == 36 && sprites[0].animFrame == 0)
      {
        sprites[0].setAnim(0, 0);
        sprites[1].setAnim(1, 0);
      }
      break;

    case 1: // '\001'
    case 4: // '\004'
    case 7: // '\007'
      if (sprites[0].animId == 0 && sprites[0].animFrame == 0 || sprites[0].animId == 19 && sprites[0].animFrame == 0 || sprites[0].animId == 36 && sprites[0].animFrame == 0)
      {
        sprites[0].setAnim(36, 0);
        sprites[1].setAnim(37, 0);
      }
      break;

    case 2: // '\002'
    case 5: // '\005'
    case 8: // '\b'
      if (sprites[0].animId == 0 && sprites[0].animFrame == 0 || sprites[0].animId == 19 && sprites[0].animFrame == 0 || sprites[0].animId == 36 && sprites[0].animFrame == 0)
      {
        sprites[0].setAnim(19, 0);
        sprites[1].setAnim(20, 0);
      }
      break;
    }
  }

  /**
   * Sets sprite slot to the weapon family's base animation plus slot, unconditionally. For
   * example, slot 1 with weapon 4 gets animation 37.
   */
  public static void repositionPlayer(int slot)
  {
    switch (GameData.equipSlots[1])
    {
    case 0: // '\0'
    case 3: // '\003'
    case 6: // '\006'
      sprites[slot].setAnim(slot, 0);
      break;

    case 1: // '\001'
    case 4: // '\004'
    case 7: // '\007'
      sprites[slot].setAnim(36 + slot, 0);
      break;

    case 2: // '\002'
    case 5: // '\005'
    case 8: // '\b'
      sprites[slot].setAnim(19 + slot, 0);
      break;

    default:
      break;
    }
  }
  
  /**
   * This draws the item list and handles one frame of input. popupOpen switches between browsing
   * and the action box for the selected item. While the action box is open on equipIndex 1,
   * itemActionPage picks its page: 0 for actions, 1 for shortcut keys, 2 for drop.
   */
  private void drawItemMenu()
  {
    Gfx.drawImageAt(graphics, splashImages[2], 0, 0);
    Gfx.drawImageAt(graphics, splashImages[9], 0, 0);
    TextPanel.drawSoftKeys(graphics, "Chấp nhận", "Quay lại");
    TextPanel.drawOutlinedText(graphics, "Vật phẩm", -1, 30 - Metrics.fontHeight >> 1, 15597476, 6764371, 20);
    TextPanel.drawMenu(graphics, GameData.menuLabels, null, GameData.menuDetails, 12, 66, 214, 6);
    Gfx.drawFramedRect(graphics, 12, 222, 214, 68, 6907220, 14593146);
    Gfx.drawFramedRect(graphics, 14, 224, 210, 64, 9600109, 8020827);

    // A shortcut was set on an earlier frame: its message box (200 wide, 4 lines) takes the input
    // until it closes and clears resultBoxOpen.
    if (resultBoxOpen)
    {
        drawTextBox(200, 4);
        return;
    }

    // With popupOpen set, the selected item's action box is shown instead of its description.
    if (GameState.popupOpen)
    {
      if (equipIndex == 1)
      {
        switch (itemActionPage)
        {
        default:
          break;

        case 0: // '\0'
        {
          String dropLabel = "Rơi";
          String shortcutLabel = "Phím tắt";
          String useLabel = "Sử dụng";
          Gfx.drawFramedRect(graphics, 38, 139, 164, 42, 6907220, 16635556);
          Gfx.drawFramedRect(graphics, 41, 142, 158, 36, 16568212, 16707534);
          // buttonCursor 0-2 selects use, shortcut or drop, highlighted at x 46, 92 or 138. It is
          // the same field that drawConfirmBox uses.
          if (this.buttonCursor == 0)
          {
            Gfx.drawFramedRect(graphics, 46, 149, 46, 25, 16707534, 13549230);
          } else
          if (this.buttonCursor == 1)
          {
            Gfx.drawFramedRect(graphics, 92, 149, 46, 25, 16707534, 13549230);
          } else
          if (this.buttonCursor == 2)
          {
            Gfx.drawFramedRect(graphics, 138, 149, 46, 25, 16707534, 13549230);
          }
          TextPanel.drawShadowText(graphics, useLabel, 46 + (46 - Metrics.font.stringWidth(useLabel) >> 1), 149 + (25 - Metrics.fontHeight >> 1),
                  15597476, 6764371, 20);
          TextPanel.drawShadowText(graphics, shortcutLabel, 92 + (46 - Metrics.font.stringWidth(shortcutLabel) >> 1), 149 + (25 - Metrics.fontHeight >> 1),
                  15597476, 6764371, 20);
          TextPanel.drawShadowText(graphics, dropLabel, 138 + (46 - Metrics.font.stringWidth(dropLabel) >> 1), 149 + (25 - Metrics.fontHeight >> 1),
                  15597476, 6764371, 20);
          int j;
          // j holds the chosen action for this frame: 0 for none, 1 for use, 2 for shortcut, 3 for
          // drop. buttonCursor goes back to 0 so the box opens on the first button next time.
          if (isKeyDown(49184))
          {
            TextPanel.reset(false);
            if (this.buttonCursor == 0)
            {
              this.buttonCursor = 0;
              j = 1;
            } else
            if (this.buttonCursor == 1)
            {
              this.buttonCursor = 0;
              j = 2;
            } else
            {
              this.buttonCursor = 0;
              j = 3;
            }
          } else
          {
            // Left (4112) and right (8256) move between the three buttons without wrapping.
            if (isKeyDown(4112))
            {
              if (this.buttonCursor > 0)
              {
                this.buttonCursor--;
              }
            } else
            if (isKeyDown(8256) && this.buttonCursor < 2)
            {
              this.buttonCursor++;
            }
            j = 0;
          }
          if (j == 1)
          {
            // Using the item closes the box. Unless the item is 53, the list is rebuilt so the
            // counts update.
            GameData.useItem(GameData.menuIds[TextPanel.getSelectedIndex()]);
            GameState.popupOpen = false;
            // Item 53 closes the menu and returns to play.
            if (GameData.menuIds[TextPanel.getSelectedIndex()] == 53)
            {
              TextPanel.reset(false);
              GameData.clearMenus();
              state = 0;
              listCursor = 0;
              equipIndex = 0;
              TextPanel.resetSelection();
              releaseImages(false);
              loadLevelImages(GameState.mapId);
              for (int i = 0; i < GameState.animations.length; i++)
              {
                GameState.animations[i].reset();
              }
              resetPartyPose();
              GameState.screenMode = 7;
            } else
            {
              GameData.clearMenus();
              GameData.buildCategoryMenu(equipIndex + 9);
            }
          } else
          if (j == 2)
          {
            TextPanel.reset(false);
            itemActionPage = 1;
          } else
          if (j == 3)
          {
            TextPanel.reset(false);
            itemActionPage = 2;
          }
          break;
        }

        case 1: // '\001'
        {
          int j;
          if ((j = drawConfirmBox("Sử dụng phím tắt", "Phím *", "Phím #")) == 1)
          {
            // The '*' choice assigns the item to starKeyItem and clears hashKeyItem if it held the
            // same item, so one item never sits on both keys. The '#' choice does the reverse.
            if ((GameData.starKeyItem = GameData.menuIds[TextPanel.getSelectedIndex()]) == GameData.hashKeyItem)
            {
              GameData.hashKeyItem = -1;
            }
            TextPanel.reset(false);
            GameState.popupOpen = false;
            resultBoxOpen = true;
            message = "Cài đặt";
            itemActionPage = 0;
            // Setting a shortcut moves quest 4 from status 2 to 3 and resets questBannerTick.
            if (GameData.getQuestStatus(4) == 2)
            {
              GameData.setQuestStatus(4, 3);
              questBannerTick = 0;
            }
          } else if (j == 2)
          {
            GameData.hashKeyItem = GameData.menuIds[TextPanel.getSelectedIndex()];
            if (GameData.starKeyItem == GameData.hashKeyItem)
            {
              GameData.starKeyItem = -1;
            }
            TextPanel.reset(false);
            GameState.popupOpen = false;
            resultBoxOpen = true;
            message = "Cài đặt";
            itemActionPage = 0;
            if (GameData.getQuestStatus(4) == 2)
            {
              GameData.setQuestStatus(4, 3);
              questBannerTick = 0;
            }
          }
          break;
        }

        case 2: // '\002'
        {
          int j = drawConfirmBox("Thả vật phẩm? ", "Chấp nhận", "Bỏ qua");
          if (j == 1)
          {
            // Dropping clears the item's whole count, not just one unit.
            GameData.clearItemCount(GameData.menuIds[TextPanel.getSelectedIndex()]);
            GameData.clearMenus();
            GameData.buildCategoryMenu(equipIndex + 9);
            TextPanel.reset(false);
            GameState.popupOpen = false;
            itemActionPage = 0;
          } else if (j == 2)
          {
            TextPanel.reset(false);
            GameState.popupOpen = false;
            itemActionPage = 0;
          }
          break;
        }
        }
      } else
      {
        int k = 0;
        // Outside category 10 only dropping is offered, and only for items with a price above 0.
        // Other items get a notice, and both of its buttons just close it.
        if (GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 8, false) > 0)
        {
          k = drawConfirmBox("Thả vật phẩm? ", "Chấp nhận", "Bỏ qua");
        } else
        {
          k = drawConfirmBox("Không thể thả", "Chấp nhận", "Quay lại");
        }
        if (k == 1)
        {
          if (GameData.getItemStat(GameData.menuIds[TextPanel.getSelectedIndex()], 8, false) > 0)
          {
            GameData.clearItemCount(GameData.menuIds[TextPanel.getSelectedIndex()]);
            GameData.clearMenus();
            GameData.buildCategoryMenu(equipIndex + 9);
          }
          TextPanel.reset(false);
          GameState.popupOpen = false;
        } else
        if (k == 2)
        {
          TextPanel.reset(false);
          GameState.popupOpen = false;
        }
      }
      // The -7 soft key closes whichever box is open and returns the action page to 0.
      if (isKeyDown(65536))
      {
        GameState.popupOpen = false;
        TextPanel.reset(false);
        itemActionPage = 0;
      }
    } else
    {
      TextPanel.drawPagedText(graphics, GameData.describeItem(GameData.menuIds[TextPanel.getSelectedIndex()], false), 15597476, 16, 225, 208, 62);
      // A long description moves on to its next page once FrameTimer.pageTimerElapsed(20) reports true.
      if (TextPanel.hasNextPage() && FrameTimer.pageTimerElapsed(20))
      {
        TextPanel.nextPage();
      }
      if (isKeyDown(65536))
      {
        TextPanel.reset(false);
        TextPanel.resetSelection();
        GameData.clearMenus();
        state = 4;
      } else
      if (isKeyDown(49184))
      {
        // Item 42 and an empty list (menuIds[0] below 0) do not open the action box.
        if (GameData.menuIds[TextPanel.getSelectedIndex()] == 42 || GameData.menuIds[0] < 0)
        {
          return;
        }
        GameState.popupOpen = true;
        TextPanel.reset(false);
      } else
      if (isKeyDown(1028))
      {
        TextPanel.reset(false);
        TextPanel.pressUp();
      } else
      if (isKeyDown(2304))
      {
        TextPanel.reset(false);
        TextPanel.pressDown();
      }
    }
  }

  private void drawEquipMenu()
  {
    // Four slot rows under the title. Confirm opens category equipIndex + 5 (5-8) on the equipment
    // choice page (state 11).
    drawChoiceDialog(new String[] {
      "Dụng cụ ", "Vũ khí", "Đồ trang sức", "Y phục ", "Đôi giày"
    }, equipIndex, true, true);
    for (int i = 0; i < 5; i++)
    {
      Gfx.drawImageClipped(graphics, equipTypeIcon, 64, 112 + i * 26, 16, 15, i + 1 << 4, 0);
    }

    if (isKeyDown(65536))
    {
      state = 0;
      equipIndex = 0;
    } else
    if (isKeyDown(49184))
    {
      GameData.buildCategoryMenu(equipIndex + 5);
      state = 11;
    }
    // Up or left and down or right wrap the row between 0 and 3.
    if (isKeyDown(5140))
    {
      equipIndex--;
      if (equipIndex < 0)
      {
        equipIndex = 3;
      }
    } else
	{
      if (isKeyDown(10560))
      {
        equipIndex++;
        if (equipIndex > 3)
        {
          equipIndex = 0;
        }
      }
    }
  }

  /**
   * slotDialogStep is the dialog step here: 0 picks a slot, 1 asks whether to load or delete, and 2
   * confirms the delete. Slots are 0-based in storage and 1-based on screen.
   */
  private void drawSaveLoad()
  {
    Gfx.fillScreen(graphics, 0);
    graphics.drawImage(splashImages[2], 0, 0, 20);
    Gfx.drawImageAt(graphics, splashImages[9], 0, 0);
    TextPanel.drawOutlinedText(graphics, "Lưu kết quả lần trước", -1, 30 - Metrics.fontHeight >> 1, 15597476, 6764371, 20);

    for (int i = 0; i < 3; i++)
    {
      // Three slots are stacked 54 pixels apart from y 97. The selected one gets an inner frame
      // and different text colours.
      Gfx.drawFramedRect(graphics, -1, 97 + i * 54, 162, 52, 16777215, 6505252);
      if (saveSlot == i)
      {
        Gfx.drawFramedRect(graphics, -1, 100 + i * 54, 156, 46, 3217276, 9207808);
        if (slotHasSave[i])
        {
          TextPanel.drawOutlinedText(graphics, "Lưu kết quả lần trước" + (i + 1), -1, 97 + (52 - Metrics.fontHeight >> 1) + i * 54, 15597476, 7553536, 20);
        } else
        {
          TextPanel.drawOutlinedText(graphics, "Trống", -1, 97 + (52 - Metrics.fontHeight >> 1) + i * 54, 15597476, 7553536, 20);
        }
      } else
      if (slotHasSave[i])
      {
        TextPanel.drawOutlinedText(graphics, "Lưu kết quả lần trước" + (i + 1), -1, 97 + (52 - Metrics.fontHeight >> 1) + i * 54, 16776960,  6362880, 20);
      } else
      {
        TextPanel.drawOutlinedText(graphics, "Trống", -1, 97 + (52 - Metrics.fontHeight >> 1) + i * 54, 16776960,  6362880, 20);
      }
    }

    TextPanel.drawSoftKeys(graphics, "Chọn", "Quay lại");
    switch (slotDialogStep)
    {
    default:
      break;

    case 0: // '\0'
      if (isKeyDown(49184))
      {
        // A saved slot asks whether to load or delete it. An empty slot starts a new game at once,
        // through the level loader.
        if (slotHasSave[saveSlot])
        {
          TextPanel.reset(false);
          slotDialogStep = 1;
        } else
        {
          // The prologue first; once it has ended (prologueDone), the game itself at 101.
          loadResources(GameState.prologueDone);
          TextPanel.reset(false);
          GameState.screenMode = 2;
        }
      } else
      if (isKeyDown(65536))
      {
        GameState.screenMode = 5;
      }
      if (isKeyDown(5140))
      {
        saveSlot--;
        if (saveSlot < 0)
        {
          saveSlot = 2;
        }
      } else
      if (isKeyDown(10560))
      {
        saveSlot++;
        if (saveSlot > 2)
        {
          saveSlot = 0;
        }
      }
      break;

    case 1: // '\001'
    { int j = 0;
      if ((j = drawConfirmBox("Lưu" + (saveSlot + 1), "Tải", "Xóa")) == 1)
      {
        // loadResources(true) allocates and fills GameData's tables first, and loadGame then
        // overwrites them with the saved values.
        loadResources(true);
        loadGame(saveSlot);
        TextPanel.reset(false);
        GameState.screenMode = 2;
      } else
      if (j == 2)
      {
        TextPanel.reset(false);
        slotDialogStep = 2;
      }
      if (isKeyDown(65536))
      {
        slotDialogStep = 0;
      }
    }
  	break;

    case 2: // '\002'
    { int k = 0;
      k = drawConfirmBox("Xóa bảng ghi" + (saveSlot + 1) + "?", "Đồng ý", "Quay lại");
      if (k == 1)
      {
        try
        {
          // The record store is named recordName followed by the 0-based slot index.
          RecordStore.deleteRecordStore(recordName + saveSlot);
        }
        catch (RecordStoreException ignored) { }
        // The slot flag is cleared even if the deletion throws.
        slotHasSave[saveSlot] = false;
        TextPanel.reset(false);
        slotDialogStep = 0;
      } else
      if (k == 2)
      {
        slotDialogStep = 0;
        TextPanel.reset(false);
      }
      if (isKeyDown(65536))
      {
        slotDialogStep = 0;
      }
      break;
    }
    }
  }

  private void updateSystemMenu()
  {
    systemMenuItems[3] = GameState.soundEnabled ? "Âm thanh của game: Bật" : "Âm thanh của game: Tắt";
    // Soft keys and the error overlay are drawn only on the frame where modeFrames is 0. The
    // increment stops them being drawn again until something sets it back to 0.
    if (GameState.modeFrames == 0)
    {
    	if (!errorShown)
    	{
	      TextPanel.drawSoftKeys(graphics, "Đồng ý", null);
		}
      else
	  {
        TileMap.draw(GameState.mapX, GameState.mapY, graphics);
        LevelRunner.darken();
        TextPanel.drawOutlinedText(graphics, "Lỗi", -1, 160, 0, 16777215, 20);
        drawErrorDetails();
        TextPanel.drawSoftKeys(graphics, "Thoát", "Tiếp tục");
      }
      GameState.modeFrames++;
    }
    if (!errorShown)
    {
	  drawChoiceDialog(systemMenuItems, GameState.menuChoice - 1, true, false);

      // Navigation is offered only when more than one entry can be chosen. With one or none, the
      // last entry of systemMenuIds is acted on at once.
      if (selectableCount > 1)
	  {
        // 0x1414 combines the up and left masks. The choice moves back, wrapping to length - 2,
        // and skips entries carrying 0x20000; with the default ids it wraps between 1 and 5.
        if ((GameState.keysPressed & 0x1414) != 0)
        {
          do
          {
            if (--GameState.menuChoice <= 0)
            {
              GameState.menuChoice = systemMenuIds.length - 2;
            }
          }
		  while ((systemMenuIds[GameState.menuChoice] & 0x20000) != 0);
          // Clearing modeFrames makes the soft keys redraw for the new selection.
          GameState.modeFrames = 0;
        } else
		if ((GameState.keysPressed & 0x2940) != 0)
		{
          do
          {
            if (++GameState.menuChoice > systemMenuIds.length - 2)
            {
              GameState.menuChoice = 1;
            }
          }
		  while ((systemMenuIds[GameState.menuChoice] & 0x20000) != 0);
          GameState.modeFrames = 0;
        }     
		  
		// Confirm is 0x4020 (-5 or '5') or the -6 soft key.
		if (((GameState.keysPressed & 0x4020) != 0 || (GameState.keysPressed & 0x8000) != 0) && selectableCount > 1)
        {
          chosenMenuAction = systemMenuIds[GameState.menuChoice];
          actionPending = 3;
        }
      }
	  else
	  {
        // With at most one selectable entry, the last id is chosen without any input.
        chosenMenuAction = systemMenuIds[systemMenuIds.length - 1];
        actionPending = 3;
        if (selectableCount == 0)
        {
          runSystemMenuAction(chosenMenuAction);
        }
      }
      // actionPending is raised and consumed in the same frame. The action runs, modeFrames is
      // cleared so the soft keys redraw, and the flag drops back to 0.
      if (actionPending > 0)
      {
        runSystemMenuAction(chosenMenuAction);
        GameState.modeFrames = 0;
        actionPending = 0;
        return;
      }
    } else
	{
      // On the error screen, the -7 soft key reloads the current slot's save when it exists and
      // otherwise returns to the title. The -6 soft key returns to the title.
      if (isKeyDown(65536))
      {
        frameIndex = 0;
        if (hasSave(saveSlot))
        {
          loadResources(true);
          loadGame(saveSlot);
          GameState.screenMode = 2;
          return;
        }
        loadSplashScreen();
      } else
	  if (isKeyDown(32768))
	  {
        loadSplashScreen();
      }
    }
  }

  /** Shows the message that explains the error, under its heading. */
  private void drawErrorDetails()
  {
    if (message != null)
    {
      TextPanel.drawPagedText(graphics, message, 0, 20, 180, 200, 60);
    }
  }

  /**
   * Opens the system menu in its error form. errorShown replaces the list with the error heading
   * and message until a soft key is pressed.
   */
  public static void openPrompt()
  {
    GameState.modeFrames = 0;
    errorShown = true;
    GameState.screenMode = 9;
  }
  
  private void drawLoading()
  {
    Gfx.fillScreen(graphics, 0);
    graphics.drawImage(splashImages[1], 0, 0, 20);
    TextPanel.drawOutlinedText(graphics, "Đang tải…", -1, 267 + (26 - Metrics.fontHeight >> 1), 15597476, 6362880, 20);

    // The bar grows 15 pixels per step: step 4 gives 240 * 4 / 16 = 60 pixels.
    int i = 240 * loadStep / 16;

    graphics.setColor(0xff0000);
    graphics.drawLine(0, 319, 240, 319);
    graphics.setColor(0xffffff);
    graphics.drawLine(0, 319, i, 319);
    // One step runs per frame. Step 1 drops the intro images, step 3 reads the animations, step 15
    // loads the twelve cutscene images, and step 16 starts cutscene 5 in mode 4 without advancing
    // further.
    if (loadStep != 0)
    {
      if (loadStep == 1)
      {
        System.gc();
        introLogoImage = null;
        kingImage = null;
        System.gc();
      } else
	  if (loadStep == 2)
	  {
        ;
      } else
	  if (loadStep == 3)
	  {
        loadAnimations();
      } else
	  if (loadStep > 3 && loadStep <= 14)
	  {
        // Nothing is loaded in these steps.
      } else
	  if (loadStep == 15)
	  {
		for (int k = 0; k < cutsceneImages.length; k++)
		{
		  try
		  {
			// A missing image leaves its slot null, and the loop goes on to the next one.
			cutsceneImages[k] = Image.createImage("/cg/cg" + (k + 1) + ".png");
		  }
		  catch(Exception e) { }
		}
      } else
	  {
        GameState.modeFrames = 1;
        GameState.screenMode = 4;
        cutsceneId = 5;
        sceneStep = 0;
        // The title artwork in slot 1 is dropped here; the intro loads it again at its step 13.
        splashImages[1] = null;
        return;
      }
    }
    loadStep++;
  }

  private void drawOptionsMenu()
  {
    // Back leaves to screenMode 5, or to 9 when fromPauseMenu is set. The scroll is reset so the next text
    // screen starts at the top.
    if ((GameState.keysPressed & 0x10000) != 0)
    {
      if (!fromPauseMenu)
      {
        GameState.screenMode = 5;
      } else
	  {
        GameState.modeFrames = 0;
        GameState.screenMode = 9;
      }
      TextPanel.resetListPage();
      return;
    }
    // optionsPage picks the page: 2 for sound, 3 for help, 4 for the game description.
    if (optionsPage == 2)
    {
      // Sound page: confirm toggles sound and starts or stops the menu music at once.
      Gfx.drawImageAt(graphics, splashImages[2], 0, 0);
      Gfx.drawImageAt(graphics, splashImages[9], 0, 0);
      TextPanel.drawOutlinedText(graphics, "Lựa chọn", -1, 30 - Metrics.fontHeight >> 1, 15597476, 6895442, 20);
      String soundLabel = GameState.soundEnabled ? "Âm thanh của game: Bật" : "Âm thanh của game: Tắt";
      TextPanel.drawOutlinedText(graphics, soundLabel, 240 - Metrics.font.stringWidth(soundLabel) >> 1, 160, 0, 16777215, 20);
      TextPanel.drawSoftKeys(graphics, "Thay đổi", "Quay lại");
      if (isKeyDown(49184))
      {
        GameState.soundEnabled = !GameState.soundEnabled;
        if (GameState.soundEnabled)
        {
          musicPlayer.play("menu", true, 1);
        } else
		{
          musicPlayer.stop();
        }
      }
    } else
	if (optionsPage == 4)
	{
      // The description and help pages page through their string tables with up or left and down
      // or right.
      TextPanel.drawPagedList(graphics, TextStore.ABOUT, 10, 50, splashImages[2], splashImages[9]);
      TextPanel.drawOutlinedText(graphics, "Mô tả Game ", -1, 30 - Metrics.fontHeight >> 1, 15597476, 6895442, 20);
      if (isKeyDown(5140))
      {
        TextPanel.prevListPage();
      }
      if (isKeyDown(10560))
	  {
        TextPanel.nextListPage();
      }
    } else
	if (optionsPage == 3)
	{
      TextPanel.drawPagedList(graphics, TextStore.TIPS, 10, 50, splashImages[2], splashImages[9]);
      TextPanel.drawOutlinedText(graphics, "Trợ giúp", -1, 30 - Metrics.fontHeight >> 1, 15597476, 6895442, 20);
      if (isKeyDown(5140))
      {
        TextPanel.prevListPage();
      }
      if (isKeyDown(10560))
	  {
        TextPanel.nextListPage();
      }
    }
  }

  /**
   * Enters the system menu (mode 9) from play. The choice starts at the first selectable row, the
   * music stops, the level images are released, and the three splash slots that drawChoiceDialog
   * needs are loaded.
   */
  private void openSystemMenu()
  {
    GameState.screenMode = 9;
    GameState.menuChoice = 1;
    systemMenuIds = defaultSystemMenuIds;
    selectableCount = 0;
    // selectableCount counts the selectable entries among indexes 1 to length - 3. An entry is selectable
    // when bit 0x20000 is clear. With the seven defaultSystemMenuIds, indexes 1 to 4 are checked.
    for (int i = 1; i <= systemMenuIds.length - 3; i++)
    {
      if ((systemMenuIds[i] & 0x20000) == 0)
      {
        selectableCount++;
      }
    }
    if (selectableCount > 0)
    {
      // Steps forward to the first row without the 0x20000 bit, wrapping at length - 3. It runs
      // only when such a row exists, so it always ends.
      while ((systemMenuIds[GameState.menuChoice] & 0x20000) != 0)
      {
        if (++GameState.menuChoice > systemMenuIds.length - 3)
        {
          GameState.menuChoice = 1;
        }
	  }
    }
    actionPending = 0;
    chosenMenuAction = -1;
    GameState.modeFrames = 0;
    musicPlayer.stop();
    releaseImages(false);
    try
    {
      if (splashImages[2] == null)
      {
        splashImages[2] = Image.createImage("/splash2.png");
      }
      if (splashImages[6] == null)
      {
        splashImages[6] = Image.createImage("/splash6.png");
      }
      if (splashImages[9] == null)
      {
        splashImages[9] = Image.createImage("/splash9.png");
      }
    }
    catch (Exception exception)
    {
    }
  }
  
	/**
	 * Stores value as four decimal digits, ones first, so 1204 becomes 4, 0, 2, 1. The thousands
	 * place keeps everything above 999, so 12345 gives 5, 4, 3, 12. A negative value fills all
	 * four with itself and hides the overlay.
	 */
	public static void setDigits(int value, int tag)
	{
	   if (value < 0)
	   {
		 overlayDigits[0] = value;
		 overlayDigits[1] = value;
		 overlayDigits[2] = value;
		 overlayDigits[3] = value;
		 digitsShown = false;
		 return;
	   }
	   overlaySprite = 0;
	   overlayDigits[0] = (value % 10);
	   overlayDigits[1] = (value / 10 % 10);
	   overlayDigits[2] = (value / 100 % 10);
	   overlayDigits[3] = (value / 1000);
	   digitsShown = true;
	}

	private void drawDigits()
	{
	  // The overlay is drawn only during play (screenMode 7), while locked, and never when
	  // mapId is 610.
	  if ((!digitsShown) || (GameState.screenMode != 7) || (GameState.mapId == 610)) {
		return;
	  }
	  // Sprite positions hold 256 units per pixel, so >> 8 gives pixels, and the map scroll is
	  // subtracted to give screen coordinates.
	  int x = (sprites[overlaySprite].posX >> 8) - GameState.mapX - 9;
	  int y = (sprites[overlaySprite].posY >> 8) - GameState.mapY - 18;
	  for (int j = 0; j < overlayDigits.length; j++) {
		// Digits of zero are skipped.
		if (overlayDigits[j] > 0)
		{
		  int drawX;
		  int drawY;
		  if (overlaySprite == 0)
		  {
			// For the hero, the digit value picks the place: 1 above its box, 2 to the left, 4 to
			// the right, and any other value at the top of its box.
			switch (overlayDigits[j])
			{
			  case 1:
				drawX = x;
				drawY = y - 18 + sprites[0].box[1];
				break;
			  case 2:
				drawX = x - 18;
				drawY = y - 14;
				break;
			  case 4:
				drawX = x + 18;
				drawY = y - 14;
				break;
			  default:
				drawX = x;
				drawY = y + sprites[0].box[1];
				break;
			}
		  }
		  else
		  {
			drawX = x;
			drawY = y + sprites[overlaySprite].box[1];
		  }
		  graphics.setClip(drawX, drawY, 18, 18);
		  // Frame and digit blink between two rows of the sheet.
		  if (animTick % 6 < 3)
		  {
			graphics.drawImage(helpImage, drawX, drawY - 24, 20);
			int digit = overlayDigits[j] - 1;
			int innerY = drawY + 3;
			int innerX = drawX + 3;
			graphics.setClip(innerX, innerY, 12, 12);
			graphics.drawImage(helpImage, innerX - digit * 12, innerY, 20);
		  }
		  else
		  {
			graphics.drawImage(helpImage, drawX - 18, drawY - 24, 20);
			int digit = overlayDigits[j] - 1;
			int innerY = drawY + 3;
			int innerX = drawX + 3;
			graphics.setClip(innerX, innerY, 12, 12);
			graphics.drawImage(helpImage, innerX - digit * 12, innerY - 12, 20);
		  }
		}
	  }
	  animTick++;
	}
	private int exitStage;
	/**
	 * Slot of the most recent floating text, used to space the next one.
	 */
	private static int lastEffectIndex;
	/**
	 * Frames left in the combo display. startCombo sets it to 10 and drawScene counts it down.
	 */
	private static int comboDisplayTimer = 0;
	private static int comboFrame = 0;
	private static String[] messageTexts;

	/**
	 * Draws the play overlay: quest marks, floating texts, the combo counter and the HUD. When no
	 * popup, message or save prompt is open, it also draws the quick slots and soft keys and
	 * handles the shortcut and menu keys.
	 */
	private void drawScene() {
		if (TileMap.levelHidden) {
			return;
		}
		drawQuestMarks();
		for (int i = 0; i < effectPositions.length; i++) {
			if (effectPositions[i][0] == 1) {
				// Floating texts are clipped to the top 60 pixels, right-aligned, and rise 2
				// pixels a frame until they pass y -20.
				graphics.setClip(0, 0, 240, 60);
				graphics.setColor(16777215);
				graphics.setFont(Metrics.font);
				graphics.drawString(effectTexts[i], 240 - Metrics.font.stringWidth(effectTexts[i]), effectPositions[i][1], 20);
				effectPositions[i][1] -= 2;
				if (effectPositions[i][1] < -20) {
					effectPositions[i][0] = 0;
				}
			}
		}
		int comboX = 120;
		int comboY = 40;
		// The tens digit is drawn small, and only once the count reaches 10. The ones digit is
		// large on the first two frames after a hit, while comboFrame runs 0 and 1, and small
		// after that.
		if (comboCount >= 1) {
			Gfx.drawImageClipped(graphics, hitNumImages[1], 140, 33, 26, 29, 200, 0);
			if (comboCount / 10 > 0) {
				Gfx.drawNumber(graphics, hitNumImages[0], comboCount / 10, comboX, comboY, 15, 14, 1);
			}
			switch (comboFrame) {
			case 0:
			case 1: {
				Gfx.drawNumber(graphics, hitNumImages[1], comboCount % 10, comboX, 36, 20, 19, 0);
				++comboFrame;
				break;
			}
			default: {
				Gfx.drawNumber(graphics, hitNumImages[0], comboCount % 10, comboX, comboY, 15, 14, 0);
				break;
			}
			}
			if (--comboDisplayTimer == 0) {
				comboCount = 0;
				comboActive = false;
			}
		}
		Gfx.drawImageAt(graphics, this.hudFrameImage, 0, 0);
		Gfx.drawImageClipped(graphics, this.weaponIcon, 29, 32, 18, 16, GameData.equipSlots[1] % 3 * 18, 0);
		// Bar widths scale to their maxima: 67 * health / getAttack(), so health 50 of 200 gives
		// 16 pixels. getAttack, getArmor and getExpForNextLevel must not return 0 here.
		Gfx.drawFramedRect(graphics, 43, 13, 67 * GameData.health / GameData.getAttack(), 6,
				16375322, 16364836);
		Gfx.drawFramedRect(graphics, 46, 23, 61 * GameData.mana / GameData.getArmor(), 6,
				33254, 5022438);
		Gfx.drawFramedRect(graphics, 54, 33, 47 * GameData.experience / GameData.getExpForNextLevel(), 6,
				11927296, 11927296);
		// With a popup, the message queue or the save prompt open, the overlay stops after the
		// bars, so neither the shortcut keys nor the soft keys act.
		if (GameState.popupOpen || dialogOpen || savePromptOpen) {
			return;
		}
		Gfx.drawImageClipped(graphics, this.quickSlotImage, 120, 299, 20, 20, 0, 11);
		Gfx.drawImageClipped(graphics, this.quickSlotImage, 100, 299, 20, 20, 0, 11);
		if (GameData.starKeyItem >= 0) {
			// Item icons come from one strip. Ids from 37 start again at column 0 and lower ids
			// are offset by 18, so item 20 uses x 24 and item 40 uses x 36.
			Gfx.drawImageClipped(graphics, this.itemIconImage, 104, 302, 12, 12,
					(GameData.starKeyItem - ((GameData.starKeyItem >= 37) ? 37 : 18)) * 12, 0);
		}
		if (GameData.hashKeyItem >= 0) {
			Gfx.drawImageClipped(graphics, this.itemIconImage, 124, 302, 12, 12,
					(GameData.hashKeyItem - ((GameData.hashKeyItem >= 37) ? 37 : 18)) * 12, 0);
		}
		Gfx.drawImageClipped(graphics, this.quickSlotImage, 108, 309, 11, 11, 0, 0);
		Gfx.drawImageClipped(graphics, this.quickSlotImage, 128, 309, 11, 11, 11, 0);
		// While health is above 0, '*' uses starKeyItem and '#' uses hashKeyItem, at most one per
		// frame.
		if (isKeyDown(262144) && GameData.health > 0) {
			GameData.useItem(GameData.starKeyItem);
		} else if (isKeyDown(524288) && GameData.health > 0) {
			GameData.useItem(GameData.hashKeyItem);
		}
		if (!errorShown) {
			TextPanel.drawSoftKeys(graphics, "Trạng thái", "Menu");
		}
		if (!TileMap.levelHidden && GameState.screenMode == 7) {
			// The -7 soft key opens the status menu on whatever sub-screen state was left, after
			// loading the menu images. The -6 soft key opens the stat page through
			// openStatusScreen.
			if (isKeyDown(65536) && GameData.health > 0) {
				TextPanel.reset(false);
				this.loadImages();
				GameState.screenMode = 17;
				return;
			}
			if (isKeyDown(32768)) {
				this.openStatusScreen();
			}
		}
	}

	public static void addFloatingText(final String text) {
		// A new line starts at y 60 in the first free slot. If the previous line is still within
		// 20 pixels of 60, the new one goes 20 pixels below it: with the previous line at 50, the
		// new one starts at 80 - 10 = 70. With all ten slots busy, the text is dropped.
		for (int i = 0; i < effectPositions.length; ++i) {
			if (effectPositions[i][0] == 0) {
				effectTexts[i] = text;
				effectPositions[i][0] = 1;
				effectPositions[i][1] = 60;
				// keep a new line at least 20 pixels below the previous one
				if (60 - effectPositions[lastEffectIndex][1] <= 20) {
					effectPositions[i][1] = 80 - (60 - effectPositions[lastEffectIndex][1]);
				}
				lastEffectIndex = i;
				return;
			}
		}
	}

	/**
	 * bossHealth above 0 shows the boss bar, and bossLevel is passed to GameData.getExpCost to get
	 * the bar's maximum.
	 */
	static void setBossGauge(final int value, final int max) {
		bossHealth = value;
		bossLevel = max;
	}

	/**
	 * Draws a menu whose lines[0] is the title and lines[1..] are the rows; selected is the
	 * 0-based row index. Rows are 26 pixels apart and centred, so five lines give four rows
	 * starting at y (320 - 104) / 2 = 108. Each row's strip comes from splashImages[6], at source
	 * y 0 when selected and 24 otherwise.
	 */
	private static void drawChoiceDialog(final String[] lines, int selected, final boolean flag, final boolean showBack) {
		Gfx.drawImageAt(graphics, splashImages[2], 0, 0);
		Gfx.drawImageAt(graphics, splashImages[9], 0, 0);
		TextPanel.drawOutlinedText(graphics, lines[0], -1, 30 - lineHeight >> 1, 15597476, 6764371, 20);
		int top = 320 - (lines.length - 1) * 26 >> 1;
		for (int j = 0; j < lines.length - 1; ++j) {
			if (selected == j) {
				Gfx.drawImageClipped(graphics, splashImages[6], 240 - splashImages[6].getWidth() >> 1, top + j * 26, 220, 24, 0, 0);
				TextPanel.drawOutlinedText(graphics, lines[j + 1], -1, top + j * 26 + (24 - lineHeight >> 1), 15597476, 4259840, 20);
			} else {
				Gfx.drawImageClipped(graphics, splashImages[6], 240 - splashImages[6].getWidth() >> 1, top + j * 26, 220, 24, 0, 24);
				TextPanel.drawOutlinedText(graphics, lines[j + 1], -1, top + j * 26 + (24 - lineHeight >> 1), 12305244, 4259840, 20);
			}
		}
		TextPanel.drawSoftKeys(graphics, "Chọn", null);
		if (showBack) {
			TextPanel.drawSoftKeys(graphics, null, "Quay lại");
		}
	}

	public final void loadSplashScreen() {
		// Returning to the title frees the game data tables and all images, reloads the five title
		// slots, and resets the menu to choice 1. The next game must load its data again through
		// loadResources.
		GameData.itemNames = null;
		GameData.itemDescriptions = null;
		GameData.inventory = null;
		GameData.stageNotes = null;
		GameData.questDefaults = null;
		GameData.questData = null;
		GameData.questText = null;
		releaseImages(true);
		loadSlot(1, "/splash1.png");
		loadSlot(4, "/splash4.png");
		loadSlot(2, "/splash2.png");
		loadSlot(6, "/splash6.png");
		loadSlot(9, "/splash9.png");
		GameState.modeFrames = 0;
		GameState.menuChoice = 1;
		this.fromPauseMenu = false;
		chosenMenuAction = -1;
		this.frameIndex = 0;
		if (GameState.soundEnabled) {
			this.musicPlayer.play("menu", true, 1);
		}
		GameState.screenMode = 5;
	}

	/**
	 * Builds a fresh game state. newGame true starts on map 101 at level 1; false starts on map 1
	 * at level 30, with high skill levels and large reserves. Both lock every area except the
	 * first (state 10) and copy the quest defaults, so questDefaults itself stays unchanged.
	 */
	private void loadResources(final boolean newGame) {
		GameData.questDefaults = ResourceLoader.loadIntTable("/TaskDate.bin");
		GameData.itemNames = ResourceLoader.loadStringTable("/resName.bin");
		GameData.itemDescriptions = ResourceLoader.loadStringTable("/resabout.bin");
		GameData.stageNotes = ResourceLoader.loadStringTable("/dalog.bin");
		GameData.questText = ResourceLoader.loadStringTable("/TaskText.bin");
		GameData.questData = new int[GameData.questDefaults.length];
		System.arraycopy(GameData.questDefaults, 0, GameData.questData, 0, GameData.questData.length);
		GameData.gold = 0;
		GameData.experience = 0;
		GameData.statPoints = 0;
		GameScreen.areaStates[0] = 0;
		for (int i = 1; i < GameScreen.areaStates.length; ++i) {
			GameScreen.areaStates[i] = 10;
		}
		if (newGame) {
			GameData.inventory = ResourceLoader.loadIntTable("/res1.bin");
			GameData.equipSlots[0] = -1;
			GameData.equipSlots[1] = 0;
			GameData.equipSlots[2] = 11;
			GameData.equipSlots[3] = 9;
			GameData.equipSlots[4] = 10;
			for (int j = 0; j < GameData.skillLevels.length; ++j) {
				GameData.skillLevels[j] = 1;
			}
			GameData.level = 1;
			GameData.reserveHp = 0;
			GameData.reserveMp = 0;
			GameState.mapId = 101;
		} else {
			GameData.inventory = ResourceLoader.loadIntTable("/res2.bin");
			GameData.equipSlots[0] = -1;
			GameData.equipSlots[1] = 6;
			GameData.equipSlots[2] = 17;
			GameData.equipSlots[3] = 15;
			GameData.equipSlots[4] = 16;
			GameData.skillLevels[0] = 10;
			GameData.skillLevels[1] = 10;
			GameData.skillLevels[2] = 10;
			GameData.skillLevels[3] = 3;
			GameData.level = 30;
			GameData.reserveHp = 1000000;
			GameData.reserveMp = 1000000;
			GameState.mapId = 1;
		}
		GameData.mana = GameData.getArmor();
		GameData.health = GameData.getAttack();
		GameData.activeQuest = 0;
		GameData.pendingCount = 0;
		GameData.starKeyItem = -1;
		GameData.hashKeyItem = -1;
		for (int k = 0; k < GameData.statAllocations.length; ++k) {
			GameData.statAllocations[k] = 0;
		}
		GameState.musicOn = true;
		GameState.flagT = true;
		GameData.useAltFormula = false;
		GameScreen.chosenQuestId = -1;
		GameScreen.errorShown = false;
		GameState.prologueDone = false;
		GameScreen.areaIndex = 0;
		GameState.popupOpen = false;
		GameScreen.phase = 0;
		this.frameIndex = 0;
		GameScreen.dialogOpen = false;
		digitsShown = false;
		this.animTick = 0;
		this.tipCursor = 0;
	}

	private void runSystemMenuAction(final int actionId) {
		// Acts only while the system menu (mode 9) is open. The low 16 bits of the id select the
		// action: 1 or 36 resume play, restoring the level images, animations, poses and the map's
		// music; 2 returns to the title; 3 toggles sound; 4 opens help; 5 or 35 exits.
		switch (GameState.screenMode) {
		case 9: {
			switch (actionId & 0xFFFF) {
			case 1:
			case 36: {
				GameState.screenMode = 7;
				GameState.modeFrames = 0;
				releaseImages(false);
				loadLevelImages(GameState.mapId);
				for (int i = 0; i < GameState.animations.length; ++i) {
					GameState.animations[i].reset();
				}
				resetPartyPose();
				if (GameState.soundEnabled) {
					if (GameState.mapId == 101) {
						this.musicPlayer.play("menu", true, 1);
					} else {
						this.musicPlayer.play("gate", true, 1);
					}
					break;
				}
				this.musicPlayer.stop();
				break;
			}
			case 2: {
				this.loadSplashScreen();
				break;
			}
			case 4: {
				GameState.screenMode = 11;
				GameScreen.optionsPage = 3;
				this.fromPauseMenu = true;
				break;
			}
			case 3: {
				GameState.soundEnabled = !GameState.soundEnabled;
				break;
			}
			case 5:
			case 35: {
				GameState.screenMode = 0;
				break;
			}
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	public static void resetCounters(final int state) {
		// Clears all key state and sets keyLockFrames, which runLoop counts down once per frame,
		// so the press that caused the call does not carry over.
		GameState.keyLockFrames = state;
		GameState.keysLast = 0;
		GameState.keysPressed = 0;
		GameState.keysDown = 0;
	}

	public static void openDialogue(final int id, final int kind) {
		// Asking again for the page that was last opened, with the same kind, does nothing. A
		// request made while a popup is open is ignored.
		if (id == GameScreen.pageId && GameScreen.pageKind == kind) {
			return;
		}
		if (!GameState.popupOpen) {
			GameScreen.pageKind = kind;
			GameScreen.lineIndex = 0;
			GameScreen.pageId = id;
			GameState.popupOpen = true;
			TextPanel.reset(false);
			// kind 0 reads stage notes, 1 the quest's opening dialogue and 2 its completion text.
			// pageId and pageKind stay set after the dialogue ends, so the same page does not open
			// again until a different one has.
			switch (GameScreen.pageKind) {
			case 0: {
				GameScreen.dialogLines = GameData.getStageNotes(GameScreen.pageId);
				break;
			}
			case 1: {
				GameScreen.dialogLines = GameData.getQuestDialogue(GameScreen.pageId);
				break;
			}
			case 2: {
				GameScreen.dialogLines = GameData.getQuestCompletionText(GameScreen.pageId);
				break;
			}
			}
		}
	}

	/** The "!" over the head of each NPC that has a quest to offer or to take back. */
	private static void drawQuestMarks() {
		// Sprites 0 and 1 are the players, so the scan starts at 2. The mark is centred between
		// box[0] and box[2] and placed 2 pixels above the box top, in screen coordinates.
		for (int i = 2; sprites != null && i < sprites.length; i++) {
			Actor a = sprites[i];
			if (a.kind == Actor.NPC && a.flags[3] && GameData.hasQuest(a.arg(0))) {
				Gfx.drawImageAt(graphics, questMarkImage, a.x() + (a.box[0] + a.box[2] - questMarkImage.getWidth() >> 1) - mapX,
						a.y() + a.box[1] - questMarkImage.getHeight() - 2 - mapY);
			}
		}
	}

	private void loadHeadImage() {
		String s = "";
		int n = 0;
		// read the speaker's name up to and including the colon
		do {
			s = new StringBuffer().append(s).append(GameScreen.dialogLines[GameScreen.lineIndex].charAt(n)).toString();
		} while (GameScreen.dialogLines[GameScreen.lineIndex].charAt(n++) != ':' && n < GameScreen.dialogLines[GameScreen.lineIndex].length());
		String fileName = "";
		this.hasPortrait = true;
		this.portraitOnLeft = false;
		// The names must match exactly, including the colon and the leading space in " Võ Tăng:".
		// portraitOnLeft is true only for the first name.
		if (s.equals("Ngũ Viên:")) {
			fileName = "head1.png";
			this.portraitOnLeft = true;
		} else if (s.equals("Phương Trượng đại sư:")) {
			fileName = "head2.png";
		} else if (s.equals("Huyền Huynh:")) {
			fileName = "head3.png";
		} else if (s.equals("Tàng Kinh Các:")) {
			fileName = "head4.png";
		} else if (s.equals(" Võ Tăng:")) {
			fileName = "head5.png";
		} else if (s.equals("Huyền Khổ đại sư:")) {
			fileName = "head6.png";
		} else if (s.equals("Quy Lão Tiên sinh:")) {
			fileName = "head7.png";
		} else if (s.equals("Thương nhân:")) {
			fileName = "head8.png";
		} else if (s.equals("Quy Sinh:")) {
			fileName = "head9.png";
		} else if (s.equals("Xẩu Thiên:")) {
			fileName = "head10.png";
		} else if (s.equals("Mộ Dung:")) {
			fileName = "head11.png";
		} else {
			this.hasPortrait = false;
		}
		// If loading fails, portraitImage keeps the previous portrait.
		try {
			if (this.hasPortrait) {
				this.portraitImage = Image.createImage(new StringBuffer().append("/").append(fileName).toString());
			}
		} catch (Exception ex) {
		}
	}

	private void drawTextBox(final int width, final int lines) {
		// Width -1 means the full 240 pixels. The box is centred and lines * lineHeight + 12 tall:
		// width 200 with 2 lines of 16 gives a 44-pixel box at (20, 138).
		final int boxWidth = (width == -1) ? 240 : width;
		final int boxHeight = lines * lineHeight + 12;
		Gfx.drawFramedRect(graphics, 240 - boxWidth >> 1, 320 - boxHeight >> 1, boxWidth, boxHeight, 16756737, 16354824);
		Gfx.drawFramedRect(graphics, 240 - (boxWidth - 2) >> 1, 320 - (boxHeight - 2) >> 1, boxWidth - 2, boxHeight - 2, 16354824, 9324073);
		TextPanel.drawPagedText(graphics, GameScreen.message, 16777215, 240 - (boxWidth - 2 - Metrics.screenScale) + 4 >> 1, 320 - (boxHeight - 8) + 4 >> 1, boxWidth - Metrics.screenScale, boxHeight - 8);
		// 114720 (0x1C020) accepts either soft key, -5 or '5'. Closing the box also lowers
		// popupOpen and resultBoxOpen and clears the keys, so the same press does nothing else.
		if (isKeyDown(114720)) {
			if (TextPanel.isPageDone()) {
				if (!TextPanel.nextPage()) {
					TextPanel.reset(false);
					GameState.popupOpen = false;
					this.resultBoxOpen = false;
					resetCounters(0);
				}
			} else {
				TextPanel.finishPage();
			}
		}
	}

	/**
	 * This returns 0 while no choice has been made, 1 for the left option and 2 for the right.
	 * buttonCursor is reset to 0 once a choice is made, so the next box starts on the left.
	 */
	private int drawConfirmBox(final String prompt, final String leftLabel, final String rightLabel) {
		Gfx.drawFramedRect(graphics, 20, 129, 200, 62, 16756737, 16354824);
		Gfx.drawFramedRect(graphics, 23, 132, 194, 56, 16354824, 9324073);
		Gfx.drawFramedRect(graphics, -1, 134, 190, 24, 16354824, 9710356);
		// The prompt is one line high. It pages on its own whenever the page timer allows.
		TextPanel.drawPagedText(graphics, prompt, 16777215, 240 - (198 - Metrics.screenScale) + 4 >> 1, 134 + (24 - lineHeight >> 1), 200 - Metrics.screenScale, lineHeight);
		if (this.buttonCursor == 0) {
			Gfx.drawFramedRect(graphics, 28, 159, 74, 25, 16354824, 9710356);
		} else if (this.buttonCursor == 1) {
			Gfx.drawFramedRect(graphics, 159, 159, 54, 25, 16354824, 9710356);
		}
		// Both labels are centred over a 74-pixel span using the width of a fixed sample string,
		// not their own widths. The highlight boxes are 74 pixels wide on the left and 54 on the
		// right.
		TextPanel.drawShadowText(graphics, leftLabel, 28 + (74 - Metrics.font.stringWidth("Đã khóa") >> 1), 159 + (25 - lineHeight >> 1), 16777215, 0, 20);
		TextPanel.drawShadowText(graphics, rightLabel, 159 + (74 - Metrics.font.stringWidth("Đã khóa") >> 1), 159 + (25 - lineHeight >> 1), 16777215, 0, 20);
		if (TextPanel.isPageDone() && FrameTimer.pageTimerElapsed(10)) {
			TextPanel.nextPage();
		}
		if (isKeyDown(49184)) {
			TextPanel.reset(false);
			if (this.buttonCursor == 0) {
				buttonCursor = 0;
				return 1;
			}
			buttonCursor = 0;
			return 2;
		} else {
			// Left selects the left button and right the right one, without wrapping.
			if (isKeyDown(4112)) {
				this.buttonCursor = 0;
			} else if (isKeyDown(8256)) {
				buttonCursor = 1;
			}
			return 0;
		}
	}

	private void drawExitDialog() {
		// Stage 0 asks for confirmation. The -6 soft key moves to stage 1, and -7 goes back to the
		// title, or to the system menu when opened from the pause menu. Stage 1 shows a notice: -6
		// asks the platform to open an external page, and either soft key then sets mode 0, which
		// ends the loop.
		switch (this.exitStage) {
		case 0: {
			Gfx.fillScreen(graphics, 0);
			TextPanel.drawOutlinedText(graphics, "确认退出？", -1, 160, 16777215, 0, 0);
			TextPanel.drawSoftKeys(graphics, "是", "否");
			if (isKeyDown(32768)) {
				exitStage = 1;
				return;
			}
			if (isKeyDown(65536)) {
				// While fromPauseMenu is false, the game returns to the splash mode 5. Otherwise it goes to mode
				// 9 with the script offset rewound.
				if (!this.fromPauseMenu) {
					GameState.screenMode = 5;
				} else {
					GameState.modeFrames = 0;
					GameState.screenMode = 9;
				}
				exitStage = 0;
				System.gc();
				return;
			}
			break;
		}
		case 1: {
			Gfx.fillScreen(graphics, 0);
			TextPanel.drawOutlinedText(graphics, "更多精彩游戏", -1, (320 - lineHeight >> 1) - lineHeight, 16777215, 0, 0);
			TextPanel.drawOutlinedText(graphics, "尽在游戏频道", -1, 320 - lineHeight >> 1, 16777215, 0, 0);
			TextPanel.drawOutlinedText(graphics, "wap.games.example", -1, (320 - lineHeight >> 1) + lineHeight, 16777215, 0, 0);
			TextPanel.drawSoftKeys(graphics, "确定", "退出");
			if (isKeyDown(32768)) {
				try {
					cMIDlet.instance.platformRequest("http://games.example/more");
				} catch (Exception ex) {
				}
				GameState.screenMode = 0;
				return;
			}
			if (isKeyDown(65536)) {
				GameState.screenMode = 0;
				return;
			}
			break;
		}
		}
	}
}
