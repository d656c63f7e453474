/*
 * Implements the early-load consume handler by forwarding every call to the shared ELCacheManager
 * instance. The three setters store a JSON answer together with its request, and the lookup and
 * clear calls go straight to the same cache, so this class keeps no state of its own and any
 * instance behaves the same.
 */
package com.alibaba.android.intl.weex.early;

import com.alibaba.android.early.adapter.ELConsumeHandler;
import com.alibaba.android.early.module.ELCdnRequest;
import com.alibaba.android.early.module.ELFileRequest;
import com.alibaba.android.early.module.ELMtopRequest;
import com.alibaba.android.early.module.ELRequest;

import org.json.JSONObject;

/**
 * The app's default keeper of early-loaded answers: they go into the early-load cache under the
 * request's id until a page consumes them.
 */
public class ELConsumeImpl implements ELConsumeHandler {

    /**
     * Network, CDN and file answers all take the same save path; only the request type passed
     * along differs.
     */
    @Override
    public void setMtopObject(JSONObject object, ELMtopRequest request) {
        ELCacheManager.getInstance().saveDataToCache(object, request);
    }

    @Override
    public void setCdnMtopObject(JSONObject object, ELCdnRequest request) {
        ELCacheManager.getInstance().saveDataToCache(object, request);
    }

    @Override
    public void setFileObject(JSONObject object, ELFileRequest request) {
        ELCacheManager.getInstance().saveDataToCache(object, request);
    }

    @Override
    public boolean containObjectForKey(ELRequest request) {
        return ELCacheManager.getInstance().containObjectForKey(request);
    }

    @Override
    public void clear() {
        ELCacheManager.getInstance().clear();
    }
}
