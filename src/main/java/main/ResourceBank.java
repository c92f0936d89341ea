package main;

// Holds the actors of a level while it loads and fades in.
final class ResourceBank {

    private static int mode;

    static void setMode(int value) {
        mode = value;
    }

    static void clear() {
    }

    void prepare() {
    }

    void update(boolean moving) {
    }

    static void drawAll() {
    }
}
