/*
 * A single shared instance rewrites urls for the host that isSupportSiteHost accepts. Urls keep
 * their host and extension and never get a quality command. Sizes come from this instance's own
 * OssImageResizeStrategy.
 */
package com.alibaba.intl.android.picture.cdn.strategy;

import com.alibaba.intl.android.picture.cdn.resize.ImageResizeStrategy;
import com.alibaba.intl.android.picture.cdn.resize.OssImageResizeStrategy;

/**
 * The photo file server img.alibaba.com: keeps its host, serves the standard sizes, no "q" quality.
 */
public class FSImageStrategy extends AbstractImageStrategy {

    private static final String FS_HOST = "img.alibaba.com";
    private static final FSImageStrategy sInstance = new FSImageStrategy();
    private final ImageResizeStrategy mResizeStrategy = new OssImageResizeStrategy();

    public static FSImageStrategy getInstance() {
        return sInstance;
    }

    /**
     * The match is exact but ignores case. A null host gives false, because equalsIgnoreCase
     * returns false for null.
     */
    public static boolean isSupportSiteHost(String host) {
        return FS_HOST.equalsIgnoreCase(host);
    }

    @Override
    public String transformHost(String originHost) {
        return originHost;
    }

    @Override
    public String getQCommand(int q) {
        // The result is null for any q, including the mobile quality of 75.
        return null;
    }

    @Override
    public String getResizeExtension(String host, String extension) {
        return extension;
    }

    @Override
    public ImageResizeStrategy getImageResizeStrategy() {
        return mResizeStrategy;
    }
}
