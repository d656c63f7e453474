package unnamed;

/**
 * Holds the zipped-resource switches the web container reads.
 */
public class WebViewZipConfigManager {
    private static final WebViewZipConfigManager INSTANCE = new WebViewZipConfigManager();
    /**
     * Volatile so a config replaced on one thread is seen by readers on others. It starts with
     * every switch off and is never null.
     */
    private volatile WebViewZipConfig config = new WebViewZipConfig();

    public static WebViewZipConfigManager getInstance() {
        return INSTANCE;
    }

    public void setConfig(WebViewZipConfig config) {
        // A null config is ignored, so the previous switches stay in force.
        if (config != null) {
            this.config = config;
        }
    }

    public WebViewZipConfig getConfig() {
        return config;
    }
}
