import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM the way the host does, in this JVM's class loader, so the
 * tests read and set GameCanvas's statics, and presses keys the way a player does.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int HASH = 35, STAR = 42;
    private static GameCanvas canvas;

    static synchronized GameCanvas start() {
        if (canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "208",
                    "208", "main"});
            waitUntil("the canvas is shown", new Condition() {
                public boolean holds() {
                    return GameCanvas.midlet != null
                            && Display.getDisplay(GameCanvas.midlet).getCurrent() instanceof GameCanvas;
                }
            });
            canvas = (GameCanvas) Display.getDisplay(GameCanvas.midlet).getCurrent();
        }
        return canvas;
    }

    interface Condition {
        boolean holds();
    }

    static void waitUntil(String what, Condition condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what + " (state " + GameCanvas.state + ")");
            }
            sleep(5);
        }
    }

    static void waitForState(final int state) {
        waitUntil("state " + state, new Condition() {
            public boolean holds() {
                return GameCanvas.state == state;
            }
        });
    }

    /** Waits for state, then until the screen takes keys (its menu has settled and its opening is over). */
    static void waitForInput(final int state) {
        waitUntil("state " + state + " takes keys", new Condition() {
            public boolean holds() {
                return GameCanvas.state == state && GameCanvas.menuReady && GameCanvas.frame > 32
                        && GameCanvas.nextState == -1;
            }
        });
    }

    /** A press and a release, each seen by one frame. */
    static void press(int keyCode) {
        int frame = GameCanvas.frame;
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        long end = System.currentTimeMillis() + 2000;
        while (GameCanvas.frame < frame + 3 && GameCanvas.state != 112 && System.currentTimeMillis() < end) {
            sleep(5);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
