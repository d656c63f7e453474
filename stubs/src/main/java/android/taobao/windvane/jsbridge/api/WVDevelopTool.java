// Stand-in for WindVane's developer-tool bridge plugin (android.taobao.windvane.jsbridge.api.WVDevelopTool).
// The web engine's debug switches don't exist here, so it answers no action.
package android.taobao.windvane.jsbridge.api;

import android.taobao.windvane.jsbridge.WVApiPlugin;
import android.taobao.windvane.jsbridge.WVCallBackContext;

public class WVDevelopTool extends WVApiPlugin {
    @Override
    public boolean execute(String action, String params, WVCallBackContext callback) {
        return false;
    }
}
