// Stand-in for the SMS billing service. It sends nothing and answers unpaid; only a test's own
// call to answerPaid(true) makes a send count as paid.
package app;

public final class SmsPayment {

    public static int sentCount;
    private static boolean paid;
    private static int status;

    /** For tests only: whether the next sends are paid. */
    public static void answerPaid(boolean value) {
        paid = value;
    }

    public void sendSms(int count, String number, String text) {
        if (paid) {
            sentCount += count;
            status = 0;
        } else {
            status = 1;
        }
    }

    /** A send is over when sendSms returns. */
    public static boolean isBusy() {
        return false;
    }

    /** 0 when the last send was paid. */
    public static int getStatus() {
        return status;
    }

    public static int querySentCount() {
        return sentCount;
    }

    public static void setSentCount(int count) {
        sentCount = count;
    }
}
