package app;

import java.util.Random;

// Frame timers: each test counts the frames it is asked on and answers true once its count passes
// n, then starts again; n = 0 restarts a timer. Also the game's random numbers.
public final class FrameTimer {

    private static final Random RANDOM = new Random();
    private static boolean tick(int[] timer, int n) {
        if (++timer[0] > n) {
            timer[0] = 0;
            return true;
        }
        return false;
    }

    private static final int[] press = new int[1];
    private static final int[] step = new int[1];
    private static final int[] alt = new int[1];
    private static final int[] hold = new int[1];

    public static boolean isPressed(int n) {
        return tick(press, n);
    }

    public static boolean consume(int n) {
        return tick(press, n);
    }

    public static boolean timerElapsed(int n) {
        return tick(step, n);
    }

    public static boolean altTimerElapsed(int n) {
        return tick(alt, n);
    }

    public static boolean isHeld(int n) {
        return tick(hold, n);
    }

    public static boolean afterFrames(int n) {
        return tick(hold, n);
    }

    public static boolean elapsed(int n) {
        return tick(hold, n);
    }

    public static boolean everyFrames(int n) {
        return tick(step, n);
    }

    /** A number from 0 to n - 1. */
    public static int random(int n) {
        return n <= 0 ? 0 : (RANDOM.nextInt() >>> 1) % n;
    }
}
