package com.alibaba.intl.android.picture.cdn;

import android.net.ConnectivityManager;

import com.alibaba.intl.android.picture.cdn.strategy.AbstractImageStrategy;
import com.alibaba.intl.android.picture.track.TrackInfo;

/**
 * Rewrites image urls for the CDN: sized (with lower quality on mobile data), WebP only, or host only.
 */
class ImageCdnHelper {

    /** "q" quality asked for on mobile data; on other connections the CDN's own quality is kept. */
    static final int MOBILE_QUALITY = 75;

    /** networkConnectType is NetworkUtil.getNetworkConnectType's ConnectivityManager type. */
    static String convertUrl(String url, int width, int height, int networkConnectType, TrackInfo trackInfo) {
        ImageStrategyConfig config = new ImageStrategyConfig();
        if (networkConnectType == ConnectivityManager.TYPE_MOBILE) {
            config.q = MOBILE_QUALITY;
        }
        return AbstractImageStrategy.decideUrl(url, width, height, config, trackInfo);
    }

    static String convertUrlToWebpUrl(String url, TrackInfo trackInfo) {
        return AbstractImageStrategy.decideWebpUrl(url, trackInfo);
    }

    static String convertUrlToUnifyHost(String url, TrackInfo trackInfo) {
        return AbstractImageStrategy.convertUrlToUnifyHost(url, trackInfo);
    }
}
