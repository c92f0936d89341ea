/*
 * Drives the in-game menu, mode 17, and the screens it opens: stat points, medicine and the star
 * key, weapons, the quest list, long messages and the SMS offers run by PurchaseManager. Each test
 * starts in play, mode 7, and walks its way back there, so tests can follow one another. Private
 * state that no accessor exposes is read by reflection: PurchaseManager's purchaseState here, and
 * fields such as message or resultBoxOpen through Phone.field.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.SmsPayment;
import java.lang.reflect.Field;
import org.junit.Test;

/** The in-game menu (screen 17) and the SMS purchases it opens. */
public class MenuTest {

    /**
     * Play is entered through SaveTest only when the game is not already in mode 7.
     */
    static void inPlay() throws Exception {
        if (GameState.screenMode != 7) {
            SaveTest.play();
        }
    }

    static void pressTimes(int key, int n) {
        for (int i = 0; i < n; i++) {
            Phone.press(key);
        }
    }

    static int purchaseState() throws Exception {
        Field field = PurchaseManager.class.getDeclaredField("purchaseState");
        field.setAccessible(true);
        return field.getInt(null);
    }

    /** Frames until the purchase screens reach a state. */
    static boolean reaches(int state) throws Exception {
        // Up to 100 frames; the last read tells whether the state was reached.
        for (int i = 0; i < 100 && purchaseState() != state; i++) {
            Phone.frame();
        }
        return purchaseState() == state;
    }

