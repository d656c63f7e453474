package com.alibaba.intl.android.network.extras;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Public access to the default request parameters that InternalRequestExtras holds.
 */
public class DefaultParamsUtil {

    /**
     * Takes the provider's values and measures the basic ones (display, device, OS, country).
     */
    public static void init(Context context, RequestExtrasProvider provider) {
        InternalRequestExtras extras = InternalRequestExtras.getInstance();
        extras.copyFromProvider(context, provider);
        extras.initBasicExtra(context);
    }

    /**
     * A copy of the full or the simplified parameter set; unset simplified keys are left out.
     */
    public static Map<String, String> getAppParams(boolean simplify) {
        InternalRequestExtras extras = InternalRequestExtras.getInstance();
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, String> entry : (simplify ? extras.getSimplifyAppParams() : extras.getAppParams()).entrySet()) {
            if (entry.getValue() != null) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
        return params;
    }

    public static String getDisplayWidth() {
        return InternalRequestExtras.getInstance().getExtraValue("displayWidth");
    }

    public static String getDisplayHeight() {
        return InternalRequestExtras.getInstance().getExtraValue("displayHeight");
    }
}
