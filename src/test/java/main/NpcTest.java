package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The NPCs of level 101 and their screens. */
public class NpcTest {

    @Test
    public void probe() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.SELECT);
        assertEquals(18, GameState.screenMode);
        Phone.press(Phone.SELECT);
        System.out.println("mode " + GameState.screenMode + " target " + GameState.scriptTarget);
        Phone.until(7, 500);
        System.out.println("mode " + GameState.screenMode + " target " + GameState.scriptTarget);
        GameState.scriptTarget = 101;
        GameState.screenMode = 2;
        Phone.until(7, 500);
        Phone.frames(3);
        System.out.println("mode " + GameState.screenMode + " target " + GameState.scriptTarget + " opt " + GameState.optionsOpen + " hover " + Phone.field("hoverIndex"));
    }
}
