package android.alibaba.support.hybird.model;

import com.alibaba.android.sourcingbase.SourcingBase;

import org.json.JSONObject;

/**
 * The app values a web page gets back after a sign-in it asked for (app key, version, tag).
 */
public class ALICommonConstants {
    private static final ALICommonConstants INSTANCE = new ALICommonConstants();

    public static ALICommonConstants getInstance() {
        return INSTANCE;
    }

    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("appKey", SourcingBase.getInstance().getRuntimeContext().getMtopAppkey());
            object.put("versionName", SourcingBase.getInstance().getRuntimeContext().getVersionName());
            object.put("appTag", SourcingBase.getInstance().getRuntimeContext().getAppTag());
        } catch (Exception ignored) {
        }
        return object;
    }
}
