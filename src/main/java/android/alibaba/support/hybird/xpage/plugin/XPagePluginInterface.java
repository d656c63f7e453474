package android.alibaba.support.hybird.xpage.plugin;

import android.alibaba.support.hybird.view.WebViewType;
import android.alibaba.support.hybird.xpage.pageprefetch.TabPagePrefetchCallback;

import com.alibaba.fastjson.JSONObject;

/**
 * What the "XPage" bridge asks of a tabbed hybrid page. Each answer is a JSON object with
 * "success" and "errorMsg".
 */
public interface XPagePluginInterface {

    JSONObject enableXPage(String params);

    JSONObject getXPageEnv(String params);

    JSONObject getXPageInfo(String params, String xpageKey, WebViewType type);

    JSONObject bottomNavigation(String params);

    JSONObject switchBottomNavigation(String params);

    JSONObject postMessage(String params, String origin);

    void enablePrefetchTab(String params, TabPagePrefetchCallback callback);

    JSONObject topTabs(String params);

    JSONObject slideSwiper(String params);
}
