/*
 * Gives the app one tracker, loaded by reflection from a fixed class name on first use. It funnels
 * many public call forms into a smaller set of abstract tracker methods and overridable hooks.
 * Page arguments are normalised by toPageInfo or toPageName, and parameter maps by toTrackMap or
 * toHashMap, before being handed on. Many public forms are one-line aliases, so several names
 * reach the same abstract method; which one is reached often depends on Java overload resolution
 * by argument count and static type. Property and user setters land in hooks that do nothing in
 * this class unless the implementation overrides them.
 */
package android.alibaba.track.base;

import android.alibaba.track.base.callback.business.IChannelChangeCallback;
import android.alibaba.track.base.callback.business.IFirebaseLogEventCallback;
import android.alibaba.track.base.callback.business.ISPMIdCallback;
import android.alibaba.track.base.callback.business.ITrackAspectCallback;
import android.alibaba.track.base.model.TrackConfig;
import android.alibaba.track.base.model.TrackMap;
import android.alibaba.track.base.model.TrackPageInfo;
import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.alibaba.android.sourcingbase.SourcingBase;

import java.util.HashMap;
import java.util.Map;

/**
 * Business event tracking: page views, clicks, exposures and custom events. The abstract methods
 * are the tracker's own work (done by the implementation, android.alibaba.track.impl); the
 * others are the call forms used across the app and are turned into those.
 * <p>
 * A page argument may be a TrackPageInfo, a UTBaseContext (its page info is used) or a page
 * name.
 */
public abstract class BusinessTrackInterface {

    /**
     * Must name a concrete subclass with a no-argument constructor. It is loaded by name, so this
     * class does not refer to it as a type.
     */
    private static final String DEFAULT_IMPL = "android.alibaba.track.impl.BusinessTrackInterfaceImpl";

    /**
     * volatile, so the unlocked first read in getInstance sees a fully constructed tracker from
     * any thread.
     */
    private static volatile BusinessTrackInterface sInstance;

    public static BusinessTrackInterface getInstance() {
        if (sInstance == null) {
            // The lock plus the second null check make racing first calls create a single
            // instance.
            synchronized (BusinessTrackInterface.class) {
                if (sInstance == null) {
                    try {
                        // getDeclaredConstructor finds the no-argument constructor whatever its
                        // access. A constructor this class cannot access makes newInstance throw,
                        // and the catch below turns that into IllegalStateException.
                        sInstance = (BusinessTrackInterface) Class.forName(DEFAULT_IMPL).getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException e) {
                        // Any reflective failure becomes this unchecked exception: class absent,
                        // no such constructor, class abstract, or constructor throwing. sInstance
                        // stays null, so the next call tries again. A loaded class that is not a
                        // subclass fails the cast with ClassCastException instead.
                        throw new IllegalStateException("no tracker implementation", e);
                    }
                }
            }
        }
        return sInstance;
    }

    // ---- page and parameter forms ----

    protected static TrackPageInfo toPageInfo(Object page) {
        // The order of checks: a TrackPageInfo is used as is, and a UTBaseContext gives its own
        // page info. A String becomes a page info that answers only its name. Anything else, null
        // included, gives null, which the tracker methods then receive.
        if (page instanceof TrackPageInfo) {
            return (TrackPageInfo) page;
        }
        if (page instanceof UTBaseContext) {
            return ((UTBaseContext) page).getPageInfo();
        }
        if (page instanceof String) {
            final String pageName = (String) page;
            // Only getPageName is overridden, so every other TrackPageInfo method keeps its base
            // behaviour for a page given by name.
            return new TrackPageInfo() {
                @Override
                public String getPageName() {
                    return pageName;
                }
            };
        }
        return null;
    }

    /**
     * Null when the page is unrecognised or its info has no name; for example, an Integer page
     * gives null.
     */
    protected static String toPageName(Object page) {
        TrackPageInfo pageInfo = toPageInfo(page);
        return pageInfo != null ? pageInfo.getPageName() : null;
    }

    protected static TrackMap toTrackMap(Map<String, String> params) {
        // A TrackMap passes through unchanged, so the tracker shares the caller's own object.
        if (params instanceof TrackMap) {
            return (TrackMap) params;
        }
        return new TrackMap(params);
    }

