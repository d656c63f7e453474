package android.alibaba.support.hybird.xpage.pageprefetch;

import com.alibaba.fastjson.JSONObject;

/**
 * Told once a tab page asked for ahead has loaded (or failed), with the answer for the web page.
 */
public interface TabPagePrefetchCallback {
    void onComplete(JSONObject result);
}
