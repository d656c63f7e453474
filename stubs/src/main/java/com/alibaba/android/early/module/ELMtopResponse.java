// Stand-in for the early-loading SDK's cached gateway answer, read back from its stored JSON.
package com.alibaba.android.early.module;

import org.json.JSONObject;

public class ELMtopResponse {
    public long downloadTimestamp;
    public long cacheAge;
    public long freshAge;
    public String source;
    public String target;
    public JSONObject response;

    public ELMtopResponse initWithParams(JSONObject stored) {
        downloadTimestamp = stored.optLong("downloadTimestamp");
        cacheAge = stored.optLong("cacheAge");
        freshAge = stored.optLong("freshAge");
        source = stored.optString("source", null);
        target = stored.optString("target", null);
        response = stored.optJSONObject("response");
        return this;
    }
}