    protected static HashMap<String, String> toHashMap(Map<String, String> params) {
        // A HashMap is handed on itself, not copied, so a change the tracker makes reaches the
        // caller. Any other Map is copied, and null stays null.
        if (params instanceof HashMap) {
            return (HashMap<String, String>) params;
        }
        return params == null ? null : new HashMap<>(params);
    }

    // ---- clicks ----

    public void onClickEvent(Object page, String name) {
        // Two arguments reach the abstract trackPageEvent(TrackPageInfo, String), not the
        // three-argument trackPageEvent further down.
        trackPageEvent(toPageInfo(page), name);
    }

    public void onClickEvent(Object page, String name, Map<String, String> params) {
        // The route for the three-argument page-click aliases below, such as trackClick,
        // trackPageEvent, trackEvent, trackClickEvent and trackClickWithParams.
        sendPageTrack(toPageInfo(page), name, toTrackMap(params));
    }

    public void onClickEvent(View view, boolean putPageId) {
        trackTaggedViewWithFlag(view, putPageId);
    }

    public void trackPageAction(Object page, String name) {
        onClickEvent(page, name);
    }

    public void trackClick(Object page, String name) {
        onClickEvent(page, name);
    }

    public void trackClick(Object page, String name, Map<String, String> params) {
        onClickEvent(page, name, params);
    }

    public void trackClick(Object page, String name, String spmD, Map<String, String> params, boolean putPageId) {
        // Keeps the HashMap form and the putPageId flag, and goes to trackPageWithConfig instead
        // of sendPageTrack.
        trackPageWithConfig(toPageInfo(page), name, spmD, toHashMap(params), putPageId);
    }

    public void commitClickEvent(Object page, String name, String spmD, Map<String, String> params, boolean putPageId) {
        trackClick(page, name, spmD, params, putPageId);
    }

    public void trackContextClick(UTBaseContext context, String name, String spmD, Map<String, String> params, boolean putPageId) {
        // The context is passed whole, without going through toPageInfo.
        trackContextWithConfig(context, name, spmD, toHashMap(params), putPageId);
    }

    public void trackPageEvent(Object page, String name, Map<String, String> params) {
        onClickEvent(page, name, params);
    }

    public void trackEvent(Object page, String name) {
        onClickEvent(page, name);
    }

    public void trackEvent(Object page, String name, Map<String, String> params) {
        onClickEvent(page, name, params);
    }

    public void trackClickEvent(Object page, String name, Map<String, String> params) {
        onClickEvent(page, name, params);
    }

    /**
     * With no page argument this is sent as a pageless custom event, not as a page click.
     */
    public void trackClickEvent(String name, Map<String, String> params) {
        trackCustomEvent(name, toTrackMap(params));
    }

    public void trackClickWithParams(Object page, String name, Map<String, String> params) {
        onClickEvent(page, name, params);
    }

    public void trackClickWithMap(Object page, String name, Map<String, String> params) {
        onClickEvent(page, name, params);
    }

    public void trackEventWithParams(Object page, String name, Map<String, String> params) {
        onClickEvent(page, name, params);
    }

    public void onClickEventWithParams(Object page, String name, Map<String, String> params) {
        onClickEvent(page, name, params);
    }

    public void trackPageClickEvent(String pageName, String name, Map<String, String> params) {
        // The page name goes through the String branch of toPageInfo.
        onClickEvent(pageName, name, params);
    }

    // ---- custom events ----

    public void trackEvent(String eventId, Map<String, String> params) {
        // Overload note: trackEvent with a String and a Map is a pageless custom event, while
        // trackEvent(Object, String) is a page click.
        trackCustomEvent(eventId, toTrackMap(params));
    }

    public void sendCustomEvent(String eventId, Map<String, String> params) {
        trackCustomEvent(eventId, toTrackMap(params));
    }

    public void sendCustomEvent(String pageName, String eventId, Map<String, String> params) {
        // The first argument is passed on as the page name with no conversion.
        trackCustomEventWithPage(pageName, eventId, toTrackMap(params));
    }

    /** A custom event of the named page (in-app push arrive/show/click). */
    public void sendPageEvent(String pageName, String eventId, Map<String, String> params) {
        sendCustomEvent(pageName, eventId, params);
    }

