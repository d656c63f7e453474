package com.alibaba.intl.android.apps.poseidon.app.router.transform.entry;

import android.net.Uri;
import android.nirvana.core.bus.route.transform.IUrlTransform;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The site's home page (with or without a query) opens the app's home.
 */
public class HomeTransform implements IUrlTransform {

    private static final Pattern PATTERN = Pattern.compile("^https?://(?:m|www)\\.alibaba\\.com/?(\\?.*)?$");

    @Override
    public String transform(String rawUrl, Uri referer) {
        Matcher matcher = PATTERN.matcher(rawUrl);
        return matcher.matches() ? matcher.replaceFirst("enalibaba://home$1") : null;
    }
}
