/*
 * Starts the game from game.jad and follows it from the logo through the sound prompt and the
 * title to the main menu. Along the way it checks that all 120 strings and the four fonts were
 * loaded at start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startLeadsFromTheLogoThroughTheSoundPromptToTheMainMenu() {
        Game.start("game.jad");
        assertEquals(120, GameCanvas.strings.length);
        assertTrue(GameCanvas.fontMenu.height > 0 && GameCanvas.fontSmall.height > 0
                && GameCanvas.fontChrono.height > 0 && GameCanvas.fontSmallP.height > 0);
        // Right after start the state is still -1; the logo must be shown for more than two frames
        // before FIRE is sent.
        assertEquals(-1, GameCanvas.state);
        Game.waitUntil("the logo has been shown", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.frame > 2;
            }
        });
        Game.press(Game.FIRE);
        Game.waitForState(1);
        // LEFT_SOFT at the sound prompt turns sound on and passes through state 7 before the title
        // appears in state 2.
        Game.press(Game.LEFT_SOFT);
        Game.waitForState(7);
        assertTrue(GameCanvas.soundOn);
        Game.waitForState(2);
        // The title waits past frame 30 before it takes keys.
        Game.waitUntil("the title takes keys", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.frame > 30;
            }
        });
        Game.press(Game.FIRE);
        Game.waitForState(6);
        Game.waitForInput(3);
        assertEquals("Start a game", GameCanvas.strings[GameCanvas.messageId]);
        // The first item's label is drawn 12 pixels right of x 33 and 4 pixels below its base y.
        assertTrue(Game.shows(GameCanvas.fontMenu, "Play", 33 + 12, GameCanvas.itemBaseY[0] + 4));
    }
}