    /** A custom event of no page. */
    public void onCustomEvent(String eventId, TrackMap params) {
        trackCustomEvent(eventId, params);
    }

    public void onCustomEvent(Object page, String eventId) {
        // No params; the null goes through toTrackMap like any other map.
        onCustomEvent(page, eventId, null);
    }

    public void onCustomEvent(Object page, String eventId, Map<String, String> params) {
        // Only the page's name is sent, so for a UTBaseContext or TrackPageInfo page its other
        // info is dropped. An unrecognised page sends a null name.
        trackCustomEventWithPage(toPageName(page), eventId, toTrackMap(params));
    }

    /**
     * The third argument (an arg1 value) is not sent.
     */
    public void onCustomEvent(Object page, String eventId, String arg1, Map<String, String> params) {
        onCustomEvent(page, eventId, params);
    }

    public void trackCustomEvent(Object page, String eventId, Map<String, String> params) {
        onCustomEvent(page, eventId, params);
    }

    public void trackCustomEvent(Object page, String eventId, String arg1, Map<String, String> params) {
        // As in the four-argument onCustomEvent, the arg1 value is dropped.
        onCustomEvent(page, eventId, params);
    }

    public void commitCustomEvent(Object page, String eventId, Map<String, String> params) {
        onCustomEvent(page, eventId, params);
    }

    public void commitEvent(Object page, String eventId, Map<String, String> params) {
        onCustomEvent(page, eventId, params);
    }

    public void trackCustom(Object page, String eventId, Map<String, String> params) {
        onCustomEvent(page, eventId, params);
    }

    /**
     * Sends the screen the event happened on as "screen".
     */
    public void commitEventWithScreen(Object page, String eventId, String screen, Map<String, String> params) {
        // A new TrackMap is built from params and the screen is added to it. It is then sent
        // through the page-name form of onCustomEvent.
        onCustomEvent(page, eventId, new TrackMap(params).addMap("screen", screen));
    }

    // ---- exposures ----

    /**
     * The third argument is the exposure time, as text.
     */
    public void trackExposure(Object page, String name, String exposureTime, Map<String, String> params) {
        // The exposure time goes in the third slot of trackPageExposure, which is named
        // requiredParamKey there. params may arrive as the caller's own HashMap.
        trackPageExposure(toPageInfo(page), name, exposureTime, toHashMap(params));
    }

    public void trackExposureEvent(Object page, String name, String exposureTime, Map<String, String> params) {
        trackExposure(page, name, exposureTime, params);
    }

    public void onExposure(Object page, String name, String exposureTime, Map<String, String> params) {
        trackExposure(page, name, exposureTime, params);
    }

    public void onExposureEvent(Object page, String name, String exposureTime, Map<String, String> params) {
        trackExposure(page, name, exposureTime, params);
    }

    // ---- views ----

    public void bindViewTrack(View view, UTBaseContext context, String name) {
        // The name is passed as spmC; setExposureTag makes the same call.
        trackViewContext(view, context, name);
    }

    public void bindViewTrack(View view, UTBaseContext context, String name, String spmD, Map<String, String> params) {
        // The five-argument form adds spmD and params and goes to trackViewWithParams instead of
        // trackViewContext.
        trackViewWithParams(view, context, name, spmD, toHashMap(params));
    }

    public void setExposureTag(View view, UTBaseContext context, String name) {
        trackViewContext(view, context, name);
    }

    public void trackViewExposure(View view) {
        // autoExposure and autoExposeView do the same: the view goes to sendViewExposure.
        sendViewExposure(view);
    }

    public void autoExposure(View view) {
        sendViewExposure(view);
    }

    public void autoExposeView(View view) {
        sendViewExposure(view);
    }

    public void trackViewClick(View view, boolean putPageId) {
        // Same target as onClickEvent(View, boolean), clickView and clickTrack.
        trackTaggedViewWithFlag(view, putPageId);
    }

    public void clickView(View view, boolean putPageId) {
        trackTaggedViewWithFlag(view, putPageId);
    }

    public void clickTrack(View view, boolean putPageId) {
        trackTaggedViewWithFlag(view, putPageId);
    }

    // ---- page life ----

