import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.MutableImage;

/**
 * Starts the game once per test JVM the way the host does, in this JVM's class loader, so the
 * tests read and set GameCanvas's statics; presses keys the way a player does and keeps the last
 * painted screen.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int HASH = 35, STAR = 42;
    static GameCanvas canvas;
    private static volatile int paints;
    private static volatile int[] screen;

    static synchronized GameCanvas start(String jad) {
        if (canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad,
                    "--resizableDevice", "208", "208", "main"});
            waitUntil("the canvas is shown", new Condition() {
                public boolean holds() {
                    return GameCanvas.midlet != null
                            && Display.getDisplay(GameCanvas.midlet).getCurrent() instanceof GameCanvas;
                }
            });
            canvas = (GameCanvas) Display.getDisplay(GameCanvas.midlet).getCurrent();
            try {
                Field context = Common.class.getDeclaredField("emulatorContext");
                context.setAccessible(true);
                EmulatorContext emulator = (EmulatorContext) context.get(MIDletBridge.getMicroEmulator());
                ((NoUiDisplayComponent) emulator.getDisplayComponent()).addDisplayRepaintListener(
                        new DisplayRepaintListener() {
                            public void repaintInvoked(MutableImage image) {
                                int[] pixels = new int[208 * 208];
                                image.getRGB(pixels, 0, 208, 0, 0, 208, 208);
                                screen = pixels;
                                paints++;
                            }
                        });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return canvas;
    }

    /** Starts the game with the shipped JAD, answers the sound prompt with no and waits in the main menu. */
    static void mainMenu() {
        mainMenu("game.jad");
    }

    static void mainMenu(String jad) {
        if (canvas == null) {
            start(jad);
            GameCanvas.frameDelay = 20;
            waitUntil("the logo is shown", new Condition() {
                public boolean holds() {
                    return GameCanvas.frame > 2;
                }
            });
            press(FIRE);
            waitForState(1);
            press(RIGHT_SOFT);
            waitForState(2);
            waitUntil("the title takes keys", new Condition() {
                public boolean holds() {
                    return GameCanvas.frame > 30;
                }
            });
            press(FIRE);
        }
        waitForInput(3);
    }

    /**
     * Starts the game, lets it initialize and ends its run loop, so a test can set up and run
     * GameCanvas's parts on their own, with the host's images and record store at hand.
     */
    static void stopped() {
        if (canvas == null) {
            start("game.jad");
            frames(1);
            GameCanvas.quitRequested = true;
            waitUntil("the run loop has ended", new Condition() {
                public boolean holds() {
                    return MIDletBridge.getMIDletContext(GameCanvas.midlet) == null;
                }
            });
        }
    }

    /** A fresh round of the given level, as the game sets one up before play. */
    static void round(int level) {
        stopped();
        GameCanvas.selectedLevel = level;
        GameCanvas.keysPressed = 0;
        call("resetLevel");
        call("startRound", GameCanvas.levels[level >> 8][level & 0xf][5]);
    }

    /** Calls one of GameCanvas's private static methods. */
    static Object call(String name, Object... args) {
        try {
            for (Method method : GameCanvas.class.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException(name);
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

    /** Waits for state, then until it takes keys: its menu has settled and nothing is pending. */
    static void waitForInput(final int state) {
        waitUntil("state " + state + " takes keys", new Condition() {
            public boolean holds() {
                return GameCanvas.state == state && GameCanvas.menuReady && GameCanvas.nextState == -1
                        && (GameCanvas.frame > 30 || state == 112);
            }
        });
        frames(2);
    }

    /** From the main menu, picks this level on the map of mode 14 or 15 and starts loading it. */
    static void openLevel(int mode, int level) {
        mainMenu();
        press(FIRE);
        waitForInput(8);
        if (mode == 15) {
            press(DOWN);
        }
        press(FIRE);
        waitForInput(mode);
        while (GameCanvas.selectedLevel != level) {
            press((GameCanvas.selectedLevel >> 8) < (level >> 8) ? DOWN : RIGHT);
        }
        press(FIRE);
        waitForState(129);
    }

    /** Waits until state has opened its panel and waits for a key. */
    static void waitForOpen(final int state) {
        waitUntil("state " + state + " has opened", new Condition() {
            public boolean holds() {
                return GameCanvas.state == state && GameCanvas.nextState == -1;
            }
        });
    }

    static void frames(int count) {
        final int until = paints + count;
        waitUntil(count + " more frames", new Condition() {
            public boolean holds() {
                return paints >= until;
            }
        });
    }

    /** A press and a release, each seen by one frame. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        frames(3);
    }

    /** True when drawing text at (x, y) on the last screen changes none of its pixels. */
    static boolean shows(BitmapFont font, String text, int x, int y) {
        int[] before = screen;
        Image image = Image.createImage(208, 208);
        Graphics g = image.getGraphics();
        g.drawRGB(before, 0, 208, 0, 0, 208, 208, false);
        font.drawAt(g, text, x, y, Graphics.TOP | Graphics.LEFT);
        int[] after = new int[208 * 208];
        image.getRGB(after, 0, 208, 0, 0, 208, 208);
        int[] opaque = new int[before.length];
        for (int i = 0; i < before.length; i++) {
            opaque[i] = before[i] | 0xff000000;
            after[i] |= 0xff000000;
        }
        return Arrays.equals(opaque, after);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
