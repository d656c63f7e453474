// Stand-in for WindVane's bridge dispatcher (android.taobao.windvane.jsbridge.WVJsBridge): finds the
// registered plugin for "object.method" calls of one web view and runs it.
package android.taobao.windvane.jsbridge;

import android.content.Intent;
import android.taobao.windvane.webview.IWVWebView;
import java.util.HashMap;
import java.util.Map;

public class WVJsBridge {
    private static final WVJsBridge INSTANCE = new WVJsBridge();
    private volatile boolean enabled = true;

    public static WVJsBridge getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Plugins of one web view, made on first call and kept until the page goes. */
    public static class PluginSet {
        private final Map<String, WVApiPlugin> plugins = new HashMap<>();

        synchronized WVApiPlugin get(IWVWebView webView, String name) {
            WVApiPlugin plugin = plugins.get(name);
            if (plugin == null) {
                Class<? extends WVApiPlugin> clazz = WVPluginManager.getPluginClass(name);
                if (clazz == null) {
                    return null;
                }
                try {
                    plugin = clazz.getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    return null;
                }
                plugin.initialize(webView._getContext(), webView);
                plugins.put(name, plugin);
            }
            return plugin;
        }

        public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
            for (WVApiPlugin plugin : plugins.values()) {
                plugin.onActivityResult(requestCode, resultCode, data);
            }
        }

        public synchronized void onDestroy() {
            for (WVApiPlugin plugin : plugins.values()) {
                plugin.onDestroy();
            }
            plugins.clear();
        }
    }

    public void callMethod(IWVWebView webView, PluginSet plugins, String objectName, String methodName,
                           String params, String callbackId) {
        WVCallBackContext callback = new WVCallBackContext(webView, callbackId, objectName, methodName);
        if (!enabled) {
            callback.error(new WVResult(WVResult.FAIL));
            return;
        }
        WVApiPlugin plugin = plugins.get(webView, objectName);
        if (plugin == null || !plugin.execute(methodName, params, callback)) {
            callback.error(new WVResult(WVResult.NO_HANDLER));
        }
    }
}
