import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the phone calls startApp, which shows the logo and sound prompt of GameCanvas2; when
 * its rows end, startGame runs the GameCanvas loop.
 */
public final class FlyMeMidlet extends MIDlet {
    static FlyMeMidlet instance;
    static Display display;
    static GameCanvas gameCanvas;
    static boolean splashShowing;

    public FlyMeMidlet() {
        instance = this;
    }

    protected final void startApp() {
        display = Display.getDisplay(this);
        gameCanvas = new GameCanvas();
        splashShowing = true;
        display.setCurrent(new GameCanvas2(0, 0, 240, 320));
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        gameCanvas.stopRunning();
    }

    static void startGame() {
        new Thread(gameCanvas).start();
    }

    /**
     * Hands the portal address shown on screen 122 to the phone; the game loop then ends.
     */
    static void exitToPortal() {
        try {
            instance.platformRequest("http://WAP.PORTAL.EXAMPLE");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
