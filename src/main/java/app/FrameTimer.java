package app;

import java.util.Random;

// Frame timers: each test counts the frames it is asked on and answers true once its count passes
// n, then starts again; n = 0 restarts a timer. Also the game's random numbers.
public final class FrameTimer {

    private static final Random RANDOM = new Random();
    /**
     * Counts this call first, so a timer answers true on call n + 1: with n = 2 it is true every
     * third call, and with n = 0 on every call.
     */
    private static boolean tick(int[] timer, int n) {
        if (++timer[0] > n) {
            timer[0] = 0;
            return true;
        }
        return false;
    }

    private static final int[] main = new int[1];
    private static final int[] step = new int[1];
    private static final int[] alt = new int[1];
    private static final int[] page = new int[1];

    public static boolean mainTimerElapsed(int n) {
        return tick(main, n);
    }

    public static boolean timerElapsed(int n) {
        return tick(step, n);
    }

    public static boolean altTimerElapsed(int n) {
        return tick(alt, n);
    }

    public static boolean pageTimerElapsed(int n) {
        return tick(page, n);
    }

    /** A number from 0 to n - 1. */
    public static int random(int n) {
        // Shifting right by one clears the sign bit, so the remainder is never negative. An n of 0
        // or less gives 0.
        return n <= 0 ? 0 : (RANDOM.nextInt() >>> 1) % n;
    }
}
