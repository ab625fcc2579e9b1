import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: one GameCanvas, made current and run on its own thread.
 */
public class main extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause; the game is created only once.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            GameCanvas.initialize();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void QuitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
}
