package com.alibaba.android.intl.weex.early;

import org.json.JSONObject;

/**
 * Receives the early-loaded (prefetched) data of a page, or why there is none.
 */
public interface ELDataHandlerInterface {
    void onDataWithError(String error);

    void onDataWithSuccess(JSONObject data);
}
