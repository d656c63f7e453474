/*
 * Registers the Mtop WV plugin, then the stat plugin, in one static call.
 */
package unnamed;

import com.taobao.mtop.statplugin.MtopStatPlugin;
import com.taobao.mtop.wvplugin.MtopWVPlugin;

public class MtopPlugins {
    public static void registerPlugins() {
        MtopWVPlugin.register();
        MtopStatPlugin.register();
    }
}
