package main;

import app.Background;
import app.Gfx;
import app.KeyState;
import app.Menu;
import app.Metrics;
import app.ResourceLoader;
import app.TextPanel;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameState implements Metrics {
	static String[] dialogLines;
	private static Image[] hitNumImages = new Image[2];
	private static Image[] splashImages = new Image[10];
	private Image background;
	private Image avatar;
	private Image borderImage;
	private Image arrowImage;
	private Image cursorImage;
	private int frameIndex;
	static byte[] itemStates = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	static boolean dialogOpen = false;
	static int chosenItem = -1;
	private int exitStage;
	private boolean busy;
	static int choiceIndex;
	private boolean isLeader;
	private boolean hasPortrait;
	private static int lastMessageIndex;
	private static int scrollX;
	private static int[][] messageQueue;
	private static boolean dialogOpen2 = false;
	public static byte phase = 0;
	private static boolean inputLocked = false;
	private static int gaugeValue;
	private static int gaugeMax;
	private static int focusIndex;
	private static int hoverIndex;
	private static byte direction;
	private int pageIndex = 0;
	private static int comboTimer2 = 0;//连击计时器
	private static int comboCount;//连击数
	private static int comboFrame = 0;//连击动画帧
	private int scrollPos;
	static int lineIndex;
	private static boolean errorShown;
	static boolean comboActive = false;//是否连击
	private static String message;//文字内容
	private static String[] messageTexts;
	private Menu menu = new Menu();
	private boolean dialogHandled;
	private int animTick;

	private void drawScene() {
		if (Background.showMap) {
			return;
		}
		for (int i = 0; i < messageQueue.length; i++) {
			if (messageQueue[i][0] == 1) {
				graphics.setClip(0, 0, 240, 60);
				graphics.setColor(16777215);
				graphics.setFont(Metrics.font);
				// Each active line is right-aligned against x 240, rises 2 pixels per frame and
				// frees its slot once it is above -20.
				graphics.drawString(messageTexts[i], 240 - Metrics.font.stringWidth(messageTexts[i]), messageQueue[i][1], 20);
				messageQueue[i][1] -= 2;
				if (messageQueue[i][1] < -20) {
					messageQueue[i][0] = 0;
				}
			}
		}
		int comboX = 120;
		int comboY = 40;
		if (comboCount >= 1) {
			Gfx.drawImageClipped(graphics, hitNumImages[1], 140, 33, 26, 29, 200, 0);
			if (comboCount / 10 > 0) {
				Gfx.drawNumber(graphics, hitNumImages[0], comboCount / 10, comboX, comboY, 15, 14, 1);
			}
			// Frames 0 and 1 draw the last digit with the large glyphs, and later frames use the
			// small ones. comboFrame is only advanced here, so the large digit shows again only
			// after comboFrame is reset to 0 elsewhere.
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
			// The timer only counts down while a combo is showing. When it reaches zero, both the
			// count and the combo flag are cleared.
			if (--comboTimer2 == 0) {
				comboCount = 0;
				comboActive = false;
			}
		}
		Gfx.drawImageAt(graphics, this.background, 0, 0);
		Gfx.drawImageClipped(graphics, this.avatar, 29, 32, 18, 16, GameData.equipSlots[1] % 3 * 18, 0);
		// Bar widths scale the current value against its maximum. For example, health 50 of 100
		// gives 67 * 50 / 100 = 33 pixels. The divisor must not be zero.
		Gfx.drawFramedRect(graphics, 43, 13, 67 * GameData.health / GameData.getAttack(), 6,
				16375322, 16364836);
		Gfx.drawFramedRect(graphics, 46, 23, 61 * GameData.mana / GameData.getArmor(), 6,
				33254, 5022438);
		Gfx.drawFramedRect(graphics, 54, 33, 47 * GameData.experience / GameData.getExpForNextLevel(), 6,
				11927296, 11927296);
		// The item keys and soft keys are neither drawn nor read while any dialog or the options
		// page is open.
		if (GameState.optionsOpen || dialogOpen || dialogOpen2) {
			return;
		}
		Gfx.drawImageClipped(graphics, this.arrowImage, 120, 299, 20, 20, 0, 11);
		Gfx.drawImageClipped(graphics, this.arrowImage, 100, 299, 20, 20, 0, 11);
		if (GameData.equippedA >= 0) {
			Gfx.drawImageClipped(graphics, this.borderImage, 104, 302, 12, 12,
					(GameData.equippedA - ((GameData.equippedA >= 37) ? 37 : 18)) * 12, 0);
		}
		if (GameData.equippedB >= 0) {
			Gfx.drawImageClipped(graphics, this.borderImage, 124, 302, 12, 12,
					(GameData.equippedB - ((GameData.equippedB >= 37) ? 37 : 18)) * 12, 0);
		}
		Gfx.drawImageClipped(graphics, this.arrowImage, 108, 309, 11, 11, 0, 0);
		Gfx.drawImageClipped(graphics, this.arrowImage, 128, 309, 11, 11, 11, 0);
		if (isKeyDown(262144) && GameData.health > 0) {
			GameData.useItem(GameData.equippedA);
		} else if (isKeyDown(524288) && GameData.health > 0) {
			GameData.useItem(GameData.equippedB);
		}
		if (!errorShown) {
			TextPanel.drawSoftKeys(graphics, "Trạng thái", "Menu");
		}
		// TextPanel is reset and the images are loaded before the mode changes, so mode 17 starts
		// from a fresh panel.
		if (!GameState.showMapFlag && GameState.screenMode == 7) {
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

	public static void addMessage2(final String message) {
		// When every slot is busy, the message is dropped without notice.
		for (int i = 0; i < messageQueue.length; ++i) {
			if (messageQueue[i][0] == 0) {
				messageTexts[i] = message;
				messageQueue[i][0] = 1;
				messageQueue[i][1] = 60;               //默认60
				// keep a new line at least 20 pixels below the previous one
				if (60 - messageQueue[lastMessageIndex][1] <= 20) {
					// If the previous line sits at 50, the gap is 10, so the new line starts at 80
					// - 10 = 70, exactly 20 pixels below it.
					messageQueue[i][1] = 80 - (60 - messageQueue[lastMessageIndex][1]);
				}
				lastMessageIndex = i;
				return;
			}
		}
	}

	static void setPointer(final int value, final int max) {
		gaugeValue = value;
		gaugeMax = max;
	}

	private static void drawChoiceDialog(final String[] lines, int selected, final boolean flag, final boolean showBack) {
		Gfx.drawImageAt(graphics, splashImages[2], 0, 0);
		Gfx.drawImageAt(graphics, splashImages[9], 0, 0);
		// lines[0] is the title. The choices are lines[1..], and selected is compared against
		// their index from 0.
		TextPanel.drawOutlinedText(graphics, lines[0], -1, 30 - lineHeight >> 1, 15597476, 6764371, 20);
		// The option rows are 26 pixels apart and centred vertically. With three options, top =
		// (320 - 52) >> 1 = 134. The subtraction binds before the shift.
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
		// The tables are dropped and the images released before the splash images load, so the old
		// data can be collected first.
		GameData.itemNames = null;
		GameData.itemDescriptions = null;
		GameData.inventory = null;
		GameData.stageNotes = null;
		GameData.questCounters = null;
		GameData.questData = null;
		GameData.questText = null;
		releaseImages(true);
		loadSplash(1, "/splash1.png");
		loadSplash(4, "/splash4.png");
		loadSplash(2, "/splash2.png");
		loadSplash(6, "/splash6.png");
		loadSplash(9, "/splash9.png");
		GameState.scriptOffset = 0;
		GameState.speed = 1;
		this.busy = false;
		scrollX = -1;
		this.frameIndex = 0;
		if (GameState.flagU) {
			this.menu.play("menu", true, 1);
		}
		GameState.screenMode = 5;
	}

	private void loadResources(final boolean newGame) {
		GameData.questCounters = ResourceLoader.loadIntTable("/TaskDate.bin");
		GameData.itemNames = ResourceLoader.loadStringTable("/resName.bin");
		GameData.itemDescriptions = ResourceLoader.loadStringTable("/resabout.bin");
		GameData.stageNotes = ResourceLoader.loadDialogTable("/dalog.bin");
		GameData.questText = ResourceLoader.loadTextTable("/TaskText.bin");
		GameData.questData = new int[GameData.questCounters.length];
		// questData is a separate copy, so progress written to it leaves the loaded counters
		// unchanged.
		System.arraycopy(GameData.questCounters, 0, GameData.questData, 0, GameData.questData.length);
		GameData.gold = 0;
		GameData.experience = 0;
		GameData.statPoints = 0;
		// Entry 0 starts at 0, and every other entry starts at 10.
		GameScreen.itemStates[0] = 0;
		for (int i = 1; i < GameScreen.itemStates.length; ++i) {
			GameScreen.itemStates[i] = 10;
		}
		if (newGame) {
			GameData.inventory = ResourceLoader.loadIntTable("/res1.bin");
			GameData.equipSlots[0] = -1;
			GameData.equipSlots[1] = 0;
			GameData.equipSlots[2] = 11;
			GameData.equipSlots[3] = 9;
			GameData.equipSlots[4] = 10;
			for (int j = 0; j < GameData.levels.length; ++j) {
				GameData.levels[j] = 1;
			}
			GameData.level = 1;
			GameData.reserveHp = 0;
			GameData.reserveMp = 0;
			GameState.scriptTarget = 101;
		} else {
			GameData.inventory = ResourceLoader.loadIntTable("/res2.bin");
			GameData.equipSlots[0] = -1;
			GameData.equipSlots[1] = 6;
			GameData.equipSlots[2] = 17;
			GameData.equipSlots[3] = 15;
			GameData.equipSlots[4] = 16;
			GameData.levels[0] = 10;
			GameData.levels[1] = 10;
			GameData.levels[2] = 10;
			GameData.levels[3] = 3;
			GameData.level = 30;
			GameData.reserveHp = 1000000;
			GameData.reserveMp = 1000000;
			GameState.scriptTarget = 1;
		}
		// Mana and health are filled from their maximums only after levels and equipment are set.
		GameData.mana = GameData.getArmor();
		GameData.health = GameData.getAttack();
		GameData.activeQuest = 0;
		GameData.pendingCount = 0;
		GameData.equippedA = -1;
		GameData.equippedB = -1;
		for (int k = 0; k < GameData.skillBonuses.length; ++k) {
			GameData.skillBonuses[k] = 0;
		}
		GameState.musicOn = true;
		GameState.flagT = true;
		GameData.useAltFormula = false;
		GameScreen.chosenItem = -1;
		GameScreen.errorShown = false;
		GameState.skipFlag = false;
		GameScreen.choiceIndex = 0;
		GameState.optionsOpen = false;
		GameScreen.phase = 0;
		this.frameIndex = 0;
		GameScreen.dialogOpen = false;
		inputLocked = false;
		this.animTick = 0;
		this.pageIndex = 0;
	}

	private void handleKeyPress(final int key) {
		switch (GameState.screenMode) {
		case 9: {
			switch (key & 0xFFFF) {
			case 1:
			case 36: {
				GameState.screenMode = 7;
				GameState.scriptOffset = 0;
				releaseImages(false);
				loadLevelImages(GameState.scriptTarget);
				// Every sprite is reset before repositionPlayers runs, so positions are applied to
				// fresh sprites.
				for (int i = 0; i < GameState.spriteList.length; ++i) {
					GameState.spriteList[i].reset();
				}
				repositionPlayers();
				if (GameState.flagU) {
					// Script target 101 is the one set for a new game, and it gets the "menu"
					// track instead of "gate".
					if (GameState.scriptTarget == 101) {
						this.menu.play("menu", true, 1);
					} else {
						this.menu.play("gate", true, 1);
					}
					break;
				}
				this.menu.stop();
				break;
			}
			case 2: {
				this.loadSplashScreen();
				break;
			}
			case 4: {
				GameState.screenMode = 11;
				GameScreen.direction = 3;
				break;
			}
			case 3: {
				GameState.flagU = !GameState.flagU;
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
		// The held, last and down key states are cleared, so a press that changed the state does
		// not also act on the next screen.
		GameState.menuState = state;
		GameState.keysLast = 0;
		GameState.keysHeld = 0;
		GameState.keysDown = 0;
	}

	public static void openPage(final int id, final int kind) {
		// Asking again for the page that was last opened, with the same kind, does nothing. A
		// request made while the options page is open is ignored.
		if (id == GameScreen.hoverIndex && GameScreen.focusIndex == kind) {
			return;
		}
		if (!GameState.optionsOpen) {
			GameScreen.focusIndex = kind;
			GameScreen.lineIndex = 0;
			GameScreen.hoverIndex = id;
			GameState.optionsOpen = true;
			TextPanel.reset(false);
			// Any other kind leaves dialogLines as it was.
			switch (GameScreen.focusIndex) {
			case 0: {
				GameScreen.dialogLines = GameData.getStageNotes(GameScreen.hoverIndex);
				break;
			}
			case 1: {
				GameScreen.dialogLines = GameData.getQuestDialogue(GameScreen.hoverIndex);
				break;
			}
			case 2: {
				GameScreen.dialogLines = GameData.getQuestCompletionText(GameScreen.hoverIndex);
				break;
			}
			}
		}
	}

	private void loadHeadImage() {
		String s = "";
		int n = 0;
		// read the speaker's name up to and including the colon
		do {
			// The loop copies characters up to and including the first colon. If there is no
			// colon, it stops at the end of the line.
			s = new StringBuffer().append(s).append(GameScreen.dialogLines[GameScreen.lineIndex].charAt(n)).toString();
		} while (GameScreen.dialogLines[GameScreen.lineIndex].charAt(n++) != ':' && n < GameScreen.dialogLines[GameScreen.lineIndex].length());
		String fileName = "";
		this.hasPortrait = true;
		this.isLeader = false;
		// The names must match exactly, including the colon and the leading space in " Võ Tăng:".
		// isLeader is true only for the first name.
		if (s.equals("Ngũ Viên:")) {
			fileName = "head1.png";
			this.isLeader = true;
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
		// If loading fails, cursorImage keeps the previous portrait.
		try {
			if (this.hasPortrait) {
				this.cursorImage = Image.createImage(new StringBuffer().append("/").append(fileName).toString());
			}
		} catch (Exception ex) {
		}
	}

	private void drawTextBox(final int width, final int lines) {
		final int boxWidth = (width == -1) ? 240 : width;
		final int boxHeight = lines * lineHeight + 12;
		// The inner frame is 2 pixels smaller and stays centred on the outer one.
		Gfx.drawFramedRect(graphics, 240 - boxWidth >> 1, 320 - boxHeight >> 1, boxWidth, boxHeight, 16756737, 16354824);
		Gfx.drawFramedRect(graphics, 240 - (boxWidth - 2) >> 1, 320 - (boxHeight - 2) >> 1, boxWidth - 2, boxHeight - 2, 16354824, 9324073);
		TextPanel.drawPagedText(graphics, GameScreen.message, 16777215, 240 - (boxWidth - 2 - Metrics.screenScale) + 4 >> 1, 320 - (boxHeight - 8) + 4 >> 1, boxWidth - Metrics.screenScale, boxHeight - 8);
		// The first press finishes the current page, and the next press turns the page. After the
		// last page, the box closes and the key state is cleared.
		if (isKeyDown(114720)) {
			if (TextPanel.isPageDone()) {
				if (!TextPanel.nextPage()) {
					TextPanel.reset(false);
					GameState.optionsOpen = false;
					this.dialogHandled = false;
					resetCounters(0);
				}
			} else {
				TextPanel.finishPage();
			}
		}
	}

	/**
	 * This returns 0 while no choice has been made, 1 for the left option and 2 for the right.
	 * scrollPos is reset to 0 once a choice is made, so the next box starts on the left.
	 */
	private int drawConfirmBox(final String prompt, final String leftLabel, final String rightLabel) {
		Gfx.drawFramedRect(graphics, 20, 129, 200, 62, 16756737, 16354824);
		Gfx.drawFramedRect(graphics, 23, 132, 194, 56, 16354824, 9324073);
		Gfx.drawFramedRect(graphics, -1, 134, 190, 24, 16354824, 9710356);
		TextPanel.drawPagedText(graphics, prompt, 16777215, 240 - (198 - Metrics.screenScale) + 4 >> 1, 134 + (24 - lineHeight >> 1), 200 - Metrics.screenScale, lineHeight);
		if (this.scrollPos == 0) {
			Gfx.drawFramedRect(graphics, 28, 159, 74, 25, 16354824, 9710356);
		} else if (this.scrollPos == 1) {
			Gfx.drawFramedRect(graphics, 159, 159, 54, 25, 16354824, 9710356);
		}
		// Both labels are centred using the width of the same fixed string, not their own widths.
		TextPanel.drawShadowText(graphics, leftLabel, 28 + (74 - Metrics.font.stringWidth("Đã khóa") >> 1), 159 + (25 - lineHeight >> 1), 16777215, 0, 20);
		TextPanel.drawShadowText(graphics, rightLabel, 159 + (74 - Metrics.font.stringWidth("Đã khóa") >> 1), 159 + (25 - lineHeight >> 1), 16777215, 0, 20);
		if (TextPanel.isPageDone() && KeyState.isHeld(10)) {
			TextPanel.nextPage();
		}
		if (isKeyDown(49184)) {
			TextPanel.reset(false);
			if (this.scrollPos == 0) {
				scrollPos = 0;
				return 1;
			}
			scrollPos = 0;
			return 2;
		} else {
			if (isKeyDown(4112)) {
				this.scrollPos = 0;
			} else if (isKeyDown(8256)) {
				scrollPos = 1;
			}
			return 0;
		}
	}

	private void drawExitDialog() {
		switch (this.exitStage) {
		case 0: {
			Gfx.fillScreen(graphics, 0);
			TextPanel.drawOutlinedText(graphics, "确认退出？", -1, 160, 16777215, 0, 0);
			TextPanel.drawSoftKeys(graphics, "是", "否");
			// This key moves to the second stage and does not leave the game.
			if (isKeyDown(32768)) {
				exitStage = 1;
				return;
			}
			if (isKeyDown(65536)) {
				// When not busy, the game returns to the splash mode 5. Otherwise it goes to mode
				// 9 with the script offset rewound.
				if (!this.busy) {
					GameState.screenMode = 5;
				} else {
					GameState.scriptOffset = 0;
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
				// If the platform request fails, the exception is swallowed and the screen still
				// changes to mode 0.
				try {
					((MIDlet) cMIDlet.instance).platformRequest("http://games.example/more");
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
