// Stand-in for the early-loading SDK's request model: the cache key, resource type, cache ages and
// the raw parameters it was built from.
package com.alibaba.android.early.module;

import org.json.JSONObject;

public class ELRequest {
    public String requestId;
    /** 1 mtop, 2/3 file, 4 cdn. */
    public int resourceType;
    /** Seconds a cached answer may be served. */
    public long cacheAge;
    /** Seconds a cached answer counts as fresh. */
    public long freshAge;
    public String source;
    public String target;
    protected JSONObject params = new JSONObject();

    public ELRequest initWithParams(JSONObject params) {
        if (params == null) {
            return this;
        }
        this.params = params;
        resourceType = params.optInt("resourceType", resourceType);
        cacheAge = params.optLong("cacheAge", cacheAge);
        freshAge = params.optLong("freshAge", freshAge);
        source = params.optString("source", source);
        target = params.optString("target", target);
        String id = params.optString("requestId", null);
        if (id != null && id.length() > 0) {
            requestId = id;
        }
        return this;
    }

    public JSONObject toJsonObject() {
        return params;
    }
}
