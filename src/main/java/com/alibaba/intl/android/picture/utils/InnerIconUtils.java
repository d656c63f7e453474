package com.alibaba.intl.android.picture.utils;

import com.alibaba.intl.android.picture.ImageLoaderRuntime;

import java.io.IOException;
import java.io.InputStream;

/**
 * Serves the country flag icons bundled in the app's assets (folder "flags") instead of their CDN urls.
 */
public class InnerIconUtils {

    private static final String[] FLAG_URL_PREFIXES = {
        "https://u.alicdn.com/mobile/g/common/flags/1.0.0/assets/",
        "https://s.alicdn.com/@icon/flag/assets/"
    };
    private static final String ASSET_DIR = "flags/";
    private static final String ASSET_SCHEME = "asset://";

    /** The bundled icon's "asset://" url, else url itself. */
    public static String getInnerIconAsset(String url) {
        return getInnerIconAsset(url, true);
    }

    /** The bundled icon's "asset://" url; when there is none, url if returnOriginUrl, else null. */
    public static String getInnerIconAsset(String url, boolean returnOriginUrl) {
        String fallback = returnOriginUrl ? url : null;
        if (url == null) {
            return fallback;
        }
        for (String prefix : FLAG_URL_PREFIXES) {
            if (url.startsWith(prefix)) {
                String fileName = url.substring(prefix.length());
                int query = fileName.indexOf('?');
                if (query >= 0) {
                    fileName = fileName.substring(0, query);
                }
                String assetPath = ASSET_DIR + fileName;
                return hasAsset(assetPath) ? ASSET_SCHEME + assetPath : fallback;
            }
        }
        return fallback;
    }

    private static boolean hasAsset(String assetPath) {
        if (ImageLoaderRuntime.getApplication() == null) {
            return false;
        }
        try (InputStream ignored = ImageLoaderRuntime.getApplication().getAssets().open(assetPath)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
