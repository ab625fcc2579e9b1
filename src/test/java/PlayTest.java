/*
 * Tests run in name order and share the game's static state, so each one starts on the screen the
 * previous one left. The helpers wait on states by number: startPlay waits for the intro to take
 * input and confirms it with FIRE, timeRunsOut forces the time limit until state 118 is reached,
 * and cheat types HASH HASH STAR STAR and waits for the same state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play, in the order a player meets it: the tutorial of the first level, its intro,
 * play, the level's end, results and saving, a failed level, and the reload of saved progress.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    private static void startPlay() {
        Game.waitForOpen(113);
        Game.press(Game.FIRE);
        Game.waitForState(111);
    }

    private static void timeRunsOut() {
        Game.waitUntil("time runs out", new Game.Condition() {
            public boolean holds() {
                // Written on every poll, so the limit is reached whatever time the game has
                // counted in between.
                GameCanvas.elapsedMs = GameCanvas.timeLimitMs;
                return GameCanvas.state == 118;
            }
        });
        Game.waitForOpen(118);
    }

    private static void cheat() {
        Game.press(Game.HASH);
        Game.press(Game.HASH);
        Game.press(Game.STAR);
        Game.press(Game.STAR);
        Game.waitForState(118);
        Game.waitForOpen(118);
    }

    @Test
    public void a1TutorialTurnsItsPagesAndSkipsToTheIntro() {
        Game.openLevel(14, 0);
        Game.waitForState(120);
        // Each FIRE turns one tutorial page: two presses move from the first text to the third,
        // and LEFT_SOFT skips the rest to state 113.
        assertEquals(StringIds.TUTORIAL_TEXTS[0], GameCanvas.messageId);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(StringIds.TUTORIAL_TEXTS[2], GameCanvas.messageId);
        Game.press(Game.LEFT_SOFT);
        Game.waitForState(113);
    }

    @Test
    public void a2IntroShowsTheLevelGoalAndStartsPlay() {
        Game.waitForOpen(113);
        Game.frames(2);
        // The title is centred on x 104 by subtracting half its measured width, with its top one
        // small-font height above y 105.
        assertTrue(Game.shows(GameCanvas.fontSmall, "Level 1-1", 104 - GameCanvas.fontSmall.measure(
                "Level 1-1".toCharArray()) / 2, 105 - GameCanvas.fontSmall.height));
        startPlay();
    }

    @Test
    public void a3BallsFallLandTurnAndClearInRunsOfThree() {
        // With one colour, any three balls match, so clears come quickly.
        GameCanvas.colorCount = 1;
        Game.waitUntil("three balls of one colour have cleared", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.clearedBalls >= 3;
            }
        });
        assertTrue(GameCanvas.score > 0);
        Game.waitUntil("a spark reaches the box", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.collectedCount > 0;
            }
        });
        // RIGHT rotates the cell's lanes by one place: the board at index 0 is found at index 3
        // afterwards.
        Board first = GameCanvas.currentCell.lanes[0];
        Game.press(Game.RIGHT);
        assertEquals(first, GameCanvas.currentCell.lanes[3]);
        Board old = GameCanvas.currentCell;
        // UP moves into the neighbour held in lane 3, whose own lanes link back to the old cell.
        Board above = old.lanes[3];
        Game.press(Game.UP);
        assertEquals(above, GameCanvas.currentCell);
        assertTrue(java.util.Arrays.asList(above.lanes).contains(old));
        // Set before FIRE so that the press uses the single bomb: the count drops to 0 and the
        // bomb sprite is shown.
        GameCanvas.bombCharge = -1;
        GameCanvas.bombCount = 1;
        Game.press(Game.FIRE);
        assertEquals(0, GameCanvas.bombCount);
        assertFalse(GameCanvas.ballBombSprite.hidden);
    }

    @Test
    public void a4CheatClearsTheLevelAndResultsSaveTheUnlocks() {
        cheat();
        assertTrue(GameCanvas.levelCleared);
        Game.press(Game.FIRE);
        Game.waitForState(114);
        // After the win, index 3 of the cleared round reads 2, while both rounds of the next level
        // still read 0.
        assertEquals(2, GameCanvas.levels[0][0][3]);
        assertEquals(0, GameCanvas.levels[1][0][3]);
        assertEquals(0, GameCanvas.levels[1][1][3]);
        Game.waitForOpen(114);
        Game.press(Game.FIRE);
        // The first FIRE on this screen shows the record; the next returns to the map, where input
        // opens in state 14.
        assertTrue(GameCanvas.recordShown);
        Game.press(Game.FIRE);
        Game.waitForState(6);
        Game.waitForInput(14);
    }

    @Test
    public void a5FailedLevelRetriesTheSameRoundOrLeavesForTheMap() {
        // Starts from the map that a4 left, picks a round and lets it fail twice.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitForState(113);
        startPlay();
        timeRunsOut();
        assertTrue(GameCanvas.levelFailed);
        Game.press(Game.LEFT_SOFT);
        Game.waitForState(113);
        // Retrying keeps selectedLevel at 0x100 and clears the failed flag.
        assertEquals(0x100, GameCanvas.selectedLevel);
        assertFalse(GameCanvas.levelFailed);
        startPlay();
        timeRunsOut();
        Game.press(Game.RIGHT_SOFT);
        Game.waitForState(6);
        Game.waitForInput(14);
    }

    @Test
    public void a6RecordPlayRecordsABestAndEarnsAReward() {
        // Set in memory before the menu path below is followed, with the same value a won round
        // gets in a4.
        GameCanvas.levels[7][0][3] = 2;
        Game.press(Game.RIGHT_SOFT);
        Game.waitForInput(8);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitForInput(15);
        Game.press(Game.FIRE);
        // FIRE passes through state 129 and then 120, the same pair a7 waits on.
        Game.waitForState(129);
        Game.waitForState(120);
        Game.press(Game.LEFT_SOFT);
        startPlay();
        cheat();
        Game.press(Game.FIRE);
        Game.waitForState(114);
        Game.waitForOpen(114);
        Game.press(Game.FIRE);
        Game.waitForState(121);
        // Winning here shows the first reward and raises the low byte of achievements[0] to 1.
        assertEquals(0, GameCanvas.rewardIndex);
        assertEquals(1, GameCanvas.achievements[0] & 0xff);
        Game.press(Game.FIRE);
        Game.waitForState(6);
        Game.waitForInput(15);
    }

    @Test
    public void a7MenuLoadingReloadsSavedProgress() {
        // Both values are changed only in memory, so loading the saved progress must undo them:
        // levels[1][0][3] goes back to 0 and the achievement byte back to 1.
        GameCanvas.levels[1][0][3] = 1;
        GameCanvas.achievements[0] &= ~0xff;
        Game.press(Game.FIRE);
        Game.waitForState(129);
        Game.waitForState(120);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForInput(112);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitForInput(3);
        assertEquals(0, GameCanvas.levels[1][0][3]);
        assertEquals(1, GameCanvas.achievements[0] & 0xff);
        assertNotNull(GameCanvas.strings);
    }
}
