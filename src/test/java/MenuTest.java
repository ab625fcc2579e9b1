import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** The menus, each from the main menu and back to it, by the keys a player presses. */
public class MenuTest {
    @Before
    public void atMainMenu() {
        Game.mainMenu();
    }

    private static void select(int item) {
        while (GameCanvas.selectedItem != item) {
            Game.press(Game.DOWN);
        }
    }

    private static void openMap(int modeItem, int state) {
        select(0);
        Game.press(Game.FIRE);
        Game.waitForInput(8);
        select(modeItem);
        Game.press(Game.FIRE);
        Game.waitForInput(state);
    }

    private static void leaveMap() {
        Game.press(Game.RIGHT_SOFT);
        Game.waitForInput(8);
        select(3);
        Game.press(Game.FIRE);
        Game.waitForInput(3);
    }

    /** Puts another screen in front of the game, as an incoming call does, and goes back to it. */
    private static void hideAndShow() {
        final Display display = Display.getDisplay(GameCanvas.midlet);
        final Form form = new Form("elsewhere");
        display.setCurrent(form);
        Game.waitUntil("the game is hidden", new Game.Condition() {
            public boolean holds() {
                return display.getCurrent() == form;
            }
        });
        display.setCurrent(Game.canvas);
        Game.waitUntil("the game is shown", new Game.Condition() {
            public boolean holds() {
                return display.getCurrent() == Game.canvas;
            }
        });
    }

    private static String message() {
        return GameCanvas.state == 14 || GameCanvas.state == 15 ? GameCanvas.messageText
                : GameCanvas.strings[GameCanvas.messageId];
    }

    @Test
    public void mainMenuWrapsAndTheBarDescribesTheSelection() {
        assertArrayEquals(new int[] {1, 2, 3, 4, 6, 7}, GameCanvas.currentMenu);
        select(0);
        Game.press(Game.UP);
        assertEquals(5, GameCanvas.selectedItem);
        assertEquals(30, GameCanvas.messageId);
        Game.press(Game.DOWN);
        assertEquals(0, GameCanvas.selectedItem);
        assertEquals(24, GameCanvas.messageId);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(4, GameCanvas.selectedItem);
        assertEquals("Who made this game", message());
    }

    @Test
    public void modeMenuDescribesItsItemsAndGoesBack() {
        select(0);
        Game.press(Game.FIRE);
        Game.waitForInput(8);
        assertArrayEquals(new int[] {8, 9, 10, 11}, GameCanvas.currentMenu);
        assertEquals(31, GameCanvas.messageId);
        Game.press(Game.DOWN);
        assertEquals(32, GameCanvas.messageId);
        select(3);
        assertEquals(34, GameCanvas.messageId);
        Game.press(Game.FIRE);
        Game.waitForInput(3);
        assertEquals(24, GameCanvas.messageId);
    }

    @Test
    public void levelMapMovesOverItsRowsAndOpensOnlyWhatTheModeAllows() {
        openMap(0, 14);
        assertEquals(14, GameCanvas.gameMode);
        assertEquals("Level 1-1: open. Press fire to play", message());
        Game.press(Game.DOWN);
        assertEquals(0x100, GameCanvas.selectedLevel);
        assertEquals("Level 2-1: locked", message());
        Game.press(Game.FIRE);
        assertEquals(14, GameCanvas.state);
        assertEquals(-1, GameCanvas.nextState);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        assertEquals(0x101, GameCanvas.selectedLevel);
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT);
        assertEquals(0x202, GameCanvas.selectedLevel);
        Game.press(Game.DOWN);
        assertEquals("column 2 falls back to 1", 0x301, GameCanvas.selectedLevel);
        Game.press(Game.UP);
        Game.press(Game.RIGHT);
        Game.press(Game.UP);
        assertEquals(0x101, GameCanvas.selectedLevel);
        Game.press(Game.UP);
        assertEquals(0, GameCanvas.selectedLevel);
        GameCanvas.selectedLevel = 0x601;
        Game.press(Game.DOWN);
        assertEquals("row 7 has one level", 0x700, GameCanvas.selectedLevel);
        Game.press(Game.DOWN);
        assertEquals(0x700, GameCanvas.selectedLevel);
        leaveMap();

