package main;

import app.Background;
import app.Gfx;
import app.KeyState;
import app.Menu;
import app.Metrics;
import app.TextPanel;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends GameState
  implements Metrics
{
  private Menu menu = new Menu(); // Plays the menu music.

  private static Image iconImage; // Icons of the equipment categories.
  private static Image[] splashImages = new Image[10]; // Loaded lazily as needed
  private static Image backgroundImage;
  private static Image kingImage;
  public static Image helpImage; // Sheet used by the digit overlay.
  private static int frameCounter; // Step of the save-slot dialog.
  private static int[] menuIds = {
    39, 1, 2, 3, 4, 35, 36
  };
  private static int[] pageOrder;
  private static int scrollX;
  private static int scrollY;
  private static byte direction;
  private static int loadStep; // Progress of the loading screen.

  private static boolean inputLocked = false;
  private int frameIndex;
  private Image[] buttonImages;
  private String resourcePrefix; // Used by save-record naming.
  static int introPhase = 0;
  static int nextStateArg = 0;
  private int state;
  private int cursor2;
  private int equipIndex;
  private int helpIndex;
  private boolean dialogHandled;
  private static String message;
  private static int infoIndex; // Selected save slot.
  private boolean[] slotFlags; // Whether each save slot holds a record.
  private static String[] menuLabels;
  private static boolean errorShown;
  private boolean busy;
  static int bonusCount;
  private int animTick;
  private static int[] cooldowns;
  private static int cooldownIndex;
  private static int pageTransition;
  private int scrollPos; // Selected button of the item action box.

  private static void resetPartyPose()
  {
    // The remainder of equipSlots[1] divided by 3 picks the pose set: 0/3/6 use anims 0 and 1,
    // 1/4/7 use 36 and 37, 2/5/8 use 19 and 20. Other values leave the sprites untouched.
    switch (GameData.equipSlots[1])
    {
    default:
      break;

    case 0: // '\0'
    case 3: // '\003'
    case 6: // '\006'
      // The pose is reset only while sprite 0 is on frame 0 of one of the three idle anims (0, 19
      // or 36), so an animation that is running is not cut short.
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
   * This sets the given sprite to the first frame of the pose set chosen by equipSlots[1], the
   * same grouping as in resetPartyPose.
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
      sprites[slot].setAnim(0 + slot, 0);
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
   * This draws the item list and handles one frame of input. optionsOpen switches between browsing
   * and the action box for the selected item. While the action box is open on equipIndex 1,
   * helpIndex picks its page: 0 for actions, 1 for shortcut keys, 2 for drop.
   */
  private void drawItemMenu()
  {
    Gfx.drawImage(graphics, splashImages[2], 0, 0);
    Gfx.drawImage(graphics, splashImages[9], 0, 0);
    TextPanel.drawSoftKeys(graphics, "Chấp nhận", "Quay lại");
    // Shift has lower precedence than minus, so this is (30 - fontHeight) / 2, which centres the
    // text in the 30-pixel header. With a font height of 14 it gives 8.
    TextPanel.drawLabel(graphics, "Vật phẩm", -1, 30 - Metrics.fontHeight >> 1, 15597476, 6764371, 20);
    TextPanel.drawList(graphics, GameData.listLabels, null, GameData.listValues, 12, 66, 214, 6);
    Gfx.drawBox(graphics, 12, 222, 214, 68, 6907220, 14593146);
    Gfx.drawBox(graphics, 14, 224, 210, 64, 9600109, 8020827);

    // A shortcut was set on an earlier frame, so control moves to sub-state 200 before any more
    // input is read.
    if (dialogHandled)
    {
        enterSubState(200, 4);
        return;
    }

    if (GameState.optionsOpen)
    {
      if (equipIndex == 1)
      {
        switch (helpIndex)
        {
        default:
          break;

        case 0: // '\0'
        {
          String s = "Rơi";
          String s1 = "Phím tắt";
          String s2 = "Sử dụng";
          GameScreen gamescreen1 = this;
          Gfx.drawBox(graphics, 38, 139, 164, 42, 6907220, 16635556);
          Gfx.drawBox(graphics, 41, 142, 158, 36, 16568212, 16707534);
          if (gamescreen1.scrollPos == 0)
          {
            Gfx.drawBox(graphics, 46, 149, 46, 25, 16707534, 13549230);
          } else
          if (gamescreen1.scrollPos == 1)
          {
            Gfx.drawBox(graphics, 92, 149, 46, 25, 16707534, 13549230);
          } else
          if (gamescreen1.scrollPos == 2)
          {
            Gfx.drawBox(graphics, 138, 149, 46, 25, 16707534, 13549230);
          }
          // Each label is centred in its 46x25 button: (46 - width) / 2 across and (25 -
          // fontHeight) / 2 down.
          TextPanel.drawButtonLabel(graphics, s2, 46 + (46 - Metrics.font.stringWidth(s2) >> 1), 149 + (25 - Metrics.fontHeight >> 1),
                  15597476, 6764371, 20);
          TextPanel.drawButtonLabel(graphics, s1, 92 + (46 - Metrics.font.stringWidth(s1) >> 1), 149 + (25 - Metrics.fontHeight >> 1),
                  15597476, 6764371, 20);
          TextPanel.drawButtonLabel(graphics, s, 138 + (46 - Metrics.font.stringWidth(s) >> 1), 149 + (25 - Metrics.fontHeight >> 1),
                  15597476, 6764371, 20);
          int j;
          // j holds the chosen action for this frame: 0 for none, 1 for use, 2 for shortcut, 3 for
          // drop. scrollPos goes back to 0 so the box opens on the first button next time.
          if (keyPressed(49184))
          {
            TextPanel.setActive(false);
            if (gamescreen1.scrollPos == 0)
            {
              gamescreen1.scrollPos = 0;
              j = 1;
            } else
            if (gamescreen1.scrollPos == 1)
            {
              gamescreen1.scrollPos = 0;
              j = 2;
            } else
            {
              gamescreen1.scrollPos = 0;
              j = 3;
            }
          } else
          {
            if (keyPressed(4112))
            {
              // The cursor stops at the ends of the three buttons instead of wrapping.
              if (gamescreen1.scrollPos > 0)
              {
                gamescreen1.scrollPos--;
              }
            } else
            if (keyPressed(8256) && gamescreen1.scrollPos < 2)
            {
              gamescreen1.scrollPos++;
            }
            j = 0;
          }
          if (j == 1)
          {
            GameData.useItem(GameData.menuItems[TextPanel.getSelected()]);
            GameState.optionsOpen = false;
            // Item 53 closes the menu and returns to play.
            if (GameData.menuItems[TextPanel.getSelected()] == 53)
            {
              TextPanel.setActive(false);
              GameData.clearMenus();
              state = 0;
              cursor2 = 0;
              equipIndex = 0;
              TextPanel.resetSelection();
              releaseImages(false);
              // The level images are reloaded and the sprites reset before screenMode 7, so play
              // resumes with a fresh party pose.
              loadLevelImages(GameState.scriptTarget);
              for (int i = 0; i < GameState.spriteList.length; i++)
              {
                GameState.spriteList[i].reset();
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
            TextPanel.setActive(false);
            helpIndex = 1;
          } else
          if (j == 3)
          {
            TextPanel.setActive(false);
            helpIndex = 2;
          }
          break;
        }

        case 1: // '\001'
        {
          int j;
          if ((j = drawConfirmBox("Sử dụng phím tắt", "Phím *", "Phím #")) == 1)
          {
            // The assignment and the comparison happen together. If the item was already on the
            // other key, that key is cleared, so both keys never hold the same item.
            if ((GameData.equippedA = GameData.menuItems[TextPanel.getSelected()]) == GameData.equippedB)
            {
              GameData.equippedB = -1;
            }
            TextPanel.setActive(false);
            GameState.optionsOpen = false;
            dialogHandled = true;
            message = "Cài đặt";
            helpIndex = 0;
            // Setting a shortcut moves quest 4 from status 2 to 3 and resets bonusCount.
            if (GameData.getQuestStatus(4) == 2)
            {
              GameData.setQuestStatus(4, 3);
              bonusCount = 0;
            }
          } else if (j == 2)
          {
            GameData.equippedB = GameData.menuItems[TextPanel.getSelected()];
            if (GameData.equippedA == GameData.equippedB)
            {
              GameData.equippedA = -1;
            }
            TextPanel.setActive(false);
            GameState.optionsOpen = false;
            dialogHandled = true;
            message = "Cài đặt";
            helpIndex = 0;
            if (GameData.getQuestStatus(4) == 2)
            {
              GameData.setQuestStatus(4, 3);
              bonusCount = 0;
            }
          }
          break;
        }

        case 2: // '\002'
        {
          int j = drawConfirmBox("Thả vật phẩm? ", "Chấp nhận", "Bỏ qua");
          if (j == 1)
          {
            GameData.clearItemCount(GameData.menuItems[TextPanel.getSelected()]);
            GameData.clearMenus();
            GameData.buildCategoryMenu(equipIndex + 9);
            TextPanel.setActive(false);
            GameState.optionsOpen = false;
            helpIndex = 0;
          } else if (j == 2)
          {
            TextPanel.setActive(false);
            GameState.optionsOpen = false;
            helpIndex = 0;
          }
          break;
        }
        }
      } else
      {
        int k = 0;
        // Stat 8 decides whether the item can be dropped. Only a value above 0 lets it be cleared,
        // and it is checked again on confirm.
        if (GameData.getItemStat(GameData.menuItems[TextPanel.getSelected()], 8, false) > 0)
        {
          k = drawConfirmBox("Thả vật phẩm? ", "Chấp nhận", "Bỏ qua");
        } else
        {
          k = drawConfirmBox("Không thể thả", "Chấp nhận", "Quay lại");
        }
        if (k == 1)
        {
          if (GameData.getItemStat(GameData.menuItems[TextPanel.getSelected()], 8, false) > 0)
          {
            GameData.clearItemCount(GameData.menuItems[TextPanel.getSelected()]);
            GameData.clearMenus();
            GameData.buildCategoryMenu(equipIndex + 9);
          }
          TextPanel.setActive(false);
          GameState.optionsOpen = false;
        } else
        if (k == 2)
        {
          TextPanel.setActive(false);
          GameState.optionsOpen = false;
        }
      }
      // The back key closes the action box on any page and returns to the first page.
      if (keyPressed(65536))
      {
        GameState.optionsOpen = false;
        TextPanel.setActive(false);
        helpIndex = 0;
      }
    } else
    {
      TextPanel.drawParagraph(graphics, GameData.describeItem(GameData.menuItems[TextPanel.getSelected()], false), 15597476, 16, 225, 208, 62);
      // A long description moves on to its next page once KeyState.elapsed(20) reports true.
      if (TextPanel.hasNextPage() && KeyState.elapsed(20))
      {
        TextPanel.nextPage();
      }
      if (keyPressed(65536))
      {
        TextPanel.setActive(false);
        TextPanel.resetSelection();
        GameData.clearMenus();
        state = 4;
      } else
      if (keyPressed(49184))
      {
        // Item 42 and an empty list (menuItems[0] below 0) do not open the action box.
        if (GameData.menuItems[TextPanel.getSelected()] == 42 || GameData.menuItems[0] < 0)
        {
          return;
        }
        GameState.optionsOpen = true;
        TextPanel.setActive(false);
      } else
      if (keyPressed(1028))
      {
        TextPanel.setActive(false);
        TextPanel.selectPrevious();
      } else
      if (keyPressed(2304))
      {
        TextPanel.setActive(false);
        TextPanel.selectNext();
      }
    }
  }

  private void drawEquipMenu()
  {
    drawChoiceDialog(new String[] {
      "Dụng cụ ", "Vũ khí", "Đồ trang sức", "Y phục ", "Đôi giày"
    }, equipIndex, true, true);
    for (int i = 0; i < 5; i++)
    {
      Gfx.drawRegion(graphics, iconImage, 64, 112 + i * 26, 16, 15, i + 1 << 4, 0);
    }

    if (keyPressed(65536))
    {
      state = 0;
      equipIndex = 0;
    } else
    if (keyPressed(49184))
    {
      GameData.buildCategoryMenu(equipIndex + 5);
      state = 11;
    }
    if (keyPressed(5140))
    {
      equipIndex--;
      if (equipIndex < 0)
      {
        equipIndex = 3;
      }
    } else
	{
      if (keyPressed(10560))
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
   * frameCounter is the dialog step here: 0 picks a slot, 1 asks whether to load or delete, and 2
   * confirms the delete. Slots are 0-based in storage and 1-based on screen.
   */
  private void drawSaveLoad()
  {
    Gfx.fill(graphics, 0);
    graphics.drawImage(splashImages[2], 0, 0, 20);
    Gfx.drawImage(graphics, splashImages[9], 0, 0);
    TextPanel.drawLabel(graphics, "Lưu kết quả lần trước", -1, 30 - Metrics.fontHeight >> 1, 15597476, 6764371, 20);

    for (int i = 0; i < 3; i++)
    {
      Gfx.drawBox(graphics, -1, 97 + i * 54, 162, 52, 16777215, 6505252);
      if (infoIndex == i)
      {
        Gfx.drawBox(graphics, -1, 100 + i * 54, 156, 46, 3217276, 9207808);
        if (slotFlags[i])
        {
          TextPanel.drawLabel(graphics, "Lưu kết quả lần trước" + (i + 1), -1, 97 + (52 - Metrics.fontHeight >> 1) + i * 54, 15597476, 7553536, 20);
        } else
        {
          TextPanel.drawLabel(graphics, "Trống", -1, 97 + (52 - Metrics.fontHeight >> 1) + i * 54, 15597476, 7553536, 20);
        }
      } else
      if (slotFlags[i])
      {
        TextPanel.drawLabel(graphics, "Lưu kết quả lần trước" + (i + 1), -1, 97 + (52 - Metrics.fontHeight >> 1) + i * 54, 16776960,  6362880, 20);
      } else
      {
        TextPanel.drawLabel(graphics, "Trống", -1, 97 + (52 - Metrics.fontHeight >> 1) + i * 54, 16776960,  6362880, 20);
      }
    }

    TextPanel.drawSoftKeys(graphics, "Chọn", "Quay lại");
    switch (frameCounter)
    {
    default:
      break;

    case 0: // '\0'
      if (keyPressed(49184))
      {
        // A slot without a record starts a new game. A slot with a record asks what to do with it
        // first.
        if (slotFlags[infoIndex])
        {
          TextPanel.setActive(false);
          frameCounter = 1;
        } else
        {
          loadResources(false);
          TextPanel.setActive(false);
          GameState.screenMode = 2;
        }
      } else
      if (keyPressed(65536))
      {
        GameState.screenMode = 5;
      }
      if (keyPressed(5140))
      {
        infoIndex--;
        if (infoIndex < 0)
        {
          infoIndex = 2;
        }
      } else
      if (keyPressed(10560))
      {
        infoIndex++;
        if (infoIndex > 2)
        {
          infoIndex = 0;
        }
      }
      break;

    case 1: // '\001'
    { int j = 0;
      if ((j = drawConfirmBox("Lưu" + (infoIndex + 1), "Tải", "Xóa")) == 1)
      {
        loadResources(true);
        loadGame(infoIndex);
        TextPanel.setActive(false);
        GameState.screenMode = 2;
      } else
      if (j == 2)
      {
        TextPanel.setActive(false);
        frameCounter = 2;
      }
      if (keyPressed(65536))
      {
        frameCounter = 0;
      }
    }
  	break;

    case 2: // '\002'
    { int k = 0;
      k = drawConfirmBox("Xóa bảng ghi" + (infoIndex + 1) + "?", "Đồng ý", "Quay lại");
      if (k == 1)
      {
        try
        {
          // The record store is named resourcePrefix followed by the 0-based slot index.
          RecordStore.deleteRecordStore(resourcePrefix + infoIndex);
        }
        catch (RecordStoreException recordstoreexception1) { }
        // If the delete throws, the exception is swallowed and the slot is still marked empty.
        slotFlags[infoIndex] = false;
        TextPanel.setActive(false);
        frameCounter = 0;
      } else
      if (k == 2)
      {
        frameCounter = 0;
        TextPanel.setActive(false);
      }
      if (keyPressed(65536))
      {
        frameCounter = 0;
      }
      break;
    }
    }
  }

  private void updateSettings()
  {
    menuLabels[3] = GameState.soundOn ? "Âm thanh của game: Bật" : "Âm thanh của game: Tắt";
    // Soft keys and the error overlay are drawn only on the frame where scriptOffset is 0. The
    // increment stops them being drawn again until something sets it back to 0.
    if (GameState.scriptOffset == 0)
    {
    	if (!errorShown)
    	{
	      TextPanel.drawSoftKeys(graphics, "Đồng ý", null);
		}
      else
	  {
        Background.draw(GameState.mapX, GameState.mapY, graphics);
        ScreenFx.darken();
        TextPanel.drawLabel(graphics, "Lỗi", -1, 160, 0, 16777215, 20);
        drawErrorDetails();
        TextPanel.drawSoftKeys(graphics, "Thoát", "Tiếp tục");
      }
      GameState.scriptOffset++;
    }
    if (!errorShown)
    {
	  drawChoiceDialog(menuLabels, GameState.speed - 1, true, false);

	  GameScreen self = this;
      // Navigation is offered only when more than one entry can be chosen. With one or none, the
      // last entry of pageOrder is acted on at once.
      if (scrollY > 1)
	  {
        if ((GameState.keysHeld & 0x1414) != 0)
        {
          do
          {
            // The selection wraps between 1 and length - 2 and skips entries flagged with 0x20000.
            if (--GameState.speed <= 0)
            {
              GameState.speed = pageOrder.length - 2;
            }
          }
		  while ((pageOrder[GameState.speed] & 0x20000) != 0);
          // Clearing scriptOffset makes the soft keys redraw for the new selection.
          GameState.scriptOffset = 0;
        } else
		if ((GameState.keysHeld & 0x2940) != 0)
		{
          do
          {
            if (++GameState.speed > pageOrder.length - 2)
            {
              GameState.speed = 1;
            }
          }
		  while ((pageOrder[GameState.speed] & 0x20000) != 0);
          GameState.scriptOffset = 0;
        }     
		  
		if (((GameState.keysHeld & 0x4020) != 0 || (GameState.keysHeld & 0x8000) != 0) && scrollY > 1)
        {
          scrollX = pageOrder[GameState.speed];
          pageTransition = 3;
        }
      }
	  else
	  {
        scrollX = pageOrder[pageOrder.length - 1];
        pageTransition = 3;
        if (scrollY == 0)
        {
          self.handleKeyPress(scrollX);
        }
      }
      if (pageTransition > 0)
      {
        handleKeyPress(scrollX);
        GameState.scriptOffset = 0;
        pageTransition = 0;
        return;
      }
    } else
	{
      if (keyPressed(65536))
      {
        frameIndex = 0;
        // Going back from the error screen reloads the current slot if it has a save. Otherwise it
        // returns to the splash screen.
        if (hasSave(infoIndex))
        {
          loadResources(true);
          loadGame(infoIndex);
          GameState.screenMode = 2;
          return;
        }
        loadSplashScreen();
      } else
	  if (keyPressed(32768))
	  {
        loadSplashScreen();
      }
    }
  }

  public static void openPrompt()
  {
    GameState.scriptOffset = 0;
    errorShown = true;
    GameState.screenMode = 9;
  }
  
  private void drawLoading()
  {
    Gfx.fill(graphics, 0);
    graphics.drawImage(splashImages[1], 0, 0, 20);
    TextPanel.drawLabel(graphics, "Đang tải…", -1, 267 + (26 - Metrics.fontHeight >> 1), 15597476, 6362880, 20);

    // The progress bar is loadStep/16 of the 240-pixel width. For example, step 8 gives 120
    // pixels.
    int i = 240 * loadStep / 16;

    graphics.setColor(0xff0000);
    graphics.drawLine(0, 319, 240, 319);
    graphics.setColor(0xffffff);
    graphics.drawLine(0, 319, i, 319);
    // Step 0 only draws the screen, so the loading text appears before any work starts. Each later
    // step does one piece of work per frame.
    if (loadStep != 0)
    {
      if (loadStep == 1)
      {
        // Collecting garbage before and after dropping the two large images frees their memory
        // before the animations load.
        System.gc();
        backgroundImage = null;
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
		for (int k = 0; k < buttonImages.length; k++)
		{
		  try
		  {
			buttonImages[k] = Image.createImage("/cg/cg" + (k + 1) + ".png");
		  }
		  catch(Exception e) { }
		}
      } else
	  {
        // Step 16 finishes loading. It returns before the increment, so loadStep stays at 16.
        GameState.scriptOffset = 1;
        GameState.screenMode = 4;
        introPhase = 5;
        nextStateArg = 0;
        splashImages[1] = null;
        return;
      }
    }
    loadStep++;
  }

  private void drawOptionsMenu()
  {
    // Back leaves to screenMode 5, or to 9 while busy. The scroll is reset so the next text screen
    // starts at the top.
    if ((GameState.keysHeld & 0x10000) != 0)
    {
      if (!busy)
      {
        GameState.screenMode = 5;
      } else
	  {
        GameState.scriptOffset = 0;
        GameState.screenMode = 9;
      }
      TextPanel.resetScroll();
      return;
    }
    // direction picks the page: 2 for sound, 3 for help, 4 for the game description.
    if (direction == 2)
    {
      Gfx.drawImage(graphics, splashImages[2], 0, 0);
      Gfx.drawImage(graphics, splashImages[9], 0, 0);
      TextPanel.drawLabel(graphics, "Lựa chọn", -1, 30 - Metrics.fontHeight >> 1, 15597476, 6895442, 20);
      String s2 = GameState.soundOn ? "Âm thanh của game: Bật" : "Âm thanh của game: Tắt";
      TextPanel.drawLabel(graphics, s2, 240 - Metrics.font.stringWidth(s2) >> 1, 160, 0, 16777215, 20);
      TextPanel.drawSoftKeys(graphics, "Thay đổi", "Quay lại");
      if (keyPressed(49184))
      {
        // Turning sound on restarts the looping menu music right away, and turning it off stops
        // it.
        GameState.soundOn = !GameState.soundOn;
        if (GameState.soundOn)
        {
          menu.play("menu", true, 1);
        } else
		{
          menu.stop();
        }
      }
    } else
	if (direction == 4)
	{
      TextPanel.drawTextScreen(graphics, GameData.extraTexts, 10, 50, splashImages[2], splashImages[9]);
      TextPanel.drawLabel(graphics, "Mô tả Game ", -1, 30 - Metrics.fontHeight >> 1, 15597476, 6895442, 20);
      if (keyPressed(5140))
      {
        TextPanel.scrollUp();
      }
      if (keyPressed(10560))
	  {
        TextPanel.scrollDown();
      }
    } else
	if (direction == 3)
	{
      TextPanel.drawTextScreen(graphics, GameData.descriptions, 10, 50, splashImages[2], splashImages[9]);
      TextPanel.drawLabel(graphics, "Trợ giúp", -1, 30 - Metrics.fontHeight >> 1, 15597476, 6895442, 20);
      if (keyPressed(5140))
      {
        TextPanel.scrollUp();
      }
      if (keyPressed(10560))
	  {
        TextPanel.scrollDown();
      }
    }
  }

  private void initGame()
  {
    GameState.screenMode = 9;
    GameState.speed = 1;
    pageOrder = menuIds;
    scrollY = 0;
    // scrollY counts the selectable entries among indexes 1 to length - 3. An entry is selectable
    // when bit 0x20000 is clear. With the seven menuIds, indexes 1 to 4 are checked.
    for (int i = 1; i <= pageOrder.length - 3; i++)
    {
      if ((pageOrder[i] & 0x20000) == 0)
      {
        scrollY++;
      }
    }
    // The skip loop runs only when at least one entry is selectable. With none, it would never
    // end.
    if (scrollY > 0)
    {
      while ((pageOrder[GameState.speed] & 0x20000) != 0)
      {
        if (++GameState.speed > pageOrder.length - 3)
        {
          GameState.speed = 1;
        }
	  }
    }
    pageTransition = 0;
    scrollX = -1;
    GameState.scriptOffset = 0;
    menu.stop();
    // Level images are released first, then only the missing menu images are loaded. A load
    // failure is ignored and leaves that entry null.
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
	 * A negative value writes that value into all four slots and turns the overlay off. Otherwise
	 * the value is split into decimal digits, lowest first: 1234 becomes {4, 3, 2, 1}. The top
	 * slot is not reduced modulo 10, so 12345 puts 12 there.
	 */
	public static void setDigits(int value, int tag)
	{
	   if (value < 0)
	   {
		 cooldowns[0] = value;
		 cooldowns[1] = value;
		 cooldowns[2] = value;
		 cooldowns[3] = value;
		 inputLocked = false;
		 return;
	   }
	   cooldownIndex = 0;
	   cooldowns[0] = (value % 10);
	   cooldowns[1] = (value / 10 % 10);
	   cooldowns[2] = (value / 100 % 10);
	   cooldowns[3] = (value / 1000);
	   inputLocked = true;
	}

	private void drawDigits()
	{
	  // The overlay is drawn only during play (screenMode 7), while locked, and never when
	  // scriptTarget is 610.
	  if ((!inputLocked) || (GameState.screenMode != 7) || (GameState.scriptTarget == 610)) {
		return;
	  }
	  // Positions are stored as fixed point with 8 fractional bits. They are shifted to pixels and
	  // then moved into screen space by the map offset.
	  int x = (sprites[cooldownIndex].posX >> 8) - GameState.mapX - 9;
	  int y = (sprites[cooldownIndex].posY >> 8) - GameState.mapY - 18;
	  for (int j = 0; j < cooldowns.length; j++) {
		// Only entries above 0 are drawn, so a zero digit or an unlocked negative value shows
		// nothing.
		if (cooldowns[j] > 0)
		{
		  int drawX;
		  int drawY;
		  // For sprite 0, the digit value also picks the placement: 1 above, 2 left, 4 right, and
		  // anything else at the box offset.
		  if (cooldownIndex == 0)
		  {
			switch (cooldowns[j])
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
			drawY = y + sprites[cooldownIndex].box[1];
		  }
		  graphics.setClip(drawX, drawY, 18, 18);
		  // Frame and digit blink between two rows of the sheet.
		  if (animTick % 6 < 3)
		  {
			graphics.drawImage(helpImage, drawX, drawY - 24, 20);
			int digit = cooldowns[j] - 1;
			int innerY = drawY + 3;
			int innerX = drawX + 3;
			graphics.setClip(innerX, innerY, 12, 12);
			// Digit d sits at column (d - 1) * 12 of the sheet. The image is shifted left so the
			// 12x12 clip shows only that cell. For example, a value of 3 shifts it 24 pixels.
			graphics.drawImage(helpImage, innerX - digit * 12, innerY, 20);
		  }
		  else
		  {
			graphics.drawImage(helpImage, drawX - 18, drawY - 24, 20);
			int digit = cooldowns[j] - 1;
			int innerY = drawY + 3;
			int innerX = drawX + 3;
			graphics.setClip(innerX, innerY, 12, 12);
			graphics.drawImage(helpImage, innerX - digit * 12, innerY - 12, 20);
		  }
		}
	  }
	  animTick++;
	}
}