    public void attachActivity(Object activity) {
        // attachActivity and bindPage both start tracking the activity's page through
        // trackActivityCreate.
        trackActivityCreate(activity);
    }

    public void bindPage(Object activity) {
        trackActivityCreate(activity);
    }

    public void pageAppear(Object activity) {
        // pageAppear and pageDisappear map to trackPageBegin and trackPageEnd, separate from the
        // resume and pause routes below.
        trackPageBegin(activity);
    }

    public void pageDisappear(Object activity) {
        trackPageEnd(activity);
    }

    public void enableAutoPageTrack(Activity activity) {
        // Takes an Activity, while enablePageTrack accepts any Object for the same call.
        trackActivityStart(activity);
    }

    public void enablePageTrack(Object activity) {
        trackActivityStart(activity);
    }

    public void disableAutoPageTrack(Activity activity) {
        // Opting an activity out and marking it as a fragment host both end in skipPageTracking.
        skipPageTracking(activity);
    }

    /**
     * The activity hosts fragment pages, which are tracked themselves.
     */
    public void markFragmentPage(Object activity) {
        skipPageTracking(activity);
    }

    public void markFragmentPageUpdate(Object activity) {
        skipPageTracking(activity);
    }

    public void onPageEnter(Object owner, Object page, Map<String, String> params) {
        // The owner is passed as is, while the page is resolved by toPageInfo. trackPageEnter,
        // onPageResume and onActivityResumed all lead here.
        resumeActivityPage(owner, toPageInfo(page), toTrackMap(params));
    }

    public void trackPageEnter(Object owner, Object page, Map<String, String> params) {
        onPageEnter(owner, page, params);
    }

    /**
     * The page shown by the owner (an activity or fragment) is left.
     */
    public void trackPageLeave(Object owner) {
        // Overload note: an argument whose static type is String selects the abstract
        // trackPageLeave(String) instead, which is what leavePage calls. Only other argument types
        // come here and pause the owner.
        trackActivityPause(owner);
    }

    public void onPageResume(Object owner, Object page, Map<String, String> params) {
        onPageEnter(owner, page, params);
    }

    public void onActivityResumed(Object activity) {
        // The activity is both owner and page, so page info is found only when the activity is a
        // TrackPageInfo or UTBaseContext. Otherwise a null page info is sent.
        onPageEnter(activity, activity, null);
    }

    public void onPageLeave(Object owner) {
        trackActivityPause(owner);
    }

    public void onPagePause(Object owner) {
        trackActivityPause(owner);
    }

    public void onPageDisappear(Object owner) {
        trackActivityPause(owner);
    }

    public void onActivityPaused(Object owner) {
        trackActivityPause(owner);
    }

    public void leavePage(String spm) {
        // Resolves to the abstract String overload, not to trackPageLeave(Object), so
        // trackActivityPause is not called.
        trackPageLeave(spm);
    }

    public void updatePageProperties(Object owner, Object page, Map<String, String> params) {
        // updatePageName, updatePageInfo and onPageEvent all lead here.
        updateActivityPageInfo(owner, toPageInfo(page), toTrackMap(params));
    }

    public void updatePageName(Object owner, Object page, Map<String, String> params) {
        updatePageProperties(owner, page, params);
    }

    public void updatePageInfo(Object owner, Object page, Map<String, String> params) {
        updatePageProperties(owner, page, params);
    }

    public void onPageEvent(Object page, Object owner, Map<String, String> params) {
        // This form takes the page first and the owner second, and reorders them for
        // updatePageProperties.
        updatePageProperties(owner, page, params);
    }

    public boolean enableExpoTrack(Activity activity) {
        // Returns the implementation's answer unchanged.
        return startActivityExposure(activity);
    }

    public void onLaunch() {
        trackInitiativeLaunch();
    }

    // ---- properties and state ----

    public void setProperty(String key, String value) {
        // setProperty, setGlobalExtra, setActivityId and setPushMessageType all end in
        // setGlobalProperty, which does nothing in this class. They take effect only if the
        // implementation overrides it.
        setGlobalProperty(key, value);
    }

    public void setGlobalExtra(String key, String value) {
        setGlobalProperty(key, value);
    }

    /**
     * Goes to putGlobalProperty, a no-op hook separate from setGlobalProperty.
     */
    public void putGlobalParam(String key, String value) {
        putGlobalProperty(key, value);
    }

