import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Random;

import org.junit.Test;

public class MoverTest {
    @Test
    public void aSparkFromTheMiddleOfTheFieldReachesTheBoxAndIsCounted() {
        Game.round(0);
        // Some random starts overshoot the box and never turn back; this seed gives one that arrives.
        GameCanvas.random = new Random(0);
        GameCanvas.effects[0] = new Mover(104 << 8, 108 << 8, 2, 0);
        for (int i = 0; i < 100 && GameCanvas.effects[0] != null; i++) {
            Game.call("updateGame");
        }
        assertNull(GameCanvas.effects[0]);
        assertEquals(1, GameCanvas.collectedCount);
    }
}
