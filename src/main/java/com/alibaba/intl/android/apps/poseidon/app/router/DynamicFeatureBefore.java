package com.alibaba.intl.android.apps.poseidon.app.router;

import android.alibaba.support.dynamicfeature.DynamicFeatureLoadingActivity;
import android.alibaba.support.dynamicfeature.DynamicFeatureManager;
import android.content.Intent;
import android.net.Uri;
import android.nirvana.core.bus.route.Before;
import android.nirvana.core.bus.route.InvokeHandler;

import unnamed.RouteRequest;

/**
 * A route whose host names an on-demand feature module not installed yet goes through the loading
 * screen, which installs the module and then opens the route; other routes go on directly.
 */
public class DynamicFeatureBefore implements Before {

    @Override
    public void before(InvokeHandler h, RouteRequest target) {
        Uri uri = target.getUri();
        String feature = uri == null ? null : uri.getHost();
        DynamicFeatureManager manager = DynamicFeatureManager.getInstance();
        if (feature != null && manager.getModule(feature) != null && !manager.isModuleInstalled(feature)) {
            Intent intent = new Intent(target.getContext(), DynamicFeatureLoadingActivity.class)
                    .putExtra(DynamicFeatureLoadingActivity.INTENT_FEATURE_NAME, feature)
                    .putExtra(DynamicFeatureLoadingActivity.INTENT_TARGET_SCHEMA, target.getSchema())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            target.getContext().startActivity(intent);
            target.interrupt();
            return;
        }
        h.invokeNext(target);
    }
}
