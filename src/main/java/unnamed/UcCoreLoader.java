package unnamed;

/**
 * Starts the web core's set-up: runs the init tasks queued on UcWebViewSetup.
 */
public class UcCoreLoader {
    public static void init() {
        UcWebViewSetup.getInstance().runInitTasks();
    }
}
