/*
 * Registers the WVDevelopTool plugin under that name at most once; the synchronized method and
 * static flag stop repeat registration across threads.
 */
package unnamed;

import android.taobao.windvane.jsbridge.WVPluginManager;
import android.taobao.windvane.jsbridge.api.WVDevelopTool;

public class DevelopToolRegistrar {

    public static boolean registered = false;

    /**
     * 只注册一次 {@link WVDevelopTool} 插件.
     */
    public static synchronized void registerDevelopTool() {
        if (!registered) {
            WVPluginManager.registerPlugin("WVDevelopTool", WVDevelopTool.class);
            registered = true;
        }
    }
}
