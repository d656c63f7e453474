/*
 * Gathers static helpers for the traffic code: classifying how an activity was launched, pulling
 * its landing URL and attribution src, reading device identifiers, and parsing deep-link query
 * values. createLaunchContext ties these together by testing for a link activity first, then a
 * push activity, then reading the URL and storing the parsed src through AttrSrcStore. The
 * advertising ID is read by reflection through invokeStaticMethod and invokeInstanceMethod, which
 * share invokeMethod.
 */
package com.alibaba.intl.android.tc.util;

import android.alibaba.support.lifecycle.ActivityTraceHelper;
import android.alibaba.track.base.BusinessTrackInterface;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.tc.attribution.AttrSrcStore;
import com.alibaba.intl.android.tc.flowin.TcLaunchContext;
import com.alibaba.intl.android.tc.link.AppLinksActivity;
import com.alibaba.intl.android.tc.link.handler.AppLinksHandler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.ref.Reference;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

public class TcUtil {

    /**
     * src query key.
     */
    private static final String PARAM_SRC = "src";

    private static final String PARAM_SCHEMA = "schema";

    private static final Pattern ANDROID_ID_PATTERN = Pattern.compile("^[0-9a-f]{16}$");

    /**
     * Compares Build.BRAND case-insensitively with two brand names; a null brand matches neither
     * and yields false.
     */
    public static boolean isHuaweiDevice() {
        String manufacturer = Build.BRAND;
        if ("huawei".equalsIgnoreCase(manufacturer)
                || "honor".equalsIgnoreCase(manufacturer)) {
            return true;
        }
        return false;
    }

    /**
     * Create deep link launch context.
     */
    public static TcLaunchContext createLaunchContext(Activity activity) {
        // A link activity is checked before push, so an activity that satisfied both would be
        // reported as LINK; anything else yields null and stores no src.
        if (isFromLink(activity)) {
            TcLaunchContext launchContext = new TcLaunchContext();

            launchContext.flowType = "LINK";

            String linkUrl = getLinkUrl(activity);
            launchContext.flowInUrl = linkUrl;

            // Only link launches get a channel; push contexts leave it unset.
            launchContext.channel = AppLinksHandler.getInstance().getChannelName(linkUrl);
            // at the same time, save attribute src
            final String src = parseSrcFromUrl(linkUrl);
            // Saved even when empty: a link with no src query stores an empty string, since
            // parseSrcFromUrl returns empty rather than null.
            AttrSrcStore.saveLinkSrc(src);
            return launchContext;
        } else if (isFromPush(activity)) {
            TcLaunchContext launchContext = new TcLaunchContext();

            launchContext.flowType = "PUSH";

            final String flowInUrl = getPushLandingUrl(activity);
            launchContext.flowInUrl = flowInUrl;
            // at the same time, save attribute src
            AttrSrcStore.saveLinkSrc(parseSrcFromUrl(flowInUrl));
            return launchContext;
        }

        // neither from link nor push, return null.
        return null;
    }

    public static boolean isFromPush(Activity activity) {
        // A null activity or component means not a push; a match only needs the short class name
        // to contain one of the three push names, so a name like .push.ThirdNotifyClickedActivity
        // matches.
        if (activity == null || activity.getComponentName() == null) {
            return false;
        }

        String activityShortClassName = activity.getComponentName().getShortClassName();
        return activityShortClassName.contains(TcConstants.NOTIFICATION_DISPATCHER_ACTIVITY_NAME)
                || activityShortClassName.contains(TcConstants.THIRD_PUSH_ACTIVITY_NAME)
                || activityShortClassName.contains(TcConstants.XIAOMI_PUSH_ACTIVITY_NAME);
    }

    public static boolean isFromLink(Activity activity) {
        return activity instanceof AppLinksActivity;
    }

    public static String getLinkUrl(Activity activity) {
        // Returns null when there is no activity or intent, but an empty string when the intent
        // simply has no data, so callers can tell the two apart.
        if (activity == null || activity.getIntent() == null) {
            return null;
        }

        Uri uri = activity.getIntent().getData();
        return uri != null ? uri.toString() : "";
    }

