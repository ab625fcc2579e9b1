import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitAsksFirstAndThenEndsTheRunLoop() {
        Game.mainMenu();
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitForInput(18);
        assertEquals(0, GameCanvas.selectedItem);
        Game.press(Game.FIRE);
        Game.waitForInput(3);
        assertFalse(GameCanvas.quitRequested);
        assertEquals(5, GameCanvas.selectedItem);
        Game.press(Game.FIRE);
        Game.waitForInput(18);
        Game.press(Game.DOWN);
        Game.canvas.keyPressed(Game.FIRE);
        Game.canvas.keyReleased(Game.FIRE);
        Game.waitUntil("the run loop has ended and the MIDlet is destroyed", new Game.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(GameCanvas.midlet) == null;
            }
        });
        assertTrue(GameCanvas.quitRequested);
    }
}
