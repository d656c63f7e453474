/*
 * Sends the Android back key either to the host or to JavaScript in a visible poplayer web view.
 * doInterceptBackPressed falls back to doHostReallyBackPressed when hooking is off, the context is
 * not an Activity, no such web view is found, the page's back-control script does not answer
 * "true", or anything throws.
 */
package com.alibaba.intl.android.container.base;

import android.app.Activity;
import android.content.Context;
import android.taobao.windvane.webview.IWVWebView;
import android.webkit.ValueCallback;

public interface IContainerNavigatorBase {
    /**
     * 拦截后退键相关的信息，包含了点击物理back键后计算是交给javaScript还是交给HOST执行
     */
    default void doInterceptBackPressed(final Context context){
        try {
            boolean isHookingNativeBackKey = getEnableHookNativeBack(context);
            Activity activity = null;
            if (context instanceof Activity) {
                activity = (Activity)context;
            }

            if (!isHookingNativeBackKey || activity == null) {
                this.doHostReallyBackPressed();
                return;
            }
            IWVWebView iwvWebView = WebViewFinder.findVisiblePoplayerWebView(activity.getWindow().getDecorView());
            if (iwvWebView == null) {
                this.doHostReallyBackPressed();
                return;
            }

            // The script result arrives asynchronously as a string. Only "true", in any letter
            // case, hands the press to the page through wvBackClickEvent, and the host then does
            // not go back.
            iwvWebView.evaluateJavascript("window._windvane_backControl();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if ("true".equalsIgnoreCase(value)) {
                        iwvWebView.fireEvent("wvBackClickEvent", null);
                        return;
                    }
                    doHostReallyBackPressed();
                }
            });

        } catch (Exception e) {
            this.doHostReallyBackPressed();
        }
    }

    /**
     * The host's own back action, used on every fallback path.
     */
    public void doHostReallyBackPressed();

    /**
     * 设定是否 hook 安卓返回按键事件
     * @param enableHookNativeBack
     */
    public void setEnableHookNativeBack(Context context, boolean enableHookNativeBack);

    /**
     * 获取是否 hook 安卓返回按键事件
     */
    default boolean getEnableHookNativeBack(Context context) {
        // Hooking is off unless an implementer overrides this, so by default every back press goes
        // straight to the host.
        return false;
    }

}
