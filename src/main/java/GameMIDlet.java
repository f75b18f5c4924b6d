import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host loads: shows the game canvas and starts its loop once.
 */
public final class GameMIDlet extends MIDlet {

    private GameMain canvas;

    protected void startApp() {
        // startApp runs again after a pause, so the guard keeps one canvas and one loop thread.
        if (canvas == null) {
            canvas = new GameMain(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameMain.stop();
    }
}