    public static String getPushLandingUrl(Activity activity) {
        if (activity == null || activity.getIntent() == null || activity.getComponentName() == null) {
            return null;
        }

        String activityShortClassName = activity.getComponentName().getShortClassName();
        Intent intent = activity.getIntent();
        // The dispatcher activity carries its URL in extras, preferring the short-link extra over
        // _extra_url and giving an empty string when neither exists; the other push activities
        // fall back to the intent data.
        if (activityShortClassName.contains(TcConstants.NOTIFICATION_DISPATCHER_ACTIVITY_NAME)) {
            if (intent.hasExtra("intent_extra_short_link_wrap_intent")) {
                return intent.getStringExtra("intent_extra_short_link_wrap_intent");
            } else if (intent.hasExtra("_extra_url")) {
                return intent.getStringExtra("_extra_url");
            }
            return "";
        } else {
            return getLinkUrl(activity);
        }
    }

    public static String getUtStep() {
        // Any failure, or a missing tracking instance, yields an empty step instead of
        // propagating.
        try {
            BusinessTrackInterface trackInterface = BusinessTrackInterface.getInstance();
            return trackInterface != null ? String.valueOf(trackInterface.getPageStep()) : "";
        } catch (Exception exception) {
            // do nothing
        }
        return "";
    }

    public static String getCurrentPage() {
        // The top activity is held through a Reference, so it may already be cleared; both that
        // case and a missing reference give an empty page name.
        Reference<Activity> activityReference = ActivityTraceHelper.getInstance().getTopActivity();
        Activity topActivity = activityReference == null ? null : activityReference.get();
        return topActivity == null ? "" : topActivity.getClass().getSimpleName();
    }

