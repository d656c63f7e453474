/*
 * Reports page views, clicks, exposure tags and custom events to the UTAnalytics default tracker,
 * adding a shared set of properties to each. The static fields currentSpm, spmUrl and randomToken
 * hold the current page's SPM, the previous page's spm-cnt and a random suffix. updatePageSpm
 * moves them forward when a page with a different SPM appears, and the property builders read them
 * along with the step counter, page track id and RuntimeContext locale values. Page-appear calls
 * store each Activity's page name and properties in pageStates, and the disappear-and-notify calls
 * remove that entry and pass it to the aspect callback. Most reporting methods do nothing while
 * monkeyMode is true, and it stays false until initAnalytics sets it.
 */
package android.alibaba.track.impl;

import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.callback.business.ISPMIdCallback;
import android.alibaba.track.base.callback.business.ITrackAspectCallback;
import android.alibaba.track.base.model.TrackConfig;
import android.alibaba.track.base.model.TrackMap;
import android.alibaba.track.base.model.TrackPageInfo;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.analytics.AnalyticsMgr;
import com.alibaba.analytics.utils.StringUtils;
import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.ut.UT4Aplus;
import com.ta.utdid2.device.UTDevice;
import com.ut.mini.IUTApplication;
import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders;
import com.ut.mini.UTTracker;
import com.ut.mini.core.sign.IUTRequestAuthentication;
import com.ut.mini.core.sign.UTSecuritySDKRequestAuthentication;
import com.ut.mini.crashhandler.IUTCrashCaughtListner;
import com.ut.mini.internal.UTOriginalCustomHitBuilder;
import com.ut.mini.internal.UTTeamWork;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import unnamed.TrackIdCache;
import unnamed.TrackPageNameHelper;
import unnamed.TrackUtils;

/**
 * 跟埋点有关的技术
 */
public class AliSCTrackNucleus {

    public static final String KEY_DEVICE_LANGUAGE = "deviceLanguage";
    /**
     * Event ids passed to hit builders and the aspect callback. 2201 is used by sendPageSpmEvent,
     * sendLegacyHit and the exposure-tag notification, and 12002, 12003 and 12010 by
     * sendCustomEventA, B and C.
     */
    public static final int EVENT_ID_2201 = 2201;
    public static final int EVENT_ID_1012 = 1012;
    public static final int EVENT_ID_1013 = 1013;
    public static final int EVENT_ID_12002 = 12002;
    public static final int EVENT_ID_12003 = 12003;
    public static final int EVENT_ID_12010 = 12010;
    public static final int EVENT_ID_1022 = 1022;
    /**
     * Property key under which putTrackId writes the value returned by the track id cache.
     */
    public static final String TRACK_KEY = "track";
    /**
     * resolveSpm returns this value when none of its sources gives a non-empty SPM, so it is still
     * live despite the annotation.
     */
    @Deprecated
    public static final String EMPTY_SPM = "a271p.empty";
    public static final String SPM_KEY = "spm";
    /**
     * buildPageSpmProperties writes spm-cnt and force-spm-cnt with the same value, and
     * setNextPageSpm does the same for spm-url and force-spm-url.
     */
    public static final String SPM_CNT_KEY = "spm-cnt";
    public static final String FORCE_SPM_CNT_KEY = "force-spm-cnt";
    public static final String SPM_URL_KEY = "spm-url";
    public static final String FORCE_SPM_URL_KEY = "force-spm-url";
    /**
     * buildTrackPropertiesFull fills this key from spmParents or from the current spmUrl.
     */
    public static final String SPM_PARENT_KEY = "spm-parent";
    /**
     * Intent extra shared by attachSpmToIntent, which writes it, and readSpmFromIntent, which
     * reads it back on the opened page.
     */
    public static final String INTENT_SPM_URL_KEY = "intent_spm_url";
    /**
     * Value step starts from and returns to in resetStep; the first incrementing build after a
     * reset reports 2, because step is incremented before it is written.
     */
    public static final int INITIAL_STEP = 1;
    /**
     * These locale and region keys are filled from RuntimeContext by both fillCommonProperties and
     * buildTrackPropertiesFull.
     */
    public static final String APP_LANGUAGE_KEY = "app_language";
    public static final String APP_COUNTRY_KEY = "appCountry";
    public static final String CURRENCY_KEY = "currency";
    public static final String TIMEZONE_ID_KEY = "timezoneId";
    public static final String DEVICE_COUNTRY_KEY = "deviceCountry";

    /**
     * Per-instance counter written as the "step" property. Builders called with isIncrement true
     * pre-increment it, so every page appear or incrementing update moves it forward by one.
     */
    public int step = INITIAL_STEP;

    /**
     * Global properties merged only by buildTrackPropertiesFull, and only into keys that are
     * missing or empty. buildPageSpmProperties and buildSpmProperties do not read this map.
     */
    public TrackMap extraProperties = new TrackMap();
    /**
     * Event id for sendSpmEvent hits; the constructor sets it to 2901.
     */
    public final int defaultEventId;
    /**
     * Set by initAnalytics from runtime.isMonkeyEnable(). When true, gated methods return without
     * touching the tracker. The custom SPM event methods still report when the key is
     * "mtop_api_response" or "async_task_monitor".
     */
    public boolean monkeyMode = false;
    /**
     * Maps a page SPM to the spmUrl seen the first time that page was built, so later visits reuse
     * the same spm-parent.
     */
    public Map<String, String> spmParents = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * SPM of the page last passed to updatePageSpm. It is static, so every instance shares it; it
     * is null before the first page.
     */
    public static String currentSpm;
    /**
     * "Page_" plus the page name from the last updatePageSpm call that changed the SPM with a
     * non-null pageInfo.
     */
    public static String currentPageTag;
    /**
     * spm-cnt string of the previous page, built from the old currentSpm when the SPM changes.
     * buildTrackPropertiesFull copies it into spm-url and spm-parent.
     */
    public static String spmUrl;
    /**
     * Seeded with the clock at class load; its only use is nextRandomHex.
     */
    public static Random random = new Random(System.currentTimeMillis());

    /**
     * Suffix of every string built by buildSpmCnt and buildSpmParent, regenerated on each SPM
     * change. It is null until the first change, and string concatenation then writes the text
     * "null".
     */
    public static String randomToken;

    /** Map<String, Object[]> : Map<Activity类名, Object[]{String pageName, TrackMap pageProperties}> */
    public static Map<String, Object[]> pageStates = new HashMap<>();



    /**
     * Hex of a random int with no padding: 255 gives "ff", and a negative value such as -1 gives
     * all eight digits, "ffffffff". Results are therefore one to eight characters long.
     */
    public static String nextRandomHex() {
        return Integer.toHexString(random.nextInt());
    }

