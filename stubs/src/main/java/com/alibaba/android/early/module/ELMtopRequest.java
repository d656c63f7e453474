// Stand-in for the early-loading SDK's gateway request: the gateway parameters, cached under the api
// name, version and the request's parameters ("parameters", else "params", as the request sends them).
package com.alibaba.android.early.module;

import org.json.JSONObject;

public class ELMtopRequest extends ELRequest {

    @Override
    public ELMtopRequest initWithParams(JSONObject params) {
        super.initWithParams(params);
        if (params != null && requestId == null) {
            requestId = params.optString("apiName") + "_" + params.optString("apiVersion", params.optString("v"))
                    + "_" + params.optString("parameters", params.optString("params"));
        }
        return this;
    }
}
