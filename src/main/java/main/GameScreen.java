package main;
import app.Menu;
import app.Metrics;
import app.ResourceLoader;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase implements Metrics {

    /**
     * These static objects are shared by every GameScreen instance. Creating a new screen does not
     * replace them, and state left by a previous screen carries over.
     */
    private static InputState inputState = new InputState();

    private Menu menu = new Menu();

    private static ScreenFx animator = new ScreenFx();

    /**
     * Static image slots are shared by all instances and survive when a screen is rebuilt.
     * Instance image fields belong to one screen only.
     */
    public static Image[] bannerImages = new Image[5];
    private Image bannerImage;
    private Image frameImage;
    private Image background;
    private Image panelImage;
    private Image avatar;
    private Image borderImage;
    private Image arrowImage;
    private Image frameImage2;
    private Image cursorImage;
    private Image bannerImage2;
    private Image attributeIcon;
    private Image overlayImage;
    private Image[] flashImages = new Image[3];
    public static Image eatImage;
    public static Image attackProImage;
    public static Image bulletImage;
    private static Image coinIcon;
    public static Image[] numImages = new Image[2];
    private static Image[] hitNumImages = new Image[2];
    public static Image npcImage;
    private static Image listItemSprites;
    private static Image menuImage;
    public static Image bagImage;
    private static Image iconImage;
    private static Image bossBloodImage;
    public static Image[] iconImages = new Image[7];
    public static Image doorImage;
    public static Image ceoImage;
    private static Image sceneImage;
    public static Image[] enemyImages = new Image[10];
    private static Image[] splashImages = new Image[10];
    private static Image backgroundImage;
    private static Image kingImage;
    private static Image dialogImage;
    public static Image platformImage;
    public static Image brokenBridgeImage;
    public static Image effectImage;
    public static Image hudImage;
    public static Image machineGunImage;
    public static Image statusImage;
    public static Image bossImage;
    public static Image tombstoneImage;
    public static Image helpImage;
    private static Image[] bubbleImages = new Image[3];
    public static Image ballImage;
    /**
     * This is shared game-wide state, so it is not reset when a new GameScreen is constructed.
     */
    public static byte phase = 0;
    public static boolean paused2 = false;
    private static int frameCounter;
    private static int[] menuKeys = {39, 1, 2, 3, 4, 35, 36};
    static boolean comboActive = false;
    private static int comboCount;
    private static int comboTick = 0;
    private static int comboLength = 0;
    private static int[] stageOrder;
    private static int stageCounter;
    private static int section;
    private static byte mode;
    private static int stageIndex;
    private static boolean inputLocked = false;
    private static boolean dialogOpen2 = false;
    private int tipIndex;
    private int tipTimer;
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
    private int pageIndex = 0;
    static int introPhase = 0;
    private Image[] loadedImages;
    private String recordName;
    private static boolean menuOpen = false;
    private static int menuState = 0;
    private int menuCursor;
    private int menuTop;
    private String[] textLines;
    private String[] dialogText;
    private String[] infoLines;
    static int scrollOffset = 0;
    static int scrollLimit = 0;
    private int[] stats;
    private int statIndex;
    private int statCursor;
    private int statPoints;
    private int statTimer;
    private int[][] mapData;
    private byte[] mapLayers;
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
    /**
     * Has one entry per map area, so its length must stay equal to mapNames and sceneIds (31).
     */
    static byte[] sceneVisited = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /** 地图上各区域的坐标 (x, y 成对) */
    private int[] mapPoints;
    private int mapCursor;
    static boolean mapOpen = false;
    /**
     * There is room for up to 10 pending messages, and a null entry marks an empty slot.
     */
    private static String[] messageQueue = {null, null, null, null, null, null, null, null, null, null};
    private String[] messageLines;
    private String[] promptLines;
    static boolean promptActive = false;
    /**
     * The value -1 means nothing is selected. Valid selections start at 0.
     */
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
    private static String message;
    private static int messageTimer;
    private boolean[] optionFlags;
    private int optionCursor;
    private static String[] systemMenuItems;
    private static boolean systemMenuOpen;
    private boolean helpOpen;
    public static boolean gamePaused;
    static int frameDelay;
    int menuFrame;
    private int mainMenuState;
    private static int[] keyBuffer;
    private static int keyCount;
    private static int[][] effectPositions;
    private static String[] effectTexts;
    private static int effectCount;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private String[] mainMenuItems;
    private int mainMenuIndex;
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
        systemMenuItems = new String[]{"H\u1ec7 th\u1ed1ng Menu", "Quay l\u1ea1i Game", "Quay l\u1ea1i Menu ch\u00ednh",
                "\u00c2m thanh", "Tr\u1ee3 gi\u00fap", "Tho\u00e1t"};
        gamePaused = false;
        // This sets the starting delay between frames, in the units used wherever frameDelay is
        // read.
        frameDelay = 30;
        // Has four slots, so it can hold at most four buffered key codes, counted by keyCount.
        keyBuffer = new int[]{0, 0, 0, 0};
        keyCount = 0;
        // Each of the 10 rows is an x,y pair for the effect text at the same index in effectTexts.
        // Both arrays must keep the same length.
        effectPositions = new int[10][2];
        effectTexts = new String[]{null, null, null, null, null, null, null, null, null, null};
        shakeX = 0;
        shakeY = 0;
    }

    /** 开始连击计时 (参数未使用) */
    public static void startCombo(int value) {
        comboActive = true;
        comboCount++;
        comboTick = 0;
        comboLength = 10;
    }

    public GameScreen() {
        byte[] sequence = {1, 2, 3, 5, 5, 6, 7, 8};
        loadedImages = new Image[12];
        // This name identifies the record store used for saves. Changing it makes data written
        // under the old name unreachable.
        recordName = "shaolin3";
        stats = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        statIndex = 0;
        statCursor = 0;
        statPoints = 0;
        statTimer = 0;
        mapData = new int[20][7];
        // This layer sequence is fixed at construction and repeats the value 2.
        mapLayers = new byte[]{1, 2, 3, 2};
        specialCount = 0;
        // Holds 31 ids, the same count as mapNames, sceneVisited and the 31 pairs in mapPoints, so
        // one index can address all four. When adding or removing an area, change all four
        // together or the lookups will drift out of step.
        sceneIds = new int[]{101, 301, 302, 201, 202, 203, 401, 501, 502, 601, 303, 304, 305, 306, 1102, 1103, 1104, 1001,
                1002, 1003, 1004, 1005, 1006, 1007, 1008, 1101, 801, 802, 901, 902, 3};
        // Holds 62 values read as x,y pairs, one pair per area, so area i sits at mapPoints[2*i]
        // and mapPoints[2*i+1]. For example, area 0 is at (66, 167) and area 1 is at (58, 106).
        mapPoints = new int[]{66, 167, 58, 106, 93, 103, 42, 80, 93, 72, 66, 64, 192, 103, 157, 84, 178, 73, 178, 48, 146, 103,
                146, 134, 138, 164, 167, 161, 87, 269, 71, 253, 53, 236, 142, 206, 152, 215, 152, 234, 141, 247, 125,
                248, 109, 236, 107, 218, 125, 204, 126, 229, 165, 226, 164, 202, 188, 198, 201, 226, 179, 242};
        serviceItems = new String[]{"SMS ", "\u0110\u1ed5i v\u00e0ng", "Gi\u1edbi h\u1ea1n MP"};
        serviceCursor = 0;
        serviceTop = 0;
        serviceState = 0;
        statusMenuItems = new String[]{"Tr\u1ea1ng th\u00e1i", "T\u00ecnh trang ", "K\u0129 n\u0103ng \u0111\u1eb7c bi\u1ec7t",
                "Trang b\u1ecb", "C\u00f4ng c\u1ee5 ", "Nhi\u1ec7m v\u1ee5", "SMS "};
        statusCursor = 0;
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
        // There is one slot per entry in equipSlotNames (four), and the two must stay the same
        // length.
        equipped = new int[]{0, 0, 0, 0};
        equipCursor = 0;
        equipTop = 0;
        equipSlotNames = new String[]{"V\u0169 kh\u00ed", "Ruy B\u0103ng", "Y ph\u1ee5c ", "Gi\u1ea7y"};
        equipPage = 0;
        equipChanged = false;
        String[] shopListTitles = {"", "Danh s\u00e1ch thu\u1ed1c  ", "Danh s\u00e1ch v\u0169 kh\u00ed",
                "Danh s\u00e1ch  n\u00f3n", "Danh s\u00e1ch y ph\u1ee5c  ", "Danh s\u00e1ch b\u00f9a ch\u00fa "};
        // There is one flag per option row, and optionCursor indexes into this array.
        optionFlags = new boolean[]{false, false, false};
        optionCursor = 0;
        menuFrame = 0;
        mainMenuState = 0;
        mainMenuItems = new String[]{"B\u1eaft \u0111\u1ea7u", "L\u1ef1a ch\u1ecdn", "Tr\u1ee3 gi\u00fap ",
                "M\u00f4 t\u1ea3 Game ", "Tho\u00e1t"};
        mainMenuIndex = 0;
        aboutShown = false;
        helpShown = false;
        helpPage = 0;
        helpLine = 0;
        // This resets the shared static input state, so keys held or buffered before this screen
        // was created are not seen by it.
        InputState.reset();
        menu.load("menu", true, 1);
        // These two files fill static fields on TextStore, so each new GameScreen reads them again
        // and overwrites whatever an earlier instance stored.
        TextStore.ROM = ResourceLoader.read("/about.bin");
        TextStore.TIPS = ResourceLoader.read("/help.bin");
    }

    /** 加载菜单界面用到的图片, 已加载的不再重复加载 */
    private void loadImages() {
        try {
            releaseImages(false);
            // Each image is loaded only while its slot is still null. The static slots persist
            // across instances and are loaded once. The instance fields (bannerImage2,
            // attributeIcon, panelImage, frameImage2) start out null in every new screen, so each
            // new screen loads them again.
            if (splashImages[2] == null) {
                splashImages[2] = Image.createImage("/splash2.png");
            }
            if (splashImages[6] == null) {
                splashImages[6] = Image.createImage("/splash6.png");
            }
            if (splashImages[9] == null) {
                splashImages[9] = Image.createImage("/splash9.png");
            }
            if (iconImage == null) {
                iconImage = Image.createImage("/weapsmllicon.png");
            }
            if (menuImage == null) {
                menuImage = Image.createImage("/point.png");
            }
            if (coinIcon == null) {
                coinIcon = Image.createImage("/num.png");
            }
            if (bannerImage2 == null) {
                bannerImage2 = Image.createImage("/money.png");
            }
            if (attributeIcon == null) {
                attributeIcon = Image.createImage("/shuxing.png");
            }
            if (listItemSprites == null) {
                listItemSprites = Image.createImage("/tash.png");
            }
            if (panelImage == null) {
                panelImage = Image.createImage("/cool2.png");
            }
            if (frameImage2 == null) {
                frameImage2 = Image.createImage("/head1.png");
            }
        } catch (Exception ex) {
        }
    }
}
