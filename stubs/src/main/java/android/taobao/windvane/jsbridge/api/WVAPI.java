// Stand-in for WindVane's built-in API registration (android.taobao.windvane.jsbridge.api.WVAPI).
// The engine's own built-in plugins don't exist here: setup registers the two this stand-in has.
package android.taobao.windvane.jsbridge.api;

import android.taobao.windvane.jsbridge.WVPluginManager;

public class WVAPI {
    public static void setup() {
        WVPluginManager.registerPlugin("WVCamera", WVCamera.class);
        WVPluginManager.registerPlugin("WVDevelopTool", WVDevelopTool.class);
    }
}
