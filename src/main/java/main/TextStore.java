package main;

// The about text (ROM) and the help text (TIPS), read once by each GameScreen.
final class TextStore {

    static String[] ROM;
    static String[] TIPS;
}
