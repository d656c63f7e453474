package com.alibaba.intl.android.tc.link.loader;

import com.alibaba.intl.android.tc.base.ILpPreloader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The landing-page preloaders; a URL goes to the first that takes it.
 */
public class PreloaderManager {

    private static final List<ILpPreloader> sPreloaders = new CopyOnWriteArrayList<>();

    public static void addPreloader(ILpPreloader preloader) {
        if (preloader != null && !sPreloaders.contains(preloader)) {
            sPreloaders.add(preloader);
        }
    }

    /**
     * @return true when a preloader took the URL
     */
    public static boolean preload(String url) {
        for (ILpPreloader preloader : sPreloaders) {
            try {
                if (preloader.preload(url)) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }
}
