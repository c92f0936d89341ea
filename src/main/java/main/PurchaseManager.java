/*
 * Runs a paged purchase dialog as a state machine, advanced once per frame by update, which
 * returns whether the dialog is still active. startPurchase picks a slot in the eight-entry tables
 * and activates the dialog. States: 0 and 1 show the offer and wait for accept or decline, 2 waits
 * for the SMS sender, 3 shows success, 4 shows failure and 5 closes after a decline. savePurchase
 * applies the reward and writes the remaining uses plus three GameData fields to a record store,
 * which loadPurchase reads back at startup.
 */
package main;

import app.Gfx;
import app.Metrics;
import app.SmsPayment;
import app.TextPanel;
import sdk.core.license.LicenseChecker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// Purchase / SMS-payment flow.
public final class PurchaseManager {

    private static SmsPayment payment = new SmsPayment();

    /**
     * Set by startPurchase and cleared only when a state closes the dialog; update returns it
     * every frame.
     */
    static boolean active;

    private static String[] messages;        // purchase prompt for each item
    private static int[] smsCounts;     // required SMS count per item
    /**
     * Uses per slot: a positive value is decremented by savePurchase, 0 shows the unlocked notice,
     * and -1 is never decremented, so that offer can be bought again and again.
     */
    private static int[] retryCounts;    // remaining purchase uses per item

    /**
     * Slot used for messages, smsCounts and retryCounts; savePurchase takes it modulo 4 to choose
     * the reward.
     */
    private static int optionIndex;
    private static int purchaseState;

    private static String[] shortCodes;
    private static String[] commands;

    private static LicenseChecker licenseChecker;
    private static int licenseKey;
    private static boolean awaitingRelease;

    static {
        // SMS counts and retry limits for 8 purchase items.
        PurchaseManager.active = false;
        PurchaseManager.messages = new String[] {
                "Để kích hoạt bản đầy đủ bạn phải trả 5.000 VNĐ",
                "Chỉ với 15000 vnđ/sms bạn sẽ nhận được 2000 vàng.",
                "Chỉ với 5000 vnđ/sms để khôi phục đầy đủ máu và nội lực.",
                "Chỉ với 10000 vnđ/sms để tiếp tục hành trình với đầy đủ mọi kỹ năng, máu và nội lực.",
                "Để kích hoạt bản đầy đủ bạn phải trả 5.000 VNĐ",
                "Chỉ với 15000 vnđ/sms bạn sẽ nhận được 2000 vàng.",
                "Chỉ với 5000 vnđ/sms để khôi phục đầy đủ máu và nội lực.",
                "Chỉ với 10000 vnđ/sms để tiếp tục hành trình với đầy đủ mọi kỹ năng, máu và nội lực."
        };
        PurchaseManager.smsCounts = new int[] { 1, 1, 1, 1, 1, 1, 1, 1 };
        // Alternative SMS counts, not used.
        int[] unusedCounts = { 4, 2, 2, 2, 4, 2, 2, 2 };
        PurchaseManager.retryCounts = new int[] { 1, -1, -1, 1, 1, -1, -1, 1 };
        PurchaseManager.optionIndex = 0;
        PurchaseManager.purchaseState = 0;
        PurchaseManager.shortCodes = new String[] { "TAI GDT2917", "TAI GDT2917", "TAI GDT2917", "TAI GDT2917" };
        PurchaseManager.commands = new String[] { "189", "189", "189", "189" };
        PurchaseManager.licenseChecker = new LicenseChecker(cMIDlet.instance);
        PurchaseManager.licenseKey = LicenseChecker.computeKey();
        PurchaseManager.awaitingRelease = false;
    }

    public static void startPurchase(final int index) {
        TextPanel.reset(false);
        // The licence key picks the half of the tables: with 8 entries each half is 4, so an index
        // of 1 gives slot 1 with key 0 and slot 5 with key 1.
        PurchaseManager.optionIndex = index + PurchaseManager.licenseKey * (PurchaseManager.smsCounts.length / 2);
        PurchaseManager.purchaseState = 0;
        PurchaseManager.active = true;
    }

