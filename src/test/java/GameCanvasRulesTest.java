import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules GameCanvas plays a round and keeps progress by. */
public class GameCanvasRulesTest {
    @Before
    public void freshRound() {
        Game.round(0);
        GameCanvas.gameMode = 14;
        GameCanvas.recordCount = 0;
        for (int i = 0; i < GameCanvas.levels.length; i++) {
            for (int j = 0; j < GameCanvas.levels[i].length; j++) {
                GameCanvas.levels[i][j][3] = i == 0 ? 0 : 1;
                GameCanvas.levels[i][j][7] = 0;
            }
        }
        for (int i = 0; i < 5; i++) {
            GameCanvas.achievements[i] &= ~0xff;
        }
        Game.call("setDefaultBests");
    }

    @Test
    public void roundScoreFollowsTheChainTable() {
        int[] chains = {2, 3, 4, 5, 6, 9};
        int[] points = {20, 40, 80, 120, 160, 160};
        for (int i = 0; i < chains.length; i++) {
            GameCanvas.score = 0;
            GameCanvas.chainCount = chains[i];
            Game.call("addRoundScore");
            assertEquals("chain " + chains[i], points[i], GameCanvas.score);
        }
    }

    @Test
    public void bombsChargeToTheMaximumAndStopAtMaxBombs() {
        GameCanvas.bombChargeMax = 3;
        GameCanvas.maxBombs = 2;
        for (int i = 0; i < 3; i++) {
            Game.call("updateGame");
        }
        assertEquals(1, GameCanvas.bombCount);
        assertEquals(8, GameCanvas.bombFlash);
        for (int i = 0; i < 6; i++) {
            Game.call("updateGame");
        }
        assertEquals(2, GameCanvas.bombCount);
        assertEquals(0, GameCanvas.bombCharge);
    }

    private static void end(int level, int timeLeftMs, int collected) {
        Game.round(level);
        GameCanvas.timeLeftMs = timeLeftMs;
        GameCanvas.collectedCount = collected;
        Game.call("checkLevelEnd");
    }

    @Test
    public void levelEndsByTheRulesOfItsType() {
        end(0, 1000, 90);
        assertFalse(GameCanvas.levelCleared || GameCanvas.levelFailed);
        end(0, 0, 0);
        assertTrue("score level: time up clears", GameCanvas.levelCleared);
        assertEquals(118, GameCanvas.state);
        end(0x100, 1000, 95);
        assertTrue("target level: target reached", GameCanvas.levelCleared);
        assertEquals(90, GameCanvas.collectedCount);
        end(0x100, 0, 10);
        assertTrue("target level: time up fails", GameCanvas.levelFailed);
        end(0x201, 0, 90);
        assertFalse("stay level never ends here", GameCanvas.levelCleared || GameCanvas.levelFailed);
    }

    @Test
    public void levelDoneUnlocksItsLinksAndKeepsBestsInRecordPlayOnly() {
        GameCanvas.selectedLevel = 0x100;
        GameCanvas.levels[1][0][3] = 0;
        GameCanvas.elapsedMs = 100000;
        Game.call("updateNodeStats");
        assertEquals(2, GameCanvas.levels[1][0][3]);
        assertEquals(0, GameCanvas.levels[2][0][3]);
        assertEquals(0, GameCanvas.levels[2][1][3]);
        assertEquals(0, GameCanvas.levels[1][1][3]);
        assertEquals(1, GameCanvas.levels[2][2][3]);
        assertEquals("free play keeps no best", 240, GameCanvas.levels[1][0][6]);
        GameCanvas.gameMode = 15;
        Game.call("updateNodeStats");
        assertEquals(100, GameCanvas.levels[1][0][6]);
        assertEquals(1, GameCanvas.levels[1][0][7]);
        assertEquals(1, GameCanvas.recordCount);
        GameCanvas.newRecord = false;
        GameCanvas.elapsedMs = 150000;
        Game.call("updateNodeStats");
        assertFalse("a slower time is no best", GameCanvas.newRecord);
        GameCanvas.selectedLevel = 0x201;
        Game.call("updateNodeStats");
        assertEquals("a stay level keeps the longest time", 150, GameCanvas.levels[2][1][6]);
        GameCanvas.selectedLevel = 0x101;
        GameCanvas.score = 900;
        Game.call("updateNodeStats");
        assertEquals("a score level keeps the highest score", 900, GameCanvas.levels[1][1][6]);
    }

    @Test
    public void rewardsComeOneAtATimeInTheirOrder() {
        for (int i = 0; i < GameCanvas.levels.length; i++) {
            for (int j = 0; j < GameCanvas.levels[i].length; j++) {
                GameCanvas.levels[i][j][3] = 2;
            }
        }
        GameCanvas.levels[0][0][7] = 3;
        assertEquals(Boolean.TRUE, Game.call("checkRewards"));
        assertEquals(0, GameCanvas.rewardIndex);
        assertEquals(0, GameCanvas.achievements[4] & 0xff);
        Game.call("checkRewards");
        assertEquals(4, GameCanvas.rewardIndex);
        Game.call("checkRewards");
        assertEquals("three wins on a score level", 3, GameCanvas.rewardIndex);
        assertEquals(Boolean.FALSE, Game.call("checkRewards"));
        assertEquals(-1, GameCanvas.rewardIndex);
    }

    @Test
    public void savedProgressLoadsBackTheSame() {
        GameCanvas.levels[3][1][3] = 2;
        GameCanvas.levels[3][1][6] = 300;
        GameCanvas.levels[3][1][7] = 4;
        GameCanvas.achievements[2] |= 1;
        GameCanvas.recordCount = 70000;
        Game.call("saveRecords");
        GameCanvas.levels[3][1][3] = 1;
        GameCanvas.levels[3][1][6] = 0;
        GameCanvas.levels[3][1][7] = 0;
        GameCanvas.achievements[2] &= ~0xff;
        GameCanvas.recordCount = 0;
        Game.call("loadRecords");
        assertEquals(2, GameCanvas.levels[3][1][3]);
        assertEquals(300, GameCanvas.levels[3][1][6]);
        assertEquals(4, GameCanvas.levels[3][1][7]);
        assertEquals(0, GameCanvas.levels[0][0][3]);
        assertEquals(1, GameCanvas.levels[4][0][3]);
        assertEquals(14 << 8 | 1, GameCanvas.achievements[2]);
        assertEquals(70000, GameCanvas.recordCount);
    }
}
