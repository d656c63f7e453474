package unnamed;

/**
 * A step queued on UcWebViewSetup: prepared, then executed when the web core starts.
 */
public abstract class InitTask {
    public abstract void onPrepare();

    public abstract void onExecute();
}
