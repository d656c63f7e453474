/*
 * Plain mutable holder of three independent switches. Each stays false until its setter is called,
 * and no setter changes another switch.
 */
package unnamed;

/**
 * Switches for zipped web resources: use, preload and update.
 */
public class WebViewZipConfig {
    private boolean zipEnabled;
    private boolean zipPreloadEnabled;
    private boolean zipUpdateEnabled;

    public void setZipEnabled(boolean enabled) {
        zipEnabled = enabled;
    }

    public void setZipPreloadEnabled(boolean enabled) {
        zipPreloadEnabled = enabled;
    }

    public void setZipUpdateEnabled(boolean enabled) {
        zipUpdateEnabled = enabled;
    }

    public boolean isZipEnabled() {
        return zipEnabled;
    }

    public boolean isZipPreloadEnabled() {
        return zipPreloadEnabled;
    }

    public boolean isZipUpdateEnabled() {
        return zipUpdateEnabled;
    }
}
