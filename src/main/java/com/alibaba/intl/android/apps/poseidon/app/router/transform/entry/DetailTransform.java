package com.alibaba.intl.android.apps.poseidon.app.router.transform.entry;

import android.net.Uri;
import android.nirvana.core.bus.route.transform.IUrlTransform;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A product page of the site (.../product/...<id>.html or .../product-detail/..._<id>.html) opens the app's product detail of that id.
 */
public class DetailTransform implements IUrlTransform {

    private static final Pattern PATTERN = Pattern.compile("^https?://(?:[a-z0-9-]+\\.)*alibaba\\.com/product(?:-detail)?/(?:[^?#]*?[_/-])?(\\d+)\\.html.*$");

    @Override
    public String transform(String rawUrl, Uri referer) {
        Matcher matcher = PATTERN.matcher(rawUrl);
        return matcher.matches() ? matcher.replaceFirst("enalibaba://productDetail?id=$1") : null;
    }
}
