package com.alibaba.intl.android.container;

import android.app.Application;
import android.taobao.windvane.jsbridge.WVPluginManager;

import com.alibaba.intl.android.container.init.ContainerModuleBridge;
import com.alibaba.intl.android.container.init.ContainerModules;
import com.alibaba.intl.android.container.modules.NetworkModulePlugin;
import com.alibaba.intl.android.container.modules.UserTrackModulePlugin;

/**
 * Opens the container modules (see ContainerModules) to web pages through the JS bridge, with the
 * container's own modules (this package's modules/): the app's startup task registers only its own
 * modules after calling this.
 */
public class ContainerInit {

    public static void init(Application application) {
        WVPluginManager.registerPlugin(ContainerModuleBridge.PLUGIN_NAME, ContainerModuleBridge.class);
        ContainerModules.registerModules("network", NetworkModulePlugin.class);
        ContainerModules.registerModules("userTrack", UserTrackModulePlugin.class);
    }
}
