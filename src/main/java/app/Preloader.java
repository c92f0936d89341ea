package app;

// Spreads the loading screen over a number of frames, so its text is shown before the level loads.
public final class Preloader {

    private static int frames;

    /** Counts one frame; true once n frames have been counted, and the count starts again. */
    public static boolean advance(int n) {
        // True on the nth call: with n = 3, every third call is true.
        if (++frames >= n) {
            frames = 0;
            return true;
        }
        return false;
    }
}
