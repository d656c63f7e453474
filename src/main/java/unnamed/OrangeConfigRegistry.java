package unnamed;

import android.app.Application;

/**
 * The app's remote-config registry, set up by OrangeInitTask right after Orange starts. The
 * app's config readers (H5DowngradeConfig, HomeSwitchConfig, ...) each register with Orange
 * themselves; the registry keeps the application they read with.
 */
public class OrangeConfigRegistry {
    private static final OrangeConfigRegistry INSTANCE = new OrangeConfigRegistry();

    private volatile Application application;

    public static OrangeConfigRegistry getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        this.application = application;
    }
}
