package main;

// The keys that GameCanvas collects between frames.
final class InputState {

    /** Forgets every key down, seen or tapped. */
    static void reset() {
        // Clears all four masks so no key held or tapped carries over to the next screen.
        GameState.keysDown = 0;
        GameState.keysLast = 0;
        GameState.keysPressed = 0;
        GameState.keysHandled = 0;
    }
}
