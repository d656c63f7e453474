/*
 * Turns page, view, exposure and custom events into calls on AliSCTrackNucleus, the UTAnalytics
 * default tracker and UTTeamWork, and mostly swallows any exception those calls throw. Several
 * page senders first drop null, unnamed or legacy-version pages. They then fill the parameters
 * with a lowercased page_type and with the currency, language and country held in TrackerManager's
 * commonInfoMap. Page resume and update calls end in updateCommonInfo, which rebuilds that shared
 * map, so later events reuse the latest page name and params. Values given to putGlobalProperty
 * wait in static pending state that the next page resume or update merges in once. View tracking
 * is two-step: a TrackConfig is stored on the view under a tag id, and later calls read it back to
 * send it or register exposure.
 */
package android.alibaba.track.impl;

import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.UTBaseContext;
import android.alibaba.track.base.callback.business.IChannelChangeCallback;
import android.alibaba.track.base.callback.business.IFirebaseLogEventCallback;
import android.alibaba.track.base.callback.business.ISPMIdCallback;
import android.alibaba.track.base.callback.business.ITrackAspectCallback;
import android.alibaba.track.base.model.TrackConfig;
import android.alibaba.track.base.model.TrackMap;
import android.alibaba.track.base.model.TrackPageInfo;
import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.i18n.base.LanguageInterface;
import com.alibaba.intl.android.rate.base.RateInterface;
import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders;
import com.ut.mini.exposure.TrackerManager;
import com.ut.mini.internal.UTOriginalCustomHitBuilder;
import com.ut.mini.internal.UTTeamWork;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.ActivityTracker;
import unnamed.TrackIdCache;
import unnamed.TrackPageNameHelper;
import unnamed.TrackUtils;

/**
 * The instance itself holds only the four callbacks and a lazily created handler; all pending and
 * first-launch state lives in static fields, so every instance shares it.
 */
public class BusinessTrackInterfaceImpl extends BusinessTrackInterface {

    /**
     * 页面类型 会加到公有参数
     */
    public static final String pageTypeKey = "page_type";

    /**
     * Parameter key that holds the exposure block key; trackExposureWithTags writes it and
     * trackExposureArgsFromView later reads it back as the hit name.
     */
    public static final String originalBlockKey = "_original_block";

    /**
     * 首次启动标记
     */
    public static AtomicBoolean firstLaunchFlag = new AtomicBoolean(true);

    // 公共参数延迟注入标记
    public static AtomicBoolean globalParamsConsumed = new AtomicBoolean(false);
    /**
     * Filled by putGlobalProperty and drained by mergePendingGlobalParams, which copies every
     * entry into one page map and then clears it.
     */
    public static HashMap<String, String> pendingGlobalParams = new HashMap<>();
    /**
     * Simple class names added by startActivityExposure; trackActivityResumeDelayed resumes such
     * an activity at once, and resumePageAndClear removes the name. Two activity classes with the
     * same simple name share one entry.
     */
    public static HashSet<String> pendingActivityNames = new HashSet<>();


    /**
     * Empty subclass built with the no-argument Handler constructor, so it binds to the Looper of
     * the thread that first calls getHandler.
     */
    public static class TrackHandler extends Handler {
    }

    public TrackHandler handler;

    /**
     * Creates the handler on first use and reuses it afterwards; only the delayed resume posts
     * through it.
     */
    public final Handler getHandler() {
        if (handler == null) {
            handler = new TrackHandler();
        }
        return handler;
    }

    /**
     * Set by the setters and returned by the getters; releaseCallbacks clears this one and the
     * next two, but leaves trackAspectCallback set.
     */
    public IChannelChangeCallback channelChangeCallback;

    public ISPMIdCallback spmIdCallback;

    public IFirebaseLogEventCallback firebaseLogEventCallback;

    public ITrackAspectCallback trackAspectCallback;

    @Override
    public void clearTrackCache() {

        // TrackIdCache also backs getUtSessionId, so clearing it affects the session id returned
        // there.
        TrackIdCache.getInstance().clear();
    }

    @Override
    public void trackPageEvent(TrackPageInfo pageInfo, String hitName) {
        // Passes null params, so sendPageTrack skips its currency, language and country copy.
        sendPageTrack(pageInfo, hitName, null);
    }

    @Override
    public void sendPageTrack(TrackPageInfo trackPageInfo, String hitName, TrackMap params) {
        //公共参数重新放
        HashMap<String, String> common = TrackerManager.getInstance().commonInfoMap;
        // Currency, language and country from the shared common map are put into params, replacing
        // any values the caller gave for these keys; nothing is copied when either map is null.
        if (null != common && null != params) {
            String currencyKey = common.get("currency");
            String languageKey = common.get("language");
            String countryKey = common.get("country");
            params.put("currency", currencyKey);
            params.put("language", languageKey);
            params.put("country", countryKey);
        }
        // buildTrackMap passes append=false to appendPageId, so the map comes back as given, with
        // no pageId added.
        TrackMap trackMap = buildTrackMap(trackPageInfo, params);
        // A failing send is swallowed, so the caller never learns the hit was lost.
        try {
            AliSCTrackNucleus.getInstance().sendControlHit(trackPageInfo, hitName, trackMap);
        } catch (Exception e) {
            //do nothing
        }
    }

    @Override
    public void trackContextWithConfig(UTBaseContext context, String spmC, String spmD, HashMap<String, String> params, boolean putPageId) {
        // Forwards only for an analytics page with a non-empty spmC; anything else is dropped
        // silently.
        if (context != null && context.isAnalyticsPage() && !TextUtils.isEmpty(spmC)) {
            trackPageWithConfig(context.getPageInfo(), spmC, spmD, params, putPageId);
        }
    }

