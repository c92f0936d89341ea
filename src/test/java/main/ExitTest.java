package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** "Thoát" on the title ends the game loop, which then destroys the MIDlet. */
public class ExitTest {

    @Test
    public void exitEndsTheLoop() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        assertEquals(0, GameState.screenMode);
    }
}
