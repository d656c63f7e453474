/*
 * Supplies one shared SupportModuleOptions through sInstance, and replaces it with a fresh default
 * object on each rebuild.
 */
package unnamed;

import android.alibaba.support.injection.OptionsInjection;

/**
 * The module options used when the app injects none.
 */
public class DefaultOptionsInjection implements OptionsInjection {

    public static final DefaultOptionsInjection sInstance = new DefaultOptionsInjection();

    /**
     * Volatile so that other threads see a rebuild. Callers that kept the old object keep using
     * it.
     */
    private volatile SupportModuleOptions options = new SupportModuleOptions();

    @Override
    public SupportModuleOptions getSupportModuleOptions() {
        return options;
    }

    @Override
    public void rebuildSupportModuleOptions() {
        options = new SupportModuleOptions();
    }
}
