package main;

import app.Background;
import app.Metrics;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Holds the image resources for gameplay screens. Most are static, so they survive across
 * instances and are reloaded only when found null.
 */
public final class GameScreen extends GameState implements Metrics{
  public static Image[] bannerImages = new Image[5];
  private static Image kingImage;
  private Image  frameImage;
  private Image background;
  private static Image menuImage;
  private Image avatar;
  public static Image eatImage;
  private static Image coinIcon;
  private Image[] flashImages = new Image[3];
  private Image borderImage;
  private Image arrowImage;
  private Image frameImage2;
  private Image bannerImage2;
  private Image overlayImage;
  private static Image bossBloodImage;

  private static Image dialogImage;
  public static Image attackProImage;
  public static Image machineGunImage;

  public static Image[] numImages = new Image[2];
  private static Image[] hitNumImages = new Image[2];

  public static Image hudImage;
  public static Image npcImage;
  public static Image statusImage;
  public static Image[] enemyImages = new Image[10];
  public static Image[] iconImages = new Image[7];
  private static Image[] splashImages = new Image[10];
  private static Image listItemSprites, iconImage;
  public static Image helpImage;
  private Image bannerImage;
  private static Image bannerImage3;
  private static Image[] bubbleImages = new Image[3];
  private Image panelImage;
  public  static Image effectImage;
  public static Image bagImage;
  public static Image bulletImage;
  public static Image platformImage;
  public static Image brokenBridgeImage;
  public static Image doorImage;
  public static Image tombstoneImage;
  public static Image ballImage;

  public static Image bossImage;
  public static Image ceoImage;
  private static Image backgroundImage;