    public static boolean isGooglePlayDevice() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int isGooglePlayServicesAvailable = googleApiAvailability.isGooglePlayServicesAvailable(SourcingBase.getInstance().getApplicationContext());
        // Only SUCCESS counts; results such as a required update or disabled services make this
        // return false.
        boolean isGoogleLabel = isGooglePlayServicesAvailable == ConnectionResult.SUCCESS;
        return isGoogleLabel;
    }

    /**
     * Get Android ID as an alternative to AdvertisingId
     *
     * @return the Android ID, or null if it is missing or invalid.
     */
    @Nullable
    public static String getAndroidId(@NonNull Context context) {
        // Accepts only exactly sixteen lowercase hex characters, so an uppercase or
        // fifteen-character value is dropped, and then rejects two fixed values; every rejected
        // case returns null.
        String androidId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );

        // Filter out empty, malformed and known bogus ANDROID_ID values.
        if (TextUtils.isEmpty(androidId)) {
            androidId = null;
        } else if (!ANDROID_ID_PATTERN.matcher(androidId).matches()) {
            androidId = null;
        } else if ("9774d56d682e549c".equals(androidId) || "0000000000000000".equals(androidId)) {
            androidId = null;
        }

        return androidId;
    }

    private static Object getAdvertisingInfoObject(Context context) throws Exception{
        // The advertising client class is looked up by name at run time, so Class.forName throws
        // when the library is absent and the caller's catch handles it.
        return invokeStaticMethod("com.google.android.gms.ads.identifier.AdvertisingIdClient",
                "getAdvertisingIdInfo",
                new Class[]{Context.class},
                context);
    }

    public static String getGooglePlayAdId(Context context) {
        String gaid = null;
        // Any Throwable, including a missing class or method, leaves the result null; the
        // advertising ID library blocks and refuses the main thread, so call this from a
        // background thread.
        try {
            Object advertisingInfo = getAdvertisingInfoObject(context);
            gaid = (String) invokeInstanceMethod(advertisingInfo, "getId", null);
        } catch (Throwable e) {
            // no-op
        }
        return gaid;
    }

    public static Object invokeInstanceMethod(Object instance, String methodName, Class[] paramTypes, Object... args)
            throws Exception {
        // Resolves the method on the instance's runtime class, so a null instance throws
        // NullPointerException before any lookup.
        Class c = instance.getClass();
        return invokeMethod(c, methodName, instance, paramTypes, args);
    }

    public static Object invokeStaticMethod(String className, String methodName, Class[] paramTypes, Object... args)
            throws Exception {
        Class c = Class.forName(className);
        return invokeMethod(c, methodName, null, paramTypes, args);
    }

    public static Object invokeMethod(Class c, String methodName, Object instance, Class[] paramTypes, Object... args)
            throws Exception {
        // getMethod finds public methods only, including inherited ones, and needs the exact
        // parameter types; a null paramTypes array means no parameters, and a null instance makes
        // invoke treat the method as static.
        Method method = c.getMethod(methodName, paramTypes);
        if (method == null) {
            return null;
        }

        return method.invoke(instance, args);
    }

    /**
     * Parse src code from url query if exist.
     * Falls back to the 'schema' query param.
     *
     * @param url The url.
     * @return Src ? src : emptyString.
     */
    public static String parseSrcFromUrl(String url) {
        // Null or empty URLs short-circuit to an empty string; the result is never null.
        if (TextUtils.isEmpty(url)) return "";
        try {
            Uri uri = Uri.parse(url);
            // try to get the src query param from uri.
            String src = uri.getQueryParameter(PARAM_SRC);
            if (!TextUtils.isEmpty(src)) {
                return src;
            }
            // if not find in the first level query param,
            // parse the second level query param inside 'schema'
            String schema = uri.getQueryParameter(PARAM_SCHEMA);
            if (!TextUtils.isEmpty(schema)) {
                // src in schema query param.
                Uri srcSchemaUri = Uri.parse(schema);
                src = srcSchemaUri.getQueryParameter(PARAM_SRC);
                if (!TextUtils.isEmpty(src)) {
                    return src;
                }
            }
        } catch (Throwable ignore) {
        }
        return "";
    }

    public static String splitString(String string, int start) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        return string.substring(start);
    }

    public static String splitString(String string, int start, int end) {
        // A start greater than end gives an empty string instead of throwing; for abcdef with 1
        // and 3 the result is bc, while an end past the length still throws.
        if (TextUtils.isEmpty(string) || start > end) {
            return "";
        }

        return string.substring(start, end);
    }

    @Nullable
    public static String parseRawLinkQuery(final String deeplink) {
        // Returns the value of the query parameter still percent-encoded, first from the link
        // itself and then from the decoded schema parameter; the result is null when neither has
        // one or parsing fails.
        if (TextUtils.isEmpty(deeplink)) {
            return null;
        }

        try {
            final Uri uri = Uri.parse(deeplink);

            final String rawQuery = rawQueryValue(uri, "query");
            if (!TextUtils.isEmpty(rawQuery)) {
                return rawQuery;
            }

            final String schema = uri.getQueryParameter("schema");
            if (TextUtils.isEmpty(schema)) {
                return null;
            }

            final Uri schemaUri = Uri.parse(schema);
            return rawQueryValue(schemaUri, "query");
        } catch (Throwable unused) {
            return null;
        }
    }

    @Nullable
    private static String rawQueryValue(final Uri uri, final String targetKey) {
        // The encoded query is split by hand so the returned value is not decoded: for query=a%3Db
        // the result is a%3Db, not a=b.
        final String query = uri.getEncodedQuery();
        if (TextUtils.isEmpty(query)) {
            return null;
        }

        final String[] pairs = query.split("&", -1);
        for (final String pair : pairs) {
            final int separator = pair.indexOf('=');
            // A pair with no '=' or with an empty key, such as =x, is skipped.
            if (separator <= 0) {
                continue;
            }

            // Only the first '=' splits, so query=a=b returns a=b; an empty value like query= is
            // passed over and the scan continues.
            if (pair.substring(0, separator).equals(targetKey)
                    && separator + 1 < pair.length()) {
                return pair.substring(separator + 1);
            }
        }

        return null;
    }

    public static Uri getReferrer(Activity mActivity) {

        if (mActivity == null) {
            return null;
        }

        try {
            // Activity.getReferrer is called first; when the platform lacks it, NoSuchMethodError
            // switches to the launch intent's referrer extras.
            try {
                return mActivity.getReferrer();
            } catch (NoSuchMethodError noSuchMethodError) {
                // fall back to the referrer extras of the launch intent
                Intent intent = mActivity.getIntent();
                if (intent != null) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        // EXTRA_REFERRER is tried as a Uri first, then EXTRA_REFERRER_NAME as a
                        // string; a non-Uri value in EXTRA_REFERRER makes the cast throw, which
                        // the outer catch turns into null.
                        Uri ret = bundle.get(Intent.EXTRA_REFERRER) != null ? (Uri) bundle.get(Intent.EXTRA_REFERRER) : null;
                        if (ret != null) {
                            return ret;
                        }
                        String referrer = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
                        if (referrer != null) {
                            try {
                                return Uri.parse(referrer);
                            } catch (ParseException e) {
                                // do nothing
                                return null;
                            }
                        }
                    }
                }
                return null;
            }
        } catch (Exception e) {
            // do nothing
            return null;
        }
    }
}