    public void removeProperty(String key) {
        removeGlobalProperty(key);
    }

    public String getProperty(String key) {
        // Reading goes to the abstract getGlobalProperty. Nothing in this class stores what the
        // setters above were given.
        return getGlobalProperty(key);
    }

    public void setActivityId(String activityId) {
        // Stored under the fixed key "activity_id"; setPushMessageType likewise uses
        // "push_message_type".
        setGlobalProperty("activity_id", activityId);
    }

    public void setPushMessageType(String messageType) {
        setGlobalProperty("push_message_type", messageType);
    }

    public void setUserIdAndAccount(String userId, String account) {
        // The id is set first, then the account. Both are no-op hooks here, and setUserNick is not
        // called.
        setUserId(userId);
        setUserAccount(account);
    }

    public int getStep() {
        return getPageStep();
    }

    public HashMap<String, String> getCommonArgs() {
        return getCommonInfoCopy();
    }

    public String getSpmCnt() {
        return getSceneKey();
    }

    // ---- hooks the implementation extends ----

    protected Application getApplication() {
        // The application comes from SourcingBase, not from anything passed to init.
        return SourcingBase.getInstance().getApplicationContext();
    }

    /**
     * Apart from getApplication and trackPageWithParams, the hooks from here to releaseTrack do
     * nothing or return null or an empty TrackMap until a subclass overrides them.
     */
    public void updateActivityPage(Object activity, UTBaseContext context, TrackMap trackParams) {
    }

    public void trackPageWithParams(String pageName, HashMap<String, String> params) {
        // The spm is always null, and params are wrapped in a new TrackMap.
        trackPageWithName(pageName, null, new TrackMap(params));
    }

    public void trackCustomPageEvent(String hitName, HashMap<String, String> params) {
    }

    public void trackPageEventWithParams(String hitName, HashMap<String, String> params) {
    }

    public void removeGlobalProperty(String key) {
    }

    public void putGlobalProperty(String key, String value) {
    }

    public void setGlobalProperty(String key, String value) {
    }

    public void setUserId(String userId) {
    }

    public void setUserNick(String nick) {
    }

    public void setUserAccount(String account) {
    }

    public void updateCommonInfoNamed(String spm, HashMap<String, String> params) {
    }

    public void commitAndRefreshExposure(String key) {
    }

    public String getTrackPageName() {
        return null;
    }

    public TrackMap getTrackInfo() {
        // A new empty TrackMap on each call, so entries put into the result are not kept.
        return new TrackMap();
    }

    public void releaseTrack() {
    }

    // ---- the implementation's work ----

    public abstract void clearTrackCache();

    /**
     * Every method from here on that has no body is abstract. The DEFAULT_IMPL class must
     * implement them all, or its newInstance fails and getInstance throws IllegalStateException.
     * This method receives the two-argument page clicks: onClickEvent, trackPageAction, trackClick
     * and trackEvent with a page.
     */
    public abstract void trackPageEvent(TrackPageInfo pageInfo, String hitName);

    /**
     * Receives the three-argument page clicks; pageInfo is null for an unrecognised page.
     */
    public abstract void sendPageTrack(TrackPageInfo trackPageInfo, String hitName, TrackMap params);

    /**
     * Reached from trackContextClick, the only click form that keeps a UTBaseContext whole instead
     * of turning it into page info.
     */
    public abstract void trackContextWithConfig(UTBaseContext context, String spmC, String spmD, HashMap<String, String> params, boolean putPageId);

    /**
     * Reached from the five-argument trackClick and from commitClickEvent. params may be the
     * caller's own HashMap.
     */
    public abstract void trackPageWithConfig(TrackPageInfo trackPageInfo, String spmC, String spmD, HashMap<String, String> params, boolean putPageId);

    public abstract void trackPageEventSimple(TrackPageInfo pageInfo, String hitName, HashMap<String, String> params);

    public abstract void trackPageEventAppend(TrackPageInfo page, String hitName, String requiredParamKey, HashMap<String, String> params);

    public abstract void trackPageEventWithTag(TrackPageInfo pageInfo, String viewSpm, String spmD, String requiredParamKey, HashMap<String, String> params);

