// Stand-in for the early-loading SDK's file request: a (combo) url and the module-name-to-url map.
package com.alibaba.android.early.module;

import org.json.JSONArray;
import org.json.JSONObject;

public class ELFileRequest extends ELRequest {
    public String url;
    public JSONArray moduleMappingUrl;

    @Override
    public ELFileRequest initWithParams(JSONObject params) {
        super.initWithParams(params);
        if (params != null) {
            url = params.optString("url", url);
            moduleMappingUrl = params.optJSONArray("moduleMappingUrl");
            if (requestId == null) {
                requestId = url;
            }
        }
        return this;
    }
}
