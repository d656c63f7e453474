package com.alibaba.intl.android.picture;

import android.app.Application;

import com.alibaba.intl.android.picture.loader.ImageLoaderType;

/**
 * Process-wide state of the image library: the application, the engine in use and the HTTP
 * redirect policy.
 */
public class ImageLoaderRuntime {

    /** Phenix is only used once it is available in the process; until then the views load through Glide. */
    public static boolean isPhenixAvailable = false;

    private static Application sApplication;

    /** The application set by the host, else the current process's application. */
    public static Application getApplication() {
        if (sApplication == null) {
            try {
                sApplication = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                return null;
            }
        }
        return sApplication;
    }

    public static ImageLoaderConfigure getConfigure() {
        return ImageLoaderConfigure.getInstance();
    }

    public static ImageLoaderType getImageLoaderType() {
        return isPhenixAvailable ? ImageLoaderType.Phenix : ImageLoaderType.Glide;
    }

    public static boolean getFollowRedirects() {
        return getConfigure().isFollowRedirects();
    }
}
