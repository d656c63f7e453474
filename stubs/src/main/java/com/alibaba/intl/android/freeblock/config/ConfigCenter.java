// Stand-in for the FreeBlock dynamic-card SDK's configuration: this build configures no image
// loader, so none is handed out.
package com.alibaba.intl.android.freeblock.config;

import com.alibaba.intl.android.freeblock.imageloader.IFbImageLoader;

public class ConfigCenter {

    private static final ConfigCenter INSTANCE = new ConfigCenter();

    private IFbImageLoader imageLoader;

    public static ConfigCenter getInstance() {
        return INSTANCE;
    }

    /** The configured image loader; null when none is configured. */
    public IFbImageLoader getImageLoader() {
        return imageLoader;
    }
}
