package main;

import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {

    @Test
    public void scratch() throws Exception {
        Phone.toMainMenu();
        assertEquals(5, GameState.screenMode);
        Phone.press(Phone.SELECT);
        assertEquals(18, GameState.screenMode);
        Phone.press(Phone.SELECT);
        int last = -1;
        for (int i = 0; i < 300; i++) {
            Phone.frame();
            if (GameState.screenMode != last) {
                System.out.println("frame " + i + " mode " + GameState.screenMode);
                last = GameState.screenMode;
            }
        }
        System.out.println("target " + GameState.scriptTarget + " running " + GameState.scriptRunning + " optionsOpen " + GameState.optionsOpen);
    }
}
