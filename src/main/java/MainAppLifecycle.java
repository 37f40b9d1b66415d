/**
 * Callbacks for constructing, starting and resuming the main application.
 */
public abstract interface MainAppLifecycle {
    public abstract void constructorMainApp();

    public abstract void startMainApp();

    public abstract void resumeMainApp();
}
