/*
 * Turns a link to the site's login or passport host, over http or https, into the app's sign-in
 * route; any other link gives null.
 */
package com.alibaba.intl.android.apps.poseidon.app.router.transform.entry;

import android.net.Uri;
import android.nirvana.core.bus.route.transform.IUrlTransform;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The site's sign-in pages open the app's sign-in.
 */
public class AlibabaLoginTransform implements IUrlTransform {

    private static final Pattern PATTERN = Pattern.compile("^https?://(?:login|passport)\\.alibaba\\.com/.*$");

    @Override
    public String transform(String rawUrl, Uri referer) {
        Matcher matcher = PATTERN.matcher(rawUrl);
        return matcher.matches() ? matcher.replaceFirst("enalibaba://signin") : null;
    }
}
