/*
 * An eager singleton that exposes the image library's switches through getters; ImageLoaderRuntime
 * reads the redirect switch from here.
 */
package com.alibaba.intl.android.picture;

import com.alibaba.intl.android.picture.ability.ImageAbility;

/**
 * Switches of the image library: the AVIF ability and whether HTTP loads follow redirects.
 */
public class ImageLoaderConfigure {

    private static final ImageLoaderConfigure sInstance = new ImageLoaderConfigure();

    private ImageAbility mImageAbility;
    /**
     * Defaults to true, so HTTP image loads follow redirects; the other switches default to null
     * and false.
     */
    private boolean mFollowRedirects = true;
    private boolean mEnableNetworkProxy;

    public static ImageLoaderConfigure getInstance() {
        return sInstance;
    }

    public ImageAbility getImageAbility() {
        return mImageAbility;
    }

    public boolean isFollowRedirects() {
        return mFollowRedirects;
    }

    public boolean isEnableNetworkProxy() {
        return mEnableNetworkProxy;
    }
}
