// Stand-in for WindVane's config manager. m() and t(boolean) are the names the project's code calls
// (HybridFacade: WVConfigManager.m().t(false) "switches a WindVane config flag off" on devices it
// finds incompatible). m() is the single instance; t keeps the flag.
package android.taobao.windvane.config;

public class WVConfigManager {
    private static final WVConfigManager INSTANCE = new WVConfigManager();
    private volatile boolean enabled = true;

    public static WVConfigManager m() {
        return INSTANCE;
    }

    public void t(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
