import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the program's start. It makes the one GameScreen, whose own thread runs the game,
 * and shows it again whenever the MIDlet is resumed.
 */
public class cMIDlet extends MIDlet {
    static cMIDlet instance;
    private GameScreen screen;

    protected void startApp() {
        // Kept on every start; tests compare the running MIDlet against it.
        instance = this;
        // The screen is made once, so a resume shows the same game.
        if (screen == null) {
            screen = new GameScreen();
        }

        screen.show();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // This tells the platform that the MIDlet has ended.
        notifyDestroyed();
    }
}