    /**
     * The constructor is public, so extra instances can exist. Each has its own step,
     * extraProperties, spmParents and monkeyMode but shares the static SPM fields.
     */
    public AliSCTrackNucleus(){
        defaultEventId = 2901;
    }

    /**
     * Holder idiom: the JVM creates instance when this class is first initialised, which happens
     * on the first getInstance call.
     */
    public static class InstanceHolder {

        public static AliSCTrackNucleus instance = new AliSCTrackNucleus();

    }

    public static AliSCTrackNucleus getInstance() {
        return InstanceHolder.instance;
    }


    public static String getCurrentSpm() {
        return currentSpm;
    }


    /**
     * 上报2201事件
     * @param pageInfo
     * @param spmC
     * @param spmD
     * @param eventGroup
     * @param params
     */
    public void sendPageSpmEvent(TrackPageInfo pageInfo,
                                 String spmC, String spmD,
                                 String eventGroup, HashMap<String, String> params){
        //计算SPMC
        String spmCode = TrackUtils.buildPrefixedKey(spmC, pageInfo);
        // Page key of the hit. The SPM C part is prefixed through buildPrefixedKey and sent as the
        // builder's third argument, with eventGroup as the fifth.
        String pageName = TrackUtils.getPageKey(pageInfo);
        UTHitBuilders.UTHitBuilder builder = new UTOriginalCustomHitBuilder(pageName,
                EVENT_ID_2201, spmCode, null, eventGroup, null);

        // params form the base map, so a non-empty spm or spm-cnt supplied there wins over the SPM
        // built from spmC and spmD. Step is written but not incremented.
        TrackMap properties = buildSpmProperties(pageInfo, params,
                TrackUtils.buildSpm(new TrackConfig.TrackConfigBuilder().buildSpmC(spmC).buildSpmD(spmD).build(), pageInfo));
        builder.setProperties(properties);
        // This method has no monkeyMode check and no catch, so it reports in monkey mode and
        // tracker exceptions reach the caller.
        UTAnalytics.getInstance().getDefaultTracker().send(builder.build());

        // 外界通知
        ITrackAspectCallback trackAspectCallback = BusinessTrackInterface.getInstance().getTrackAspectCallback();
        // Here the callback runs after the send; sendSpmEvent notifies before sending.
        if (trackAspectCallback != null) {
            trackAspectCallback.onTrackEvent(EVENT_ID_2201, pageName, spmCode, new TrackMap(properties));
        }


    }


