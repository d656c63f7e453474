/*
 * A single shared instance rewrites urls for S_ALICDN_COM itself. Host and extension are kept, and
 * a "q" command is added for a positive quality. Of the strategies shown, it is the only one that
 * overrides isCDNSupportAVIF.
 */
package com.alibaba.intl.android.picture.cdn.strategy;

import com.alibaba.intl.android.picture.cdn.resize.ImageResizeStrategy;
import com.alibaba.intl.android.picture.cdn.resize.OssImageResizeStrategy;

/**
 * The unified image CDN host: serves the standard sizes, "q" quality and AVIF.
 */
public class SAlicdnImageStrategy extends AbstractImageStrategy {

    private static final SAlicdnImageStrategy sInstance = new SAlicdnImageStrategy();
    private final ImageResizeStrategy mResizeStrategy = new OssImageResizeStrategy();

    public static SAlicdnImageStrategy getInstance() {
        return sInstance;
    }

    public static boolean isSupportSiteHost(String host) {
        // The constant is on the left, so a null host yields false instead of throwing.
        return S_ALICDN_COM.equalsIgnoreCase(host);
    }

    @Override
    public String transformHost(String originHost) {
        return originHost;
    }

    @Override
    public String getQCommand(int q) {
        // For example, q 75 gives "q75"; 0, the value when not on mobile data, gives null.
        return q > 0 ? "q" + q : null;
    }

    @Override
    public String getResizeExtension(String host, String extension) {
        return extension;
    }

    @Override
    public boolean isCDNSupportAVIF() {
        return true;
    }

    @Override
    public ImageResizeStrategy getImageResizeStrategy() {
        return mResizeStrategy;
    }
}
