package unnamed;

/**
 * The app's offline-package settings for the web container: packages are taken from ZCache.
 */
public class HybridPackageAppConfig {
    public boolean isPackageAppEnabled() {
        return true;
    }
}
