package android.alibaba.support.hybird.xpage.viewmodel;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of a tabbed hybrid page (XPage): its manifest (bottom navigation, pages with top tabs
 * and frames), which bar is shown and which tab is selected, and the handler page web views are
 * prepared on.
 */
public class XPageDataViewModel extends ViewModel {

    /** One web part of the page: its key, address and background colour. */
    public static class XPageUnit {
        public String key;
        public String url;
        public String background_color;

        /** The part's address without its query (host and path). */
        public String getPageId() {
            if (TextUtils.isEmpty(url)) {
                return "";
            }
            Uri uri = Uri.parse(url);
            return (uri.getHost() == null ? "" : uri.getHost()) + (uri.getPath() == null ? "" : uri.getPath());
        }

        /** The part's query, "" when it has none. */
        public String getPageUrlQuery() {
            if (TextUtils.isEmpty(url)) {
                return "";
            }
            String query = Uri.parse(url).getQuery();
            return query == null ? "" : query;
        }

        /** A stable id of the part (its key and address). */
        public long getHashCode() {
            return ((key == null ? "" : key) + "|" + (url == null ? "" : url)).hashCode();
        }
    }

    /** What the top tabs currently show: whether they are visible and their height (px). */
    public static class TopTabProperties {
        public Boolean visible;
        public Integer height;

        public TopTabProperties(Boolean visible, Integer height) {
            this.visible = visible;
            this.height = height;
        }
    }

    public static class TopTabs extends XPageUnit {
        public int height;
        public int selected_index;
        private transient MutableLiveData<TopTabProperties> properties;
        private transient MutableLiveData<Integer> selectedIndex;

        public synchronized MutableLiveData<TopTabProperties> getTopTabPropertiesLiveData() {
            if (properties == null) {
                properties = new MutableLiveData<>(new TopTabProperties(true, height));
            }
            return properties;
        }

        public synchronized MutableLiveData<Integer> getTopTabSelectedIndex() {
            if (selectedIndex == null) {
                selectedIndex = new MutableLiveData<>(selected_index);
            }
            return selectedIndex;
        }
    }

    public static class BottomNavigation extends XPageUnit {
        public int height;
        public int selected_index;
        private transient MutableLiveData<Boolean> visible;
        private transient MutableLiveData<Integer> selectedIndex;

        public synchronized MutableLiveData<Integer> getBottomNavigationSelectedIndex() {
            if (selectedIndex == null) {
                selectedIndex = new MutableLiveData<>(selected_index);
            }
            return selectedIndex;
        }

        /**
         * Selects the page at the index when it is one of the count pages; the answer names the bar,
         * the selected index and whether it changed.
         */
        public JSONObject switchBottomNavigationIndex(Integer index, int count) {
            JSONObject result = new JSONObject();
            result.put("key", key);
            boolean valid = index != null && index >= 0 && index < count;
            if (valid) {
                selected_index = index;
                MutableLiveData<Integer> liveData = getBottomNavigationSelectedIndex();
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    liveData.setValue(index);
                } else {
                    liveData.postValue(index);
                }
            }
            result.put("selected_index", selected_index);
            result.put("switched", valid);
            return result;
        }

        public synchronized MutableLiveData<Boolean> getBottomNavigationVisibleLiveData() {
            if (visible == null) {
                visible = new MutableLiveData<>(true);
            }
            return visible;
        }