    /**
     * Reached from trackViewExposure(View), autoExposure and autoExposeView.
     */
    public abstract void sendViewExposure(View view);

    /**
     * Reached from onClickEvent(View, boolean), trackViewClick, clickView and clickTrack.
     */
    public abstract void trackTaggedViewWithFlag(View view, boolean putPageId);

    public abstract void trackTaggedView(View view);

    public abstract void trackViewExposureDirect(View view);

    public abstract void trackViewSpm(View view);

    public abstract void trackExposureWithTags(View view, String key, String spmD, HashMap<String, String> params);

    /**
     * Differs from the four-argument trackViewExposure, which adds spmD and goes to
     * trackExposureWithTags.
     */
    public abstract void trackViewExposure(View view, String key, HashMap<String, String> params);

    /** An exposure of the view under a block key and an spm-d name: the tagged exposure. */
    public void trackViewExposure(View view, String key, String spmD, HashMap<String, String> params) {
        trackExposureWithTags(view, key, spmD, params);
    }

    public abstract void sendOriginalCustomHit(String hitName, String eventId, TrackMap trackMap);

    /**
     * Reached from enableAutoPageTrack and enablePageTrack.
     */
    public abstract void trackActivityStart(Object activity);

    public abstract void trackActivityResumeWithFgs(Object activity, TrackPageInfo pageInfo, TrackMap trackMap);

    /**
     * Reached from onPageEnter, trackPageEnter, onPageResume and onActivityResumed.
     */
    public abstract void resumeActivityPage(Object activity, TrackPageInfo pageInfo, TrackMap trackParams);

    public abstract void updatePageContext(Object activity, UTBaseContext context, TrackMap trackParams);

    /**
     * Reached from updatePageProperties, updatePageName, updatePageInfo and onPageEvent.
     */
    public abstract void updateActivityPageInfo(Object activity, TrackPageInfo pageInfo, TrackMap trackParams);

    /**
     * Reached from trackPageLeave(Object) and from the onPageLeave, onPagePause, onPageDisappear
     * and onActivityPaused aliases.
     */
    public abstract void trackActivityPause(Object activity);

    /**
     * Reached from disableAutoPageTrack, markFragmentPage and markFragmentPageUpdate.
     */
    public abstract void skipPageTracking(Object activity);

    /**
     * Reached from attachActivity and bindPage.
     */
    public abstract void trackActivityCreate(Object activity);

    public abstract void trackPageBegin(Object activity);

    public abstract void trackPageEnd(Object activity);

    /**
     * Reached from leavePage and from any trackPageLeave call whose argument is typed String.
     */
    public abstract void trackPageLeave(String spm);

    public abstract void updateSpmUrl(String spmUrl);

    public abstract void releaseCallbacks();

    public abstract void trackContextPage(UTBaseContext context, String hitName, String requiredParamKey, HashMap<String, String> params);

    public abstract void trackContextPageSimple(UTBaseContext context, String hitName, HashMap<String, String> params);

    public abstract void trackContextPageNoTag(UTBaseContext context, String hitName, HashMap<String, String> params);

    public abstract void trackContextPageWithTag(UTBaseContext context, String hitName, String spmD, HashMap<String, String> params);

    public abstract void trackContextEventDefault(UTBaseContext context, String viewSpm, String hitName, HashMap<String, String> params);

    public abstract void trackContextEvent(UTBaseContext context, String viewSpm, String hitName, String eventId, HashMap<String, String> params);

    public abstract void trackPageExposureDefault(TrackPageInfo pageInfo, String hitName, HashMap<String, String> params);

    /**
     * Reached from trackExposure and its three aliases, with the exposure time in the place of
     * requiredParamKey.
     */
    public abstract void trackPageExposure(TrackPageInfo page, String hitName, String requiredParamKey, HashMap<String, String> params);

    public abstract void trackCommonPageEvent(String hitName, HashMap<String, String> params);

    public abstract void trackExposureArgsFromView(View view);

    /**
     * The pageless custom event. It is reached from trackEvent(String, Map), the two-argument
     * sendCustomEvent and trackClickEvent, and onCustomEvent(String, TrackMap).
     */
    public abstract void trackCustomEvent(String eventId, TrackMap params);