  /**
   * Loads the images a level needs, skipping any already present, so repeated calls for the same
   * level do no extra work. Any exception from a missing resource aborts the rest of the method
   * silently, leaving later images null.
   */
  private void loadLevelImages(int level) {
    try {
      if(dialogImage==null)
        dialogImage=Image.createImage("/dalog.png");
      if(ceoImage==null)
        ceoImage=Image.createImage("/ceo.png");
      if(borderImage == null)
        borderImage = Image.createImage("/res.png");
      if (eatImage == null)
        eatImage = Image.createImage("/eat.png");
      if (arrowImage == null)
        arrowImage = Image.createImage("/key.png");
      if (flashImages[0] == null)
        flashImages[0] = Image.createImage("/line1.png");
      if (flashImages[1] == null)
        flashImages[1] = Image.createImage("/line2.png");
      if (flashImages[2] == null)
        flashImages[2] = Image.createImage("/line3.png");
      // Only scriptTarget 1 or 2 chooses the alternate background, and only while background is
      // null. A background already loaded for another target is kept.
      if (GameState.scriptTarget == 1 || GameState.scriptTarget == 2) {
        if (background == null)
          background = Image.createImage("/cool0.png");
      } else {
        if (background == null)
          background = Image.createImage("/cool.png");
      }

      if (avatar == null)
        avatar = Image.createImage("/cool3.png");
      if (overlayImage == null)
        overlayImage = Image.createImage("/win.png");
      if (bannerImages[0] == null)
        bannerImages[0] = Image.createImage("/zhujiao1.png");
      // Slots 1 and 4 and the bullet image are cleared on every load so the weapon switch below
      // always loads the sheets for the current weapon. Slot 0 is never cleared here.
      bannerImages[1] = null;
      bannerImages[4] = null;
      bulletImage=null;
      // Asks for a collection right after dropping the old weapon sheets, so their memory can be
      // reclaimed before the new sheets are created.
      System.gc();
      // sprite sheets depend on the equipped weapon
      try{
        // Weapon ids fall into three groups by id mod 3. For example, 0, 3 and 6 share one set of
        // sheets, and 2, 5 and 8 share another. Any other id loads no weapon sheets and leaves
        // slots 1 and 4 null.
        switch (GameData.equipSlots[1]) {
          case 0:
          case 3:
          case 6:
            if (bannerImages[1] == null)
              bannerImages[1] = Image.createImage("/zhujiao2.png");
            if (bannerImages[4] == null)
              bannerImages[4] = Image.createImage("/zhujiao5.png");
            // The sprite indices reloaded here must match the sheets just loaded for this weapon
            // group. Changing a sheet without changing these indices leaves sprites bound to the
            // wrong frames.
            spriteList[1].reload();
            spriteList[4].reload();
            break;
          case 1:
          case 4:
          case 7:
            if (bannerImages[1] == null)
              bannerImages[1] = Image.createImage("/zhujiao3.png");
            if (bannerImages[4] == null)
              bannerImages[4] = Image.createImage("/zhujiao7.png");
            spriteList[36].reload();
            spriteList[38].reload();
            break;
          case 2:
          case 5:
          case 8:
            if (bannerImages[1] == null)
              bannerImages[1] = Image.createImage("/zhujiao4.png");
            if (bannerImages[4] == null)
              bannerImages[4] = Image.createImage("/zhujiao8.png");
            // Only this weapon group loads the bullet image, so bulletImage stays null for the
            // other groups.
            if (bulletImage == null)
              bulletImage = Image.createImage("/Bullet.png");
            spriteList[20].reload();
            spriteList[39].reload();
            break;
        }
      }catch (Exception e) {
      }

      if (bannerImages[3] == null)
        bannerImages[3] = Image.createImage("/zhujiao6.png");
      // dialogImage was already loaded at the top, so this check only matters if that earlier load
      // threw and was caught.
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
      if (npcImage == null)
        npcImage = Image.createImage("/numflash.png");
      if (helpImage == null)
        helpImage = Image.createImage("/keyhelp.png");
      // The tile set is chosen by the hundreds part of scriptTarget. For example, scriptTarget 302
      // gives 302/100 + 1 = 4, so "/level4_tile.png" and "/level4_0_tile.png" are loaded.
      Background.load("/level"+(GameState.scriptTarget/100 +1)+"_tile"+".png",
                   "/level"+(GameState.scriptTarget/100 +1)+"_0_tile"+".png",
                   null);
      // Each case id names a level that needs its own images. Ids with no case load only the
      // shared images above.
      switch (level) {
        case 1:
          if(bagImage==null)
            bagImage=Image.createImage("/contrlLR.png");
          if(platformImage==null)
           platformImage=Image.createImage("/dici.png");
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
          if(effectImage==null)
           effectImage=Image.createImage("/feibiao.png");
          break;
        case 2:
          if(bossImage==null)
           bossImage=Image.createImage("/boss1.png");
          if(bossBloodImage==null)
             bossBloodImage=Image.createImage("/bossBlood.png");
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
          if(platformImage==null)
             platformImage=Image.createImage("/dici.png");
          if(effectImage==null)
           effectImage=Image.createImage("/feibiao.png");
          if(enemyImages[4]==null)
           enemyImages[4]=Image.createImage("/enemy5.png");
          if(bagImage==null)
            bagImage=Image.createImage("/contrlLR.png");
          if(tombstoneImage==null)
            tombstoneImage=Image.createImage("/shibei.png");
          break;

        case 101:
          // Loads npc1 to npc6 into slots 0 to 5. The last slot is skipped here and is filled with
          // npc7 only for level 301.
          for (int index = 0; index < iconImages.length - 1; index++) {
            if (iconImages[index] == null)
              iconImages[index] = Image.createImage("/npc" + (index + 1) +
                                                    ".png");
          }

          break;

        case 201:
          if (enemyImages[0] == null)
            enemyImages[0] = Image.createImage("/enemy1.png");
          if (enemyImages[3] == null)
            enemyImages[3] = Image.createImage("/enemy4.png");
          if(platformImage==null)
             platformImage=Image.createImage("/dici.png");
          if(effectImage==null)
            effectImage=Image.createImage("/feibiao.png");
          if(doorImage==null)
            doorImage=Image.createImage("/door.png");
          if(hudImage==null)
            hudImage=Image.createImage("/futai.png");
          break;
        case 202:
          if (enemyImages[0] == null)
            enemyImages[0] = Image.createImage("/enemy1.png");
          if (enemyImages[3] == null)
            enemyImages[3] = Image.createImage("/enemy4.png");
          if(platformImage==null)
           platformImage=Image.createImage("/dici.png");
          if(effectImage==null)
           effectImage=Image.createImage("/feibiao.png");
          if(doorImage==null)
             doorImage=Image.createImage("/door.png");
          if(statusImage==null)
           statusImage=Image.createImage("/qiangci.png");
          break;
        case 203:
          if (enemyImages[3] == null)
            enemyImages[3] = Image.createImage("/enemy4.png");
          if(platformImage==null)
           platformImage=Image.createImage("/dici.png");
          if(effectImage==null)
             effectImage=Image.createImage("/feibiao.png");
          if(doorImage==null)
           doorImage=Image.createImage("/door.png");
          if(statusImage==null)
           statusImage=Image.createImage("/qiangci.png");
          if(hudImage==null)
            hudImage=Image.createImage("/futai.png");
          break;
        case 301:
          if (enemyImages[0] == null)
            enemyImages[0] = Image.createImage("/enemy1.png");
          if (iconImages[6] == null)
            iconImages[6] = Image.createImage("/npc7.png");
          if(platformImage==null)
            platformImage=Image.createImage("/dici.png");
          if(statusImage==null)
            statusImage=Image.createImage("/qiangci.png");
          if(effectImage==null)
            effectImage=Image.createImage("/feibiao.png");
          break;
        case 302:
          if (enemyImages[0] == null)
            enemyImages[0] = Image.createImage("/enemy1.png");
          if(platformImage==null)
            platformImage=Image.createImage("/dici.png");
          if(effectImage==null)
            effectImage=Image.createImage("/feibiao.png");
          if(machineGunImage==null)
            machineGunImage=Image.createImage("/jiguanqiang.png");
          break;
        case 303:
        case 305:
          if(enemyImages[3]==null)
           enemyImages[3]=Image.createImage("/enemy4.png");
          if(enemyImages[4]==null)
            enemyImages[4]=Image.createImage("/enemy5.png");
          if(platformImage==null)
            platformImage=Image.createImage("/dici.png");
          if(effectImage==null)
            effectImage=Image.createImage("/feibiao.png");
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
          if(platformImage==null)
            platformImage=Image.createImage("/dici.png");
          if(effectImage==null)
            effectImage=Image.createImage("/feibiao.png");
          if(doorImage==null)
            doorImage=Image.createImage("/door.png");
          if(bagImage==null)
            bagImage=Image.createImage("/contrlLR.png");
          break;
        case 306:
          if(bossImage==null)
            bossImage=Image.createImage("/boss2.png");
          if(bossBloodImage==null)
            bossBloodImage=Image.createImage("/bossBlood.png");
          break;
        case 401:
          if(enemyImages[0]==null)
            enemyImages[0]=Image.createImage("/enemy1.png");
          if(enemyImages[3]==null)
            enemyImages[3]=Image.createImage("/enemy4.png");
          if(platformImage==null)
            platformImage=Image.createImage("/dici.png");
          if(effectImage==null)
            effectImage=Image.createImage("/feibiao.png");
          break;
        case 501:
        case 502:
          if(enemyImages[3]==null)
            enemyImages[3]=Image.createImage("/enemy4.png");
          if(enemyImages[4]==null)
            enemyImages[4]=Image.createImage("/enemy5.png");
          if(platformImage==null)
            platformImage=Image.createImage("/dici.png");
          if(effectImage==null)
            effectImage=Image.createImage("/feibiao.png");
          if(machineGunImage==null)
            machineGunImage=Image.createImage("/jiguanqiang.png");
          if(statusImage==null)
            statusImage=Image.createImage("/qiangci.png");
          if(doorImage==null)
            doorImage=Image.createImage("/door.png");
          break;
        case 601:
          if(enemyImages[4] == null)
            enemyImages[4] = Image.createImage("/enemy5.png");
          if(enemyImages[2] == null)
            enemyImages[2] = Image.createImage("/enemy3.png");
          if(platformImage == null)
            platformImage=Image.createImage("/dici.png");
          if(effectImage==null)
            effectImage=Image.createImage("/feibiao.png");
          if(machineGunImage==null)
            machineGunImage=Image.createImage("/jiguanqiang.png");
          if(statusImage==null)
            statusImage=Image.createImage("/qiangci.png");
          if(doorImage==null)
            doorImage=Image.createImage("/door.png");
          break;
        case 701:
          if(enemyImages[2]==null)
            enemyImages[2]=Image.createImage("/enemy3.png");
          if(platformImage==null)
            platformImage=Image.createImage("/dici.png");
          if(statusImage==null)
            statusImage=Image.createImage("/qiangci.png");
          if(doorImage==null)
            doorImage=Image.createImage("/door.png");
          if(effectImage==null)
            effectImage=Image.createImage("/feibiao.png");
          break;
        case 801:
          if(enemyImages[2]==null)
            enemyImages[2]=Image.createImage("/enemy3.png");
          if(enemyImages[4]==null)
            enemyImages[4]=Image.createImage("/enemy5.png");
          if(effectImage==null)
            effectImage=Image.createImage("/feibiao.png");
          if(platformImage==null)
            platformImage=Image.createImage("/dici.png");
          if(machineGunImage==null)
            machineGunImage=Image.createImage("/jiguanqiang.png");
          if(brokenBridgeImage==null)
            brokenBridgeImage=Image.createImage("/duanqiao.png");
          if(tombstoneImage==null)
            tombstoneImage=Image.createImage("/shibei.png");
          if(bagImage==null)
            bagImage=Image.createImage("/contrlLR.png");
          break;
        case 802:
          if(enemyImages[2]==null)
            enemyImages[2]=Image.createImage("/enemy3.png");
          if(enemyImages[4]==null)
            enemyImages[4]=Image.createImage("/enemy5.png");
          if(effectImage==null)
            effectImage=Image.createImage("/feibiao.png");
          if(doorImage==null)
            doorImage=Image.createImage("/door.png");
          if(platformImage==null)
            platformImage=Image.createImage("/dici.png");
          if(bagImage==null)
            bagImage=Image.createImage("/contrlLR.png");
          if(tombstoneImage==null)
            tombstoneImage=Image.createImage("/shibei.png");
          break;
        case 901:
          if(platformImage==null)
            platformImage=Image.createImage("/dici.png");
          if(effectImage==null)
            effectImage=Image.createImage("/feibiao.png");
          if(enemyImages[4]==null)
            enemyImages[4]=Image.createImage("/enemy5.png");
          if(tombstoneImage==null)
            tombstoneImage=Image.createImage("/shibei.png");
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
          if(platformImage==null)
            platformImage=Image.createImage("/dici.png");
          if (effectImage == null)
            effectImage = Image.createImage("/feibiao.png");
          if (enemyImages[4] == null)
            enemyImages[4] = Image.createImage("/enemy5.png");
          if(bagImage==null)
            bagImage=Image.createImage("/contrlLR.png");
          if(tombstoneImage==null)
            tombstoneImage=Image.createImage("/shibei.png");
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
          if(platformImage==null)
            platformImage=Image.createImage("/dici.png");
          if(effectImage==null)
            effectImage=Image.createImage("/feibiao.png");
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
          if(platformImage==null)
            platformImage=Image.createImage("/dici.png");
          if(effectImage==null)
            effectImage=Image.createImage("/feibiao.png");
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
          if(platformImage==null)
            platformImage=Image.createImage("/dici.png");
          if(effectImage==null)
            effectImage=Image.createImage("/feibiao.png");
          if(machineGunImage==null)
            machineGunImage=Image.createImage("/jiguanqiang.png");
          break;
        case 1008:
          if(enemyImages[1]==null)
            enemyImages[1]=Image.createImage("/enemy2.png");
          if(brokenBridgeImage==null)
            brokenBridgeImage=Image.createImage("/duanqiao.png");
          // Repeats the check just above, so it never loads anything: brokenBridgeImage is already
          // set at this point unless that load threw.
          if(brokenBridgeImage==null)
            brokenBridgeImage=Image.createImage("/duanqiao.png");
          if(doorImage==null)
            doorImage=Image.createImage("/door.png");
          if(platformImage==null)
            platformImage=Image.createImage("/dici.png");
          if(effectImage==null)
            effectImage=Image.createImage("/feibiao.png");
          if(machineGunImage==null)
            machineGunImage=Image.createImage("/jiguanqiang.png");
          break;
        case 1101:
          if(bossImage==null)
            bossImage=Image.createImage("/boss1.png");
          if(bossBloodImage==null)
            bossBloodImage=Image.createImage("/bossBlood.png");
          break;
        case 1102:
          if(enemyImages[1]==null)
            enemyImages[1]=Image.createImage("/enemy2.png");
          if(brokenBridgeImage==null)
            brokenBridgeImage=Image.createImage("/duanqiao.png");
          if(doorImage==null)
            doorImage=Image.createImage("/door.png");
          if(platformImage==null)
            platformImage=Image.createImage("/dici.png");
          if(effectImage==null)
            effectImage=Image.createImage("/feibiao.png");
          if(machineGunImage==null)
            machineGunImage=Image.createImage("/jiguanqiang.png");
          break;
        case 1103:
          if(enemyImages[1]==null)
            enemyImages[1]=Image.createImage("/enemy2.png");
          if(doorImage==null)
            doorImage=Image.createImage("/door.png");
          if(platformImage==null)
            platformImage=Image.createImage("/dici.png");
          if(effectImage==null)
            effectImage=Image.createImage("/feibiao.png");
          if(machineGunImage==null)
            machineGunImage=Image.createImage("/jiguanqiang.png");
          break;
        case 1104:
          if(enemyImages[1]==null)
            enemyImages[1]=Image.createImage("/enemy2.png");
          if(bossImage==null)
            bossImage=Image.createImage("/boss3.png");
          if(bossBloodImage==null)
            bossBloodImage=Image.createImage("/bossBlood.png");
          break;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Drops references to most loaded images so their memory can be reclaimed between screens.
   * toLoading chooses whether to clear the whole resource bank or only the sprite frames.
   */
  private void releaseImages(boolean toLoading) {
    bannerImages[0] = null;
    bannerImages[1] = null;
    bannerImages[2] = null;
    bannerImages[3] = null;
    bannerImages[4] = null;
   bubbleImages[0] = null;
   bubbleImages[1] = null;
   bubbleImages[2] = null;
   flashImages[0] = null;
   flashImages[1] = null;
     flashImages[2] = null;
     // Static fields are cleared along with instance fields. Another screen that reads them after
     // this call will see null until loadLevelImages runs again.
     overlayImage=null;
    doorImage=null;
    bagImage=null;
     hudImage=null;
    platformImage=null;
      statusImage=null;
    effectImage=null;
     machineGunImage=null;
    numImages[0] = null;
    numImages[1] = null;
    hitNumImages[0] = null;
    hitNumImages[1] = null;
     background = null;
     panelImage=null;
     background = null;
    borderImage= null;
    frameImage2= null;
     bannerImage2=null;
     ceoImage = null;
     menuImage=null;
    bossBloodImage=null;
     for (int i = 0; i < iconImages.length; i++) {
      iconImages[i]=null;
    }
    for(int i=0;i<enemyImages.length;i++){
      enemyImages[i]=null;
    }
    bossImage = null;
    bannerImage3 = null;
    bannerImage = null;
    frameImage = null;
     coinIcon = null;
     for(int i=0;i<splashImages.length;i++){
      splashImages[i]=null;
    }
     dialogImage = null;
     helpImage = null;
    listItemSprites=null;
     iconImage=null;
     borderImage=null;
     arrowImage=null;
     attackProImage=null;
     npcImage=null;
    // When moving to the loading screen, the whole resource bank is cleared. Otherwise only each
    // sprite's frames are released, and the sprite objects are kept.
    if (toLoading) {
      ResourceBank.clear();
    } else {
      // Every entry of spriteList must be non-null here. A null entry would throw and skip the
      // background clear and the collection below.
      for (int i = 0; i < spriteList.length; i++) {
        spriteList[i].frames = null;
      }
    }
     Background.clear();
    // Collects after all references are dropped, so the next screen's loads have the most free
    // memory.
    System.gc();
  }



  /**
   * Returns false instead of throwing when the image cannot be created. The slot then keeps its
   * previous contents.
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
   * Main loop: repaints the game canvas until screenMode becomes 0, then closes any open dialog
   * and shuts the application down.
   */
  public final void runLoop() {
    Thread.yield();
    // Mode 1 needs these two images before the first frame. A load failure is ignored, which
    // leaves them null.
    if(screenMode==1){
      try{
      backgroundImage=Image.createImage("/box.png");
      kingImage=Image.createImage("/king86.png");
      }catch(Exception e){}
    }
    while (screenMode!=0){
      Thread.yield();
      // While paused, the loop keeps spinning with a yield on each pass. It neither repaints nor
      // counts down menuState.
      if (paused) continue;
      // menuState counts down once per frame and stops at 0.
      if (menuState>0)menuState--;
      timestamp = System.currentTimeMillis();
      ((Canvas)cMIDlet.gameCanvas).repaint();
      ((Canvas)cMIDlet.gameCanvas).serviceRepaints();
      // hold each frame for about 75 ms
      if(!soundOn){
          // The delay runs only when sound is off. With sound on, frames run back to back with no
          // delay.
          long deltaTime;
          do{
          Thread.yield();
          deltaTime=System.currentTimeMillis() - timestamp ;
          }
          while (deltaTime < 75L && deltaTime > 0L) ;
      }
    }
    // Runs only after screenMode becomes 0. The dialog is closed before destroyApp ends the
    // application.
    StoryScript.closeDialog();
    cMIDlet.instance.destroyApp(true);
  }


}