        /** Shows or hides the bar; the answer names the bar and its new state. */
        public JSONObject setBottomNavigationVisible(boolean show) {
            MutableLiveData<Boolean> liveData = getBottomNavigationVisibleLiveData();
            if (Looper.myLooper() == Looper.getMainLooper()) {
                liveData.setValue(show);
            } else {
                liveData.postValue(show);
            }
            JSONObject result = new JSONObject();
            result.put("key", key);
            result.put("visible", show);
            return result;
        }
    }

    /** One page of the bottom navigation: optional top tabs and the frames they switch between. */
    public static class XPage extends XPageUnit {
        public TopTabs top_tabs;
        public List<XPageUnit> frames;

        public String getPageKey() {
            return key;
        }

        /** The frame with the key; null when there is none. */
        public XPageUnit getXPageUnit(String unitKey) {
            if (frames == null || unitKey == null) {
                return null;
            }
            for (XPageUnit unit : frames) {
                if (unitKey.equals(unit.key)) {
                    return unit;
                }
            }
            return null;
        }
    }

    /** The page manifest. */
    public static class XPageData {
        public String background_color;
        public BottomNavigation bottom_navigation;
        public List<XPage> pages;
        public List<String> query_params_pass_keys;
        public List<String> query_params_pass_ignore_keys;
        public boolean enablePagePrefetch;
        private transient Map<String, String> basePageMetaData;

        /** The meta data every part of the page gets: the address the page was opened with. */
        public void buildBasePageMetaData(String url) {
            Map<String, String> data = new HashMap<>();
            data.put("XPageUrl", url == null ? "" : url);
            basePageMetaData = data;
        }

        public Map<String, String> getBasePageMetaData() {
            return basePageMetaData == null ? new HashMap<>() : basePageMetaData;
        }
    }

    /** Where page web views are prepared and loaded, one after another, on the main thread. */
    public static class WebViewHandler extends Handler {
        private volatile boolean paused;
        private volatile boolean destroyed;

        public WebViewHandler() {
            super(Looper.getMainLooper());
        }

        /** Ready to take page work again. */
        public void prepareWebView() {
            paused = false;
        }

        public void pause() {
            paused = true;
        }

        public void destroy() {
            destroyed = true;
            removeCallbacksAndMessages(null);
        }

        public boolean isPaused() {
            return paused;
        }

        public boolean isDestroyed() {
            return destroyed;
        }
    }

    private XPageData xPageData;
    private WebViewHandler webViewHandler;

    public XPageData getXPageData() {
        return xPageData;
    }

    public void setXPageData(XPageData data) {
        this.xPageData = data;
    }

    public BottomNavigation getBottomNavigation() {
        return xPageData == null ? null : xPageData.bottom_navigation;
    }

    public XPage getPage(String pageKey) {
        if (xPageData == null || xPageData.pages == null || pageKey == null) {
            return null;
        }
        for (XPage page : xPageData.pages) {
            if (pageKey.equals(page.key)) {
                return page;
            }
        }
        return null;
    }

    public TopTabs getTopTabs(String pageKey) {
        XPage page = getPage(pageKey);
        return page == null ? null : page.top_tabs;
    }

    /** Shows or hides a page's top tabs at the given height; null when the page has none. */
    public TopTabs updateTopTabs(String pageKey, Boolean visible, Integer height) {
        TopTabs topTabs = getTopTabs(pageKey);
        if (topTabs == null) {
            return null;
        }
        if (height != null) {
            topTabs.height = height;
        }
        topTabs.getTopTabPropertiesLiveData().postValue(new TopTabProperties(visible, height));
        return topTabs;
    }

    /** Selects a frame of a page's top tabs; null when the page has no such frame. */
    public XPage switchTopTabsIndex(String pageKey, Integer index) {
        XPage page = getPage(pageKey);
        if (page == null || page.top_tabs == null || index == null || page.frames == null
                || index < 0 || index >= page.frames.size()) {
            return null;
        }
        page.top_tabs.selected_index = index;
        page.top_tabs.getTopTabSelectedIndex().postValue(index);
        return page;
    }

    public synchronized boolean isWebViewHandlerValid() {
        return webViewHandler != null && !webViewHandler.isDestroyed();
    }

    public synchronized WebViewHandler getWebViewHandler() {
        if (webViewHandler == null || webViewHandler.isDestroyed()) {
            webViewHandler = new WebViewHandler();
        }
        return webViewHandler;
    }

    @Override
    protected void onCleared() {
        if (webViewHandler != null) {
            webViewHandler.destroy();
        }
    }
}
