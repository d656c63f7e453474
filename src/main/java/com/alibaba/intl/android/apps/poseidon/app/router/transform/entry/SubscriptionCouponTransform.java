/*
 * Turns a link on any alibaba.com host whose path has a segment starting coupon/subscribe into the
 * app's coupon-subscription route, carrying the query over; other links give null.
 */
package com.alibaba.intl.android.apps.poseidon.app.router.transform.entry;

import android.net.Uri;
import android.nirvana.core.bus.route.transform.IUrlTransform;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The site's coupon-subscription page opens the app's coupon subscription with the same query.
 */
public class SubscriptionCouponTransform implements IUrlTransform {

    private static final Pattern PATTERN = Pattern.compile("^https?://(?:[a-z0-9-]+\\.)*alibaba\\.com/(?:[^?#]*/)?coupon/subscribe[^?#]*(\\?.*)?$");

    @Override
    public String transform(String rawUrl, Uri referer) {
        Matcher matcher = PATTERN.matcher(rawUrl);
        return matcher.matches() ? matcher.replaceFirst("enalibaba://subscribeCoupon$1") : null;
    }
}