    public static boolean update() {
        if (PurchaseManager.active) {
            // The background is filled every frame before the state draws, so each state's message
            // goes onto a freshly cleared screen.
            Gfx.fillScreen(GameState.graphics, 536648);
            switch (PurchaseManager.purchaseState) {
                case 0:
                case 1: {
                    // A slot with no uses left only shows the unlocked notice and closes once that
                    // page is fully shown.
                    if (PurchaseManager.retryCounts[PurchaseManager.optionIndex] == 0) {
                        drawMessage("Đã mở khóa.                    ", 240, 200, 60);
                        if (TextPanel.isPageDone()) {
                            PurchaseManager.purchaseState = 0;
                            PurchaseManager.active = false;
                            TextPanel.reset(false);
                        }
                        break;
                    }
                    final StringBuffer buffer = new StringBuffer();
                    buffer.append(PurchaseManager.messages[PurchaseManager.optionIndex]);
                    // Progress text is added only after some messages were counted; the remaining
                    // number is smsCounts minus sentCount.
                    if (SmsPayment.sentCount > 0) {
                        buffer.append(new StringBuffer().append("Bạn đã gửi thành công").append(SmsPayment.sentCount).append("Chỉ cần gửi lại SMS").append(PurchaseManager.smsCounts[PurchaseManager.optionIndex] - SmsPayment.sentCount).append("SMS thanh toán thành công.").toString());
                    }
                    drawMessage(buffer.toString(), 240, 200, 60);
                    // Answers are taken only after the last page is complete. The first such frame
                    // only moves state 0 to 1, so a key still down from paging is not read as an
                    // answer on that frame.
                    if (TextPanel.isPageDone() && !TextPanel.hasNextPage()) {
                        TextPanel.drawSoftKeys(GameState.graphics, "Chấp nhận", "Không");
                        if (PurchaseManager.purchaseState == 1) {
                            if (GameScreen.isKeyDown(32768)) {
                                // The count is refreshed before deciding; if enough messages were
                                // already counted, the reward is granted without sending.
                                SmsPayment.sentCount = SmsPayment.querySentCount();
                                if (PurchaseManager.smsCounts[PurchaseManager.optionIndex] - SmsPayment.sentCount <= 0) {
                                    savePurchase();
                                    PurchaseManager.purchaseState = 3;
                                }
                                else {
                                    final String s = PurchaseManager.shortCodes[PurchaseManager.optionIndex];
                                    final String s2 = PurchaseManager.commands[PurchaseManager.optionIndex];
                                    // With no short code for the slot, the purchase fails straight
                                    // to state 4.
                                    if (s == null) {
                                        PurchaseManager.purchaseState = 4;
                                        break;
                                    }
                                    // Only the shortfall is sent: a need of 1 with 0 sent sends 1.
                                    // State 2 then waits for the sender.
                                    PurchaseManager.payment.sendSms(PurchaseManager.smsCounts[PurchaseManager.optionIndex] - SmsPayment.sentCount, s2, s);
                                    PurchaseManager.purchaseState = 2;
                                }
                                TextPanel.reset(false);
                            }
                            else if (GameScreen.isKeyDown(65536)) {
                                PurchaseManager.purchaseState = 5;
                            }
                        }
                        else {
                            PurchaseManager.purchaseState = 1;
                        }
                    }
                    break;
                }
                case 2: {
                    drawMessage("Đang gửi", 240, 200, 60);
                    // Waits for the page to finish and the sender to be idle; status 0 is success
                    // and any other status goes to the failure state.
                    if (TextPanel.isPageDone() && !SmsPayment.isBusy()) {
                        TextPanel.reset(false);
                        if (SmsPayment.getStatus() == 0) {
                            if (SmsPayment.sentCount >= PurchaseManager.smsCounts[PurchaseManager.optionIndex]) {
                                savePurchase();
                            }
                            else {
                                // Too few messages were counted, so the dialog starts again
                                // through startPurchase in state 0.
                                startPurchase(PurchaseManager.optionIndex);
                            }
                        }
                        else {
                            PurchaseManager.purchaseState = 4;
                        }
                        break;
                    }
                    break;
                }
                case 3: {
                    drawMessage("Nạp thẻ thành công. Chúc bạn chơi vui vẻ!", 240, 200, 60);
                    if (TextPanel.isPageDone()) {
                        // Closing takes two frames after the page finishes: the first sets
                        // awaitingRelease, and a later frame with mask 49184 down closes the
                        // dialog, clears the flag and resets the GameScreen counters.
                        if (PurchaseManager.awaitingRelease && GameScreen.isKeyDown(49184)) {
                            PurchaseManager.purchaseState = 0;
                            PurchaseManager.active = false;
                            TextPanel.reset(false);
                            PurchaseManager.awaitingRelease = false;
                            GameScreen.resetCounters(0);
                        }
                        else {
                            PurchaseManager.awaitingRelease = true;
                        }
                        break;
                    }
                    break;
                }
                case 4: {
                    // Failure returns to state 0 but leaves the dialog active, so the offer is
                    // shown again.
                    drawMessage("Nạp thẻ thất bại          ", 240, 200, 60);
                    if (TextPanel.isPageDone()) {
                        PurchaseManager.purchaseState = 0;
                        TextPanel.reset(false);
                        break;
                    }
                    break;
                }
                case 5: {
                    if (TextPanel.isPageDone()) {
                        // Only declining slot 0 also returns the game to the splash screen; every
                        // other slot just closes.
                        switch (PurchaseManager.optionIndex) {
                            case 0: {
                                cMIDlet.gameInput.loadSplashScreen();
                                break;
                            }
                        }
                        PurchaseManager.purchaseState = 0;
                        PurchaseManager.active = false;
                        TextPanel.reset(false);
                        break;
                    }
                    break;
                }
            }
        }
        return PurchaseManager.active;
    }

