/*
 * A MIDlet that builds GameStorage in its constructor. The host's first startApp only sets
 * started, and each later startApp reopens the user record stores. Pausing and destroying both
 * close them.
 */
import javax.microedition.midlet.MIDlet;

public final class Game extends MIDlet implements MainAppLifecycle {
    static boolean highScoresChanged;
    private boolean started;

    public Game() {
        constructorMainApp();
    }

    public void constructorMainApp() {
        new GameStorage();
    }

    public void startMainApp() {
        started = true;
    }

    public void resumeMainApp() {
        GameStorage.openUserStores();
    }

    protected void startApp() {
        if (started) {
            resumeMainApp();
        } else {
            startMainApp();
        }
    }

    protected void pauseApp() {
        GameStorage.closeUserStores();
    }

    protected void destroyApp(final boolean unconditional) {
        GameStorage.closeUserStores();
    }
}
