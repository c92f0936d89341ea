package main;

// The about text (ABOUT) and the help text (TIPS), read once by each GameScreen.
final class TextStore {

    /**
     * Both stay null until assigned.
     */
    static String[] ABOUT;
    static String[] TIPS;
}
