/*
 * Creates the single GameCanvas and shows it on start. On exit it disposes of the music players
 * that exist, then notifies the platform, and its static fields give other code the canvas,
 * display and MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {
    public static GameCanvas game;
    public static Display display;
    public static GameMidlet instance;

    public GameMidlet() {
        instance = this;
        game = new GameCanvas();
        display = Display.getDisplay(this);
    }

    public final void startApp() throws MIDletStateChangeException {
        display.setCurrent(game);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    public static final void exitApp() {
        if (game.bgMusic != null) {
            game.bgMusic.dispose();
        }
        if (game.bgAmbient != null) {
            game.bgAmbient.dispose();
        }
        instance.notifyDestroyed();
        instance = null;
    }
}
