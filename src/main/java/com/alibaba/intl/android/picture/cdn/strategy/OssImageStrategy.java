/*
 * A single shared instance rewrites urls for the numbered storage hosts. It moves them onto
 * S_ALICDN_COM, keeps their extension and adds a "q" command when a quality is set. Sizes come
 * from its own OssImageResizeStrategy.
 */
package com.alibaba.intl.android.picture.cdn.strategy;

import com.alibaba.intl.android.picture.cdn.resize.ImageResizeStrategy;
import com.alibaba.intl.android.picture.cdn.resize.OssImageResizeStrategy;

import java.util.regex.Pattern;

/**
 * The numbered storage hosts (sc01.alicdn.com, sc02...): their images are served through the unified
 * host s.alicdn.com with the standard sizes.
 */
public class OssImageStrategy extends AbstractImageStrategy {

    /**
     * matches() needs the whole host to fit, and \d+ needs at least one digit. So
     * "sc01.alicdn.com" and "SC2.ALICDN.COM" match, but "sc.alicdn.com" and "img.sc01.alicdn.com"
     * do not.
     */
    private static final Pattern HOST_PATTERN = Pattern.compile("sc\\d+\\.alicdn\\.com", Pattern.CASE_INSENSITIVE);
    private static final OssImageStrategy sInstance = new OssImageStrategy();
    private final ImageResizeStrategy mResizeStrategy = new OssImageResizeStrategy();

    public static OssImageStrategy getInstance() {
        return sInstance;
    }

    public static boolean isSupportSiteHost(String host) {
        // Null is checked first because a Matcher cannot be built on null.
        return host != null && HOST_PATTERN.matcher(host).matches();
    }

    @Override
    public String transformHost(String originHost) {
        // The original host is ignored; every matched host maps to the same one.
        return S_ALICDN_COM;
    }

    @Override
    public String getQCommand(int q) {
        // For example, q 75 gives "q75", while 0 or a negative value gives null.
        return q > 0 ? "q" + q : null;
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
