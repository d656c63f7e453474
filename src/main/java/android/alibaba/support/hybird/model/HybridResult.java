package android.alibaba.support.hybird.model;

import org.json.JSONObject;

/**
 * The answer of a common-bridge call: failed until success() is called, with the data the page
 * gets back as its param.
 */
public class HybridResult {

    private boolean success;
    private JSONObject param;

    public HybridResult success() {
        success = true;
        return this;
    }

    public HybridResult error() {
        success = false;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setParam(JSONObject param) {
        this.param = param;
    }

    public JSONObject getParam() {
        return param;
    }
}