    private static void savePurchase() {
        // The reward depends on the slot modulo 4, the four offers of each half of the tables.
        switch (PurchaseManager.optionIndex % 4) {
            case 0: {
                GameData.paused = true;
                break;
            }
            case 1: {
                GameData.addGold(2000);
                break;
            }
            case 2: {
                GameData.mana = GameData.getArmor();
                GameData.health = GameData.getAttack();
                break;
            }
            case 3: {
                GameData.healMp(GameData.getArmor());
                GameData.invincible = true;
                break;
            }
            default: {
                break;
            }
        }
        // The counted messages for this slot are used up and the result is stored through
        // setSentCount; for example, 1 sent minus a need of 1 leaves 0.
        SmsPayment.setSentCount(SmsPayment.sentCount -= PurchaseManager.smsCounts[PurchaseManager.optionIndex]);
        if (PurchaseManager.retryCounts[PurchaseManager.optionIndex] > 0) {
            PurchaseManager.retryCounts[PurchaseManager.optionIndex]--;
        }
        // Record layout: eight retry counts as ints, then paused, gold and invincible;
        // loadPurchase reads the fields in this same order.
        byte[] byteArray = null;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            for (int i = 0; i < PurchaseManager.retryCounts.length; ++i) {
                dataOutputStream.writeInt(PurchaseManager.retryCounts[i]);
            }
            dataOutputStream.writeBoolean(GameData.paused);
            dataOutputStream.writeInt(GameData.gold);
            dataOutputStream.writeBoolean(GameData.invincible);
            byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
        }
        catch (Exception ex) {}
        try {
            final RecordStore open = RecordStore.openRecordStore("buylikeshoalin3", true);
            // Once the store has a record, record 1 is overwritten, so a single record holds the
            // saved state.
            if (open.getNumRecords() > 0) {
                open.setRecord(1, byteArray, 0, byteArray.length);
            }
            else {
                open.addRecord(byteArray, 0, byteArray.length);
            }
            open.closeRecordStore();
        }
        catch (Exception ex2) {}
        // Setting the success state here means a purchase completed from state 1 or state 2 both
        // lead to the success message.
        PurchaseManager.purchaseState = 3;
    }

    /**
     * Restores the uses table and the three GameData fields written by savePurchase. If the store
     * has no record, nothing changes; opening with true creates the store if it is missing.
     */
    public static void loadPurchase() {
        byte[] value = null;
        try {
            final RecordStore open = RecordStore.openRecordStore("buylikeshoalin3", true);
            if (open.getNumRecords() > 0) {
                value = open.getRecord(1);
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(value);
                final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                for (int i = 0; i < PurchaseManager.retryCounts.length; ++i) {
                    PurchaseManager.retryCounts[i] = dataInputStream.readInt();
                }
                GameData.paused = dataInputStream.readBoolean();
                GameData.gold = dataInputStream.readInt();
                GameData.invincible = dataInputStream.readBoolean();
                byteArrayInputStream.close();
                dataInputStream.close();
            }
            open.closeRecordStore();
        }
        catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }

    /**
     * Draws s as paged text on a translucent band and handles paging. Mask 51488 completes a
     * partly shown page, or moves to the next page once the current one is complete; mask 1028
     * goes back a page when the current one is complete, and otherwise completes it.
     */
    private static void drawMessage(final String s, final int width, final int height, final int top) {
        Gfx.fillTranslucentRect(GameState.graphics, 0, 60, 240, 200, 2130706432);
        final Graphics graphics = GameState.graphics;
        final int textColor = 15597476;
        // The text box is centred: (240 - (238 - s) + 4) >> 1 reduces to (6 + s) >> 1, so a
        // screenScale of 2 gives x = 4.
        final int textX = 240 - (238 - Metrics.screenScale) + 4 >> 1;
        final int textY = 66;
        final int textWidth = 240 - Metrics.screenScale;
        TextPanel.drawPagedText(graphics, s, textColor, textX, textY, textWidth, 192);
        if (GameScreen.isKeyDown(51488)) {
            if (!TextPanel.isPageDone()) {
                TextPanel.finishPage();
                return;
            }
            if (!TextPanel.nextPage()) {
                return;
            }
        }
        else if (GameScreen.isKeyDown(1028)) {
            if (TextPanel.isPageDone()) {
                TextPanel.prevPage();
                return;
            }
            TextPanel.finishPage();
        }
    }
}
