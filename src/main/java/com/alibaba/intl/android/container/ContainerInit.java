package com.alibaba.intl.android.container;

import android.app.Application;
import android.taobao.windvane.jsbridge.WVPluginManager;

import com.alibaba.intl.android.container.init.ContainerModuleBridge;

/**
 * Opens the container modules (see ContainerModules) to web pages through the JS bridge.
 */
public class ContainerInit {

    public static void init(Application application) {
        WVPluginManager.registerPlugin(ContainerModuleBridge.PLUGIN_NAME, ContainerModuleBridge.class);
    }
}
