import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: builds its canvas, loads the resources, shows it and runs its loop.
 */
public class CMIDlet extends MIDlet {

    static CMIDlet instance;
    private Game canvas;

    protected void startApp() {
        if (canvas == null) {
            instance = this;
            Game.midlet = this;
            canvas = new Game();
            canvas.loadResources();
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    // Ends the canvas loop, which then calls notifyDestroyed.
    protected void destroyApp(boolean unconditional) {
        Game.state = 14;
    }
}