    /**
     * 更新埋点信息
     * @param object
     * @param pageInfo
     * @param extra
     */
    public void updatePageProperties(Object object, TrackPageInfo pageInfo, TrackMap extra) {
        // Passing true increments step on every call. The page name is renamed only with a
        // pageInfo; with a null pageInfo no spm-cnt is written either.
        if (object != null && !monkeyMode) {
            try {
                UTTracker tracker = UTAnalytics.getInstance().getDefaultTracker();
                tracker.updatePageProperties(object, buildPageSpmProperties(pageInfo, extra, true));
                if (pageInfo != null) {
                    tracker.updatePageName(object, TrackUtils.getPageKey(pageInfo));
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * 页面已消失并通知
     * @param object
     */
    public void disappearPageAndNotify(Object object){
        if (object != null && !monkeyMode) {
            try {
                // The tracker is told first, so the disappearance is recorded even when no
                // pageStates entry exists.
                UTAnalytics.getInstance().getDefaultTracker().pageDisAppear(object);

                //记录离开的页面
                if (object instanceof Activity) {
                    String className = ((Activity) object).getComponentName().getClassName();
                    // An entry exists only if appearPage or appearPageNoSkip ran for an Activity
                    // of this class and no disappear-and-notify call has removed it since.
                    if (pageStates != null && className != null && pageStates.containsKey(className)) {
                        Object[] data = pageStates.get(className);
                        if (data != null && data.length == 2) {
                            String pageName = String.valueOf(data[0]);
                            TrackMap properties = (TrackMap) data[1];

                            // Removing before notifying means a second disappear call for the same
                            // class finds nothing and sends no second 2001 event.
                            pageStates.remove(className);
                            // 外界通知
                            ITrackAspectCallback trackAspectCallback = BusinessTrackInterface.getInstance().getTrackAspectCallback();
                            if (trackAspectCallback != null && properties != null) {
                                // Event 2001 carries the page name and properties captured at
                                // appear time with an empty SPM argument, not values rebuilt now.
                                trackAspectCallback.onTrackEvent(2001, pageName, "", properties);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Leaves pageStates untouched, so a later disappearPageAndNotify or disappearPageAndRecord for
     * the same class still sends the 2001 notification.
     */
    public void disappearPage(Object object){
        if (object != null && !monkeyMode) {
            try {
                UTAnalytics.getInstance().getDefaultTracker().pageDisAppear(object);
            } catch (Throwable e) {
            }
        }
    }


    /**
     * 上报自定义事件（SPM事件）
     * @param pageInfo
     * @param spmC
     * @param spmD
     * @param trackMap
     */
    public void sendSpmEvent(TrackPageInfo pageInfo, String spmC, String spmD, TrackMap trackMap) {
        try {
            String spmCode = TrackUtils.buildPrefixedKey(spmC, pageInfo);
            String pageName = TrackUtils.getPageKey(pageInfo);
            // The monkeyMode test sits after spmCode is computed because the two allowed keys are
            // compared against the prefixed code, ignoring case.
            if (!monkeyMode || "mtop_api_response".equalsIgnoreCase(spmCode) || "async_task_monitor".equalsIgnoreCase(spmCode)) {
                UTHitBuilders.UTHitBuilder builder = new UTOriginalCustomHitBuilder(pageName,
                        defaultEventId, spmCode, null, null, null);

                TrackMap properties = buildSpmProperties(pageInfo, trackMap,
                        TrackUtils.buildSpm(new TrackConfig.TrackConfigBuilder().buildSpmC(spmC).buildSpmD(spmD).build(), pageInfo));
                builder.setProperties(properties);

                // 外界通知
                ITrackAspectCallback trackAspectCallback = BusinessTrackInterface.getInstance().getTrackAspectCallback();
                // Callback before send here, so the callback still runs even if the send then
                // throws.
                if (trackAspectCallback != null) {
                    trackAspectCallback.onTrackEvent(defaultEventId, pageName, spmCode, new TrackMap(properties));
                }

                UTAnalytics.getInstance().getDefaultTracker().send(builder.build());


            }
        } catch (Throwable e) {
        }
    }

    public void appearPageDispatch(Object object, TrackPageInfo pageInfo, TrackMap pageProperties){
        // Legacy pages get buildTrackProperties (spm-url, spm-parent, extraProperties,
        // pageAppearDonotSkip); others get buildPageSpmProperties with pageAppear.
        if( TrackUtils.isLegacyVersion(pageInfo) ){
            appearPageNoSkip(object, pageInfo, pageProperties);
        }else{
            appearPage(object, pageInfo, pageProperties);
        }
    }


    /**
     * 记录页面打开（不被跳过）
     * @param object
     * @param pageInfo
     * @param pageProperties
     */
    public final void appearPageNoSkip(Object object, TrackPageInfo pageInfo, TrackMap pageProperties){
        if (object != null && !monkeyMode) {
            try {
                // Must run before the properties are built, so that spmUrl and randomToken already
                // describe the change to this page.
                updatePageSpm(pageInfo, pageProperties);

                UTTracker tracker = UTAnalytics.getInstance().getDefaultTracker();
                // Increments step once per appear. The same map is stored in pageStates and later
                // handed to the callback on disappear.
                TrackMap result = buildTrackProperties(pageInfo, null, pageProperties, true);
                tracker.updatePageProperties(object, result);
                if (pageInfo != null) {
                    String pageName = TrackUtils.getPageKey(pageInfo);
                    tracker.pageAppearDonotSkip(object, pageName);

                    // 维护页面状态
                    if (object instanceof Activity) {
                        // Slot 0 holds the page name and slot 1 the properties; the disappear
                        // methods accept only arrays of exactly length 2.
                        Object[] data = new Object[2];
                        data[0] = pageName;
                        data[1] = result;
                        String className = ((Activity) object).getComponentName().getClassName();
                        pageStates.put(className, data);
                    }

                }
            } catch (Throwable ignored) {
            }
        }



    }

    public final void appearPage(Object object, TrackPageInfo pageInfo, TrackMap pageProperties){
        if (object != null && !monkeyMode) {
            try {

                updatePageSpm(pageInfo, pageProperties);

                UTTracker tracker = UTAnalytics.getInstance().getDefaultTracker();

                // pageInfo is used without a null check on the next line. With null, the throw is
                // swallowed and nothing is reported, but updatePageSpm has already changed the
                // static SPM state.
                TrackMap result = buildPageSpmProperties(pageInfo, pageProperties, true);
                if (pageInfo.isEnableWorkaroundExpo4ViewParam()){
                    // This increments step a second time, and putAll lets the second map win on
                    // shared keys. For example, with step 3 the first map writes "4" and this one
                    // writes "5", so "5" is reported. force-spm-cnt keeps the first map's value.
                    TrackMap trackMap = buildTrackProperties(pageInfo,null, pageProperties,true);
                    if (trackMap != null){
                        result.putAll(trackMap);
                    }
                }
                tracker.updatePageProperties(object, result);

                String pageName = TrackUtils.getPageKey(pageInfo);
                tracker.pageAppear(object, pageName);

                // 维护页面状态
                if (object instanceof Activity) {
                    Object[] data = new Object[2];
                    data[0] = pageName;
                    data[1] = result;
                    String className = ((Activity) object).getComponentName().getClassName();
                    pageStates.put(className, data);
                }

            } catch (Throwable e) {
            }
        }
    }

    /**
     * 记录页面打开
     * @param object
     * @param pageInfo
     * @param pageProperties
     */
    @Deprecated
    public void reappearPage(Object object, TrackPageInfo pageInfo, TrackMap pageProperties) {
        if (object != null && !monkeyMode) {
            // This call sits outside the try, so exceptions from updatePageSpm reach the caller.
            // The method also records nothing in pageStates.
            updatePageSpm(pageInfo, pageProperties);
            try {
                UTTracker tracker = UTAnalytics.getInstance().getDefaultTracker();
                // Disappearing and then re-appearing the same object with pageAppearDonotSkip
                // makes the tracker log a fresh appearance with the rebuilt properties.
                tracker.pageDisAppear(object);
                tracker.updatePageProperties(object, buildTrackProperties(pageInfo, null, pageProperties, true));
                if (pageInfo != null) {
                    tracker.pageAppearDonotSkip(object, TrackUtils.getPageKey(pageInfo));
                }
            } catch (Throwable e) {
            }
        }
    }

    @Deprecated
    public void updatePageInfo(Object obj, TrackPageInfo pageInfo, TrackMap trackMap) {
        if (obj != null && !monkeyMode) {
            try {
                updatePageSpm(pageInfo, trackMap);
                UTTracker tracker = UTAnalytics.getInstance().getDefaultTracker();
                // Passing false writes the current step without advancing it.
                tracker.updatePageProperties(obj, buildTrackProperties(pageInfo, null, trackMap, false));
                if (pageInfo != null) {
                    tracker.updatePageName(obj, TrackUtils.getPageKey(pageInfo));
                }
            } catch (Throwable e) {
            }
        }
    }


    /**
     * 恢复页面
     * @param object
     */
    public void resumePage(Object object) {
        if (object != null && !monkeyMode) {
            try {
                // Re-appears the object under the name and properties the tracker already holds.
                // No SPM update, property rebuild or pageStates entry happens.
                UTAnalytics.getInstance().getDefaultTracker().pageAppearDonotSkip(object);
            } catch (Throwable e) {
            }
        }
    }


    /**
     * 页面已消失并记录
     * @param object
     */
    public void disappearPageAndRecord(Object object) {
        if (object != null && !monkeyMode) {
            try {
                // Same sequence as disappearPageAndNotify: tell the tracker, then pop the
                // pageStates entry for the Activity class and send it as event 2001.
                UTAnalytics.getInstance().getDefaultTracker().pageDisAppear(object);

                //记录离开的页面
                if (object instanceof Activity) {
                    String className = ((Activity) object).getComponentName().getClassName();
                    if (pageStates != null && className != null && pageStates.containsKey(className)) {
                        Object[] data = pageStates.get(className);
                        if (data != null && data.length == 2) {
                            String pageName = String.valueOf(data[0]);
                            TrackMap properties = (TrackMap) data[1];

                            pageStates.remove(className);
                            // 外界通知
                            ITrackAspectCallback trackAspectCallback = BusinessTrackInterface.getInstance().getTrackAspectCallback();
                            if (trackAspectCallback != null && properties != null) {
                                trackAspectCallback.onTrackEvent(2001, pageName, "", properties);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
            }
        }
    }

    public void refreshExposureData(String object) {
        if (!monkeyMode) {
            try {
                // Thin pass-through to the tracker, gated by monkeyMode and swallowing any
                // failure.
                UTAnalytics.getInstance().getDefaultTracker().refreshExposureData(object);
            } catch (Throwable e) {
            }
        }
    }

    public void refreshExposureByViewId(String object, String objectId) {
        if (!monkeyMode) {
            try {
                // Same pattern, with a view id passed along with the first argument.
                UTAnalytics.getInstance().getDefaultTracker().refreshExposureDataByViewId(object, objectId);
            } catch (Throwable e) {
            }
        }
    }

    public void userRegister(String object) {
        if (!monkeyMode) {
            try {
                // Same gated pass-through, to the analytics instance rather than the tracker.
                UTAnalytics.getInstance().userRegister(object);
            } catch (Throwable e) {
            }
        }
    }

    public void sendControlEvent(TrackConfig trackConfig, boolean isNext) {
        if (trackConfig != null && !monkeyMode) {
            try {
                String pageName;
                // The raw page name only gates the event; once non-empty it is replaced by the
                // page key for the hit and the callback.
                if (trackConfig.getContext() != null && trackConfig.getContext().getPageInfo() != null) {
                    pageName = trackConfig.getContext().getPageInfo().getPageName();
                } else {
                    pageName = null;
                }
                if (pageName != null && !TextUtils.isEmpty(pageName)) {
                    pageName = TrackUtils.getPageKey(trackConfig.getContext().getPageInfo());
                    UTHitBuilders.UTHitBuilder eventBuilder = new UTHitBuilders.UTControlHitBuilder(pageName, trackConfig.getSpmC());
                    // The full SPM built from trackConfig serves as both the spm and spm-cnt
                    // fallback and, when isNext is set, as the next page's spm-url.
                    String spmKey = TrackUtils.buildSpm(trackConfig, trackConfig.getContext().getPageInfo());
                    TrackMap trackMap = buildSpmProperties(trackConfig.getContext().getPageInfo(), trackConfig.getParams(), spmKey);
                    eventBuilder.setProperties(trackMap);
                    if (isNext) {
                        // Goes through the singleton rather than this, so the monkeyMode of the
                        // singleton decides whether the next page's properties are set.
                        getInstance().setNextPageSpm(spmKey);
                    }

                    // 外界通知
                    ITrackAspectCallback trackAspectCallback = BusinessTrackInterface.getInstance().getTrackAspectCallback();
                    if (trackAspectCallback != null) {
                        // Control events are announced to the callback as id 2101 with spmC,
                        // before the hit is sent.
                        trackAspectCallback.onTrackEvent(2101, pageName, trackConfig.getSpmC(), new TrackMap(trackMap));
                    }
                    UTAnalytics.getInstance().getDefaultTracker().send(eventBuilder.build());
                }
            } catch (Throwable e) {
            }
        }
    }


    /**
     * 给Intent附加spm
     * @param intent
     * @param pageInfo
     * @return
     */
    public Intent attachSpmToIntent(Intent intent, TrackPageInfo pageInfo) {
        Intent temp;
        // A null intent is replaced by a new Intent, so callers always get a non-null Intent to
        // start.
        if (intent == null) {
            temp = new Intent();
        } else {
            temp = intent;
        }

        if (pageInfo == null) {
            return temp;
        }

        String spm = null;
        ISPMIdCallback spmIdCallback = BusinessTrackInterface.getInstance().getSpmIdCallback();
        // The SPM is looked up only when an ISPMIdCallback is registered. Without one, pageInfo's
        // own spmId is not consulted and no extra is attached.
        if (spmIdCallback != null) {
            if (TextUtils.isEmpty(pageInfo.getSpmId())) {
                spm = spmIdCallback.getSPMId(pageInfo.getPageName());
            } else {
                spm = pageInfo.getSpmId();
            }
        }

        // An empty result leaves the intent unchanged, so readSpmFromIntent later returns null.
        if (!TextUtils.isEmpty(spm)) {
            temp.putExtra(INTENT_SPM_URL_KEY, spm);
        }
        return temp;
    }


    /**
     * 给View打标记
     * @param view
     * @param trackConfig
     * @param isSpmCnt
     */
    public void setExposureTagForView(View view, TrackConfig trackConfig, boolean isSpmCnt) {
        if (!monkeyMode) {
            try {
                String pageName;
                // trackConfig is not null-checked; a null value throws here and the catch swallows
                // it.
                if (trackConfig.getContext() != null && trackConfig.getContext().getPageInfo() != null) {
                    pageName = trackConfig.getContext().getPageInfo().getPageName();
                } else {
                    pageName = null;
                }
                if (pageName != null && !TextUtils.isEmpty(pageName)) {
                    // isSpmCnt selects which form of the SPM buildSpmWithOption returns; that SPM
                    // is the tag's SPM and the fallback for spm and spm-cnt.
                    String spmKey = TrackUtils.buildSpmWithOption(trackConfig, trackConfig.getContext().getPageInfo(), isSpmCnt);
                    TrackMap trackMap = getInstance().buildSpmProperties(trackConfig.getContext().getPageInfo(), trackConfig.getParams(), spmKey);
                    String pageKey = TrackUtils.buildPrefixedKey(trackConfig.getSpmC(), trackConfig.getContext().getPageInfo());
                    // The exposure key is the prefixed C part with the real page name appended
                    // through TrackPageNameHelper.
                    String exposureKey = TrackPageNameHelper.appendRealPageName(trackConfig.getContext().getPageInfo(), pageKey);
                    UTTracker tracker = UTAnalytics.getInstance().getDefaultTracker();
                    tracker.setExposureTag(view, exposureKey, spmKey, trackMap);
                    // From here spmKey holds buildPrefixedKey applied to the already prefixed
                    // pageKey. This value only reaches the callback; the tag keeps the earlier
                    // SPM.
                    spmKey = TrackUtils.buildPrefixedKey(pageKey, trackConfig.getContext().getPageInfo());

                    // 外界通知
                    ITrackAspectCallback trackAspectCallback = BusinessTrackInterface.getInstance().getTrackAspectCallback();
                    if (trackAspectCallback != null) {
                        trackAspectCallback.onTrackEvent(EVENT_ID_2201, pageName, spmKey, new TrackMap(trackMap));
                    }

                }
            } catch (Throwable e) {
            }
        }
    }

    public final void putTrackId(@NonNull Map<String, String> params, String pageTrackId) {
        // An empty or null id leaves params unchanged, so no "track" key is written.
        if (TextUtils.isEmpty(pageTrackId)) {
            return;
        }

        TrackIdCache trackIdCache = TrackIdCache.obtain();
        // When the cache already holds this id, reset runs before store. The "track" value is
        // whatever current() returns after the store.
        if (trackIdCache.hasEntry(pageTrackId)) {
            trackIdCache.reset();
        }
        trackIdCache.store(pageTrackId);
        params.put(TRACK_KEY, trackIdCache.current());
    }

    /**
     * 禁止某个页面的上报
     *
     * @param obj
     */
    public void skipPageTracking(Object obj) {
        if (obj != null && !monkeyMode) {
            try {
                // Same gated call as skipPageSafe.
                UTAnalytics.getInstance().getDefaultTracker().skipPage(obj);
            } catch (Throwable e) {
                // ignore
            }
        }
    }

    public void setNextPageSpm(String nextPageSpm) {
        if (!monkeyMode) {
            try {
                HashMap<String, String> nextPageProps = new HashMap<>();
                // Both the plain and force keys get the same value. The tracker applies these to
                // the next page, where spm-url in buildTrackPropertiesFull may later override it
                // with spmUrl.
                nextPageProps.put(SPM_URL_KEY, nextPageSpm);
                nextPageProps.put(FORCE_SPM_URL_KEY, nextPageSpm);
                UTAnalytics.getInstance().getDefaultTracker().updateNextPageProperties(nextPageProps);
            } catch (Throwable e) {
            }
        }
    }

    public void updatePageNoStep(Object obj, TrackPageInfo pageInfo, TrackMap trackMap) {
        if (obj != null && !monkeyMode) {
            try {
                UTTracker tracker = UTAnalytics.getInstance().getDefaultTracker();
                // Same as updatePageProperties except that step is written without being
                // incremented.
                tracker.updatePageProperties(obj, buildPageSpmProperties(pageInfo, trackMap, false));
                if (pageInfo != null) {
                    tracker.updatePageName(obj, TrackUtils.getPageKey(pageInfo));
                }
            } catch (Throwable e) {
            }
        }
    }

    public void updateUserAccount(String object, String objectId) {
        if (!monkeyMode) {
            try {
                // The third argument is always null here.
                UTAnalytics.getInstance().updateUserAccount(object, objectId, null);
            } catch (Throwable e) {
            }
        }
    }

    public void sendCustomEventA(String spmCode, TrackMap rawTrackMap) {
        if (!monkeyMode) {
            try {
                // A null map is replaced by an empty one, which goes into the builder's last
                // argument. setProperties carries only the page-independent properties.
                TrackMap trackMap = rawTrackMap != null ? rawTrackMap : new TrackMap();
                int eventId = EVENT_ID_12002;
                UTHitBuilders.UTHitBuilder eventBuilder = new UTOriginalCustomHitBuilder(null, eventId, spmCode, null, null, trackMap);
                // With no pageInfo, no spm keys are built. Step is written unchanged and
                // extraProperties are merged. No callback is notified for these events.
                TrackMap properties = buildTrackProperties(null, null, null, false);
                eventBuilder.setProperties(properties);
                UTAnalytics.getInstance().getDefaultTracker().send(eventBuilder.build());
            } catch (Throwable e) {
            }
        }
    }

    public void sendCustomEventB(String spmCode, TrackMap rawTrackMap) {
        if (!monkeyMode) {
            try {
                TrackMap trackMap = rawTrackMap != null ? rawTrackMap : new TrackMap();
                // Same as sendCustomEventA with event id 12003.
                int eventId = EVENT_ID_12003;
                UTHitBuilders.UTHitBuilder eventBuilder = new UTOriginalCustomHitBuilder(null, eventId, spmCode, null, null, trackMap);
                TrackMap properties = buildTrackProperties(null, null, null, false);
                eventBuilder.setProperties(properties);
                UTAnalytics.getInstance().getDefaultTracker().send(eventBuilder.build());
            } catch (Throwable e) {
            }
        }
    }

    public void sendCustomEventC(String spmCode, TrackMap rawTrackMap) {
        if (!monkeyMode) {
            try {
                TrackMap trackMap = rawTrackMap != null ? rawTrackMap : new TrackMap();
                // Same as sendCustomEventA with event id 12010.
                int eventId = EVENT_ID_12010;
                UTHitBuilders.UTHitBuilder eventBuilder = new UTOriginalCustomHitBuilder(null, eventId, spmCode, null, null, trackMap);
                TrackMap properties = buildTrackProperties(null, null, null, false);
                eventBuilder.setProperties(properties);
                UTAnalytics.getInstance().getDefaultTracker().send(eventBuilder.build());
            } catch (Throwable e) {
            }
        }
    }

    public String readSpmFromIntent(Intent intent, TrackPageInfo pageInfo) {
        if (intent == null || pageInfo == null) {
            return null;
        }

        // Returns the extra even when it is an empty string, but copies it into pageInfo's spmRes
        // only when non-empty. A missing extra returns null.
        String spmFromIntent = intent.getStringExtra(INTENT_SPM_URL_KEY);
        if (!TextUtils.isEmpty(spmFromIntent)) {
            pageInfo.setSpmRes(spmFromIntent);
        }

        return spmFromIntent;

    }

    public void resetStep() {
        step = INITIAL_STEP;
    }

    public final TrackMap buildTrackProperties(TrackPageInfo pageInfo, String spmD, TrackMap extra, boolean isIncrement) {
        // Always includes step; use buildTrackPropertiesFull directly to omit it.
        return buildTrackPropertiesFull(pageInfo, spmD, extra, isIncrement, true);
    }


    /**
     * 生成包含pageTrackId的parameters
     */
    @Deprecated
    public TrackMap buildTrackPropertiesFull(TrackPageInfo pageInfo, String spmD,
                                                    TrackMap extra, boolean isIncrement, boolean isIncludeStep) {

        // extra is the base map, so caller keys survive unless overwritten below. unixTimestamp,
        // spm-url, step and the locale keys are always overwritten.
        TrackMap trackMap = extra == null ? new TrackMap() : new TrackMap(extra);

        if (pageInfo != null) {
            putTrackId(trackMap, pageInfo.getPageTrackId());
        }

        // Milliseconds since the epoch, written as a decimal string.
        trackMap.put("unixTimestamp", String.valueOf(System.currentTimeMillis()));


        BusinessTrackInterface logInterface = BusinessTrackInterface.getInstance();
        if (pageInfo != null) {

            //生成SPM
            String spmCode = resolveSpm(pageInfo, trackMap, logInterface);
            //spm-cnt
            if (!trackMap.containsKey(SPM_CNT_KEY)) {
                trackMap.put(SPM_CNT_KEY, buildSpmCnt(spmCode));
            }

            // spm is added only when spmD is given, via buildSpmParent: "p1" with "btn" gives
            // "p1.0.btn.3f".
            if (!TextUtils.isEmpty(spmD)) {
                if (!trackMap.containsKey(SPM_KEY)) {
                    trackMap.put(SPM_KEY, buildSpmParent(spmCode, spmD));
                }
            }

            //前页面的spm
            if (!TextUtils.isEmpty(spmUrl)) {
                trackMap.put(SPM_URL_KEY, spmUrl);
            }

            //记录父页面的spm
            if (spmParents.containsKey(spmCode)) {
                trackMap.put(SPM_PARENT_KEY, spmParents.get(spmCode));
            } else {
                if (!TextUtils.isEmpty(spmUrl)) {
                    trackMap.put(SPM_PARENT_KEY, spmUrl);
                    spmParents.put(spmCode, spmUrl);
                }
            }

            //移除以当前spm为父页面的记录
            spmParents.values().removeAll(Collections.singleton(spmCode));
        }




        if (isIncludeStep) {
            if (isIncrement) {
                // Pre-increment: with step 1 this writes "2" and leaves step at 2.
                trackMap.put("step", Integer.toString(++step));
            } else {
                trackMap.put("step", Integer.toString(step));
            }
        }

        // 客观世界环境变量
        final RuntimeContext context = SourcingBase.getInstance().getRuntimeContext();
        // Language is written only when non-empty; the other values are put exactly as
        // RuntimeContext returns them.
        String language = context.getCurrentLanguage();
        if (!TextUtils.isEmpty(language)) {
            trackMap.put(APP_LANGUAGE_KEY, language);
        }
        trackMap.put(APP_COUNTRY_KEY, context.getCurrentCountry());
        trackMap.put(CURRENCY_KEY, context.getCurrentCurrency());
        trackMap.put(TIMEZONE_ID_KEY, context.getCurrentTimezone());
        // deviceCountry - 设备国家地区信息保存
        trackMap.put(DEVICE_COUNTRY_KEY, context.getCurrentDeviceCountry());
        // device's language
        trackMap.put(KEY_DEVICE_LANGUAGE, context.getCurrentDeviceLanguage());

        // 全局的额外参数
        if (this.extraProperties != null && !this.extraProperties.isEmpty()) {
            Set<Map.Entry<String, String>> entrySet = this.extraProperties.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                if (entry == null) {
                    continue;
                }
                if (!trackMap.containsKey(entry.getKey())) {
                    trackMap.put(entry.getKey(), entry.getValue());
                } else {
                    if (TextUtils.isEmpty(trackMap.get(entry.getKey()))) {
                        trackMap.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }

        return trackMap;
    }


    /**
     * 页面spm变化时更新当前spm、前页面spm和随机标记
     * @param pageInfo
     * @param extra
     */
    public final void updatePageSpm( TrackPageInfo pageInfo, TrackMap extra) {

        BusinessTrackInterface logInterface = BusinessTrackInterface.getInstance();
        // Computed with the same precedence that the builders use, so the stored SPM matches the
        // spm-cnt they emit.
        final String newSpm = resolveSpm(pageInfo, extra,logInterface);

        // Returning early on an unchanged SPM keeps spmUrl and randomToken stable while the same
        // page re-appears or updates.
        if( TextUtils.equals(newSpm, currentSpm) ){
            return;
        }

        // Order matters: spmUrl is built from the old currentSpm and the old token before either
        // is replaced. With currentSpm "p1", token "aa" and new SPM "p2", spmUrl becomes
        // "p1.0.0.aa", then currentSpm becomes "p2" and a new token is drawn.
        spmUrl = buildSpmCnt(currentSpm);
        currentSpm = newSpm;
        // 生成当前页面的标记
        if(pageInfo != null){
            // With a null pageInfo the tag keeps the previous page's value.
            currentPageTag = "Page_" + pageInfo.getPageName();
        }

        randomToken = nextRandomHex();

    }



    /**
     * Writes into the caller's map, and always writes step. Unlike buildTrackPropertiesFull, it
     * adds no spm, spm-url or spm-parent keys and does not merge extraProperties.
     */
    public final void fillCommonProperties(TrackPageInfo pageInfo, TrackMap trackMap, boolean isIncrement) {

        if (pageInfo != null) {
            putTrackId(trackMap, pageInfo.getPageTrackId());
        }

        trackMap.put("unixTimestamp", String.valueOf(System.currentTimeMillis()));


        if (isIncrement) {
            trackMap.put("step", Integer.toString(++step));
        } else {
            trackMap.put("step", Integer.toString(step));
        }


        final RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
        String language = runtimeContext.getCurrentLanguage();
        if (!TextUtils.isEmpty(language)) {
            trackMap.put(APP_LANGUAGE_KEY, language);
        }
        trackMap.put(APP_COUNTRY_KEY, runtimeContext.getCurrentCountry());
        trackMap.put(CURRENCY_KEY, runtimeContext.getCurrentCurrency());
        trackMap.put(TIMEZONE_ID_KEY, runtimeContext.getCurrentTimezone());
        // deviceCountry - 设备国家地区信息保存
        trackMap.put(DEVICE_COUNTRY_KEY, runtimeContext.getCurrentDeviceCountry());
        // device's language
        trackMap.put(KEY_DEVICE_LANGUAGE, runtimeContext.getCurrentDeviceLanguage());
    }

    /**
     * 构造包含SPM信息的Properties
     * @param pageInfo
     * @param extra
     * @param isIncrement
     * @return
     */
    public TrackMap buildPageSpmProperties(TrackPageInfo pageInfo, TrackMap extra, boolean isIncrement) {
        TrackMap trackMap = extra == null ? new TrackMap() : new TrackMap(extra);

        fillCommonProperties(pageInfo,trackMap,isIncrement);


        if (pageInfo != null) {
            String spm;
            // A non-empty self-declared SPM takes precedence over one built by
            // TrackUtils.buildPageSpm.
            if( TextUtils.isEmpty(pageInfo.getSpmBySelf()) ){
                spm = TrackUtils.buildPageSpm(pageInfo);
            }else{
                spm = pageInfo.getSpmBySelf();
            }


            // Both keys are overwritten unconditionally, replacing any spm-cnt passed in extra.
            // With a null pageInfo neither is written.
            trackMap.put(SPM_CNT_KEY, spm );
            trackMap.put(FORCE_SPM_CNT_KEY, spm );

        }

        return trackMap;
    }

    /**
     * 构造包含SPM信息的Properties
     *
     * @param pageInfo
     * @param extra
     * @param spmCode
     * @return
     */
    public TrackMap buildSpmProperties(TrackPageInfo pageInfo, Map<String, String> extra, String spmCode){
        final TrackMap trackMap = extra == null ? new TrackMap() : new TrackMap(extra);

        // Step is never incremented for these event properties.
        fillCommonProperties(pageInfo, trackMap, false);



        // A non-empty spm or spm-cnt from extra wins; spmCode only fills keys that are empty or
        // missing.
        if(!TextUtils.isEmpty(spmCode) && TextUtils.isEmpty(trackMap.get(SPM_KEY)) ){
            trackMap.put(SPM_KEY, spmCode);
        }

        if(!TextUtils.isEmpty(spmCode) && TextUtils.isEmpty(trackMap.get(SPM_CNT_KEY)) ){
            trackMap.put(SPM_CNT_KEY, spmCode);
        }

        return trackMap;
    }



    @Deprecated
    public TrackMap getExtraProperties() {
        // Recreates the map if a caller set the public field to null, so the getter never returns
        // null.
        if (null == extraProperties) {
            extraProperties = new TrackMap();
        }
        return extraProperties;
    }


    public String buildSpmCnt(String currentSpm){

        return TextUtils.isEmpty(currentSpm)
                ? "a271p.start.0.0."+ randomToken
                : currentSpm+".0.0." + randomToken;
    }

    public final String buildSpmParent(String spmCode, String nextSpm) {
        return spmCode + ".0." + (TextUtils.isEmpty(nextSpm) ? "0" : nextSpm) + "." + randomToken;
    }

    /**
     * 返回SPM
     * 优先级依次为：ISPMIdCallback->pageInfo的spmId->trackMap中的spm-cnt->"a271p.empty"
     * @param pageInfo
     * @param trackMap
     * @return
     */
    public final String resolveSpm(@Nullable TrackPageInfo pageInfo, @Nullable TrackMap trackMap, @NonNull BusinessTrackInterface logInterface) {


        ISPMIdCallback spmIdCallback = logInterface.getSpmIdCallback();
        String spmCode = null;
        // The callback is asked only when pageInfo is non-null. An empty answer falls through to
        // the next source.
        if (spmIdCallback != null && pageInfo != null) {
            spmCode = spmIdCallback.getSPMId(pageInfo.getPageName());
        }


        if (TextUtils.isEmpty(spmCode)) {
            if (pageInfo != null && !TextUtils.isEmpty(pageInfo.getSpmId())) {
                spmCode = pageInfo.getSpmId();
            } else if( null!=trackMap && trackMap.containsKey(SPM_CNT_KEY)){
                spmCode = trackMap.get(SPM_CNT_KEY);
            }
        }

        if( TextUtils.isEmpty(spmCode)){
            spmCode = EMPTY_SPM;
        }

        return spmCode;
    }

    public int getStep() {
        return step;
    }

    public String getTrackSessionId() {
        // Prefers the tracker's session id. When that is empty, it builds utdid, appkey and the
        // session timestamp joined by "_": "U", "K" and 42 give "U_K_42".
        String id2 = UTTeamWork.getInstance().getUtsid();
        if (TextUtils.isEmpty(id2)) {
            try {
                String appkey = SourcingBase.getInstance().getRuntimeContext().getMtopAppkey();
                String utdid = UTDevice.getUtdid(SourcingBase.getInstance().getApplicationContext());
                // A missing or non-numeric timestamp throws here, the catch swallows it, and the
                // empty id from getUtsid is returned.
                long ts = Long.parseLong(AnalyticsMgr.getValue("session_timestamp"));
                if (!StringUtils.isEmpty(appkey) && !StringUtils.isEmpty(utdid)) {
                    id2 = utdid + "_" + appkey + "_" + ts;
                }
            } catch (Throwable e) {
            }
        }
        return id2;
    }



    public void initAnalytics(Application application, final RuntimeContext runtime) {

        // 标记Monkey模式
        this.monkeyMode = runtime.isMonkeyEnable();

        // Supplies request signing from the appkey, version and channel from runtime, and turns
        // off the SDK's log output and crash handler.
        UTAnalytics.getInstance().setAppApplicationInstance(application, new IUTApplication() {

            @Override
            public IUTRequestAuthentication getUTRequestAuthInstance() {
                return new UTSecuritySDKRequestAuthentication(runtime.getMtopAppkey());
            }

            @Override
            public boolean isUTLogEnable() {
                return false;
            }

            @Override
            public boolean isUTCrashHandlerDisable() {
                return true;
            }

            @Override
            public IUTCrashCaughtListner getUTCrashCraughtListener() {
                return null;
            }

            @Override
            public String getUTAppVersion() {
                return runtime.getVersionName();
            }

            @Override
            public String getUTChannel() {
                return runtime.getChannel();
            }

            @Override
            public boolean isAliyunOsSystem() {
                return false;
            }
        });

        // 关闭全局自动PageTract,改为手动采集生命周期
        UTAnalytics.getInstance().turnOffAutoPageTrack();
        // 设置应用版本
        AnalyticsMgr.setAppVersion(runtime.getVersionName());

        // Real-time debug upload is switched on only for https-hook or debug runtimes. The debug
        // key joins appkey, version name and the current day in yyyy_MM_dd form.
        if (runtime.isHttpsHook() || runtime.isDebug()) {

            HashMap<String, String> utRtLogConfig = new HashMap<String, String>();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd");

            utRtLogConfig.put("debug_api_url",
                    "http://upload.example/online/UploadRecords.do");
            utRtLogConfig.put("debug_key", runtime.getMtopAppkey() + "_"
                    + runtime.getVersionName() + "_" + simpleDateFormat.format(new Date())
            );
            utRtLogConfig.put("debug_sampling_option", "true");
            UTTeamWork.getInstance().turnOnRealTimeDebug(utRtLogConfig);

        }

        String bdc = runtime.getMetaChannel();
        // The global property is set only when a meta channel is present.
        if (!TextUtils.isEmpty(bdc)) {
            AnalyticsMgr.setGlobalProperty("appBDCN", bdc);
        }

        // 在主进程初始化
        if (runtime.isMainProcess()) {

            UT4Aplus.init(application);
        }

    }



    public final String[] toStringArray(TrackMap trackMap) {
        // Null or empty input returns null, not an empty array.
        if (trackMap == null || trackMap.isEmpty()) {
            return null;
        }
        String[] result = new String[trackMap.size()];
        int i = 0;

        Iterator<Map.Entry<String, String>> entrySetIterator = trackMap.entrySet().iterator();
        while (entrySetIterator.hasNext()) {
            Map.Entry<String, String> entry = entrySetIterator.next();
            // Entries are "key=value" in the map's iteration order; a null value appears as the
            // text "null".
            result[i] = entry.getKey() + "=" + entry.getValue();
            i++;
        }

        return result;
    }

    /** 发送自定义事件 */
    public void sendCustomHit(int eventId, String pageName, String spmCode, HashMap<String, String> trackMap) {
        // No monkeyMode check and no catch. pageName goes in the builder's third position and
        // spmCode in the fourth; the properties are page-independent.
        UTHitBuilders.UTHitBuilder eventBuilder = new UTOriginalCustomHitBuilder(null, eventId, pageName,
                spmCode, null, trackMap);

        TrackMap properties = buildTrackProperties(null, null, null, false);
        eventBuilder.setProperties(properties);

        UTAnalytics.getInstance().getDefaultTracker().send(eventBuilder.build());
    }


    /**
     * 控件事件
     * @param pageInfo
     * @param spmCode
     * @param parameters
     */
    @Deprecated
    public void sendControlHit(TrackPageInfo pageInfo, String spmCode, TrackMap parameters) {
        if (!monkeyMode) {
            try {
                String pageKey = TrackUtils.getPageKey(pageInfo);
                UTHitBuilders.UTHitBuilder eventBuilder = new UTHitBuilders.UTControlHitBuilder(pageKey, spmCode);

                // spmCode is passed as spmD, so spm becomes buildSpmParent(resolved page SPM,
                // spmCode) unless parameters already has spm.
                TrackMap properties = buildTrackProperties(pageInfo, spmCode, parameters, false);
                eventBuilder.setProperties(properties);

                // 外界通知
                ITrackAspectCallback trackAspectCallback = BusinessTrackInterface.getInstance().getTrackAspectCallback();
                if (trackAspectCallback != null) {
                    // The callback receives the properties map itself as event 2101.
                    trackAspectCallback.onTrackEvent(2101, pageKey, spmCode, properties);
                }

                UTAnalytics.getInstance().getDefaultTracker().send(eventBuilder.build());
            } catch (Throwable e) {
            }
        }
    }

    /**
     * 禁止某个页面的上报
     *
     * @param obj
     */
    public void skipPageSafe(Object obj) {
        if (obj != null && !monkeyMode) {
            try {
                UTAnalytics.getInstance().getDefaultTracker().skipPage(obj);
            } catch (Throwable e) {
                // ignore
            }
        }
    }

    public void sendHit(int eventId, String eventName, String spmCnt, HashMap<String, String> trackMap) {
        // Same shape as sendCustomHit, with eventName third and spmCnt fourth, and likewise
        // ungated.
        UTHitBuilders.UTHitBuilder eventBuilder = new UTOriginalCustomHitBuilder(null, eventId, eventName, spmCnt, null, trackMap);
        TrackMap properties = buildTrackProperties(null, null, null, false);
        eventBuilder.setProperties(properties);

        UTAnalytics.getInstance().getDefaultTracker().send(eventBuilder.build());
    }

    /**
     * 页面事件，上报自定义事件（Page_Key事件）
     * @param pageName
     * @param spmKey
     * @param trackMap
     */
    public void sendCustomEventWithPage(String pageName, String spmKey, TrackMap trackMap) {
        // The monkeyMode exception is tested against spmKey, ignoring case, before anything is
        // built.
        if (!monkeyMode || "mtop_api_response".equalsIgnoreCase(spmKey) || "async_task_monitor".equalsIgnoreCase(spmKey)) {
            try {
                // spmKey is the event name. The page is set only when pageName is non-empty, and
                // the callback sees the event as id 19999.
                UTHitBuilders.UTCustomHitBuilder eventBuilder = new UTHitBuilders.UTCustomHitBuilder(spmKey);
                if (!TextUtils.isEmpty(pageName)) {
                    eventBuilder.setEventPage(pageName);
                }
                TrackMap properties = buildTrackProperties(null, null, trackMap, false);
                eventBuilder.setProperties(properties);

                // 外界通知
                ITrackAspectCallback trackAspectCallback = BusinessTrackInterface.getInstance().getTrackAspectCallback();
                if (trackAspectCallback != null) {
                    trackAspectCallback.onTrackEvent(19999, pageName, spmKey, properties);
                }

                UTAnalytics.getInstance().getDefaultTracker().send(eventBuilder.build());
            } catch (Throwable e) {
            }
        }
    }

    /**
     * 上报自定义事件（SPM事件）
     * @param pageInfo
     * @param spmC
     * @param spmD
     * @param trackMap
     */
    public void sendCustomEventWithSpm(TrackPageInfo pageInfo, String spmC, String spmD, TrackMap trackMap) {
        try {
            // Same flow as sendSpmEvent, but sent through UTCustomHitBuilder with the prefixed
            // code as event name; the callback sees id 19999.
            String spmCode = TrackUtils.buildPrefixedKey(spmC, pageInfo);
            String pageName = TrackUtils.getPageKey(pageInfo);
            if (!monkeyMode || "mtop_api_response".equalsIgnoreCase(spmCode) || "async_task_monitor".equalsIgnoreCase(spmCode)) {
                UTHitBuilders.UTCustomHitBuilder eventBuilder = new UTHitBuilders.UTCustomHitBuilder(spmCode);
                if (!TextUtils.isEmpty(pageName)) {
                    eventBuilder.setEventPage(pageName);
                }

                TrackMap properties = buildSpmProperties(pageInfo, trackMap,
                        TrackUtils.buildSpm(new TrackConfig.TrackConfigBuilder().buildSpmC(spmC).buildSpmD(spmD).build(), pageInfo));
                eventBuilder.setProperties(properties);

                // 外界通知
                ITrackAspectCallback trackAspectCallback = BusinessTrackInterface.getInstance().getTrackAspectCallback();
                if (trackAspectCallback != null) {
                    trackAspectCallback.onTrackEvent(19999, pageName, spmCode, new TrackMap(properties));
                }

                UTAnalytics.getInstance().getDefaultTracker().send(eventBuilder.build());
            }
        } catch (Throwable e) {
        }
    }



    /**
     * 2201事件
     * @param pageInfo
     * @param spmC
     * @param eventGroup
     * @param parameters
     */
    @Deprecated
    public void sendLegacyHit(TrackPageInfo pageInfo, String spmC, String eventGroup, TrackMap parameters) {
        // The builder's third argument is the page key joined to spmC with "_": "Page_X" and "btn"
        // give "Page_X_btn". There is no monkeyMode check and no catch.
        UTHitBuilders.UTHitBuilder eventBuilder = new UTOriginalCustomHitBuilder(TrackUtils.getPageKey(pageInfo),
                EVENT_ID_2201, TrackUtils.getPageKey(pageInfo) + "_" + spmC, null, eventGroup, null);
        // spmC is passed as spmD, so spm is derived from the resolved page SPM and spmC.
        TrackMap properties = buildTrackProperties(pageInfo, spmC, parameters, false);
        eventBuilder.setProperties(properties);

        UTAnalytics.getInstance().getDefaultTracker().send(eventBuilder.build());
    }

    /**
     * With SOURCE retention the compiler discards this marker, so it cannot be read at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface APP_LAUNCHER {
    }


}