    @Override
    public void trackPageWithConfig(final TrackPageInfo trackPageInfo, String spmC, String spmD, HashMap<String, String> p, boolean putPageId) {
        try {
            // Stops early for a null page, an empty page name or a page TrackUtils treats as
            // legacy; any later failure is caught and dropped.
            if (null == trackPageInfo || TextUtils.isEmpty(trackPageInfo.getPageName()) || TrackUtils.isLegacyVersion(trackPageInfo)) {
                return;
            }
            HashMap<String, String> common = TrackerManager.getInstance().commonInfoMap;
            // A null map becomes a fresh one, while a non-null map is changed in place, so the
            // caller sees the added page_type and common keys.
            HashMap<String, String> params = p;
            if (null == params) {
                params = new HashMap<>();
            }
            // A page_type the caller gave wins; otherwise the page type is lowercased with
            // Locale.ENGLISH so the result doesn't change with the device locale, for example
            // Detail becomes detail.
            if (!TextUtils.isEmpty(trackPageInfo.getPageType()) && !params.containsKey(pageTypeKey)) {
                params.put(pageTypeKey, trackPageInfo.getPageType().toLowerCase(Locale.ENGLISH));
            }
            if (null != common) {
                String currencyKey = common.get("currency");
                String languageKey = common.get("language");
                String countryKey = common.get("country");
                params.put("currency", currencyKey);
                params.put("language", languageKey);
                params.put("country", countryKey);
            }

            // append=false here as well, so params come back unchanged and no pageId is added at
            // this point.
            HashMap<String, String> trackParams = buildTrackParams(trackPageInfo, params);
            // The config carries a throwaway context that returns this page and always claims to
            // be an analytics page.
            TrackConfig trackConfig = new TrackConfig.TrackConfigBuilder()
                    .buildSpmC(spmC)
                    .buildSpmD(spmD)
                    .builderContext(new UTBaseContext() {
                        @Override
                        public TrackPageInfo getPageInfo() {
                            return trackPageInfo;
                        }

                        @Override
                        public boolean isAnalyticsPage() {
                            return true;
                        }

                    })
                    .buildParams(trackParams)
                    .build();
            AliSCTrackNucleus.getInstance().sendControlEvent(trackConfig, putPageId);
        } catch (Exception e) {

        }
    }

    @Override
    public void trackPageEventSimple(TrackPageInfo pageInfo, String hitName, HashMap<String, String> params) {
        // Passes an empty requiredParamKey, the no-key form of trackPageEventAppend.
        trackPageEventAppend(pageInfo, hitName, "", params);
    }

    @Override
    public void trackPageEventAppend(TrackPageInfo page, String hitName, String requiredParamKey, HashMap<String, String> params) {
        try {
            // Besides a named, non-legacy page, a non-empty hit name is required.
            if (TextUtils.isEmpty(hitName) || null == page || TextUtils.isEmpty(page.getPageName()) || TrackUtils.isLegacyVersion(page)) {
                return;
            }
            // Unlike trackPageEventWithTag, this starts from a TrackMap built from the whole
            // common map, not only currency, language and country, and then adds the caller's
            // params with addMapAll.
            TrackMap trackParams = new TrackMap(TrackerManager.getInstance().commonInfoMap);
            // A null params becomes an empty map; a non-null map gets page_type put into it in
            // place.
            HashMap<String, String> safeMap = params != null ? params : new HashMap<>();
            if (!TextUtils.isEmpty(page.getPageType()) && !safeMap.containsKey(pageTypeKey)) {
                safeMap.put(pageTypeKey, page.getPageType().toLowerCase(Locale.ENGLISH));
            }
            trackParams.addMapAll(safeMap);

            TrackMap trackMap = buildTrackMap(page, trackParams);
            AliSCTrackNucleus.getInstance().sendCustomEventWithSpm(page, hitName, requiredParamKey, trackMap);
        } catch (Exception e) {

        }
    }

    @Override
    public void trackPageEventWithTag(TrackPageInfo pageInfo, String viewSpm, String spmD, String requiredParamKey, HashMap<String, String> params) {
        try {
            // A non-empty viewSpm is required; the same page checks as the other senders follow.
            if (TextUtils.isEmpty(viewSpm) || null == pageInfo || TextUtils.isEmpty(pageInfo.getPageName()) || TrackUtils.isLegacyVersion(pageInfo)) {
                return;
            }
            //公共参数重新放
            HashMap<String, String> common = TrackerManager.getInstance().commonInfoMap;

            // A null params becomes an empty map; a non-null map is changed in place with
            // page_type and the three common keys.
            HashMap<String, String> safeParams = params != null ? params : new HashMap<>();
            if (!TextUtils.isEmpty(pageInfo.getPageType()) && !safeParams.containsKey(pageTypeKey)) {
                safeParams.put(pageTypeKey, pageInfo.getPageType().toLowerCase(Locale.ENGLISH));
            }
            if (null != common) {
                String currencyKey = common.get("currency");
                String languageKey = common.get("language");
                String countryKey = common.get("country");
                safeParams.put("currency", currencyKey);
                safeParams.put("language", languageKey);
                safeParams.put("country", countryKey);
            }

            // append=false, so the params reach sendPageSpmEvent unchanged.
            HashMap<String, String> trackParams = buildTrackParams(pageInfo, safeParams);
            AliSCTrackNucleus.getInstance().sendPageSpmEvent(pageInfo, viewSpm, spmD, requiredParamKey, trackParams);
        } catch (Exception e) {
            //do nothing
        }
    }

    @Override
    public void sendViewExposure(final View view) {
        // Sends the view's stored config without asking for a page id.
        trackTaggedViewWithFlag(view, false);
    }

