/*
 * Acts as the shared base screen. It extends the AppCompat activity lifecycle with an
 * installation-validity gate, per-app-type locale handling, page tracking through a view model or
 * a skip call, real-time log hooks, permission flows, back-press interception, and reusable
 * offline, empty and loading views. onCreate runs the installation check and the intent check
 * first, and finishes the screen when either fails. Permission requests store their listener and
 * flags in fields that onRequestPermissionsResult and onActivityResult read back under one request
 * code. Many framework context calls are wrapped so that runtime exceptions are reported instead
 * of thrown. Subclasses change behaviour by overriding the boolean hook methods.
 */
package android.alibaba.support.base.activity;

import android.Manifest;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.dialog.ConfirmDialog;
import android.alibaba.support.base.listener.OnPermissionResultListener;
import android.alibaba.support.lifecycle.PageTrackViewModel;
import android.alibaba.support.lifecycle.PageTrackViewModelObserver;
import android.alibaba.support.performance.pageload.PageResponse;
import android.alibaba.support.permission.IRequestPermissionContainer;
import android.alibaba.support.permission.RequestPermissionTip;
import android.alibaba.support.playback.StartupPointHost;
import android.alibaba.support.realtimelog.IActivityRealTime;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.PerformanceTrackInterface;
import android.alibaba.track.base.UTBaseContext;
import android.alibaba.track.base.model.TrackMap;
import android.alibaba.track.base.model.TrackPageInfo;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.nirvana.core.bus.route.ObservableBefore;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.galnetra.android.app.R;
import com.alibaba.android.intl.device.NirvanaDevice;
import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.framework.startup.StartupContext;
import com.alibaba.android.sourcingbase.framework.startup.StartupRecord;
import com.alibaba.android.sourcingbase.framework.startup.StartupResolver;
import com.alibaba.android.sourcingbase.framework.util.FrameworkLog;
import com.alibaba.android.sourcingbase.install.InstallCheckContext;
import com.alibaba.android.sourcingbase.install.InstallChecker;
import com.alibaba.intl.android.container.base.IContainerNavigatorBase;
import com.alibaba.intl.android.i18n.LanguageSetModel;
import com.alibaba.intl.android.i18n.base.LanguageInterface;
import com.alibaba.intl.android.network.util.NetworkUtil;
import com.google.android.material.snackbar.Snackbar;
import com.ut.mini.exposure.ExposureUtils;
import com.ut.mini.exposure.TrackerFrameLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AabLoader;
import unnamed.ActivityIntentHook;
import unnamed.AppInfoUtils;
import unnamed.AutofillUtil;
import unnamed.DisplayMetricsUtil;
import unnamed.InjectionRegistry;
import unnamed.LightNavigationBarUtil;
import unnamed.Logger5;
import unnamed.LocaleUtil;
import unnamed.MediaPermissionUtil;
import unnamed.PermissionDescriptionUtil;
import unnamed.ParallelDataResult;
import unnamed.SdkVersion;
import unnamed.SupportModuleOptions;
import unnamed.ToastHelper;
import unnamed.UpdateManager;
import unnamed.ViewLoadStateHelper;

/**
 * Subclasses customise behaviour mostly by overriding the small hook methods below, such as
 * isAnalyticsPage, autoChangeTrackLayoutStatus, isNeedFlipAnimation, isGatheringPageResponseData
 * and getInstallCheckContext. Each returns a fixed default here, and the lifecycle methods consult
 * it at the matching step.
 */
public class ParentBaseActivity extends AppCompatActivity implements UTBaseContext, IRequestPermissionContainer, IContainerNavigatorBase, IActivityRealTime {

    private static final String TAG = "ParentBaseActivity";

    /**
     * Shared by every instance in the process. It stays null until one installation check
     * finishes. Once it is true, checkAndHandleInstallationInvalid returns true at once for every
     * later screen, before it looks at that screen's own cached result.
     */
    private static Boolean InstallationGlobalCache = null;

    /**
     * Cleared in onCreate and set in onDestroy just before the superclass teardown. isDestroyed
     * ORs it with isFinishing, so this screen reports itself destroyed as soon as it starts
     * finishing.
     */
    private boolean mDestroyed = false;
    /**
     * Tracks window attachment through onAttachedToWindow and onDetachedFromWindow. The delayed
     * runnable in postDelayTrackFrame reads it so that it does nothing after the window has gone.
     */
    private boolean mIsWindowAttached = false;
    /**
     * One request code serves both the runtime permission request and the return from the app
     * settings screen opened by the rationale dialog. Both result callbacks filter on it.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 124;
    /**
     * Created lazily by getPageInfo when nothing has been set, so callers of getPageInfo never
     * receive null from this class.
     */
    protected PageTrackInfo mPageTrackInfo;

    private OnKeyListener mOnKeyListener;
    /**
     * When this is non-null, the offline view, the empty view and snackbars attach to it.
     * Otherwise the overlays go straight into the window content and snackbars are not shown.
     */
    protected @Nullable ViewGroup mContentView;
    private View mViewNetworkUnavailable;
    private View mViewDataEmpty;
    private View mButtonNetworkRefresh;
    /**
     * Built at most once by notifyPageResponseLoadStart, and only when isGatheringPageResponseData
     * is true. The notify methods do nothing while it is null.
     */
    private PageResponse mPageResponse = null;
    /**
     * Cached first child of the window content, kept only when that child is a TrackerFrameLayout.
     * It is filled lazily by initExposureTrackLayout.
     */
    private TrackerFrameLayout mExposureTrackLayout;
    /**
     * Set and cleared by onActionModeStarted and onActionModeFinished, so that onPause can end a
     * text-selection or context action mode that is still open.
     */
    private ActionMode mActionMode;
    /**
     * Loading dialog. It is created once and reused until dismissDialog nulls it, and the next
     * show call then builds a new one.
     */
    private Dialog mDialog;
    /**
     * Built lazily from getInstallCheckContext the first time a check runs on this instance, then
     * reused by later checks on the same screen.
     */
    private InstallChecker mInstallChecker;

    /**
     * Callback that receives key events pressed while the loading dialog has focus. The dialog's
     * own key handling still runs afterwards.
     */
    public interface OnKeyListener {
        void onKey(int keyCode, KeyEvent event);
    }

    public void setOnKeyListener(OnKeyListener listener) {
        mOnKeyListener = listener;
    }

    /**
     * Bundle key under which addExtras stores its list of "key:value" strings for page tracking.
     */
    public static final String EXTRA_TRACK_PARAMS = "_page_extra_track_params";
    public static final String EXTRA_TRACK_PARAMS_SPLIT = ":";

    /**
     * Turns each map entry into "key:value" and stores the resulting ArrayList in the bundle,
     * replacing any earlier list under the same key. For example, {"from":"home","id":"7"} becomes
     * ["from:home","id:7"], in the map's iteration order. Entries with an empty key or an empty
     * value are dropped. A null bundle or a null map leaves the bundle untouched.
     */
    public static void addExtras(Bundle bundle, HashMap<String, String> keyValues) {
        if (bundle == null || keyValues == null) {
            return;
        }
        StringBuilder keyBuilder = new StringBuilder();
        ArrayList<String> extras = new ArrayList<>();
        for (Map.Entry<String, String> map : keyValues.entrySet()) {
            if (map == null) {
                continue;
            }

            String key = map.getKey();
            String value = map.getValue();
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                continue;
            }
            // One builder is reused for all entries, so it must be reset before each pair. Without
            // the reset, the second string would begin with the first pair.
            keyBuilder.setLength(0);
            keyBuilder.append(key);
            keyBuilder.append(EXTRA_TRACK_PARAMS_SPLIT);
            keyBuilder.append(value);
            extras.add(keyBuilder.toString());

        }