    @Test
    public void statPointsAreGivenTakenBackAndConfirmed() throws Exception {
        inPlay();
        // Two points go in and one is confirmed for stat 0, leaving 1; one point there raises
        // getAttack() by 10.
        GameData.statPoints = 2;
        int health = GameData.getAttack();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("Trạng thái opens the status page", 17, GameState.screenMode);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, GameData.statAllocations[0]);
        assertEquals(1, GameData.statPoints);
        assertEquals(health + 10, GameData.getAttack());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, GameState.screenMode);
    }

    @Test
    public void medicineIsUsedAndPutOnTheStarKey() throws Exception {
        inPlay();
        // From 1 health one medicine, item 18, gives 101, and the held count falls by one.
        GameData.health = 1;
        int held = GameData.getItemStat(18, 6, false);
        Phone.press(Phone.RIGHT_SOFT);
        pressTimes(Phone.DOWN, 3);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals("the medicine list", 18, GameData.menuIds[0]);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        assertEquals("Sử dụng", 101, GameData.health);
        assertEquals(held - 1, GameData.getItemStat(18, 6, false));
        Phone.press(Phone.SELECT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        assertEquals("Phím tắt, Phím *", 18, GameData.starKeyItem);
        for (int i = 0; i < 5 && ((Boolean) Phone.field("resultBoxOpen")).booleanValue(); i++) {
            Phone.press(Phone.SELECT);
        }
        pressTimes(Phone.RIGHT_SOFT, 2);
        pressTimes(Phone.UP, 3);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, GameState.screenMode);
        // Key code 42 is the star key; the same item, used again from play, takes health from 101
        // to 201.
        Phone.press(42);
        assertEquals("* uses it in play", 201, GameData.health);
    }

    /** Right soft key, "Trang bị", "Vũ khí", the row'th weapon held; back in play, the answer. */
    static String equipWeapon(int row) throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        pressTimes(Phone.DOWN, 2);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        pressTimes(Phone.DOWN, row);
        Phone.press(Phone.SELECT);
        // The message is read before the result boxes are closed, since closing them moves on from
        // it.
        String message = (String) Phone.field("message");
        for (int i = 0; i < 5 && ((Boolean) Phone.field("resultBoxOpen")).booleanValue(); i++) {
            Phone.press(Phone.SELECT);
        }
        pressTimes(Phone.RIGHT_SOFT, 2);
        // Two ups undo the two downs, leaving the menu's cursor where the other tests expect it.
        pressTimes(Phone.UP, 2);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, GameState.screenMode);
        return message;
    }

    @Test
    public void aStandingHeroAlwaysChangesHisWeaponAndAJumpingOneIsRefused() throws Exception {
        LevelTest.play(101);
        // A second weapon is given so rows 0 and 1 both hold one.
        GameData.addItem(1, 1);
        int weapon = GameData.equipSlots[1];
        // k waits 0 to 5 frames before each change: even k equips row 0, giving pose 36, odd k row
        // 1, giving pose 0, so the change must succeed at any point in the animation.
        for (int k = 0; k < 6; k++) {
            Phone.frames(k);
            assertTrue("after " + k + " frames", equipWeapon(k % 2).endsWith("Được trang bị."));
            assertEquals("the sword's pose, then the staff's", k % 2 == 0 ? 36 : 0, LevelTest.hero().animId);
        }
        equipWeapon(0);
        weapon = GameData.equipSlots[1];
        Phone.press(Phone.SELECT);
        Phone.frames(20);
        assertEquals("a swing ends in the sword's pose", 37, GameState.sprites[1].animId);
        // During the jump the change is refused with that message and equipSlots[1] keeps the
        // weapon equipped before it.
        Phone.press(Phone.UP);
        assertEquals(Actor.JUMP, LevelTest.hero().status);
        assertEquals("Trạng thái đặc biệt, không thể đổi vũ khí.", equipWeapon(0));
        assertEquals(weapon, GameData.equipSlots[1]);
    }

    @Test
    public void theQuestListOpensTheQuestChosenInIt() throws Exception {
        inPlay();
        // Status 2 for quests 0 and 1 puts both in the list, so the second row has a quest to
        // open.
        GameData.setQuestStatus(0, 2);
        GameData.setQuestStatus(1, 2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        pressTimes(Phone.DOWN, 4);
        Phone.press(Phone.SELECT);
        assertEquals("Nhiệm vụ lists both", 2, GameData.menuIds.length);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(GameData.describeQuest(GameData.menuIds[1]), Phone.field("message"));
        for (int i = 0; i < 10 && ((Boolean) Phone.field("resultBoxOpen")).booleanValue(); i++) {
            Phone.press(Phone.SELECT);
        }
        pressTimes(Phone.RIGHT_SOFT, 2);
        assertEquals(7, GameState.screenMode);
    }

    /** A message whose word is wider than the box, alone and after a line break, is cut where it overflows. */
    @Test(timeout = 20000)
    public void aWordWiderThanTheMessageBoxIsCutWhereItOverflows() throws Exception {
        inPlay();
        // The word is doubled so it is wider than the box; the timeout fails the test instead of
        // waiting forever if the cutting never finishes.
        String word = "Đồtrangsứcvàđôigiàyđượctrangbịchonhânvật";
        word += word;
        GameScreen.addMessage(word);
        GameScreen.addMessage("Cấp 2\n" + word);
        for (int i = 0; i < 20 && GameScreen.dialogOpen; i++) {
            Phone.press(Phone.SELECT);
        }
        assertTrue("both are read and closed", !GameScreen.dialogOpen);
    }

    @Test
    public void smsOfferAcceptedEndsUnpaidAndAPaidOneGrantsAndIsKept() throws Exception {
        inPlay();
        int gold = GameData.gold;
        Phone.press(Phone.RIGHT_SOFT);
        pressTimes(Phone.DOWN, 5);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        assertTrue("Đổi vàng opens the offer", PurchaseManager.active);
        pressTimes(Phone.SELECT, 2);
        Phone.press(Phone.LEFT_SOFT);
        // Without a paid answer, accepting leads to state 4, gold unchanged, then back to the
        // offer in state 1; a decline then closes it and leaves the menu.
        assertTrue("Nạp thẻ thất bại", reaches(4));
        assertEquals(gold, GameData.gold);
        assertTrue("then the offer again", reaches(1));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.frames(2);
        assertTrue("a decline returns to the menu", !PurchaseManager.active);
        assertEquals(17, GameState.screenMode);

        // SmsPayment answers paid from here on, so the next offer below should reach state 3 and
        // grant its reward.
        SmsPayment.answerPaid(true);
        GameData.mana = 0;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        pressTimes(Phone.SELECT, 2);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("Nạp thẻ thành công", reaches(3));
        assertEquals("Giới hạn MP refills the mana", GameData.getArmor(), GameData.mana);
        assertTrue(GameData.invincible);
        for (int i = 0; i < 5 && PurchaseManager.active; i++) {
            Phone.press(Phone.SELECT);
        }
        assertTrue(!PurchaseManager.active);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, GameState.screenMode);
        // invincible is cleared by hand so that only loadPurchase can set it again from the stored
        // purchase record.
        GameData.invincible = false;
        PurchaseManager.loadPurchase();
        assertTrue("the purchase record keeps it", GameData.invincible);
    }
}
