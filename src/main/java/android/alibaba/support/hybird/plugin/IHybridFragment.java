package android.alibaba.support.hybird.plugin;

import android.alibaba.support.hybird.model.HybridTabInfo;
import android.alibaba.support.hybird.model.HybridTitleBar;
import android.alibaba.support.hybird.model.HybridTitleBarButtonInfo;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.ValueCallback;

import java.util.Map;

/**
 * What a hybrid page's activity asks of the fragment showing the page: load, run JS in it, pass
 * on keys, touches, results and title bar taps, and keep its performance records.
 */
public interface IHybridFragment {

    /** The fragment itself, for hosts that add or remove it. */
    androidx.fragment.app.Fragment getFragment();

    void reload();

    /** The settings of the page's web view; null when there is none. */
    com.alibaba.android.intl.hybrid.models.IHybridWebSettings getSettings();

    /** Whether the fragment reports its page as shown by itself when it starts. */
    void setDefaultAppearEnabled(boolean enabled);

    /** Whether the fragment reports its page as hidden by itself when it stops. */
    void setDefaultDisappearEnabled(boolean enabled);

    /** The page goes away for good: its web view is released. */
    void destroy();

    void replace(String url);

    /**
     * Returns the JS to run for the back tap, or null when the fragment has nothing to do.
     */
    String onBackClickedAction(HybridTitleBar titleBar);

    void evaluateJavascript(String jsMethod, ValueCallback<String> resultCallback);

    void fireGlobalEventCallback(String callback, Map<String, Object> data);

    void fireGlobalEventCallback(HybridTitleBarButtonInfo buttonInfo, Map<String, Object> data);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    boolean onKeyUp(int keyCode, KeyEvent event);

    void dispatchTouchEvent(MotionEvent ev);

    void setPullRefreshEnabled(boolean enabled);

    boolean setTabbarInfo(HybridTabInfo hybridTabInfo);

    Map<String, String> getRecordMap();

    void recordPerformanceValue(Map<String, String> performanceMap);

    void recordPerformanceValue(String key, String value);
}
