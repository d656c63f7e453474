// Stand-in for the early-loading SDK's CDN request: a url whose answer is cached under the url.
package com.alibaba.android.early.module;

import org.json.JSONObject;

public class ELCdnRequest extends ELRequest {
    public String url;

    @Override
    public ELCdnRequest initWithParams(JSONObject params) {
        super.initWithParams(params);
        if (params != null) {
            url = params.optString("url", url);
            if (requestId == null) {
                requestId = url;
            }
        }
        return this;
    }
}