        bundle.putSerializable(ParentBaseActivity.EXTRA_TRACK_PARAMS, extras);
    }

    public boolean isAttachedToWindow() {
        return mIsWindowAttached;
    }

    /**
     * Blocks the calling thread, polling the boot flag every 10 ms for at most 15,000 ms (about
     * 1,500 polls). It returns immediately, without tracking, when boot has already finished.
     */
    public void waitForBootFinished() {
        RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
        if (runtimeContext.isBootFinish()) {
            return;
        }
        int waitTime = 0;
        while (!runtimeContext.isBootFinish() && waitTime < 15 * 1000) {
            if (FrameworkLog.isDebug()) {
                FrameworkLog.e(FrameworkLog.TAG_LOADER, "AliSourcingStartup waitForBoot waitTime: " + waitTime);
            }
            try {
                Thread.sleep(10);
                waitTime += 10;
            } catch (Exception e) {
                // ignore
            }
        }
        // Runs after a timeout as well as after success. trackAppStart then records "fail" as the
        // result, with the full wait time.
        trackAppStart(runtimeContext, waitTime, "waitBoot");
    }

    /**
     * Sends one performance record. The dimensions are the boot result, the startup referrer and
     * source activity when a startup context exists, the stage label and the concrete subclass
     * name; the measured wait goes in as a value. Nothing is sent when no performance tracker
     * instance exists.
     */
    public void trackAppStart(RuntimeContext runtimeContext, long waitTime, String stage) {
        try {
            StartupContext startupContext = StartupResolver.resolveStartupContext();
            PerformanceTrackInterface trackAdapter = PerformanceTrackInterface.getInstance();
            if (null != trackAdapter) {
                Map<String, String> args = new HashMap<String, String>();
                Map<String, String> values = new HashMap<String, String>();
                args.put("result", runtimeContext.isBootFinish() ? "success" : "fail");
                if (null != startupContext) {
                    args.put("referrer", startupContext.referrer);
                    args.put("fromActivity", String.valueOf(startupContext.fromActivity));
                }
                args.put("stage", stage);
                args.put("actName", ParentBaseActivity.this.getClass().getSimpleName());
                values.put("waitTime", String.valueOf(waitTime + ""));
                trackAdapter.commitPerformance(
                        "ASCApp",// module
                        "appsplashwait",// monitorPoint
                        args,// dimensionValues
                        values// valueMap
                );
            }
        } catch (RuntimeException e) {
            // A runtime failure while building or sending the record is reported and swallowed, so
            // tracking never interrupts the caller.
            AppInfoUtils.handleException(e);
        }
    }

    /**
     * Desired enabled state of the back-press interception callback. It is kept apart from the
     * callback so that doHostReallyBackPressed and the error path can disable the callback briefly
     * and then restore this value.
     */
    private boolean mEnableHookNativeBack = false;
    private OnBackPressedCallback mHookBackCallback;
    private OnBackInvokedCallback mBackTrackObserver;

    /**
     * Permissions waiting to be re-checked when the user returns from the app settings screen. It
     * is set by the rationale dialog's confirm button and cleared by onActivityResult.
     */
    private String[] mPermissionActivityResult;
    /**
     * Listener for the current permission request. When a request actually goes to the system, it
     * holds the RequestPermissionTip wrapper rather than the caller's listener. A newer request
     * replaces it.
     */
    private OnPermissionResultListener mPermissionListener;
    private boolean mIsShowRationaleDialog = true;
    private boolean mIsReadMorePhoto = false;
    /**
     * True when the denied set consists of media permissions and includes the visual-user-selected
     * permission. onRequestPermissionsResult then accepts partial media access as success unless
     * more photos were requested.
     */
    private boolean mIsAllMediaPermissionWithVisualUserSelected = false;
    private boolean mIsRequestLocationPermission = false;
    /**
     * Per-instance result of the installation check. It stays null until the first check, so
     * onCreate and onStart on the same screen share one result.
     */
    private Boolean mInstallationCheckCacheResult = null;
    private String mRealTimeActivityId = null;

    /** The kind of screen for the real-time log (e.g. "_Hybrid"); null for plain screens. */
    public String getRealTimeActivityType() {
        return null;
    }

    @Override
    public String getRealTimeActivityName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public String getRealTimeActivityId() {
        // The id is computed once and cached. It hashes the class name, the current time and a
        // random number, so two instances of the same screen get different ids.
        if (TextUtils.isEmpty(mRealTimeActivityId)) {
            mRealTimeActivityId = String.valueOf((this.getClass().getSimpleName() + String.valueOf(System.currentTimeMillis()) + String.valueOf(Math.random())).hashCode());
        }
        return mRealTimeActivityId;
    }

    @Override
    public String getRealTimeActivityRoute() {
        // The intent's data URI string serves as the route. "emptyRoute" is returned when there is
        // no intent or no data.
        String routeScheme = getRouterScheme();
        return TextUtils.isEmpty(routeScheme) ? "emptyRoute" : routeScheme;
    }

    @Nullable
    public final String getRouterScheme() {
        Intent intent = getIntent();
        if (intent != null) return intent.getDataString();
        return null;
    }

    /**
     * 观察当前路由上预先发起的并行数据
     */
    public final <T> boolean observeParallelData(String key, Observer<ParallelDataResult<T>> observer) {
        // Looks up, by route and key, a data request that was started before this screen opened.
        // It attaches the observer with this activity as owner and returns false when there is no
        // route or no matching request.
        String routerScheme = getRouterScheme();
        if (TextUtils.isEmpty(routerScheme)) {
            return false;
        }
        ObservableBefore before = RouteConfig.getInstance().getObservableBefore(routerScheme, key);
        if (before != null) {
            before.observer(this, observer);
            return true;
        }
        return false;
    }

    @Override
    public void attachBaseContext(Context base) {
        // For app type 0, the base context is swapped for a locale-adjusted one before super, so
        // the activity's resources use that locale from the start. For app type 1, the language is
        // checked after super with the UI locale set.
        if (SourcingBase.getInstance().getRuntimeContext().getAppType() == 0) {
            base = LocaleUtil.updateResourcesOnAttach(this, base);
        }
        super.attachBaseContext(base);

        if (SourcingBase.getInstance().getRuntimeContext().isAAB()) {
            // Must run after super.attachBaseContext, because it receives the activity itself and
            // the activity's base context is only set once super has run.
            AabLoader.installActivity(this);
        }
        if (SourcingBase.getInstance().getRuntimeContext().getAppType() == 1) {
            checkAndSetActivityLanguageCorrectly("attachBaseContext", true);
        }
    }

    @Deprecated
    public boolean isParentPageAnalyticsWork() {
        return true;
    }

    /**
     * 是否需要注册页面可见/隐藏状态回调
     */
    @Override
    public boolean isAnalyticsPage() {
        return isParentPageAnalyticsWork();
    }

    /**
     * Returns 0 when page-response gathering never started for this screen.
     */
    public final long getPageLoadTimeAsContentHost() {
        if (mPageResponse != null) {
            return mPageResponse.getHostReadyTime();
        }

        return 0L;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The real-time log start marker comes before super.onCreate, so the logged span includes
        // the superclass setup.
        onCreateStartRealTimeLog();
        super.onCreate(savedInstanceState);
        // The launcher system type is recorded only by the first StartupPointHost screen to be
        // created; later hosts do not overwrite it.
        if (this instanceof StartupPointHost && StartupRecord.getLauncherSysType() == null) {
            StartupRecord.setLauncherSysType(((StartupPointHost) this).getLauncherSysType());
        }
        //开局安装检测start
        if(!checkAndHandleInstallationInvalid()) {
            // Returning right after finish skips the rest of setup. Tracking, orientation and back
            // callbacks are then never registered for a screen that fails the check.
            finish();
            return;
        }
        //开局安装检测end

        if (getIntent() == null) {
            // A missing intent ends the screen before any code that reads getIntent, such as
            // getRouterScheme, can run.
            finish();
            return;
        }

        if (SourcingBase.getInstance().getRuntimeContext().getAppType() == 1) {
            checkAndSetActivityLanguageCorrectly("onCreate", false);
        }

        Application app = this.getApplication();
        // Refreshes the application context held by SourcingBase on every screen creation.
        if (null != app) SourcingBase.getInstance().setApplicationContext(app);

        if (isAnalyticsPage()) {
            // The observer forwards page appear and disappear events to the overridable hooks of
            // this activity. When automatic layout switching is on, it first clears or sets the
            // exposure ignore state on the tracker layout.
            final PageTrackViewModelObserver observer = new PageTrackViewModelObserver() {
                @Override
                public void onPageAppearForTrack(TrackPageInfo trackPageInfo, TrackMap trackMap) {
                    if (autoChangeTrackLayoutStatus()) {
                        resumeExposureTrackLayout();
                    }
                    ParentBaseActivity.this.onPageAppearForTrack(trackPageInfo, trackMap);
                }

                @Override
                public void onPageDisAppearForTrack(TrackPageInfo trackMap) {
                    if (autoChangeTrackLayoutStatus()) {
                        initExposureTrackLayout();
                        if (mExposureTrackLayout != null) {
                            mExposureTrackLayout.onPageDisAppear();
                        }
                    }
                    ParentBaseActivity.this.onPageDisAppearForTrack(trackMap);
                }
            };
            // The page info and the entry parameters are captured once, at creation. Changes made
            // later through setPageInfo are not passed to this view model.
            ViewModelProvider.Factory mainFactory = new PageTrackViewModel.PageTrackViewModelFactory(this, getPageInfo(), getAnalyticsTrackPageEnterParams(), observer);
            ViewModelProvider mainProvider = ViewModelProviders.of(this, mainFactory);
            // Calling get is what creates the view model with the factory above and binds it to
            // this activity's view-model store. The returned instance is not needed here.
            mainProvider.get(PageTrackViewModel.class);
        } else {
            // For pages that are not analytics pages, automatic page tracking is skipped, except
            // for version-1 pages, and a custom visit event is sent by default instead.
            skipCurrentPageTrack();
            if (enableTrackVisitUse19999()) {
                trackVisitUse19999();
            }
        }

        // Resets the flag, so a recreated instance does not inherit a destroyed state.
        mDestroyed = false;

        startAnimationWindowIn();

        // Any failure while applying the orientation is swallowed, so screen creation continues
        // with the system default.
        try {
            setRequestedOrientation(getScreenOrientation());
        } catch (Throwable e) {

        }

        if (isNeedChangeWindowSoftInputMode()) {
            // Keeps the soft keyboard hidden when the window first appears, unless a subclass
            // returns false from isNeedChangeWindowSoftInputMode.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        BusinessTrackInterface.getInstance().flushTrackQueue();
        // A pending update dialog is shown on each new screen that accepts update checks.
        // onDestroy closes it for the same screen.
        if (UpdateManager.getInstance().getUpdateDialog() != null && isCheckUpdate()) {
            UpdateManager.getInstance().getUpdateDialog().show(this);
        }

        onCreateEndRealTimeLog();
        // Only acts on API 34 for app type 1. The callbacks are registered last, so they are only
        // set up when every earlier check has passed.
        compatLightNavigationBarFor34(this);
        registerBackPressedCallbacks();
    }

    /**
     * Uses the injected module options when they exist and falls back to portrait otherwise.
     */
    public int getScreenOrientation() {
        SupportModuleOptions options = InjectionRegistry.getSupportModuleOptions();
        if (null != options) {
            return options.getScreenOrientation();
        }

        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public boolean isNeedChangeWindowSoftInputMode() {
        return true;
    }

    /**
     * Sends a custom event named "Page_" followed by the page name, and uses the class simple name
     * when the page name is null or blank. For example, a screen class named OrderActivity with no
     * page name produces "Page_OrderActivity".
     */
    public void trackVisitUse19999() {
        PageTrackInfo pageInfo = getPageInfo();
        String pageName = pageInfo != null ? pageInfo.getPageName() : null;
        if (pageName == null || pageName.trim().length() == 0) {
            pageName = this.getClass().getSimpleName();
        }
        BusinessTrackInterface businessTrackInterface = BusinessTrackInterface.getInstance();
        if (businessTrackInterface != null) {

            businessTrackInterface.onCustomEvent(
                    "Page_" + pageName,
                    "PageVisitTracking",
                    getAnalyticsTrackPageEnterParams()
            );
        }
    }

    /**
     * A new empty map is built on each call. Subclasses override it to supply entry parameters for
     * both the view-model tracking and the visit event.
     */
    public TrackMap getAnalyticsTrackPageEnterParams() {
        TrackMap map = new TrackMap();
        return map;
    }

    public boolean enableTrackVisitUse19999() {
        return !isAnalyticsPage();
    }

    public boolean enableUTSkipPage() {
        return true;
    }

    public boolean enableFacebookLifecycleCallback() {
        return true;
    }

    /**
     * 是否允许APM生命周期回调
     *
     * @return
     */
    public boolean enableApmLifecycleCallback() {
        return true;
    }

    /**
     * 是否允许检查并设置页面语言
     * @return
     */
    public boolean enableCheckAndSetActivityLanguage() {
        return true;
    }

    /**
     * Version-1 pages, and pages without page info, keep their automatic tracking. Only the other
     * pages are told to skip it.
     */
    private void skipCurrentPageTrack() {
        if (isTrackVersion1(getPageInfo())) {
            return;
        }

        BusinessTrackInterface.getInstance().skipPageTracking(this);
    }

    @Override
    public boolean checkPermission(final OnPermissionResultListener listener, final String... permissions) {
        return checkPermissionForWindow(null, listener, true, permissions);
    }

    @Override
    public boolean checkPermission(final OnPermissionResultListener listener, boolean isShowRationaleDialog, final String... permissions) {
        return checkPermissionForWindow(null, listener, isShowRationaleDialog, permissions);
    }

    @Override
    public boolean checkLocationPermission(final OnPermissionResultListener listener) {
        return checkLocationPermission(null, listener);
    }

    @Override
    public boolean checkPermissionForWindow(Window window, final OnPermissionResultListener listener, final String... permissions) {
        return checkPermissionForWindow(window, listener, true, permissions);
    }

    @Override
    public boolean checkPermissionForWindow(Window window, final OnPermissionResultListener listener, final boolean isShowRationaleDialog, final String... permissions) {
        return checkPermissionForWindow(window, listener, isShowRationaleDialog, false, permissions);
    }

    @Override
    public boolean checkPermissionForWindow(Window window, final OnPermissionResultListener listener, final boolean isShowRationaleDialog, final boolean isReadMorePhoto, final String... permissions) {
        mIsReadMorePhoto = isReadMorePhoto;
        mIsShowRationaleDialog = isShowRationaleDialog;
        mIsRequestLocationPermission = false;
        mPermissionListener = listener;

        if (permissions.length == 0) {
            listener.onFailed(permissions);
            return false;
        }

        List<String> deniedPermissions = new ArrayList<String>();
        for (String per : permissions) {
            if (per == null || per.trim().length() == 0) {
                continue;
            }
            if (ContextCompat.checkSelfPermission(this, per) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(per);
            }
        }

        // 所有权限判断都通过，直接请求成功
        if (permissions.length != 0 && deniedPermissions.isEmpty()) {
            listener.onSucceed(permissions);
            return true;
        }

        // 开启loading的情况下，申请权限可能导致黑屏。所以先尝试关闭
        notifyDataPageLoadingFinished();
        String[] permissionStringArray = deniedPermissions.toArray(new String[deniedPermissions.size()]);
        // Computed on the denied subset rather than on the full argument list, because only those
        // permissions reach the result callback.
        mIsAllMediaPermissionWithVisualUserSelected = MediaPermissionUtil.isMediaPermissionArray(permissionStringArray) &&
                MediaPermissionUtil.containsVisualUserSelected(permissionStringArray);
        // An earlier tip is hidden before a new one is created, so only one tip is on screen.
        if (mRequestPermissionTip != null) {
            mRequestPermissionTip.hide();
        }

        mRequestPermissionTip = new RequestPermissionTip(getBaseContext());
        // Results now reach the caller through the tip's wrapper, which lets the tip react to the
        // outcome. The unwrapped listener is used only on the early-return paths above.
        final OnPermissionResultListener tipListener = mRequestPermissionTip.wrapPermissionResultListener(listener);
        mPermissionListener = tipListener;
        if (null == window) {
            mRequestPermissionTip.build(this, permissionStringArray);
        } else {
            mRequestPermissionTip.build(this, window, permissionStringArray);
        }
        mRequestPermissionTip.start();
        // The method returns true here even though the outcome is still unknown. The real result
        // arrives later through the listener.
        ActivityCompat.requestPermissions(this, permissionStringArray, REQUEST_CODE_ASK_PERMISSIONS);

        return true;
    }

    @Override
    public boolean checkLocationPermission(Window window, final OnPermissionResultListener listener) {
        String[] permissionStringArray = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };

        mIsShowRationaleDialog = true;
        mPermissionListener = listener;
        // Routes the coming result to the location branch of onRequestPermissionsResult. The
        // general variant resets this flag to false.
        mIsRequestLocationPermission = true;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            listener.onSucceed(permissionStringArray);
            return true;
        }

        notifyDataPageLoadingFinished();

        if (mRequestPermissionTip != null) {
            mRequestPermissionTip.hide();
        }
        mRequestPermissionTip = new RequestPermissionTip(getBaseContext());
        mPermissionListener = mRequestPermissionTip.wrapPermissionResultListener(listener);
        if (null == window) {
            mRequestPermissionTip.build(this, permissionStringArray);
        } else {
            mRequestPermissionTip.build(this, window, permissionStringArray);
        }
        mRequestPermissionTip.start();
        ActivityCompat.requestPermissions(this, permissionStringArray, REQUEST_CODE_ASK_PERMISSIONS);

        return true;
    }

    /**
     * Fills the host container in both dimensions. It does nothing when there is no mContentView
     * or no view.
     */
    public void addOurContentView(View ourContentView) {
        if (ourContentView != null && mContentView != null) {
            addOurContentView(ourContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void addOurContentView(View ourContentView, ViewGroup.LayoutParams layoutParams) {
        if (ourContentView != null && mContentView != null) {
            ourContentView.setLayoutParams(layoutParams);
            mContentView.addView(ourContentView);
        }
    }

    /**
     * Only searches when automatic layout switching is enabled. It caches the first child of the
     * window content only if that child is a TrackerFrameLayout; otherwise it returns null and
     * tries again on the next call.
     */
    private TrackerFrameLayout initExposureTrackLayout() {
        if (mExposureTrackLayout == null && autoChangeTrackLayoutStatus()) {
            final View v = findViewById(android.R.id.content);
            if (!(v instanceof ViewGroup)) {
                return null;
            }

            View view = ((ViewGroup) v).getChildAt(0);
            if (view instanceof TrackerFrameLayout) {
                mExposureTrackLayout = (TrackerFrameLayout) view;
            }
        }
        return mExposureTrackLayout;
    }

    /**
     * Does not look the layout up itself. It only takes effect after pauseExposureTrackLayout or a
     * disappear event has cached the layout.
     */
    public void resumeExposureTrackLayout() {
        if (mExposureTrackLayout != null) {
            ExposureUtils.clearIgnoreTagForExposureView(mExposureTrackLayout);
        }
    }

    public void pauseExposureTrackLayout() {
        initExposureTrackLayout();
        if (mExposureTrackLayout != null) {
            ExposureUtils.setIgnoreTagForExposureView(mExposureTrackLayout);
        }
    }

    public boolean autoChangeTrackLayoutStatus() {
        return false;
    }

    /**
     * 100 ms after resume, sends the current focus state to the tracker layout, so exposure
     * tracking sees the page as focused again. It uses the tracker itself when nothing has focus.
     * Version-1 pages skip this.
     */
    private void postDelayTrackFrame() {
        if (isTrackVersion1(getPageInfo())) {
            return;
        }

        final View content;
        try {
            content = findViewById(android.R.id.content);
        } catch (Exception e) {
            Logger5.error(TAG, e.getMessage());
            return;
        }

        if (!(content instanceof ViewGroup)) {
            return;
        }
        final ViewGroup presentation = (ViewGroup) content;
        final ParentBaseActivity that = this;
        content.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The runnable can run after the screen has gone, so it re-checks attachment and
                // the destroyed state before it touches any views.
                if (!that.isAttachedToWindow() || that.isDestroyed()) {
                    return;
                }

                final View view = presentation.getChildAt(0);
                if ((view instanceof TrackerFrameLayout)) {
                    final TrackerFrameLayout track = (TrackerFrameLayout) view;
                    View current = that.getCurrentFocus();
                    if (current == null) {
                        current = track;
                    }
                    track.dispatchWindowFocusChanged(current.hasFocus());
                }
            }
        }, 100L);
    }

    /**
     * Left-back screens slide in from the side, and the others use the bottom-bar transition. Both
     * are skipped when isNeedFlipAnimation returns false.
     */
    public void startAnimationWindowIn() {
        if (isNeedFlipAnimation()) {
            if (isNavIconLeftBack()) {
                overridePendingTransition(R.anim.anim_window_in, R.anim.anim_window_out);
            } else {
                overridePendingTransition(R.anim.anim_window_bottombar_in, R.anim.anim_window_bottombar_out);
            }
        }
    }

    /**
     * Called from finish after super.finish, so it sets the closing transition that matches the
     * opening one.
     */
    public void startAnimationWindowOut() {
        if (isNeedFlipAnimation()) {
            if (isNavIconLeftBack()) {
                overridePendingTransition(R.anim.anim_window_close_in, R.anim.anim_window_close_out);
            } else {
                overridePendingTransition(R.anim.anim_window_slide_up_in, R.anim.anim_window_slide_down_out);
            }
        }
    }

    public boolean isNeedFlipAnimation() {
        return true;
    }

    /**
     * Shows the offline view only when the subclass opts in and the connectivity check reports no
     * network. It returns whether the view was shown.
     */
    public boolean displayNetworkUnavailable(View retryView) {
        if (isNeedDisplayNetworkUnavailable() && !isNetworkConnected()) {
            displayNetworkUnavailableRefreshView(retryView);
            return true;
        }

        return false;
    }

    public boolean displayNetworkUnavailableRefreshView(View refreshView) {
        return displayNetworkUnavailableRefreshView(refreshView, null);
    }

    /**
     * Returns false without doing anything once the screen is finishing or destroyed. Otherwise it
     * shows the offline view and returns true.
     */
    public boolean displayNetworkUnavailableRefreshView(View refreshView, String errorMsg) {
        if (isDestroyed()) {
            return false;
        }
        if (mViewNetworkUnavailable == null) {
            // The view is inflated once and then reused. The error message is applied only at
            // inflation, so a message passed to a later call is not shown.
            mViewNetworkUnavailable = LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_network_unavailable_display, null);
            mButtonNetworkRefresh = mViewNetworkUnavailable.findViewById(R.id.id_refresh_network_unavailable_tips);
            TextView textView = mViewNetworkUnavailable.findViewById(R.id.id_text_network_unavailable_tips);
            if (TextUtils.isEmpty(errorMsg)) {
                textView.setText(R.string.common_error);
            } else {
                textView.setText(errorMsg);
            }

            ImageView imagView = (ImageView) mViewNetworkUnavailable.findViewById(R.id.id_img_network_unavailable_tips);
            if (imagView != null) {
                /*
                 低端机不加载耗内存的图片
                 */
                if (NirvanaDevice.isLowLevelDevice()) {
                    imagView.setVisibility(View.GONE);
                    imagView.setImageDrawable(null);
                } else {
                    imagView.setVisibility(View.VISIBLE);
                    // A failure while loading the illustration hides the image instead of breaking
                    // the view.
                    try {
                        imagView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_network_unavailable));
                    } catch (Throwable e) {
                        imagView.setVisibility(View.GONE);
                    }
                }
            }

            mButtonNetworkRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap while still offline shows a toast and keeps the button enabled, so the
                    // user can try again.
                    if (!isNetworkConnected()) {
                        ToastHelper.showResToast(ParentBaseActivity.this, R.string.common_error, Toast.LENGTH_SHORT);
                        return;
                    }

                    // Disabling the button blocks repeated taps while the refresh runs.
                    // dismissNetworkUnavailable enables it again.
                    mButtonNetworkRefresh.setEnabled(false);
                    onCallRefreshAction();
                }
            });

            if (mContentView != null) {
                addOurContentView(mViewNetworkUnavailable);
            } else {
                // Without a host container, the view goes over the window content at the full
                // display height in pixels, so that it covers the screen.
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int height = metrics.heightPixels;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                addContentView(mViewNetworkUnavailable, params);
            }
        }

        if (mViewNetworkUnavailable != null) {
            mViewNetworkUnavailable.setVisibility(View.VISIBLE);
            // Stops any loading indicator under the view, so the offline state is not hidden
            // behind a spinner.
            ViewLoadStateHelper.notifyLoadFinished(mViewNetworkUnavailable);
        }

        return true;
    }

    public void dismissNetworkUnavailable() {
        if (mViewNetworkUnavailable != null && mViewNetworkUnavailable.getVisibility() == View.VISIBLE) {
            mButtonNetworkRefresh.setEnabled(true);
            mViewNetworkUnavailable.setVisibility(View.GONE);
        }
    }

    public boolean displayDataEmpty(ViewGroup container, String content, String desc) {
        return displayDataEmpty(container, R.drawable.ic_no_item, content, desc);
    }

    /**
     * Inflated once, like the offline view. The container, image and texts are used only on the
     * first call; later calls just make the existing view visible again.
     */
    public boolean displayDataEmpty(ViewGroup container, int imgId, String content, String desc) {
        if (isDestroyed()) {
            return false;
        }
        if (mViewDataEmpty == null) {
            mViewDataEmpty = LayoutInflater.from(this).inflate(R.layout.view_response_empty, null);
            TextView imageText = (TextView) mViewDataEmpty.findViewById(R.id.id_image_data_empty);

            int drawable;
            //低端机不加载默认的耗内存图片
            if (imgId == R.drawable.ic_no_item && NirvanaDevice.isLowLevelDevice()) {
                // A drawable id of 0 gives the top of the text no image. Only the default image is
                // dropped on low-level devices; a caller's own image is kept.
                drawable = 0;
            } else {
                drawable = imgId;
            }
            imageText.setCompoundDrawablesWithIntrinsicBounds(0, drawable, 0, 0);
            imageText.setText(content);

            TextView labelText = (TextView) mViewDataEmpty.findViewById(R.id.id_label_data_empty);
            labelText.setText(desc);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // A null container falls back to mContentView and then to the window content, in that
            // order.
            if (container == null) {
                if (mContentView != null) {
                    addOurContentView(mViewDataEmpty);
                } else {
                    addContentView(mViewDataEmpty, params);
                }
            } else {
                container.addView(mViewDataEmpty, params);
            }
        }

        if (mViewDataEmpty != null) {
            mViewDataEmpty.setVisibility(View.VISIBLE);
        }

        return true;
    }

    public void dismissDataEmpty() {
        if (mViewDataEmpty != null && mViewDataEmpty.getVisibility() == View.VISIBLE) {
            mViewDataEmpty.setVisibility(View.GONE);
        }
    }

    public boolean isNeedDisplayNetworkUnavailable() {
        return false;
    }

    /**
     * Reports connected when the check itself throws, so a failing check never brings up the
     * offline view.
     */
    public boolean isNetworkConnected() {
        try {
            Context context = SourcingBase.getInstance().getApplicationContext();
            return NetworkUtil.isNetworkConnected(context);
        } catch (Throwable e) {
        }

        return true;
    }

    public boolean isNeedWindowActionModeOverlay() {
        return true;
    }

    /**
     * Chooses between the two themes supplied by the injected module options, based on
     * isNeedWindowActionModeOverlay.
     */
    public int getActivityCurrentTheme() {
        SupportModuleOptions options = InjectionRegistry.getSupportModuleOptions();

        if (isNeedWindowActionModeOverlay()) {
            return options.getActionModeOverlayTheme();
        }

        return options.getDefaultTheme();
    }

    /**
     * Opt-in switch read by onSaveInstanceState to size-check the saved state.
     */
    public boolean isNeedHandleTransactionTooLargeException() {
        return false;
    }

    public boolean isNavIconLeftBack() {
        return true;
    }

    @Deprecated
    public String getActivityId() {
        return null;
    }

    @Deprecated
    public void saveActivityId(final String moduleId) {
    }

    /**
     * Repeated calls are ignored once the screen is finishing or destroyed, and an exception from
     * super.finish is swallowed.
     */
    @Override
    public void finish() {
        if (!isDestroyed() && !isFinishing()) {
            try {
                super.finish();
            } catch (Throwable e) {
                // ignore
            }

            startAnimationWindowOut();
        }
    }

    public void finishActivity() {
        finish();
    }

    /**
     * Returns true as soon as finishing starts or onDestroy has run. Callers such as the overlay
     * and dialog methods therefore stop while the screen is closing. An exception from the
     * platform check counts as not destroyed.
     */
    @Override
    public boolean isDestroyed() {
        boolean destroyed = mDestroyed || isFinishing();
        if (!destroyed) {
            try {
                return super.isDestroyed();
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses mContentView when it exists and the window content otherwise.
     */
    public void notifyDataPageLoadingFinished() {
        final View container = mContentView == null ? findViewById(android.R.id.content) : mContentView;
        ViewLoadStateHelper.notifyLoadFinished(container);
    }

    public final void notifyPageLoadNestContentAndStopSelfStat() {
        if (mPageResponse != null) {
            mPageResponse.onPageLoadNestContentAndStopSelfStat();
        }
    }

    /**
     * 该页面是否采集 page response data
     *
     * @return true if is gathering page response data
     */
    public boolean isGatheringPageResponseData() {
        return false;
    }

    @Nullable
    public String getPageResponseLoadDisplayLabel() {
        return null;
    }

    //未设置 page_name 时取类的简单名称
    public String getPageResponseLoadName() {
        PageTrackInfo pageInfo = getPageInfo();
        String pageName = pageInfo != null ? pageInfo.getPageName() : null;
        if (pageName == null || pageName.trim().length() == 0) {
            pageName = this.getClass().getSimpleName();
        }
        return pageName;
    }


    /**
     * 开始页面PageStat采集
     */
    public final void notifyPageResponseLoadStart() {
        // Starts at most once per instance, and only when gathering is enabled. The page id is the
        // tracked page name, with the class simple name used when that name is empty.
        if (isGatheringPageResponseData() && mPageResponse == null) {
            String pageId = getPageResponseLoadName();
            final String displayLabel = getPageResponseLoadDisplayLabel();
            final String classSimpleName = this.getClass().getSimpleName();
            mPageResponse = PageResponse.buildPagResponse(TextUtils.isEmpty(pageId) ? classSimpleName : pageId, classSimpleName, displayLabel);
            mPageResponse.onPageLoadStart();
        }
    }

    public final void notifyPageResponseLoadFinished() {
    }

    /**
     * 页面相关网络数据开始请求
     */
    public final void notifyPageResponseNetworkDataLoadStart() {
        if (mPageResponse != null) {
            mPageResponse.onPageNetworkDataLoadStart();
        }
    }

    /**
     * 页面相关网络数据请求结束
     */
    public final void notifyPageResponseNetworkDataLoadFinished(boolean success) {
        if (mPageResponse != null) {
            mPageResponse.onPageNetworkDataLoadFinished(success);
        }
    }

    /*
     * add extra data ,if need
     */
    public final void addPageResponseExtraData(String key, String data) {
        // Extra data is dropped when gathering is off or when collection has not started yet.
        if (isGatheringPageResponseData() && mPageResponse != null) {
            mPageResponse.addExtraPageData(key, data);
        }
    }

    @Override
    public PageTrackInfo getPageInfo() {
        if (mPageTrackInfo == null) {
            mPageTrackInfo = new PageTrackInfo("");
        }
        return mPageTrackInfo;
    }

    /**
     * A null page info counts as version 1, so the skip-tracking and focus-refresh paths both
     * treat missing info as a version-1 page.
     */
    public boolean isTrackVersion1(TrackPageInfo pageInfo) {
        return pageInfo == null || pageInfo.getVersion() == 1;
    }

    public void setPageInfo(PageTrackInfo pageTrackInfo) {
        this.mPageTrackInfo = pageTrackInfo;
    }

    /**
     * Rationale dialog. It is replaced on each call to showPermissionRationaleDialog and nulled by
     * dismissDialog.
     */
    ConfirmDialog mDialogPermission;

    /**
     * Builds a dialog that lists the permissions still denied and offers to open the app settings
     * screen. It does nothing on a closing screen.
     */
    public void showPermissionRationaleDialog(final String... permissions) {
        if (isDestroyed()) {
            return;
        }
        StringBuilder permissionInfo = new StringBuilder();
        // Permissions granted since the request are left out. For example, [CAMERA, RECORD_AUDIO]
        // with only CAMERA granted lists just the microphone description.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                if (!TextUtils.isEmpty(permissionInfo)) {
                    permissionInfo.append(", ");
                }
                permissionInfo.append(PermissionDescriptionUtil.getPermissionDescription(this, permission));
            }
        }

        // 在系统权限对话框不再显示并拒绝时，弹框引导用户打开应用设置->权限
        String msgTitle = PermissionDescriptionUtil.getRationaleTemplate().replace("{{permission}}", permissionInfo);
        // The same joined description is put into the {1} placeholder of the second sentence,
        // after the template sentence.
        msgTitle = msgTitle + ". " + getString(R.string.permission_allow_content).replace("{1}", permissionInfo);

        // A rationale dialog that is still showing is closed first, so that two rationale dialogs
        // never stack.
        if (mDialogPermission != null && mDialogPermission.isShowing()) {
            mDialogPermission.dismiss();
        }

        mDialogPermission = new ConfirmDialog(this);
        mDialogPermission.setTitleText(getString(R.string.permissions_dialog_title));
        mDialogPermission.setContentText(msgTitle);
        mDialogPermission.setConfirmText(getString(R.string.ma_home_setting));
        mDialogPermission.setCancelText(getString(R.string.common_ok));
        final ParentBaseActivity that = this;
        mDialogPermission.setOnDialogClickListener(which -> {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    // The negative button reports failure through the current listener, which may
                    // be the tip wrapper.
                    if (mPermissionListener != null) {
                        mPermissionListener.onFailed(permissions);
                    }
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    // Stored so that onActivityResult knows which permissions to re-check when the
                    // settings screen returns.
                    mPermissionActivityResult = permissions;
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    try {
                        // Uses the shared request code, so onActivityResult can recognise the
                        // return from settings. If starting settings fails, a toast is shown and
                        // the listener gets no result.
                        that.startActivityForResult(intent, that.REQUEST_CODE_ASK_PERMISSIONS);
                    } catch (Exception e) {
                        ToastHelper.showResToast(that, R.string.severerror, Toast.LENGTH_SHORT);
                    }
                    break;
                default:
                    break;
            }
        });
        mDialogPermission.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (mPermissionListener != null) {
                    mPermissionListener.onFailed(permissions);
                }
            }
        });
        // Checked again because building the dialog happens after the first check, and the screen
        // could have started finishing in between.
        if (!isDestroyed()) {
            mDialogPermission.show();
        }
    }

    /**
     * Default refresh action. It only hides the offline view; subclasses override it to reload,
     * usually calling super.
     */
    public void onCallRefreshAction() {
        dismissNetworkUnavailable();
    }

    private RequestPermissionTip mRequestPermissionTip = null;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            return super.onTouchEvent(event);
        } catch (NullPointerException e) {
            AppInfoUtils.handleException(e);
        } catch (IndexOutOfBoundsException e) {
            AppInfoUtils.handleException(e);
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                AppInfoUtils.handleException((RuntimeException) e);
            }
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            return super.dispatchKeyEvent(event);
        } catch (ClassCastException e) {
            AppInfoUtils.handleException(e);
        } catch (IllegalStateException e) {
            AppInfoUtils.handleException(e);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE_ASK_PERMISSIONS || isDestroyed()) {
            return;
        }

        // Location counts as granted when at least one of the two permissions is granted. For
        // example, fine denied and coarse granted calls onSucceed.
        if (mIsRequestLocationPermission) {
            if (mPermissionListener != null) {
                boolean isGranted = false;
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        isGranted = true;
                        break;
                    }
                }
                boolean isNeverAskAgain = false;
                // 用户选择了拒绝并勾选不再提醒的，isNeverAskAgain值为true
                // shouldShowRequestPermissionRationale 返回true表示用户选择了拒绝
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        isNeverAskAgain = true;
                        break;
                    }
                }
                if (isDestroyed()) {
                    return;
                }
                if (isGranted) {
                    mPermissionListener.onSucceed(permissions);
                } else if (isNeverAskAgain) {
                    // The rationale dialog is shown before onNotAskAgain is called, so the
                    // listener can still get a later result from the dialog's buttons or from the
                    // return from settings.
                    if (mIsShowRationaleDialog) {
                        showPermissionRationaleDialog(permissions);
                    }
                    mPermissionListener.onNotAskAgain(permissions);
                } else {
                    mPermissionListener.onFailed(permissions);
                }
            }
        } else {
            // The loop stops at the first denied permission that the system would still explain;
            // that case becomes onFailed. Example: [A denied and explainable] gives never-ask
            // false, so onFailed. [A granted, B denied and not explainable] gives all-granted
            // false and never-ask true, so onNotAskAgain. All granted gives onSucceed.
            if (mPermissionListener != null) {
                // 判断是否全部授权通过
                boolean allGranted = true;
                boolean isNeverAskAgain = true;
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        //  当勾选“不再提醒”时返回是false，没有勾选“不再提醒”时返回true
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            isNeverAskAgain = false;
                            break;
                        }
                        allGranted = false;
                    }
                }
                boolean isGranted = isNeverAskAgain && allGranted;
                // For media requests that include visual-user-selected, granting any one of them
                // counts as success unless more photos were requested. Partial photo access
                // therefore reaches onSucceed.
                if (!mIsReadMorePhoto && mIsAllMediaPermissionWithVisualUserSelected) {
                    isGranted = MediaPermissionUtil.hasAnyPermission(this, permissions);
                }
                if (isDestroyed()) {
                    return;
                }
                if (isGranted) {
                    mPermissionListener.onSucceed(permissions);
                } else if (isNeverAskAgain) {
                    if (mIsShowRationaleDialog) {
                        showPermissionRationaleDialog(permissions);
                    }
                    mPermissionListener.onNotAskAgain(permissions);
                } else {
                    mPermissionListener.onFailed(permissions);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS && mPermissionActivityResult != null
                && mPermissionListener != null) {
            boolean isGranted = true;
            for (String permission : mPermissionActivityResult) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                    break;
                }
            }
            if (isGranted) {
                mPermissionListener.onSucceed(mPermissionActivityResult);
            } else {
                mPermissionListener.onFailed(mPermissionActivityResult);
            }
            mPermissionActivityResult = null;
        }
    }

    /**
     * Sets Activity's private mCalled field through reflection, so the framework's check that
     * super.onResume ran does not raise its own error.
     */
    private void callSuperActivity() throws Throwable {
        Field field = Activity.class.getDeclaredField("mCalled");
        field.setAccessible(true);
        field.setBoolean(this, true);
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            postDelayTrackFrame();
            onResumeRealTimeLog();
        } catch (IllegalArgumentException e) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                try {
                    callSuperActivity();
                } catch (Throwable ex) {
                    throw e;
                }
            } else {
                throw e;
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mIsWindowAttached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        mIsWindowAttached = false;
        super.onDetachedFromWindow();
    }

    @Override
    public void doHostReallyBackPressed() {
        if (mHookBackCallback != null) {
            mHookBackCallback.setEnabled(false);
        }
        getOnBackPressedDispatcher().onBackPressed();
        if (mHookBackCallback != null) {
            mHookBackCallback.setEnabled(mEnableHookNativeBack);
        }
    }

    /**
     * Stores the requested state even before the callback exists. registerBackPressedCallbacks
     * reads it as the callback's initial enabled value.
     */
    public void updateBackHookEnabled(boolean enable) {
        mEnableHookNativeBack = enable;
        if (mHookBackCallback != null) {
            mHookBackCallback.setEnabled(enable);
        }
    }

    @Override
    public boolean getEnableHookNativeBack(Context context) {
        return mEnableHookNativeBack;
    }

    @Override
    public void setEnableHookNativeBack(final Context context, final boolean isEnable) {
        updateBackHookEnabled(isEnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (autoChangeTrackLayoutStatus()) {
            pauseExposureTrackLayout();
        }
        endActionMode();
        onPauseRealTimeLog();
    }

    private void endActionMode() {
        if (mActionMode != null) {
            try {
                mActionMode.finish();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public void onPageAppearForTrack(TrackPageInfo trackPageInfo, TrackMap trackExtraParams) {
    }

    public void onPageDisAppearForTrack(TrackPageInfo trackPageInfo) {

    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        if (isFinishing()) {
            finish();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        if(!checkAndHandleInstallationInvalid()){
            finish();
            return;
        }
        onStartRealTimeLog();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        //we need do only this before super.xx().
        //in case of class not found exception
        try {
            SourcingBase.getInstance().getClass().getClassLoader();
            if (null != savedInstanceState) {
                ClassLoader bundleClassLoader = savedInstanceState.getClassLoader();
                if (null == bundleClassLoader || Bundle.class.getClassLoader() == bundleClassLoader) {
                    savedInstanceState.setClassLoader(getClassLoader());
                }
            }
        } catch (Throwable e) {
        }
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (BadParcelableException e) {
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
        } catch (Exception throwable) {
            // ignore
        }
        final boolean isNeedCheckTransactionTooLarge = isNeedHandleTransactionTooLargeException();
        if (isNeedCheckTransactionTooLarge && null != outState) {
            int len = -1;
            Parcel parcel = null;
            try {
                parcel = Parcel.obtain();
                parcel.writeValue(outState);
                // The parcel is recycled as soon as the bytes are taken. It is set to null so the
                // catch block does not recycle it a second time.
                byte[] bytes = parcel.marshall();
                parcel.recycle();
                parcel = null;
                if (null != bytes) len = bytes.length;
            } catch (Throwable e) {
                if (null != parcel) {
                    try {
                        parcel.recycle();
                    } catch (Throwable _e) {

                    }
                    parcel = null;
                }
            }
            //300KB
            if (len == -1 || len > (300 * 1024)) {
                //remove every thing forcely if failed,
                //in case of TransactionTooLargeException
                outState.clear();
            }
        }
    }

    @Override
    public void onDestroy() {
        // 低版本在页面结束时直接触发返回追踪回调
        if (isFinishing() && Build.VERSION.SDK_INT < 36) {
            onBackTrackEvent();
        }

        if (Build.VERSION.SDK_INT >= 36 && mBackTrackObserver != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(mBackTrackObserver);
            mBackTrackObserver = null;
        }

        // Dialogs are closed while the window still exists, and before the destroyed flag changes
        // the result of isDestroyed.
        dismissDialog();
        mDestroyed = true;

        dismissNetworkUnavailable();
        // Closes the update dialog that onCreate may have shown for this screen.
        if (UpdateManager.getInstance().getUpdateDialog() != null && isCheckUpdate()) {
            UpdateManager.getInstance().getUpdateDialog().close(this);
        }

        super.onDestroy();
        onDestroyRealTimeLog();
    }

    public boolean isCheckUpdate() {

        return true;
    }

    private final void notifyPageResponseDestroyed() {
        if (!isGatheringPageResponseData()) {
            return;
        }

        if (mPageResponse != null) {
            mPageResponse.onPageDestroyed();
        }
        mPageResponse = null;
    }

    @Override
    public Intent registerReceiver(@Nullable BroadcastReceiver receiver, IntentFilter filter) {
        try {
            //按需显式指定导出标志注册广播
            if (SdkVersion.isAndroid14OrAbove() && SdkVersion.isPartialMediaAccessEnabled(getApplication())) {
                return super.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
            }
            return super.registerReceiver(receiver, filter);
        } catch (RuntimeException e) {
            AppInfoUtils.handleException(e);
        }
        return null;
    }

    @Override
    public Intent registerReceiver(@Nullable BroadcastReceiver receiver, IntentFilter filter, int flags) {
        try {
            // Under the same conditions, RECEIVER_NOT_EXPORTED is added only when the caller set
            // neither export flag. For example, flags 0 becomes RECEIVER_NOT_EXPORTED, while
            // RECEIVER_EXPORTED passes through unchanged.
            if (SdkVersion.isAndroid14OrAbove() && SdkVersion.isPartialMediaAccessEnabled(getApplication())) {
                // 未指定导出标志时默认补充 RECEIVER_NOT_EXPORTED
                int flag = (flags & RECEIVER_EXPORTED) == 0 && (flags & RECEIVER_NOT_EXPORTED) == 0 ? flags | RECEIVER_NOT_EXPORTED : flags;
                return super.registerReceiver(receiver, filter, flag);
            }
            return super.registerReceiver(receiver, filter, flags);
        } catch (RuntimeException e) {
            AppInfoUtils.handleException(e);
        }
        return null;
    }

    /**
     * Converts the boolean into an explicit export flag under the same conditions. Unlike the
     * other overloads, this one does not catch runtime exceptions.
     */
    public Intent registerReceiver(@Nullable BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        if (SdkVersion.isAndroid14OrAbove() && SdkVersion.isPartialMediaAccessEnabled(getApplication())) {
            int flag = exported ? RECEIVER_EXPORTED : RECEIVER_NOT_EXPORTED;
            return super.registerReceiver(receiver, filter, flag);
        }
        return super.registerReceiver(receiver, filter);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                super.unregisterReceiver(receiver);
            } catch (RuntimeException e) {
                AppInfoUtils.handleException(e);
            }
        }
    }

    @Override
    public ComponentName startService(Intent service) {
        try {
            return super.startService(service);
        } catch (RuntimeException e) {
            AppInfoUtils.handleException(e);
        }
        return null;
    }

    @Override
    public void sendBroadcast(Intent intent) {
        try {
            super.sendBroadcast(intent);
        } catch (RuntimeException e) {
            AppInfoUtils.handleException(e);
        }
    }

    @Override
    public void sendBroadcast(Intent intent, String receiverPermission) {
        try {
            super.sendBroadcast(intent, receiverPermission);
        } catch (RuntimeException e) {
            AppInfoUtils.handleException(e);
        }
    }


    @SuppressLint("MissingPermission")
    @Override
    public void sendBroadcastAsUser(Intent intent, UserHandle user) {
        try {
            super.sendBroadcastAsUser(intent, user);
        } catch (RuntimeException e) {
            AppInfoUtils.handleException(e);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void sendBroadcastAsUser(Intent intent, UserHandle user, String receiverPermission) {
        try {
            super.sendBroadcastAsUser(intent, user, receiverPermission);
        } catch (RuntimeException e) {
            AppInfoUtils.handleException(e);
        }
    }

    @Override
    public void sendOrderedBroadcast(Intent intent, String receiverPermission) {
        try {
            super.sendOrderedBroadcast(intent, receiverPermission);
        } catch (RuntimeException e) {
            AppInfoUtils.handleException(e);
        }
    }

    @Override
    public void sendOrderedBroadcast(Intent intent, String receiverPermission, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        try {
            super.sendOrderedBroadcast(intent, receiverPermission, resultReceiver, scheduler, initialCode, initialData, initialExtras);
        } catch (RuntimeException e) {
            AppInfoUtils.handleException(e);
        }
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        try {
            return super.bindService(service, conn, flags);
        } catch (RuntimeException e) {
            AppInfoUtils.handleException(e);
        }
        return false;
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        // A null connection is ignored, and an unbind failure is reported instead of thrown.
        if (conn != null) {
            try {
                super.unbindService(conn);
            } catch (RuntimeException e) {
                AppInfoUtils.handleException(e);
            }
        }
    }

    @Override
    public void startActivity(Intent intent) {
        try {
            super.startActivity(intent);
        } catch (RuntimeException e) {
            AppInfoUtils.handleException(e);
        }
    }

    @Override
    public void startActivity(Intent intent, @Nullable Bundle options) {
        try {
            super.startActivity(intent, options);
        } catch (RuntimeException e) {
            AppInfoUtils.handleException(e);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        try {
            //Activity的拦截
            ActivityIntentHook.getInstance().onStartActivity(intent);
            super.startActivityForResult(intent, requestCode, options);
        } catch (RuntimeException e) {
            AppInfoUtils.handleException(e);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (RuntimeException e) {
            AppInfoUtils.handleException(e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //横竖屏监听
        DisplayMetricsUtil.refresh();
        DisplayMetricsUtil.setScreenType(getString(R.string.screenType));
        onLanguageSwitchNotify();
    }

    @Override
    public void onActionModeFinished(android.view.ActionMode mode) {
        super.onActionModeFinished(mode);
        mActionMode = null;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        mActionMode = mode;
    }

    /**
     * Applies the saved app language to both this activity and the application context, under
     * different labels. Nothing changes when the saved locale is not supported.
     */
    public void onLanguageSwitchNotify() {
        LanguageInterface languageInterface = LanguageInterface.getInstance();
        LanguageSetModel language = languageInterface.getAppLanguageSetting();
        if (languageInterface.ifLanguageCanBeServerSupport(language.getLocale(), this)) {
            languageInterface.setAppLanguage(this, language, "baseActivity");
            languageInterface.setAppLanguage(this.getApplicationContext(), language, "baseApplication");
        }
    }

    /**
     * Back-tracking hook. onDestroy calls it for finishing screens below API 36; from API 36 on,
     * the system back observer calls it.
     */
    public void onBackTrackEvent() {

    }

    public int getThemeColor() {
        return ContextCompat.getColor(this, R.color.colorPrimary);
    }

    public boolean isDialogLoadingShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    public void showDialogLoading() {
        showDialogWorking(null);
    }

    public void showDialogLoading(final boolean cancelable) {
        showDialogWorking(null, cancelable);
    }

    public void showDialogWorking(String label) {
        showDialogWorking(label, false);
    }

    /**
     * Returns early on a finishing screen or when the dialog is already showing. The cancelable
     * flag and listeners are applied only when the dialog is first created, so a later call with
     * another flag changes nothing until dismissDialog clears it.
     */
    public void showDialogWorking(final String label, final boolean cancelable) {
        if (isFinishing()) {
            return;
        }
        if (mDialog == null) {
            mDialog = new Dialog(this, R.style.LoadingCustomDialog);
            mDialog.setContentView(R.layout.layout_dialog_loading);
            ProgressBar progressBar = mDialog.findViewById(R.id.id_progress_dialog_loading);
            // Tints the indeterminate spinner with the theme colour from getThemeColor, which
            // subclasses can override.
            progressBar.getIndeterminateDrawable().setColorFilter(getThemeColor(), PorterDuff.Mode.SRC_IN);
            mDialog.setCanceledOnTouchOutside(cancelable);
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onDialogLoadingCancel();
                }
            });
            mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning false after notifying keeps the dialog's normal key handling, so
                    // back still cancels it when it is cancelable.
                    if (mOnKeyListener != null) {
                        mOnKeyListener.onKey(keyCode, event);
                    }

                    return false;
                }
            });
        } else if (mDialog.isShowing()) {
            return;
        }

        if (!isDestroyed()) {
            try {
                mDialog.show();
            } catch (RuntimeException e) {
                AppInfoUtils.handleException(e);
            }
        }
    }

    /**
     * Does nothing while finishing. In that case onDestroy closes the dialogs through
     * dismissDialog.
     */
    public void dismissDialogLoading() {
        if (isFinishing()) {
            return;
        }
        dismissDialog();
    }

    /**
     * Closes both the loading dialog and the rationale dialog. Failures are swallowed, and both
     * fields are nulled in every case, so the next show creates fresh dialogs.
     */
    private void dismissDialog() {
        try {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            if (mDialogPermission != null && mDialogPermission.isShowing()) {
                mDialogPermission.dismiss();
            }
        } catch (Exception e) {
            // ignore
        } finally {
            mDialog = null;
            mDialogPermission = null;
        }
    }

    public void onDialogLoadingCancel() {

    }

    @Deprecated
    public void reportFullyDisplayed() {
    }

    @Deprecated
    public boolean startExpoTrack() {
        return BusinessTrackInterface.getInstance().startActivityExposure(this);
    }

    public boolean stopExpoTrack() {
        return BusinessTrackInterface.getInstance().stopActivityExposure(this);
    }

    /**
     * Null or empty messages are skipped without a toast.
     */
    public void showToastMessage(@Nullable String msg, int duration) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        ToastHelper.showToastWithDuration(this, msg, duration);
    }

    public void showToastMessage(int msgId, int duration) {
        ToastHelper.showResToast(this, msgId, duration);
    }

    /**
     * Needs mContentView as the anchor, so screens without a host container show no snackbar.
     */
    public void showSnackBar(@NonNull String msg, int duration) {
        if (!isDestroyed() && mContentView != null && !TextUtils.isEmpty(msg)) {
            Snackbar.make(mContentView, msg, duration).show();
        }
    }

    /**
     * Only on API 34 and app type 1. It waits 200 ms on the main thread, then turns on the light
     * navigation bar if the activity is still alive and has a window.
     */
    public static void compatLightNavigationBarFor34(final Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT != Build.VERSION_CODES.UPSIDE_DOWN_CAKE || SourcingBase.getInstance().getRuntimeContext().getAppType() != 1) {
            return;
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing() && !activity.isDestroyed() && activity.getWindow() != null) {
                    LightNavigationBarUtil.setLightNavigationBar(activity.getWindow(), true);
                }
            }
        }, 200);
    }

    /**
     * Skipped when the subclass disables it or the app type is not 1. attachBaseContext asks for
     * the UI locale to be set, while onCreate only checks.
     */
    private final void checkAndSetActivityLanguageCorrectly(String function, boolean isSetUiLocale) {
        if (!enableCheckAndSetActivityLanguage() || SourcingBase.getInstance().getRuntimeContext().getAppType() != 1) {
            return;
        }
        final Resources resources = getResources();
        final String pageName = getClass().getSimpleName();
        LocaleUtil.checkAndSetResourcesLanguage(pageName, resources, function, isSetUiLocale);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void disableAutofill() {
        AutofillUtil.disableAutofill(getWindow());
    }

    /**
     * The API-36 observer only watches system back, while the dispatcher callback can intercept
     * it. It starts enabled or disabled according to mEnableHookNativeBack.
     */
    private void registerBackPressedCallbacks() {
        if (Build.VERSION.SDK_INT >= 36) {
            registerBackTrackObserver();
        }

        mHookBackCallback = new OnBackPressedCallback(mEnableHookNativeBack) {
            @Override
            public void handleOnBackPressed() {
                try {
                    // If the interception throws, the callback disables itself for one dispatch so
                    // that the back press falls through to the normal handling, and then restores
                    // the requested state.
                    ParentBaseActivity.this.doInterceptBackPressed(ParentBaseActivity.this);
                } catch (Exception e) {
                    // 检测到异常时，关闭拦截，交由 back event 回退
                    setEnabled(false);
                    ParentBaseActivity.this.getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(ParentBaseActivity.this.mEnableHookNativeBack);
                }
            }
        };
        // Bound to this activity's lifecycle, so the dispatcher removes it when the screen is
        // destroyed.
        getOnBackPressedDispatcher().addCallback(this, mHookBackCallback);
    }

    /**
     * Extra callbacks added here are also tied to this activity's lifecycle.
     */
    public void addBackPressedCallback(@NonNull OnBackPressedCallback callback) {
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @RequiresApi(api = 36)
    private void registerBackTrackObserver() {
        mBackTrackObserver = () -> onBackTrackEvent();
        // -2: 仅观察系统返回导航，不拦截
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(-2, mBackTrackObserver);
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        if (sdkVersion != Build.VERSION_CODES.O && sdkVersion != Build.VERSION_CODES.O_MR1) {
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    /**
     * Order of checks: a global pass returns true; then this instance's cached result; otherwise
     * the result defaults to true and is cached before the checker runs. A handled invalid
     * installation returns false and sets the global flag. If handling fails, only an error is
     * logged and true is returned. A valid installation sets the global flag.
     */
    public boolean checkAndHandleInstallationInvalid() {
        try {
            //全局已完成检测，直接返回
            if(null != InstallationGlobalCache && InstallationGlobalCache){
                return true;
            }
            //当前页面已有检测结果
            if(null != mInstallationCheckCacheResult) {
                return mInstallationCheckCacheResult;
            }
            //合法，添加缓存
            mInstallationCheckCacheResult = true;

            InstallCheckContext context = getInstallCheckContext();
            // Returning here caches true for this instance but leaves the global flag unset, so
            // other screens still run their own check.
            if(context == null){
                //外部业务放弃检测
                return mInstallationCheckCacheResult;
            }
            if(null == mInstallChecker) {
                //创建检测类
                mInstallChecker = SourcingBase.getInstance().buildInstallChecker(context);
            }
            if(null != mInstallChecker && !mInstallChecker.isValidInstallation()) {
                if(mInstallChecker.handleInvalidInstallation()) {
                    //已处理不合法安装
                    mInstallationCheckCacheResult = false;
                    InstallationGlobalCache = true;
                }else{
                    //failed on handleInvalidInstallation
                    Logger5.error(TAG, "handleInvalidInstallation return false，failed on handling an invalid installation !!");
                }
            }else{
                InstallationGlobalCache = true;
            }

            return mInstallationCheckCacheResult;
        } catch (Throwable e) {
            // A check failure is rethrown in https-hook, debug or monkey modes, and otherwise
            // treated as a valid installation.
            RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
            if (runtimeContext.isHttpsHook() || runtimeContext.isDebug() || runtimeContext.isMonkeyEnable()) {
                throw e;
            }
            return true;
        }

    }

    /**
     * 外放：页面内部去提供检测信息
     * @return null or not
     */
    public InstallCheckContext getInstallCheckContext(){
        return null;
    }

    @Override
    public File getExternalFilesDir(String type) {
        try {
            return super.getExternalFilesDir(type);
        }catch (RuntimeException e) {
            RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
            if(runtimeContext.isDebug()||runtimeContext.isHttpsHook()||runtimeContext.isMonkeyEnable()) {
                throw e;
            }else {
                // 系统服务已死亡时返回 null
                Throwable throwableCause = e.getCause();
                if (null != throwableCause && throwableCause instanceof DeadObjectException) {
                    return null;
                }
                String message = e.getMessage();
                if (null != message && message.contains("android.os.DeadSystemException")) {
                    return null;
                }
                throw e;
            }
        }
    }
}