        openMap(1, 15);
        assertEquals("Level 1-1: locked", message());
        Game.press(Game.FIRE);
        assertEquals("an open level not yet done", -1, GameCanvas.nextState);
        leaveMap();
    }

    @Test
    public void mapLineFillsInRowColumnAndBestTime() {
        int[] level = GameCanvas.levels[1][0];
        level[3] = 2;
        level[6] = 65;
        openMap(1, 15);
        Game.press(Game.DOWN);
        Game.frames(2);
        assertEquals("Level 2-1: best time 1:05", message());
        level[3] = 1;
        level[6] = 240;
        Game.press(Game.UP);
        leaveMap();
    }

    @Test
    public void soundMenuSwapsItsItem() {
        select(2);
        Game.press(Game.FIRE);
        Game.waitForInput(11);
        boolean on = GameCanvas.soundOn;
        assertEquals(on ? 19 : 23, GameCanvas.currentMenu[0]);
        Game.press(Game.FIRE);
        assertEquals(!on, GameCanvas.soundOn);
        assertEquals(on ? 23 : 19, GameCanvas.currentMenu[0]);
        hideAndShow();
        assertEquals("hiding keeps the choice", !on, GameCanvas.soundOn);
        Game.press(Game.FIRE);
        assertEquals(on, GameCanvas.soundOn);
        hideAndShow();
        assertEquals(on, GameCanvas.soundOn);
        Game.press(Game.DOWN);
        assertEquals(34, GameCanvas.messageId);
        Game.press(Game.FIRE);
        Game.waitForInput(3);
        assertEquals(2, GameCanvas.selectedItem);
    }

    @Test
    public void helpAndAboutScrollAndGoBack() {
        select(3);
        Game.press(Game.FIRE);
        Game.waitForInput(17);
        assertEquals(5, GameCanvas.scrollOffset);
        assertTrue(Game.shows(GameCanvas.fontSmall, "HOW TO PLAY", 31, 30));
        Game.press(Game.DOWN);
        assertEquals(-7, GameCanvas.scrollOffset);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForInput(3);
        select(4);
        Game.press(Game.FIRE);
        Game.waitForInput(12);
        assertTrue(Game.shows(GameCanvas.fontSmall, "V1.0.0", 31, 30 + GameCanvas.fontSmall.height));
        Game.press(Game.RIGHT_SOFT);
        Game.waitForInput(3);
        assertEquals(29, GameCanvas.messageId);
    }

    @Test
    public void progressPanelCountsDoneLevelsAndEarnedRewards() {
        int[] saved = new int[15];
        for (int i = 0, n = 0; i < GameCanvas.levels.length; i++) {
            for (int j = 0; j < GameCanvas.levels[i].length; j++, n++) {
                saved[n] = GameCanvas.levels[i][j][3];
                GameCanvas.levels[i][j][3] = n < 7 ? 2 : 1;
            }
        }
        GameCanvas.achievements[4] |= 1;
        select(1);
        Game.press(Game.FIRE);
        Game.waitForInput(10);
        assertTrue(Game.shows(GameCanvas.fontSmall, "46%", 155, 29));
        assertTrue(Game.shows(GameCanvas.fontSmall, "7/15", 151, 48));
        assertTrue(Game.shows(GameCanvas.fontSmall, " Full house", 36, 150));
        assertFalse(Game.shows(GameCanvas.fontSmall, " Summit", 36, 110));
        Game.press(Game.RIGHT_SOFT);
        Game.waitForInput(3);
        GameCanvas.achievements[4] &= ~1;
        for (int i = 0, n = 0; i < GameCanvas.levels.length; i++) {
            for (int j = 0; j < GameCanvas.levels[i].length; j++, n++) {
                GameCanvas.levels[i][j][3] = saved[n];
            }
        }
    }

    @Test
    public void rewardsListNamesOnlyEarnedRewards() {
        GameCanvas.achievements[1] |= 1;
        select(0);
        Game.press(Game.FIRE);
        Game.waitForInput(8);
        select(2);
        Game.press(Game.FIRE);
        Game.waitForInput(16);
        assertSame(GameCanvas.rewardItems, GameCanvas.currentMenu);
        assertArrayEquals(new int[] {17, 13, 17, 17, 17}, GameCanvas.currentMenu);
        assertEquals(36, GameCanvas.messageId);
        Game.press(Game.DOWN);
        assertEquals(37, GameCanvas.messageId);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForInput(8);
        select(3);
        Game.press(Game.FIRE);
        Game.waitForInput(3);
    }
}
