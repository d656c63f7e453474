/*
 * Matches an incoming link against rules from AppLinksConfigCenter and, on a match, routes the app
 * to a rewritten destination. intercept finds the first applicable rule by regex. It resolves the
 * target path, preferring an A/B experiment bucket over the rule's static path, and fills
 * placeholders from the source pattern. It then asks the router to open the page, choosing a
 * fallback home page and bundle flags based on the language switch and on whether a home page
 * already exists. Finally it records tracking events. Until init has loaded a configuration with
 * rules, intercept returns false.
 */
package com.alibaba.intl.android.tc.interceptor;

import android.alibaba.ab.interfaces.ABTestInterface;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.tc.debug.TcLog;
import com.alibaba.intl.android.tc.interceptor.pojo.AppLinksConfig;
import com.alibaba.intl.android.tc.interceptor.pojo.Destination;
import com.alibaba.intl.android.tc.interceptor.pojo.ExperimentInfo;
import com.alibaba.intl.android.tc.interceptor.pojo.IndexingRule;
import com.alibaba.intl.android.tc.link.util.AppLinksConfigCenter;
import com.alibaba.intl.android.tc.link.util.AppLinksUtil;
import com.alibaba.intl.android.tc.link.util.IndexingTrackUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TcInterceptor {
    private static TcInterceptor sInstance;

    /**
     * Lazily created singleton; synchronized so concurrent first calls share one instance.
     */
    public synchronized static TcInterceptor getInstance() {
        if (sInstance == null) {
            sInstance = new TcInterceptor();
        }
        return sInstance;
    }

    public void init() {
        AppLinksConfigCenter.getInstance().loadConfig();
    }

    /**
     * 拦截uri，并跳转指定目标地址
     *
     * @param context 用于跳转的 Context
     * @param uri 待拦截的链接
     * @return true:拦截并指定跳转 false:未拦截
     */
    public boolean intercept(final Context context, final String uri) {
        TcLog.d("TcInterceptor intercept, " + uri);
        IndexingRule rule = findMatchRule(uri);
        if (rule == null) {
            return false;
        }

        // Each early return leaves navigation to the caller: no matching rule, no destination
        // path, or a placeholder fill that yields nothing.
        final String destinationPath = getDestinationPath(rule.destination);
        if (TextUtils.isEmpty(destinationPath)) {
            return false;
        }
        String target = fillPlaceHolder(destinationPath, uri, rule);
        if (TextUtils.isEmpty(target)) {
            return false;
        }

        String prevScheme = "";
        Bundle startActBundle = null;
        boolean finishSelf = false;
        // When a home page exists the target opens on top of it. Otherwise a home scheme is passed
        // as the previous page and this page is finished. A language switch selects a restarting
        // home; no switch selects the sc-home page flagged as an app link.
        if (AppLinksUtil.switchLanguage(context, uri)) {
            if (AppLinksUtil.isHomeExist()) {
                finishSelf = false;
            } else {
                prevScheme = "enalibaba://home";
                startActBundle = new Bundle();
                startActBundle.putBoolean("restart", true);
                finishSelf = true;
            }
        } else {
            if (AppLinksUtil.isHomeExist()) {
                finishSelf = false;
            } else {
                prevScheme = "enalibaba://sc-home";
                startActBundle = new Bundle();
                startActBundle.putBoolean("isAppLink", true);
                finishSelf = true;
            }
        }
        // The bundle is always created so the original link can be passed as trackAppIndexingUrl
        // for the destination page.
        if (startActBundle == null) {
            startActBundle = new Bundle();
        }
        startActBundle.putString("trackAppIndexingUrl", uri);
        RouteConfig.getInstance().getRouter().jumpPage(context, target, prevScheme, startActBundle, finishSelf);
        TcLog.d("TcInterceptor rule matched:" + rule + ",scheme:" + target);
        String channel = rule.source.channel;
        // Tracking uses the rule's source channel and runs only after navigation has been
        // requested.
        IndexingTrackUtil.trackFirstLaunch(channel);
        IndexingTrackUtil.trackByIntercept(channel, uri, target, rule);
        return true;
    }

    private String getDestinationPath(@NonNull Destination destination) {
        ExperimentInfo experimentInfo = destination.experiment;
        // The bucket value itself is used as the destination path. An empty bucket, or a missing
        // test key or bucket name, falls back to destination.path.
        if (experimentInfo != null && !TextUtils.isEmpty(experimentInfo.testKey) && !TextUtils.isEmpty(experimentInfo.bucketName)) {
            String bucket = ABTestInterface.getDpInstance().getExperimentValue(experimentInfo.testKey, experimentInfo.bucketName);
            if (!TextUtils.isEmpty(bucket)) {
                TcLog.d("ab experiment, bucket:" + bucket);
                TrackMap trackMap = new TrackMap("bucket", bucket);
                MonitorTrackInterface.getInstance().sendCustomEvent("AppLinksConfigRuleExp", trackMap);
                return bucket;
            }
        }
        return destination.path;
    }

    private String fillPlaceHolder(String path, String uri, IndexingRule rule) {
        String result = path;
        // Validity is checked again here; an invalid rule gives null, which makes intercept return
        // false.
        if (!Util.checkInvalid(rule)) {
            // A new matcher is built from the same pattern, separate from the one findMatchRule
            // ran find() on, and handed to replacePathWithMatcher.
            Matcher matcher = getSourceMatcher(uri, rule.source.srcPattern);
            result = Util.replacePathWithMatcher(result, matcher);
        } else {
            return null;
        }
        return result;
    }

    /**
     * The first rule in configuration order that passes all checks wins; later matching rules are
     * ignored.
     */
    private IndexingRule findMatchRule(String uri) {
        IndexingRule matchRule = null;
        AppLinksConfig appLinksConfig = AppLinksConfigCenter.getInstance().getAppLinksConfig();
        if (appLinksConfig != null && appLinksConfig.rules != null) {
            for (IndexingRule rule : appLinksConfig.rules) {
                if (Util.checkInvalid(rule)) {
                    continue;
                }
                if (rule.strategy != null) {
                    long versionCode = SourcingBase.getInstance().getRuntimeContext().getVersionCode();
                    long miniAppVersion = rule.strategy.miniAppVersion;
                    // Rules needing a newer app are skipped, e.g. version code 100 against
                    // miniAppVersion 120.
                    if (versionCode < miniAppVersion) {
                        continue;
                    }
                }
                Matcher sourceMatcher = getSourceMatcher(uri, rule.source.srcPattern);
                // find() succeeds on a match anywhere in the link, not only on the whole string.
                if (!sourceMatcher.find()) {
                    continue;
                }
                matchRule = rule;
                break;
            }
        }
        return matchRule;
    }

    @NonNull
    private Matcher getSourceMatcher(String uri, String pattern) {
        Pattern compiledPattern;
        Matcher matcher = null;
        // The pattern is compiled on every call. An empty link or pattern returns null.
        if (!TextUtils.isEmpty(uri) && !TextUtils.isEmpty(pattern)) {
            compiledPattern = Pattern.compile(pattern);
            matcher = compiledPattern.matcher(uri);
        }
        return matcher;
    }

    private TcInterceptor() {
    }
}
