/*
 * Checks that choosing the main-menu entry four DOWN presses below the top hands the address from
 * the JAD file to the platform and then asks the game to quit. A listener on the emulator's
 * message channel appends each message title and text to a shared string. The test polls that
 * string until the address shows up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MoreGamesTest {
    /**
     * Written by the listener and read by the polling condition, which can run on different
     * threads; volatile keeps each read current.
     */
    private static volatile String shown = "";

    @Test
    public void moreGamesOpensTheJadAddressAndQuits() {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                shown += title + " " + text;
            }
        });
        Game.mainMenu("target/test-classes/moregames.jad");
        // The main menu lists seven entries, ids 1 to 7, in this order.
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7}, GameCanvas.currentMenu);
        for (int i = 0; i < 4; i++) {
            Game.press(Game.DOWN);
        }
        assertEquals("Find more games to play", GameCanvas.strings[GameCanvas.messageId]);
        Game.canvas.keyPressed(Game.FIRE);
        Game.canvas.keyReleased(Game.FIRE);
        Game.waitUntil("the address is handed to the platform", new Game.Condition() {
            public boolean holds() {
                return shown.indexOf("http://localhost/games") != -1;
            }
        });
        // Checked only once the address has arrived, so the quit flag must already be set by then.
        assertTrue(GameCanvas.quitRequested);
    }
}
