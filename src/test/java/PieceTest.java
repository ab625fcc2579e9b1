/*
 * Tests how a Piece moves and how it is drawn. The first test moves a piece from each of four
 * sides for 120 steps and checks that it goes straight until it passes a line for that side, then
 * moves diagonally from then on. The second draws a placed piece, moves it 16 pixels, and reads
 * screen pixels to check that smooth and render show one frame at the midpoint before the real
 * position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PieceTest {
    @Test
    public void eachSideGoesStraightTurnsOnceAtItsLineAndNeverTurnsBack() {
        // Lines are in whole pixels; sides 0 and 3 must be above theirs when turning, sides 1 and
        // 2 below.
        int[] turnLine = {110, 74, 45, 91};
        for (int side = 0; side < 4; side++) {
            Piece piece = new Piece(0, side);
            int turns = 0;
            boolean wasTurned = false;
            for (int i = 0; i < 120; i++) {
                int x = piece.x;
                int y = piece.y;
                piece.move();
                // A step that changes both coordinates counts as diagonal and must match turned
                // exactly, so turned is never set during a straight step.
                boolean diagonal = piece.x != x && piece.y != y;
                assertEquals("side " + side + " step " + i, piece.turned, diagonal);
                if (piece.turned && !wasTurned) {
                    turns++;
                    // Sides 0 and 1 are checked on y and sides 2 and 3 on x, using the position
                    // from before the step with its 8 fraction bits shifted out: y 28416 >> 8 is
                    // 111, which is past 110 for side 0.
                    int crossed = side < 2 ? y >> 8 : x >> 8;
                    assertTrue("side " + side + " turns past its line", side == 0 || side == 3
                            ? crossed > turnLine[side] : crossed < turnLine[side]);
                }
                wasTurned = piece.turned;
            }
            assertEquals(1, turns);
        }
    }

    @Test
    public void aMovedPlacedPieceIsDrawnOnceAtTheMidpointAndKeepsItsPlace() throws Exception {
        Game.stopped();
        GameCanvas.ballImage = Image.createImage("/ball.png");
        Image screen = Image.createImage(208, 208);
        GameCanvas.gfx = screen.getGraphics();
        Piece piece = new Piece(3, 0);
        piece.state = 1;
        piece.visible = true;
        // Positions are fixed point with 8 fraction bits, so 40 << 8 is pixel 40.
        piece.x = 40 << 8;
        piece.y = 60 << 8;
        piece.smooth();
        piece.render();
        // Moving x from 40 to 56 makes the next render draw halfway, at 48, while the logical
        // position stays at 56, 60.
        piece.x = 56 << 8;
        piece.smooth();
        piece.render();
        assertEquals(56 << 8, piece.x);
        assertEquals(60 << 8, piece.y);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 48, 64, 1, 1);
        assertEquals(0xe30409, pixel[0] & 0xffffff);
        screen.getRGB(pixel, 0, 1, 56, 60, 1, 1);
        assertFalse((pixel[0] & 0xffffff) == 0xe30409);
        // A second smooth with no further move brings the drawing to the real position.
        piece.smooth();
        piece.render();
        screen.getRGB(pixel, 0, 1, 56, 60, 1, 1);
        assertEquals(0xe30409, pixel[0] & 0xffffff);
    }
}