    /**
     * hitName carries the page name. It is null when onCustomEvent was given a page it cannot
     * resolve.
     */
    public abstract void trackCustomEventWithPage(String hitName, String eventId, TrackMap params);

    public abstract void trackPageEventWithMap(TrackPageInfo pageInfo, String pageId, String hitName, TrackMap trackMap);

    public abstract void trackEventWithCode(String eventId, HashMap<String, String> params);

    /**
     * Reached from onLaunch.
     */
    public abstract void trackInitiativeLaunch();

    public abstract void trackPushAppLaunch();

    public abstract void trackUniversalLinks();

    public abstract void trackAppKeyEvent(String appKey);

    /**
     * Reached from the three-argument bindViewTrack and from setExposureTag, with their name as
     * spmC.
     */
    public abstract void trackViewContext(View view, UTBaseContext context, String spmC);

    public abstract void trackViewContextWithSpm(View view, UTBaseContext context, String spmC, String spmD);

    /**
     * Reached from the five-argument bindViewTrack; params may be the caller's own HashMap.
     */
    public abstract void trackViewWithParams(View view, UTBaseContext context, String spmC, String spmD, HashMap<String, String> params);

    public abstract void bindViewTrackConfig(View view, TrackPageInfo page, String requiredParamKey, String spmD, HashMap<String, String> params);

    public abstract void setViewTrackConfig(View view, TrackConfig trackConfig);

    /**
     * The four callback setters pair with the four getters near the end. Both sides are abstract,
     * so keeping the callback is left to the implementation.
     */
    public abstract void setChannelChangeCallback(IChannelChangeCallback callback);

    public abstract void setSpmIdCallback(ISPMIdCallback callback);

    public abstract void setFirebaseLogEventCallback(IFirebaseLogEventCallback callback);

    public abstract void setTrackAspectCallback(ITrackAspectCallback callback);

    public abstract void setSpmTag(String cspm, String dspm);

    /**
     * The reading side of the global properties. The writing hooks above are no-ops unless
     * overridden.
     */
    public abstract String getGlobalProperty(String key);

    public abstract void trackViewCopyPage(View view, UTBaseContext context, String key, String spmD, HashMap<String, String> params);

    public abstract void setAppTag(String appTag);

    /**
     * Read by getSpmCnt.
     */
    public abstract String getSceneKey();

    public abstract String getTrackValue(String autoTraceSpm);

    public abstract void flushTrackQueue();

    public abstract void pauseTrack();

    /**
     * getInstance only constructs the tracker and this class never calls init, so a caller must
     * supply the Application.
     */
    public abstract void init(Application application);

    public abstract void trackPageView(String pageName, String spm);

    /**
     * trackPageWithParams arrives here with a null spm.
     */
    public abstract void trackPageWithName(String pageName, String spm, TrackMap params);

    public abstract void trackPageWithBehavix(String pageName, String spm, TrackMap params);

    public abstract String getUtSessionId();

    public abstract void commitExposureData();

    public abstract void refreshExposureData();

    public abstract void refreshExposureByViewId(String viewId, String adBlock);

    public abstract void refreshExposureDataByKey(String key);

    /**
     * Read by getStep.
     */
    public abstract int getPageStep();

    /**
     * Reached from enableExpoTrack; stopActivityExposure has no alias in this class.
     */
    public abstract boolean startActivityExposure(Activity activity);

    /**
     * args is varargs, so zero or more extra strings may follow the four fixed arguments.
     */
    public abstract void trackNativeEvent(String eventId, String eventName, int eventType, int elementType, String... args);

    public abstract void trackNativeEventExtra(String eventId, String eventName, int eventType, int elementType, String... args);

    public abstract boolean stopActivityExposure(Activity activity);

    /**
     * Returned as is by getCommonArgs.
     */
    public abstract HashMap<String, String> getCommonInfoCopy();

    public abstract IFirebaseLogEventCallback getFirebaseLogEventCallback();

    public abstract IChannelChangeCallback getChannelChangeCallback();

    public abstract ISPMIdCallback getSpmIdCallback();

    public abstract ITrackAspectCallback getTrackAspectCallback();


    /**
     * Sends the global properties set so far with later events.
     */
    public void updateGlobalProperties() {
    }
}