    @Override
    public void trackTaggedViewWithFlag(View view, boolean putPageId) {
        // A view only tracks after bindViewTrackConfig or setViewTrackConfig stored a TrackConfig
        // under auto_track_tag_view_track_action.
        if (view == null) return;
        try {
            // A missing tag or any other tag type sends nothing.
            Object tag = view.getTag(R.id.auto_track_tag_view_track_action);
            if (tag instanceof TrackConfig) {
                TrackConfig config = (TrackConfig) tag;
                AliSCTrackNucleus.getInstance().sendControlEvent(config, putPageId);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void trackTaggedView(View view) {
        if (view == null) return;
        try {
            Object tag = view.getTag(R.id.auto_track_tag_view_track_action);
            if (tag instanceof TrackConfig) {
                TrackConfig config = (TrackConfig) tag;
                // Registers the stored config for exposure with the last flag false;
                // trackViewExposureDirect makes the same call with true.
                AliSCTrackNucleus.getInstance().setExposureTagForView(view, config, false);
            }
        } catch (Exception e) {

        }
    }

    @Deprecated
    @Override
    public void trackViewExposureDirect(View view) {
        if (view == null) return;
        try {
            Object tag = view.getTag(R.id.auto_track_tag_view_track_action);
            if (tag instanceof TrackConfig) {
                TrackConfig config = (TrackConfig) tag;
                AliSCTrackNucleus.getInstance().setExposureTagForView(view, config, true);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void trackViewSpm(View view) {
        if (view == null) return;
        try {
            Object tag = view.getTag(R.id.auto_track_tag_view_track_action);
            if (tag instanceof TrackConfig) {
                TrackConfig trackConfig = (TrackConfig) tag;
                TrackPageInfo pageInfo = null;
                // A config without a context yields no page, and then nothing is refreshed.
                if (null != trackConfig.getContext()) {
                    pageInfo = trackConfig.getContext().getPageInfo();
                }
                if (null != pageInfo && !TextUtils.isEmpty(pageInfo.getPageName())) {
                    // The spm comes from TrackUtils for this config and page; exposure is then
                    // refreshed by spmC and that spm.
                    String buildSpm = TrackUtils.buildSpm(trackConfig, pageInfo);
                    AliSCTrackNucleus.getInstance().refreshExposureByViewId(trackConfig.getSpmC(), buildSpm);
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void trackExposureWithTags(@NonNull final View view, @NonNull String key, @NonNull String spmD, @Nullable HashMap<String, String> params) {
        // The caller's map is changed in place: the block key goes under _original_block, so it
        // travels with the exposure params.
        final HashMap<String, String> safeParams = params != null ? params : new HashMap<>();
        safeParams.put(originalBlockKey, key);
        // Nothing in this method is caught, so a failure in the nucleus or the tracker reaches the
        // caller.
        HashMap<String, String> common = TrackerManager.getInstance().commonInfoMap;

        // With page name Home and key banner the spm becomes Page_Home_banner; with no page name
        // in the common map the key is used alone.
        String pageName = "";
        String pageKey = "";
        if (null != common) {
            pageName = common.get("pageName");
            if (!TextUtils.isEmpty(pageName)) {
                pageKey = "Page_" + pageName + "_" + key;
            }
        }
        final String fPageName = pageName;
        final String fPageKey = pageKey;
        // Anonymous page that only overrides getPageName; every other TrackPageInfo method keeps
        // its default.
        TrackPageInfo pageInfo = new TrackPageInfo() {
            @Override
            public String getPageName() {
                return fPageName;
            }
        };
        TrackMap trackMap = new TrackMap(safeParams);
        trackMap = AliSCTrackNucleus.getInstance().buildTrackPropertiesFull(pageInfo, key, trackMap, false, false);
        String realTrackSpm = TextUtils.isEmpty(fPageKey) ? key : fPageKey;
        HashMap<String, String> trackParams = buildTrackParams(pageInfo, trackMap);
        // TrackPageNameHelper appends the real page name to the spm before the view is handed
        // over.
        realTrackSpm = TrackPageNameHelper.appendRealPageName(pageInfo, realTrackSpm);
        // The view, final spm, spmD and params go to setExposureTag on the UTAnalytics default
        // tracker.
        UTAnalytics.getInstance().getDefaultTracker().setExposureTag(view, realTrackSpm, spmD, trackParams);
    }

    @Override
    public void trackViewExposure(@NonNull final View view, @NonNull String key, @Nullable HashMap<String, String> params) {
        // The key serves as both the block key and spmD.
        trackExposureWithTags(view, key, key, params);
    }

    @Override
    public void sendOriginalCustomHit(String hitName, String eventId, TrackMap trackMap) {
        try {
            // Builds a hit from hitName, the fixed code 2901 and eventId, with the remaining
            // arguments null; catching Throwable also drops errors thrown by the builder or the
            // send.
            UTHitBuilders.UTHitBuilder builder = new UTOriginalCustomHitBuilder(
                    hitName,
                    2901,
                    eventId,
                    null,
                    null,
                    null
            );
            builder.setProperties(trackMap);
            UTAnalytics.getInstance().getDefaultTracker().send(builder.build());
        } catch (Throwable ignored) {
        }
    }

    @Deprecated
    @Override
    public void trackActivityStart(Object activity) {
        try {
            AliSCTrackNucleus.getInstance().resumePage(activity);
        } catch (Exception e) {
            //do nothing
        }
    }

    @Deprecated
    @Override
    public void trackActivityResumeWithFgs(Object activity, TrackPageInfo pageInfo, TrackMap trackMap) {
        try {
            // 用globalParams补充缺失的公共参数
            TrackMap trackMap1 = mergePendingGlobalParams(trackMap);
            AliSCTrackNucleus.getInstance().appearPageNoSkip(activity, pageInfo, trackMap1);
            // If pageInfo is null, getPageName throws after the page was already reported, and the
            // catch skips the common-info update.
            updateCommonInfo(pageInfo.getPageName(), trackMap1, "onResumeActwithFgs");
        } catch (Exception e) {
            //do nothing
        }
    }

    @Deprecated
    public final void trackActivityResumeDelayed(final Object activity, final TrackPageInfo pageInfo, final TrackMap trackParams) {
        try {
            // A null activity throws here, and the catch means nothing is tracked.
            String className = activity.getClass().getSimpleName();
            // An activity whose exposure was started through startActivityExposure resumes at once
            // and leaves the pending set.
            if (pendingActivityNames.contains(className)) {
                resumePageAndClear(activity, pageInfo, trackParams);
                return;
            }
            // Pages without delay-on-resume are tracked at once and the pending set is left as it
            // is.
            if (!pageInfo.isEnableDelayOnResume()) {
                resumePageTrack(activity, pageInfo, trackParams);
                return;
            }
            // Otherwise the resume runs 600 ms after now on the uptime clock; the posted task
            // holds the activity, page and map until it runs, and nothing shown here cancels it.
            getHandler().postAtTime(new Runnable() {
                @Override
                public void run() {
                    resumeFromDelayed(BusinessTrackInterfaceImpl.this, activity, pageInfo, trackParams);
                }
            }, SystemClock.uptimeMillis() + 600);
        } catch (Exception e) {
            //do nothing
        }
    }

    /**
     * compareAndSet flips the static flag from true to false atomically, so only one caller gets
     * true while the flag stays false. trackPushAppLaunch and sendTrackEvent share this flag, so
     * whichever runs first is the only one that reports.
     */
    public boolean consumeFirstLaunch() {

        return firstLaunchFlag.compareAndSet(true, false);
    }

    @Override
    public void resumeActivityPage(final Object activity, final TrackPageInfo pageInfo, final TrackMap trackParams) {
        // Legacy-version pages go through the delayed path; all others resume at once and leave
        // the pending set.
        if (TrackUtils.isLegacyVersion(pageInfo)) {
            trackActivityResumeDelayed(activity, pageInfo, trackParams);
        } else {
            resumePageAndClear(activity, pageInfo, trackParams);
        }
    }

    /**
     * Static helper that the posted Runnable uses to call resumePageTrack on the captured
     * instance.
     */
    public static void resumeFromDelayed(BusinessTrackInterfaceImpl self, Object activity, TrackPageInfo pageInfo, TrackMap trackParams) {
        self.resumePageTrack(activity, pageInfo, trackParams);
    }

    public final void resumePageAndClear(Object activity, TrackPageInfo pageInfo, TrackMap trackParams) {
        try {
            resumePageTrack(activity, pageInfo, trackParams);
            // The name is removed only after tracking; a null activity throws here, and the catch
            // leaves the set unchanged.
            String className = activity.getClass().getSimpleName();
            pendingActivityNames.remove(className);
        } catch (Exception e) {
        }
    }

    public final void resumePageTrack(Object activity, TrackPageInfo pageInfo, TrackMap trackMap) {
        try {
            // 用globalParams补充缺失的公共参数
            trackMap = mergePendingGlobalParams(trackMap);
            if (trackMap == null) trackMap = new TrackMap();

            // 添加page_type
            String pageTypeKeyX = "page_type";
            if (!TextUtils.isEmpty(pageInfo.getPageType()) && !trackMap.containsKey(pageTypeKeyX)) {
                trackMap.put(pageTypeKeyX, pageInfo.getPageType().toLowerCase(Locale.ENGLISH));
            }

            // append=true, so the page's id is added when the map has no pageId and the id is
            // non-empty.
            TrackMap trackParams = appendPageId(pageInfo, trackMap, true);
            AliSCTrackNucleus.getInstance().appearPageDispatch(activity, pageInfo, trackParams);
            // The common map is then rebuilt from this page and map, so later events carry its
            // name and params.
            updateCommonInfo(pageInfo.getPageName(), trackParams, "doOnResumeAct");
        } catch (Exception e) {
            //do nothing
        }
    }

    // 合并globalParams到传入的trackMap
    public final TrackMap mergePendingGlobalParams(TrackMap originalTrackMap) {
        // compareAndSet lets only the first caller after a putGlobalProperty do the merge; any
        // other caller gets its map back unchanged. Example: after putGlobalProperty(a, 1), the
        // next resume returns a new map holding a=1 and empties the pending map, and a second
        // resume returns its input as it is.
        if (globalParamsConsumed.compareAndSet(false, true)) {
            TrackMap mergedMap = new TrackMap(originalTrackMap);
            mergedMap.putAll(pendingGlobalParams);

            // Cleared so each pending value is merged into one page map only.
            pendingGlobalParams.clear();

            return mergedMap;
        }
        return originalTrackMap;
    }


    @Override
    public void updatePageContext(Object activity, UTBaseContext context, TrackMap trackParams) {
        // The guards run outside the try, so only analytics pages with a name and a non-legacy
        // version reach the update.
        if (null == context || !context.isAnalyticsPage()) {
            return;
        }
        TrackPageInfo pageInfo = context.getPageInfo();
        if (pageInfo == null || TextUtils.isEmpty(pageInfo.getPageName()) || TrackUtils.isLegacyVersion(pageInfo)) {
            return;
        }
        try {
            // 用globalParams补充缺失的公共参数
            trackParams = mergePendingGlobalParams(trackParams);
            if (trackParams == null) trackParams = new TrackMap();

            // 添加page_type
            String pageTypeKeyX = "page_type";
            if (!TextUtils.isEmpty(pageInfo.getPageType()) && !trackParams.containsKey(pageTypeKeyX)) {
                trackParams.put(pageTypeKeyX, pageInfo.getPageType().toLowerCase(Locale.ENGLISH));
            }

            TrackMap trackMap = appendPageId(pageInfo, trackParams, true);
            // Same preparation as resumePageTrack, but it ends in updatePageNoStep instead of an
            // appear.
            AliSCTrackNucleus.getInstance().updatePageNoStep(activity, pageInfo, trackMap);
            updateCommonInfo(pageInfo.getPageName(), trackMap, "updatePageName");
        } catch (Exception e) {
            //do nothing
        }
    }


    @Override
    public void updateActivityPage(Object activity, UTBaseContext context, TrackMap trackParams) {
        // The base class runs before the guards, so it sees every call, including non-analytics
        // ones.
        super.updateActivityPage(activity, context, trackParams);
        if (null == context || !context.isAnalyticsPage()) {
            return;
        }
        TrackPageInfo pageInfo = context.getPageInfo();
        if (pageInfo == null || TextUtils.isEmpty(pageInfo.getPageName()) || TrackUtils.isLegacyVersion(pageInfo)) {
            return;
        }
        try {
            // 用globalParams补充缺失的公共参数
            trackParams = mergePendingGlobalParams(trackParams);
            if (trackParams == null) trackParams = new TrackMap();

            // 添加page_type
            String pageTypeKeyX = "page_type";
            if (!TextUtils.isEmpty(pageInfo.getPageType()) && !trackParams.containsKey(pageTypeKeyX)) {
                trackParams.put(pageTypeKeyX, pageInfo.getPageType().toLowerCase(Locale.ENGLISH));
            }

            TrackMap trackMap = appendPageId(pageInfo, trackParams, true);
            // Same preparation as updatePageContext, but the page properties are updated instead.
            AliSCTrackNucleus.getInstance().updatePageProperties(activity, pageInfo, trackMap);
            updateCommonInfo(pageInfo.getPageName(), trackMap, "updatePageName");
        } catch (Exception e) {
            //do nothing
        }
    }

    @Override
    public void updateActivityPageInfo(Object activity, TrackPageInfo pageInfo, TrackMap trackParams) {
        try {
            // 用globalParams补充缺失的公共参数
            trackParams = mergePendingGlobalParams(trackParams);
            TrackMap trackMap = appendPageId(pageInfo, trackParams, true);
            AliSCTrackNucleus.getInstance().updatePageInfo(activity, pageInfo, trackMap);
            updateCommonInfo(pageInfo.getPageName(), trackMap, "onUpdateCurAct");
        } catch (Exception e) {
            //do nothing
        }
    }

    @Override
    public void trackActivityPause(Object activity) {
        try {
            AliSCTrackNucleus.getInstance().disappearPageAndRecord(activity);
        } catch (Exception e) {
            //do nothing
        }
    }

    @Deprecated
    @Override
    public void skipPageTracking(Object activity) {
        try {
            AliSCTrackNucleus.getInstance().skipPageTracking(activity);
        } catch (Exception e) {
            //do nothing
        }
    }

    @Override
    public void trackActivityCreate(Object activity) {
        try {
            // Only an activity that is a UTBaseContext supplies page info; any other object passes
            // null.
            AliSCTrackNucleus.getInstance().updatePageSpm(activity instanceof UTBaseContext ? ((UTBaseContext) activity).getPageInfo() : null, null);
        } catch (Exception e) {
            //do nothing
        }
    }

    @Override
    public void trackPageBegin(Object activity) {
        try {
            AliSCTrackNucleus.getInstance().disappearPageAndNotify(activity);
        } catch (Exception e) {
            //do nothing
        }
    }

    @Override
    public void trackPageEnd(Object activity) {
        try {
            AliSCTrackNucleus.getInstance().disappearPage(activity);
        } catch (Exception e) {
            //do nothing
        }
    }

    @Override
    public void trackPageLeave(String spm) {
        // A null or empty spm does nothing.
        if (!TextUtils.isEmpty(spm)) {
            try {
                AliSCTrackNucleus.getInstance().refreshExposureData(spm);
            } catch (Exception e) {
                //do nothing
            }
        }
    }

    @Override
    public void updateSpmUrl(String spmUrl) {
        try {
            AliSCTrackNucleus.getInstance().setNextPageSpm(spmUrl);
        } catch (Exception e) {
            //do nothing
        }
    }

    @Deprecated
    @Override
    public void releaseCallbacks() {
        channelChangeCallback = null;
        spmIdCallback = null;
        firebaseLogEventCallback = null;
        try {
            // The nucleus step is reset as well, so getPageStep afterwards reads the reset value.
            AliSCTrackNucleus.getInstance().resetStep();
        } catch (Exception e) {
            //do nothing
        }
    }

    /**
     * Always passes append=false, so it returns trackMap as given, null included.
     */
    public final TrackMap buildTrackMap(TrackPageInfo pageInfo, TrackMap trackMap) {
        return appendPageId(pageInfo, trackMap, false);
    }

    /**
     * With append true and a page, a null map is replaced by a new one carrying the page id. An
     * existing map gets the page id only when it has no pageId key, and an empty id is never
     * written. Example: {a=1} with page id p1 becomes {a=1, pageId=p1}, while {pageId=x} stays as
     * it is.
     */
    public final TrackMap appendPageId(TrackPageInfo page, TrackMap trackMap, boolean append) {
        if (!append || null == page) {
            return trackMap;
        }
        String pageId = null;
        if (null == trackMap) {
            trackMap = new TrackMap();
            pageId = page.getPageId();
        } else if (!trackMap.containsKey("pageId")) {
            pageId = page.getPageId();
        }
        if (!TextUtils.isEmpty(pageId)) {
            trackMap.put("pageId", pageId);
        }
        return trackMap;
    }

    /**
     * append=false again, so params come back as given.
     */
    public final HashMap<String, String> buildTrackParams(TrackPageInfo pageInfo, HashMap<String, String> params) {
        return appendPageIdMap(pageInfo, params, false);
    }

    /**
     * Same rules as appendPageId, applied to a plain HashMap.
     */
    public final HashMap<String, String> appendPageIdMap(TrackPageInfo page, HashMap<String, String> params, boolean append) {
        if (!append || null == page) {
            return params;
        }
        String pageId = null;
        if (null == params) {
            params = new HashMap<>();
            pageId = page.getPageId();
        } else if (!params.containsKey("pageId")) {
            pageId = page.getPageId();
        }
        if (!TextUtils.isEmpty(pageId)) {
            params.put("pageId", pageId);
        }
        return params;
    }

    @Override
    public void trackContextPage(UTBaseContext context, String hitName, String requiredParamKey, HashMap<String, String> params) {
        if (null == context || !context.isAnalyticsPage()) {
            return;
        }
        TrackPageInfo pageInfo = context.getPageInfo();
        // A non-analytics context stops here; the page checks happen in trackPageEventAppend.
        trackPageEventAppend(pageInfo, hitName, requiredParamKey, params);
    }

    @Override
    public void trackContextPageSimple(UTBaseContext context, String hitName, HashMap<String, String> params) {
        trackContextPage(context, hitName, "", params);

    }

    @Override
    public void trackContextPageNoTag(UTBaseContext context, String hitName, HashMap<String, String> params) {
        // Unlike trackContextPageSimple, this ends in trackPageExposure and so sends a legacy hit.
        trackContextPageWithTag(context, hitName, "", params);
    }

    @Override
    public void trackContextPageWithTag(UTBaseContext context, String hitName, String spmD, HashMap<String, String> params) {
        if (null == context || !context.isAnalyticsPage()) {
            return;
        }
        TrackPageInfo pageInfo = context.getPageInfo();
        trackPageExposure(pageInfo, hitName, spmD, params);
    }

    @Override
    public void trackContextEventDefault(UTBaseContext context, String viewSpm, String hitName, HashMap<String, String> params) {
        // Supplies the fixed eventId "500".
        trackContextEvent(context, viewSpm, hitName, "500", params);
    }

    @Override
    public void trackContextEvent(UTBaseContext context, String viewSpm, String hitName, String eventId, HashMap<String, String> params) {
        if (null == context || !context.isAnalyticsPage()) {
            return;
        }
        TrackPageInfo pageInfo = context.getPageInfo();
        // Arguments shift on the way through: hitName arrives as spmD and eventId as
        // requiredParamKey of trackPageEventWithTag.
        trackPageEventWithTag(pageInfo, viewSpm, hitName, eventId, params);
    }

    @Override
    public void trackPageExposureDefault(TrackPageInfo pageInfo, String hitName, HashMap<String, String> params) {
        trackPageExposure(pageInfo, hitName, "", params);
    }

    @Override
    public void trackPageExposure(TrackPageInfo page, String hitName, String requiredParamKey, HashMap<String, String> params) {
        try {
            // Same preparation as trackPageEventAppend, but the hit goes through sendLegacyHit.
            if (TextUtils.isEmpty(hitName) || null == page || TextUtils.isEmpty(page.getPageName()) || TrackUtils.isLegacyVersion(page)) {
                return;
            }
            TrackMap trackParams = new TrackMap(TrackerManager.getInstance().commonInfoMap);
            HashMap<String, String> safeParams = params != null ? params : new HashMap<>();
            if (!TextUtils.isEmpty(page.getPageType()) && !safeParams.containsKey(pageTypeKey)) {
                safeParams.put(pageTypeKey, page.getPageType().toLowerCase(Locale.ENGLISH));
            }
            trackParams.addMapAll(safeParams);
            AliSCTrackNucleus.getInstance().sendLegacyHit(page, hitName, requiredParamKey, trackParams);
        } catch (Exception e) {

        }
    }


    @Deprecated
    @Override
    public void trackPageWithParams(@NonNull String pageName, @Nullable HashMap<String, String> params) {
        super.trackPageWithParams(pageName, params);
    }

    @Override
    public void trackCommonPageEvent(final String hitName, HashMap<String, String> params) {
        // Replays an event under the page name stored in the common map; nothing is sent when that
        // map or its page name is missing.
        HashMap<String, String> common = TrackerManager.getInstance().commonInfoMap;
        if (null != common) {
            String pageName = common.get("pageName");
            if (!TextUtils.isEmpty(pageName)) {
                TrackMap trackMap = new TrackMap(common);
                // pageName is removed from the params because it is passed as the page argument
                // instead.
                trackMap.remove("pageName");
                trackMap.addMapAll(params);
                // trackPageWithName sends through sendPageTrack, which puts the current currency,
                // language and country over these params.
                trackPageWithName(pageName, hitName, trackMap);
            }
        }
    }

    @Override
    public void trackExposureArgsFromView(View view) {
        try {
            // 读取曝光参数并重新上报
            Object tag = view.getTag(-17001);
            if (tag != null && tag instanceof Map) {
                Object args = ((HashMap) tag).get("UT_EXPROSURE_ARGS");
                if (args != null && args instanceof HashMap) {
                    HashMap argsMap = (HashMap) args;
                    // The hit name is the _original_block value, which trackExposureWithTags
                    // writes into the params it registers; the whole args map, that key included,
                    // goes along as params.
                    trackCommonPageEvent((String) argsMap.get(originalBlockKey), argsMap);
                }
            }
        } catch (Exception e) {
            //do nothing
        }
    }

    @Override
    public void trackCustomPageEvent(String hitName, HashMap<String, String> params) {
        // The base class runs first and only the nucleus call is guarded.
        super.trackCustomPageEvent(hitName, params);
        try {
            AliSCTrackNucleus.getInstance().sendCustomEventC(hitName, new TrackMap(params));
        } catch (Exception e) {
            //do nothing
        }
    }

    @Override
    public void trackCustomEvent(String eventId, TrackMap params) {
        // A null hitName sends the custom event with no page.
        trackCustomEventWithPage(null, eventId, params);
    }

    @Override
    public void trackCustomEventWithPage(String hitName, String eventId, TrackMap params) {
        try {
            TrackMap commonTrack = new TrackMap(TrackerManager.getInstance().commonInfoMap);
            commonTrack.addMapAll(params);
            // With a null page and append=false the common-plus-params map comes back unchanged.
            TrackMap trackMap = buildTrackMap(null, commonTrack);
            AliSCTrackNucleus.getInstance().sendCustomEventWithPage(hitName, eventId, trackMap);
        } catch (Exception e) {

        }
    }

    @Override
    public void trackPageEventWithParams(String hitName, HashMap<String, String> params) {
        super.trackPageEventWithParams(hitName, params);
        try {
            AliSCTrackNucleus.getInstance().sendCustomEventB(hitName, new TrackMap(params));
        } catch (Exception e) {
            //do nothing
        }
    }

    @Override
    public void trackPageEventWithMap(TrackPageInfo pageInfo, String pageId, String hitName, TrackMap trackMap) {
        try {
            TrackMap trackParams = buildTrackMap(pageInfo, trackMap);
            // pageId goes into the argument that trackPageExposure fills with requiredParamKey.
            AliSCTrackNucleus.getInstance().sendLegacyHit(pageInfo, hitName, pageId, trackParams);
        } catch (Exception e) {

        }
    }

    @Override
    public void trackEventWithCode(String eventId, HashMap<String, String> params) {
        try {
            // Fixed code 1022 with the event id, no hit name and the params copied into a
            // TrackMap.
            AliSCTrackNucleus.getInstance().sendHit(1022, eventId, null, new TrackMap(params));
        } catch (Exception e) {

        }
    }

    @Override
    public void trackInitiativeLaunch() {
        // Goes through sendTrackEvent, so it reports only if no first-launch report was made
        // before.
        sendTrackEvent(1012, null, "Initiative", null);
    }

    @Override
    public void trackPushAppLaunch() {
        // push_app_launch is reported only while the first-launch flag is unused; after
        // trackInitiativeLaunch or trackAppKeyEvent it stays silent.
        if (consumeFirstLaunch()) {
            MonitorTrackInterface.getInstance().trackEvent("push_app_launch", null);
        }
    }

    public final void sendTrackEvent(final int eventId, String hitName, String viewId, HashMap<String, String> params) {
        // The flag is used up before sending, so a send that throws still uses it up and later
        // launches report nothing.
        if (consumeFirstLaunch()) {
            try {
                AliSCTrackNucleus.getInstance().sendCustomHit(eventId, hitName, viewId, params);
            } catch (Exception e) {
                //do nothing
            }
        }
    }

    @Override
    public void trackUniversalLinks() {
        // Example: sends code 1013 with hit name and appkey both schema/UniversalLinks, subject to
        // the first-launch flag.
        trackAppKeyEvent("schema/UniversalLinks");
    }

    @Override
    public void trackAppKeyEvent(String appKey) {
        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", appKey);
        sendTrackEvent(1013, appKey, null, params);
    }

    @Override
    public void trackViewContext(View view, UTBaseContext context, String spmC) {
        trackViewContextWithSpm(view, context, spmC, "");
    }

    @Override
    public void trackViewContextWithSpm(View view, UTBaseContext context, String spmC, String spmD) {
        trackViewWithParams(view, context, spmC, spmD, null);
    }

    @Override
    public void trackViewWithParams(View view, UTBaseContext context, String spmC, String spmD, HashMap<String, String> params) {
        // A null view or a non-analytics context stops here, as does an empty spmC below.
        if (view == null || null == context || !context.isAnalyticsPage()) {
            return;
        }
        if (TextUtils.isEmpty(spmC)) {
            return;
        }
        TrackPageInfo page = context.getPageInfo();
        bindViewTrackConfig(view, page, spmC, spmD, params);
    }

    @Override
    public void bindViewTrackConfig(View view, final TrackPageInfo page, String requiredParamKey, String spmD, HashMap<String, String> params) {
        try {
            // Null, unnamed and legacy pages get no config.
            if (null == page || TextUtils.isEmpty(page.getPageName()) || TrackUtils.isLegacyVersion(page)) {
                return;
            }
            HashMap<String, String> common = TrackerManager.getInstance().commonInfoMap;
            // A non-null params is changed in place with page_type and the three common keys.
            HashMap<String, String> safeParams = params != null ? params : new HashMap<>();
            if (!TextUtils.isEmpty(page.getPageType()) && !safeParams.containsKey(pageTypeKey)) {
                safeParams.put(pageTypeKey, page.getPageType().toLowerCase(Locale.ENGLISH));
            }
            if (null != common) {
                String currencyKey = common.get("currency");
                String languageKey = common.get("language");
                String countryKey = common.get("country");
                safeParams.put("currency", currencyKey);
                safeParams.put("language", languageKey);
                safeParams.put("country", countryKey);
            }

            // requiredParamKey becomes the config's spmC; the context always returns this page and
            // claims to be an analytics page.
            TrackConfig trackConfig = new TrackConfig.TrackConfigBuilder().builderContext(
                            new UTBaseContext() {
                                @Override
                                public TrackPageInfo getPageInfo() {
                                    return page;
                                }

                                @Override
                                public boolean isAnalyticsPage() {
                                    return true;
                                }
                            }
                    ).buildSpmC(requiredParamKey).buildSpmD(spmD)
                    .buildParams(safeParams)
                    .build();
            // Storing the config is all this method does; sendViewExposure, trackTaggedView and
            // trackViewSpm read it back later.
            view.setTag(R.id.auto_track_tag_view_track_action, trackConfig);
        } catch (Exception e) {

        }
    }

    @Override
    public void setViewTrackConfig(View view, TrackConfig trackConfig) {
        // Applies the same context and page checks as bindViewTrackConfig, but stores the config
        // as given, without adding page_type or common keys.
        if (view == null || null == trackConfig) return;
        try {
            UTBaseContext context = trackConfig.getContext();
            if (null == context || !context.isAnalyticsPage()) {
                return;
            }
            TrackPageInfo page = context.getPageInfo();
            if (null == page || TextUtils.isEmpty(page.getPageName()) || TrackUtils.isLegacyVersion(page)) {
                return;
            }
            view.setTag(R.id.auto_track_tag_view_track_action, trackConfig);
        } catch (Exception e) {

        }
    }

    @Override
    public void removeGlobalProperty(String key) {
        // The base class is told even for an empty key; only the UTAnalytics call needs a
        // non-empty key.
        super.removeGlobalProperty(key);
        if (!TextUtils.isEmpty(key)) {
            UTAnalytics.getInstance().getDefaultTracker().removeGlobalProperty(key);
        }
    }

    @Override
    public void setChannelChangeCallback(IChannelChangeCallback callback) {
        channelChangeCallback = callback;
    }

    @Override
    public void setSpmIdCallback(ISPMIdCallback callback) {
        spmIdCallback = callback;
    }

    @Override
    public void setFirebaseLogEventCallback(IFirebaseLogEventCallback callback) {
        firebaseLogEventCallback = callback;
    }

    @Override
    public void setTrackAspectCallback(ITrackAspectCallback callback) {
        trackAspectCallback = callback;
    }

    @Override
    public void setSpmTag(String cspm, String dspm) {
        try {
            AliSCTrackNucleus.getInstance().updateUserAccount(cspm, dspm);
        } catch (Exception e) {
            //do nothing
        }
    }

    @Override
    public void putGlobalProperty(String key, String value) {
        super.putGlobalProperty(key, value);
        // 保存到延迟注入队列
        pendingGlobalParams.put(key, value);
        // Resetting the flag makes the next mergePendingGlobalParams merge every queued entry, not
        // just this one.
        globalParamsConsumed.set(false);
    }

    @Override
    public void setGlobalProperty(String key, String value) {
        super.setGlobalProperty(key, value);
        // An empty key does nothing beyond the base call; an empty value removes the property
        // instead of setting it.
        if (!TextUtils.isEmpty(key)) {
            if (!TextUtils.isEmpty(value)) {
                UTAnalytics.getInstance().getDefaultTracker().setGlobalProperty(key, value);
            } else {
                // removeGlobalProperty also calls the base removal, so the base class hears both
                // the set and the remove.
                removeGlobalProperty(key);
            }
        }
    }

    @Override
    public String getGlobalProperty(String key) {
        // An empty key returns null without asking the tracker.
        if (!TextUtils.isEmpty(key)) {
            return UTAnalytics.getInstance().getDefaultTracker().getGlobalProperty(key);
        }
        return null;
    }

    @Deprecated
    @Override
    public void trackViewCopyPage(View view, UTBaseContext context, String key, String spmD, HashMap<String, String> params) {
        if (view == null || null == context || !context.isAnalyticsPage() || TextUtils.isEmpty(key)) {
            return;
        }
        TrackPageInfo page = context.getPageInfo();
        if (null == page || TextUtils.isEmpty(page.getPageName())) {
            return;
        }
        // A page with smart append is copied and the copy has it turned off, so the caller's page
        // object is left unchanged.
        if (page.isOpenSmartAppend()) {
            page = page.copySelf();
            page.setOpenSmartAppend(false);
        }
        TrackMap trackMap = new TrackMap();
        if (null != params) {
            trackMap.putAll(params);
        }
        // Properties are built for the page and key first; _original_block is put after building
        // so it is in the final map.
        trackMap = AliSCTrackNucleus.getInstance().buildTrackPropertiesFull(page, key, trackMap, false, false);
        trackMap.put(originalBlockKey, key);
        // key becomes spmC; bindViewTrackConfig then checks the page again and skips legacy
        // versions, which this method doesn't check itself.
        bindViewTrackConfig(view, page, key, spmD, trackMap);
    }

    @Override
    public void setAppTag(String appTag) {
        // An empty tag removes app_tag through setGlobalProperty.
        setGlobalProperty("app_tag", appTag);
    }

    @Override
    public void setUserId(String userId) {
        super.setUserId(userId);
        // The user id goes in the second argument of updateUserAccount, while setUserNick and
        // setUserAccount fill the first.
        AliSCTrackNucleus.getInstance().updateUserAccount(null, userId);
    }

    @Override
    public void setUserNick(@NonNull String nick) {
        super.setUserNick(nick);
        AliSCTrackNucleus.getInstance().updateUserAccount(nick, null);
    }

    @Override
    public void setUserAccount(String account) {
        super.setUserAccount(account);
        AliSCTrackNucleus.getInstance().updateUserAccount(account, null);
    }

    @Override
    public String getSceneKey() {
        return AliSCTrackNucleus.getCurrentSpm();
    }

    @Override
    public String getTrackValue(String autoTraceSpm) {
        return AliSCTrackNucleus.getInstance().buildSpmCnt(autoTraceSpm);
    }


    @Override
    public void updateCommonInfoNamed(String spm, HashMap<String, String> params) {
        super.updateCommonInfoNamed(spm, params);
        try {
            AliSCTrackNucleus.getInstance().sendCustomEventA(spm, new TrackMap(params));
        } catch (Exception e) {

        }
    }

    @Override
    public void flushTrackQueue() {
        // Flushing commits exposure data on the UTAnalytics tracker and does nothing else.
        commitExposureData();
    }

    @Override
    public void pauseTrack() {
        ActivityTracker.getInstance().resetActivityIds();
    }

    @Override
    public void init(Application application) {
        ActivityTracker.getInstance().registerCallbacks(application);
    }

    @Override
    public void trackPageView(String pageName, String spm) {
        trackPageWithName(pageName, spm, null);
    }

    @Deprecated
    @Override
    public void trackPageWithName(String pageName, String spm, TrackMap params) {
        // Anonymous page that reports only the given name and always answers false for smart
        // append.
        TrackPageInfo trackPageInfo = new TrackPageInfo() {
            @Override
            public String getPageName() {
                return pageName;
            }

            @Override
            public boolean isOpenSmartAppend() {
                return false;
            }
        };
        trackPageInfo.disablePageId();
        // sendPageTrack adds currency, language and country only when params is non-null;
        // trackPageView passes null.
        sendPageTrack(trackPageInfo, spm, params);
    }

    @Deprecated
    @Override
    public void trackPageWithBehavix(String pageName, String spm, TrackMap params) {
        TrackPageInfo trackPageInfo = new TrackPageInfo() {
            @Override
            public String getPageName() {
                return pageName;
            }
        };
        // Unlike trackPageWithName, behavix and smart append are turned off through setters on the
        // instance rather than by overrides.
        trackPageInfo.disablePageId();
        trackPageInfo.setEnableBehavix(false);
        trackPageInfo.setOpenSmartAppend(false);
        sendPageTrack(trackPageInfo, spm, params);
    }

    @Override
    public String getUtSessionId() {
        return TrackIdCache.getInstance().getSessionId();
    }

    @Override
    public void commitAndRefreshExposure(String key) {
        // The base class runs first, then all exposure data is committed and refreshed; the key is
        // passed only to the base class.
        super.commitAndRefreshExposure(key);
        commitExposureData();
        refreshExposureData();
    }

    @Override
    public void commitExposureData() {
        UTAnalytics.getInstance().getDefaultTracker().commitExposureData();
    }

    @Override
    public void refreshExposureData() {
        UTAnalytics.getInstance().getDefaultTracker().refreshExposureData();
    }

    @Override
    public void refreshExposureByViewId(String viewId, String adBlock) {
        UTAnalytics.getInstance().getDefaultTracker().refreshExposureDataByViewId(viewId, adBlock);
    }

    @Override
    public void refreshExposureDataByKey(String key) {
        UTAnalytics.getInstance().getDefaultTracker().refreshExposureData(key);
    }

    @Deprecated
    @Override
    public int getPageStep() {
        // Returns 0 if the nucleus throws; updateCommonInfo stores this value as step.
        try {
            return AliSCTrackNucleus.getInstance().getStep();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public String getTrackPageName() {
        try {
            // Falls back to the base class value if the nucleus throws.
            return AliSCTrackNucleus.getInstance().getTrackSessionId();
        } catch (Exception e) {
            return super.getTrackPageName();
        }
    }

    @Deprecated
    @Override
    public TrackMap getTrackInfo() {
        try {
            // Falls back to the base class value if the nucleus throws.
            return AliSCTrackNucleus.getInstance().getExtraProperties();
        } catch (Exception e) {
            return super.getTrackInfo();
        }
    }

    @Deprecated
    @Override
    public void releaseTrack() {
        super.releaseTrack();
        ActivityTracker.getInstance().clearAllStacks();
    }

    @Override
    public boolean startActivityExposure(Activity activity) {
        // 添加到延迟列表
        String className = activity.getClass().getSimpleName();
        // The name is added before exposure starts, so the next delayed-path resume of this class
        // runs at once; a null activity throws here.
        pendingActivityNames.add(className);
        return UTTeamWork.getInstance().startExpoTrack(activity);
    }


    @Override
    public void trackNativeEvent(String eventId, String eventName, int eventType, int elementType, String... args) {

    }

    @Override
    public void trackNativeEventExtra(String eventId, String eventName, int eventType, int elementType, String... args) {

    }

    @Override
    public boolean stopActivityExposure(Activity activity) {
        if (activity == null) return false;
        // A null activity, or one whose simple class name is ActivityMainMaterial, returns false
        // without stopping exposure.
        if ("ActivityMainMaterial".equals(activity.getClass().getSimpleName())) return false;

        return UTTeamWork.getInstance().stopExpoTrack(activity);
    }


    @Override
    public HashMap<String, String> getCommonInfoCopy() {
        // A new HashMap is built from the shared map, so changes to the result don't touch
        // commonInfoMap.
        return new HashMap<>(TrackerManager.getInstance().commonInfoMap);
    }

    @Override
    public IFirebaseLogEventCallback getFirebaseLogEventCallback() {
        return firebaseLogEventCallback;
    }

    @Override
    public IChannelChangeCallback getChannelChangeCallback() {
        return channelChangeCallback;
    }

    @Override
    public ISPMIdCallback getSpmIdCallback() {
        return spmIdCallback;
    }

    @Override
    public ITrackAspectCallback getTrackAspectCallback() {
        return trackAspectCallback;
    }

    /**
     * Rebuilds the shared common map from scratch: page name first, then params, so a pageName in
     * params overrides it. pageId is then removed, and currency, language, country and step are
     * put last, so they override any params with those keys. Example: page Home, params {pageId=7,
     * a=1} and step 3 give {pageName=Home, a=1, currency, language, country, step=3}.
     */
    public final void updateCommonInfo(@NonNull String pageName, @Nullable HashMap<String, String> params, String tag) {
        HashMap<String, String> commonInfo = new HashMap<>();
        commonInfo.put("pageName", pageName);
        if (null != params) {
            commonInfo.putAll(params);
        }
        commonInfo.remove("pageId");
        Application app = getApplication();
        String currencyKey = RateInterface.getInstance().getSelectCurrencySettingsAsync(app);
        LanguageInterface languageInterface = LanguageInterface.getInstance();
        String languageKey = languageInterface.getAppLanguageSettingKey();
        String countryKey = languageInterface.getSelectedCountryCodeAsync(app);

        commonInfo.put("currency", currencyKey);
        commonInfo.put("language", languageKey);
        commonInfo.put("country", countryKey);
        commonInfo.put("step", String.valueOf(getPageStep()));
        // The map is replaced rather than merged, so keys from the previous page that are not in
        // these params are gone for later senders.
        TrackerManager.getInstance().setCommonInfoMap(commonInfo);
    }
}
