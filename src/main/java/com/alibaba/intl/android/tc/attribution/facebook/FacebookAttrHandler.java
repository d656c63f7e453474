/*
 * Attribution handler that asks the Facebook SDK for a deferred app link and turns it into a
 * restored jump. attribute() records the start time and starts the fetch, and the SDK callback
 * passes the result to handleAppLinkData. Only a link with a target URI goes further: the handler
 * records the end time, sets the Facebook preference flag, and stores a paid-ad cookie built from
 * the URI's query parameters. Only after these steps does it hand the URI and the link's argument
 * bundle to RestoreJumper, so the flag and cookie are already written when the jump runs.
 */
package com.alibaba.intl.android.tc.attribution.facebook;

import android.app.Application;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.tc.attribution.AttributionHandler;
import com.alibaba.intl.android.tc.attribution.RestoreJumper;
import com.alibaba.intl.android.tc.cookie.PaidAdCookie;
import com.alibaba.intl.android.tc.util.TcAttributionRecord;
import com.facebook.applinks.AppLinkData;

import java.util.HashMap;
import java.util.Map;

import unnamed.PreferenceHelper;

public class FacebookAttrHandler extends AttributionHandler {



    public static final String RESULT_PRODUCT_ID       = "productId";

    public static final String RESULT_CATEGORY_ID      = "categoryId";

    public static final String RESULT_CATEGORY_NAME    = "categoryName";

    public static final String RESULT_CHANNEL          = "channel";

    public static final String CHANNEL_FACEBOOK        = "Facebook";

    public static final String RESULT_KEYWORD          = "keyword";

    public static final String RESULT_ACTIVATE_TIMESTAMP = "activateTimestamp";

    public static final String URI_PRODUCT_ID          = "product_id";

    /**
     * Returns the stored activate timestamp, or the current time in milliseconds if none is
     * stored. The fallback is not written back, so each call without a stored value gives a new,
     * later time.
     */
    private String getInstallTimeStamp() {
        String installTime  = PreferenceHelper.getString(SourcingBase.getInstance().getApplicationContext(), RESULT_ACTIVATE_TIMESTAMP);
        if (TextUtils.isEmpty(installTime)) {
            installTime = String.valueOf(System.currentTimeMillis());
        }
        return installTime;
    }

    /**
     * A null link or a link without a target URI does nothing, so no end time is recorded and no
     * cookie or flag is written.
     */
    private void handleAppLinkData(AppLinkData appLinkData) {
        if (appLinkData != null) {
            Uri uri = appLinkData.getTargetUri();
            if (uri != null) {
                TcAttributionRecord.getInstance().recordAttributeEndTime("FACEBOOK_TC");
                savePpcFromFacebook();
                saveFacebookInstallCookie(uri);
                RestoreJumper.jump("FACEBOOK_TC" , String.valueOf(uri), appLinkData.getArgumentBundle());
            }
        }
    }

    private void saveFacebookInstallCookie(Uri uri) {
        if (uri == null) {
            return;
        }

        try {
            Map<String, String> result  = new HashMap<>();
            // Missing query parameters go into the map as null values. The product id is read from
            // "product_id" but stored under "productId", for example "?product_id=123" gives
            // productId=123.
            result.put(RESULT_CATEGORY_ID, uri.getQueryParameter(RESULT_CATEGORY_ID));
            result.put(RESULT_CATEGORY_NAME, uri.getQueryParameter(RESULT_CATEGORY_NAME));
            result.put(RESULT_PRODUCT_ID, uri.getQueryParameter(URI_PRODUCT_ID));
            result.put(RESULT_KEYWORD, uri.getQueryParameter(RESULT_KEYWORD));
            result.put(RESULT_ACTIVATE_TIMESTAMP, getInstallTimeStamp());
            result.put(RESULT_CHANNEL, CHANNEL_FACEBOOK);
            // Any exception while building or adding the cookie is swallowed, so the jump below
            // still runs without a cookie.
            PaidAdCookie.addCookie(CHANNEL_FACEBOOK, result);
        } catch (Exception e) {
            // ignore
        }
    }
    private void savePpcFromFacebook() {
        Application mContext = SourcingBase.getInstance().getApplicationContext();
        PreferenceHelper.putBoolean(mContext, "ppc_from_facebook", true);
    }

    @Override
    public void attribute() {
        TcAttributionRecord.getInstance().recordAttributeStartTime("FACEBOOK_TC");
        // The result arrives through the callback, not as a return value, so attribute() returns
        // before any link is handled.
        AppLinkData.fetchDeferredAppLinkData(SourcingBase.getInstance().getApplicationContext(), appLinkData -> {
            handleAppLinkData(appLinkData);
        });
    }

}
