package unnamed;

import android.alibaba.support.dynamicfeature.DynamicFeatureModule;

/**
 * The UC engine's feature module as DynamicUcSoManager registers it: once the module is installed
 * the UC core is set up; it has no page of its own, so nothing is shown while it loads and there is
 * nothing to open afterwards.
 */
public class UcSoModuleCallback implements DynamicFeatureModule {
    @Override
    public String getFeatureName() {
        return DynamicUcSoManager.MODULE_NAME;
    }

    @Override
    public String getFeatureTitle() {
        return "";
    }

    @Override
    public String getFeatureDesc() {
        return "";
    }

    @Override
    public void init() {
        DynamicUcSoManager.initUcCore();
    }

    @Override
    public void jumpTargetPage() {
    }
}
