package unnamed;

import com.alibaba.fastjson.JSONObject;

/**
 * Window settings of a pop, read from the "popConfig" object of its parameters. "softInputMode":
 * "adjustResize" (a key of this build's own: the tree names none) makes the pop window resize for the
 * keyboard.
 */
public class PopConfig {
    public String softInputMode;

    public static PopConfig parse(JSONObject json) {
        PopConfig config = new PopConfig();
        config.softInputMode = JsonUtils.getString(json, "softInputMode", null);
        return config;
    }

    public boolean shouldAdjustResize() {
        return "adjustResize".equals(softInputMode);
    }
}
