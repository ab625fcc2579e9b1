/*
 * Opens a round and drives its pause menu: an entry that swaps its label in place, help with
 * scrolling, resume, hiding the canvas behind another screen, and leaving for the main menu. Each
 * step presses keys through Game and then waits on a state or input number before checking fields
 * of GameCanvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseMenuResumesSwapsSoundShowsHelpAndLeavesForTheMainMenu() {
        Game.openLevel(14, 0);
        Game.waitForState(120);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForInput(112);
        // The second entry's string id goes from 23 to 19 and back with each FIRE, so the entry
        // flips in place without leaving the menu.
        assertEquals(23, GameCanvas.currentMenu[1]);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(19, GameCanvas.currentMenu[1]);
        Game.press(Game.FIRE);
        assertEquals(23, GameCanvas.currentMenu[1]);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitForState(117);
        // Frames let the help text settle before its scroll offset is read; one DOWN then moves it
        // from 5 to -7, a step of 12.
        Game.frames(20);
        assertEquals(5, GameCanvas.scrollOffset);
        Game.press(Game.DOWN);
        assertEquals(-7, GameCanvas.scrollOffset);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForInput(112);
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitForState(120);

        Game.press(Game.LEFT_SOFT);
        Game.waitForOpen(113);
        Game.press(Game.FIRE);
        Game.waitForState(111);
        Game.frames(30);
        int before = GameCanvas.frame;
        // Making another Displayable current hides the canvas; the game answers by moving to state
        // 112 with sound off.
        Display display = Display.getDisplay(GameCanvas.midlet);
        display.setCurrent(new Form("elsewhere"));
        Game.waitForState(112);
        assertFalse(GameCanvas.soundOn);
        display.setCurrent(Game.canvas);
        Game.waitForInput(112);
        Game.press(Game.FIRE);
        Game.waitForState(111);
        // The frame count is taken before hiding; staying below 40 frames later shows play did not
        // run on while hidden.
        assertTrue("play goes on from the frame it was hidden at", GameCanvas.frame >= before
                && GameCanvas.frame < before + 40);

        Game.press(Game.RIGHT_SOFT);
        Game.waitForInput(112);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        // Leaving passes through state 6 before input opens in state 3, the same pair StartTest
        // waits on at the main menu.
        Game.waitForState(6);
        Game.waitForInput(3);
    }
}
