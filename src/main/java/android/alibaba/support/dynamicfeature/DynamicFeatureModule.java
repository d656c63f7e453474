package android.alibaba.support.dynamicfeature;

/**
 * A feature module the app can install on demand: its name and the texts shown while it loads,
 * what to run once it is installed, and the page to open afterwards.
 */
public interface DynamicFeatureModule {
    String getFeatureName();

    String getFeatureTitle();

    String getFeatureDesc();

    /** Runs once the module is installed (when the request asks for auto init). */
    void init();

    /** Opens the module's page when the loading screen was given no target. */
    void jumpTargetPage();
}
