import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class BoardTest {
    private Board cell;

    @Before
    public void freshRound() {
        Game.round(0);
        cell = GameCanvas.currentCell;
    }

    /** Spawns a ball of this type from this side the way play does, and lets it fall until it lands. */
    private static Piece land(int type, int side) {
        GameCanvas.nextColors[GameCanvas.nextBallIndex] = type;
        GameCanvas.nextSides[GameCanvas.nextBallIndex] = side;
        Piece piece = (Piece) Game.call("spawnBall");
        for (int i = 0; i < 300 && piece.state == 0 && piece.index != -1; i++) {
            piece.move();
            GameCanvas.currentCell.process();
        }
        return piece;
    }

    private static int[] types(Board lane) {
        int[] types = new int[lane.count];
        for (int i = 0; i < lane.count; i++) {
            types[i] = lane.pieces[i].type;
        }
        return types;
    }

    @Test
    public void aFallingPieceLandsInTheLaneItFliesTowardFromSlotZero() {
        for (int side = 0; side < 4; side++) {
            Piece first = land(side, side);
            Piece second = land(4, side);
            assertEquals(1, first.state);
            assertSame(first, cell.lanes[side].pieces[0]);
            assertSame(second, cell.lanes[side].pieces[1]);
            assertEquals(side, cell.lanes[side].types[0]);
            assertEquals(2, cell.lanes[side].count);
        }
    }

    @Test
    public void aRunOfThreeClearsWithEqualPiecesInOtherLanesUpToTheSharedHeight() {
        land(1, 1);
        land(2, 1);
        land(2, 2);
        land(1, 2);
        land(3, 3);
        land(3, 3);
        land(1, 3);
        land(1, 0);
        land(1, 0);
        assertEquals(2, cell.lanes[0].count);
        assertEquals(0, GameCanvas.clearedBalls);
        Piece last = land(1, 0);
        assertEquals(0, cell.lanes[0].count);
        assertEquals("taken off the play list", -1, last.index);
        assertEquals("marks below go, the rest shift down", 2, cell.lanes[1].pieces[0].type);
        assertEquals(1, cell.lanes[1].count);
        assertEquals(2, cell.lanes[2].pieces[0].type);
        assertEquals(1, cell.lanes[2].count);
        assertEquals("above the height all lanes share", 3, cell.lanes[3].count);
        assertEquals(5, GameCanvas.chainCount);
        assertEquals(5, GameCanvas.clearedBalls);
    }

    @Test
    public void aFullLaneIsRescuedByAMatchForItsTopTwoAndOtherwiseEndsTheLevel() {
        int[] stack = {1, 2, 1, 2, 3, 3};
        for (int i = 0; i < stack.length; i++) {
            land(stack[i], 0);
        }
        assertEquals(6, cell.lanes[0].count);
        land(3, 0);
        assertFalse(GameCanvas.levelFailed);
        assertEquals(4, cell.lanes[0].count);
        assertNull("the freed top slots are empty", cell.lanes[0].pieces[4]);
        land(3, 0);
        land(3, 0);
        land(2, 0);
        assertEquals(6, cell.lanes[0].count);
        land(4, 0);
        assertTrue("a type 1 level fails", GameCanvas.levelFailed);
        assertFalse(GameCanvas.levelCleared);

        Game.round(0x201);
        cell = GameCanvas.currentCell;
        for (int i = 0; i < stack.length; i++) {
            land(stack[i], 0);
        }
        land(4, 0);
        assertTrue("a type 3 level ends cleared", GameCanvas.levelCleared);
        assertFalse(GameCanvas.levelFailed);
    }

    @Test
    public void aFreezePieceClearsSlotZeroOfEveryLaneAndItself() {
        for (int side = 0; side < 4; side++) {
            land(side, side);
            land(4, side);
        }
        assertEquals(-1, land(15, 0).index);
        for (int side = 0; side < 4; side++) {
            assertEquals(1, cell.lanes[side].count);
            assertEquals(4, cell.lanes[side].pieces[0].type);
        }
    }

    @Test
    public void fireWithABombClearsSlotZeroOfEveryLaneAndSpendsIt() throws Exception {
        GameCanvas.ballBombSprite = new AnimSprite("/ballbomb.act", Image.createImage("/ballbomb.png"));
        GameCanvas.ballBombSprite.hidden = true;
        for (int side = 0; side < 4; side++) {
            land(side, side);
            land(4, side);
        }
        GameCanvas.frame = 20;
        GameCanvas.keysPressed = 1048576;
        GameCanvas.bombCount = 0;
        cell.process();
        assertEquals(2, cell.lanes[0].count);
        GameCanvas.bombCount = 1;
        cell.process();
        for (int side = 0; side < 4; side++) {
            assertEquals(1, cell.lanes[side].count);
            assertEquals(4, cell.lanes[side].pieces[0].type);
        }
        assertEquals(0, GameCanvas.bombCount);
        assertTrue(GameCanvas.shaking);
        assertFalse(GameCanvas.ballBombSprite.hidden);
    }
}
