// Stand-in for WindVane's plugin registry (android.taobao.windvane.jsbridge.WVPluginManager).
package android.taobao.windvane.jsbridge;

import java.util.HashMap;
import java.util.Map;

public class WVPluginManager {
    private static final Map<String, Class<? extends WVApiPlugin>> PLUGINS = new HashMap<>();

    public static synchronized void registerPlugin(String name, Class<? extends WVApiPlugin> clazz) {
        registerPlugin(name, clazz, true);
    }

    /** @param global kept for the caller's form; every plugin here is visible to all pages */
    public static synchronized void registerPlugin(String name, Class<? extends WVApiPlugin> clazz, boolean global) {
        if (name != null && clazz != null) {
            PLUGINS.put(name, clazz);
        }
    }

    public static synchronized void unregisterPlugin(String name) {
        PLUGINS.remove(name);
    }

    public static synchronized Class<? extends WVApiPlugin> getPluginClass(String name) {
        return PLUGINS.get(name);
    }
}
