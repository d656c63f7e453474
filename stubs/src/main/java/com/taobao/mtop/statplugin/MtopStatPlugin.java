// Stand-in for mtop's statistics plugin (com.taobao.mtop.statplugin.MtopStatPlugin): there is no
// statistics service here; register only notes that it was asked for.
package com.taobao.mtop.statplugin;

public class MtopStatPlugin {
    private static volatile boolean registered;

    public static void register() {
        registered = true;
    }

    public static boolean isRegistered() {
        return registered;
    }
}
