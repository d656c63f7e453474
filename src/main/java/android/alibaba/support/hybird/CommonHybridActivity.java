/*
 * Hosts a hybrid web page inside an activity by placing a FragmentHybridCommon in the content
 * container and acting as the native side of its JavaScript bridge. onCreate reads a HybridRequest
 * from the intent and sets window and chrome flags from the URL's query parameters before the base
 * activity is created. Loading may first wait for the hybrid engine to initialize, or for a login
 * when the request demands one. Page scripts then drive the title bar, share menu, tab bar,
 * navigation and activity results through the callback interfaces, and each call is forwarded to
 * the current fragment. Back presses go through two OnBackPressedCallbacks: a script hook that is
 * off by default and a fragment history callback. onNewIntent repeats the setup steps in order for
 * a new request.
 */
package android.alibaba.support.hybird;

import android.alibaba.member.authlife.LoginCancelListener;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.activity.ParentSecondaryActivity;
import android.alibaba.support.hybird.model.HybridTabInfo;
import android.alibaba.support.hybird.model.HybridTitleBar;
import android.alibaba.support.hybird.model.HybridTitleBarButtonInfo;
import android.alibaba.support.hybird.model.ShareContent;
import android.alibaba.support.hybird.plugin.AliCommHybridPlugin;
import android.alibaba.support.hybird.plugin.AliPlugin;
import android.alibaba.support.hybird.plugin.IHybridFragment;
import android.alibaba.support.hybird.sdk.biz.BizHybrid;
import android.alibaba.support.hybird.view.FitSystemWindowFrameLayout;
import android.alibaba.support.hybird.view.WebViewType;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.AsyncContract;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galnetra.android.app.R;
import com.alibaba.android.intl.hybrid.darkmode.DarkModeManager;
import com.alibaba.android.intl.hybrid.interfaces.AliHybridCallback;
import com.alibaba.android.intl.hybrid.interfaces.IGooglePayContainer;
import com.alibaba.android.intl.hybrid.interfaces.IGooglePaymentCallback;
import com.alibaba.android.intl.hybrid.interfaces.IHybridActivityBase;
import com.alibaba.android.intl.hybrid.interfaces.IHybridUIEventListener;
import com.alibaba.android.intl.hybrid.interfaces.IHybridWindowInputModeBase;
import com.alibaba.android.intl.hybrid.models.HybridRequest;
import com.alibaba.android.intl.weex.util.WeexUtils;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.container.ContainerRouter;
import com.alibaba.intl.android.container.base.IContainerNavigator;
import com.alibaba.intl.android.container.base.Result;
import com.alibaba.intl.android.container.base.ResultCallback;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.material.appbar.AppBarLayout;
import com.ut.mini.UTAnalytics;
import com.ut.mini.UTPageStatus;
import com.ut.mini.internal.UTTeamWork;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import unnamed.AccountListener;
import unnamed.ActivityLeakCleaner;
import unnamed.CacheStatistics;
import unnamed.DisplayMetricsUtil;
import unnamed.DynamicUcSoManager;
import unnamed.ExecutorRegistry;
import unnamed.HybridActivityStack;
import unnamed.HybridPresenter;
import unnamed.MonkeyUrlFilter;
import unnamed.WindowHelper;
import unnamed.ViewLoadStateHelper;

/**
 * Activity shell for one hybrid page. It keeps the current page fragment, the title bar and share
 * state pushed by the page, and the login and payment hooks for that page.
 */
public class CommonHybridActivity extends ParentSecondaryActivity implements IHybridActivityBase,  IContainerNavigator,
        AliHybridCallback, IGooglePayContainer, IHybridWindowInputModeBase {

    private static final String TAG = "CommonHybridActivity";

    /**
     * The page fragment now shown. Nearly every bridge call is forwarded to it and does nothing
     * while it is null. _loadUrl replaces it, the fragment can set it through
     * setCurrentFragmentInterface, and onDestroy clears it.
     */
    public IHybridFragment mCurrentFragmentInterface;

    /**
     * Request read from the "_extra_hybrid_request" intent extra. Its mUrl is rewritten during
     * loading and by restorePageTracker, so it follows the URL the page is currently on.
     */
    protected HybridRequest mHybridRequest;
    /**
     * Set from the wx_no_anim query parameter. When true, enter and exit transitions are replaced
     * with no animation.
     */
    protected boolean mNoActivityAnim;
    /**
     * Set from wx_screen_transparent. It also makes an empty title come back as a single space.
     */
    protected boolean mScreenTransparent;

    private HybridPresenter mPresenter;

    /**
     * Defaults for the chrome flags. initActivityFrameParam overwrites them only when the request
     * URL is non-empty, so after onNewIntent an empty URL keeps the previous page's values.
     */
    private boolean isDisplayStatusBar = false;
    protected boolean isDisplayAppbar = true;
    protected boolean isDisplayBottomBar = true;

    /**
     * Set to the inverse of wx_ignore_downgrade. Nothing else in this class reads or writes it.
     */
    private boolean isDemote = true;

    /**
     * 分享图标，配合分享信息使用
     */
    private boolean mIShowShareMenu = false;
    /**
     * Parsed share payload. The share menu item is shown only when it is non-null and
     * mIShowShareMenu is true.
     */
    private ShareContent mShareContent = null;

    /**
     * Becomes true while onCreateOptionsMenu adds the share item or page-defined buttons. From
     * then on getMenuDisplayFlag returns 0 instead of the request's flag.
     */
    private boolean hasAlreadyMenuItem = false;

    /**
     * Latest merged title bar definition. It is seeded from HybridFacade in onCreate, replaced by
     * setTitleBar, passed to the fragment on back presses, and used to build and match menu items.
     */
    private HybridTitleBar mHybridTitleBarInfo = null;
    private HybridTabInfo mHybridTabInfo = null;

    @Nullable
    private PageTrackInfo mPageTrackInfo;

    /**
     * Passport URL obtained after a successful login. _loadUrl copies it into the request, and it
     * stays null when no login happened.
     */
    protected String mAuthUrl = null;
    /**
     * URL saved when loading was deferred for login. It is the input to the passport URL lookup.
     */
    private String mBeforAuthUrl = null;
    /**
     * Listener registered while a login is pending. It is unregistered after a successful login
     * and again in onDestroy.
     */
    private AuthLifecycleListener2 mNeedAuthLifecycleListener;
    /**
     * Weak reference added to HybridActivityStack so that pop() can reach this activity without
     * the stack keeping it alive. It is removed in onDestroy.
     */
    private WeakReference<Activity> mActivityWeakReference;

    /**
     * Page name from the request's tracking info. The value "plug_in" selects the slide-up and
     * slide-down window animations.
     */
    private String mFromAction;
    private String screenOrientation;

    /**
     * Status bar color as given in wx_sb_color, without the leading '#'. The '#' is added when the
     * color is parsed.
     */
    private String statusBarColor;

    /**
     * Callback id from the page. onActivityResult turns it into a request code through
     * HybridPresenter.getRequestCode and compares the two.
     */
    private String mPageCallbackId;

    private OnBackPressedCallback mJsHookBackCallback;
    private OnBackPressedCallback mFragmentUrlBackCallback;

    /**
     * Desired state of the script back hook. The hook restores this value after it briefly
     * disables itself to pass a back press on.
     */
    private boolean isEnableHookNativeBack = false;

    private PaymentsClient mGooglePaymentsClient = null;
    private IGooglePaymentCallback mGooglePaymentCallback = null;

    private boolean mIsMockData = false;

    private View mAppbarLayout;

    /**
     * Close item from the last menu build. It is made visible once a back press has moved within
     * the page history instead of leaving.
     */
    private MenuItem mCloseMenuItem;

    private IHybridUIEventListener mUIEventListener = null;

    /**
     * True only when the bottom bar is hidden on API level 35 or higher. In that case content is
     * laid out under the navigation bar.
     */
    protected boolean mIsContentOverlapsNavigationBar = false;

    /**
     * Creates the handler lazily on the calling thread's looper. onCreate also creates one, so
     * after creation this returns that instance.
     */
    public Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler();
        }
        return mHandler;
    }

    /**
     * Shares a JSON payload through the AliPlugin. It returns false for a null string, for a
     * payload ShareContent cannot restore, or when no plugin is registered. Otherwise it returns
     * whatever plugin.doShare returns.
     */
    public static boolean doShareWithPlatform(Activity activity, String shareObjStr) {

        if (shareObjStr == null) {
            return false;
        }
        ShareContent shareObject = ShareContent.restoreFromJson(shareObjStr);
        if (shareObject == null) {
            return false;
        }
        AliPlugin plugin = HybridFacade.getInstance().getAliPlugin();
        if (plugin != null) {
            return plugin.doShare(activity, shareObject);
        }
        return false;
    }

    @Override
    public int getLayoutContent() {
        return 0;
    }

    /**
     * Returns 0 once custom menu items exist. Otherwise it returns the request's mMenuFlag, or the
     * parent default when there is no request.
     */
    @Override
    public int getMenuDisplayFlag() {

        if (hasAlreadyMenuItem) {
            return 0;
        }

        if (mHybridRequest == null) {
            return super.getMenuDisplayFlag();
        } else {
            return mHybridRequest.mMenuFlag;
        }
    }

    @Override
    public int getToolbarCustomViewLayout() {
        return R.layout.view_action_bar_hybrid_md;
    }

    @Override
    public boolean isNeedToolbarCustomView() {

        return true;
    }

    /**
     * initParams turns a missing title into "". A transparent screen with no title gets " "
     * instead, so the title shown is blank but non-empty.
     */
    @Override
    public String getActivityNavTitle() {
        if (mHybridRequest == null) {
            return super.getActivityNavTitle();
        } else {
            if (mScreenTransparent && TextUtils.isEmpty(mHybridRequest.mTitle)) {
                return " ";
            }
            return mHybridRequest.mTitle;
        }
    }

    @Nullable
    public String getHybridRequestUrl() {
        return mHybridRequest != null ? mHybridRequest.mUrl : null;
    }

    @Override
    public boolean isMockData() {
        return mIsMockData;
    }

    @Override
    public boolean enableApmLifecycleCallback() {
        return false;
    }

    @Override
    public boolean enableFacebookLifecycleCallback() {
        return false;
    }

    @Override
    public int getEntireLayout() {
        return R.layout.activity_hybrid_root_layout;
    }

    /**
     * Animations are on when there is no request or the request enables them.
     */
    @Override
    public boolean isNeedFlipAnimation() {

        return mHybridRequest == null || mHybridRequest.mEnableAnimation;
    }

    /**
     * The appbar must be found before hideAppbarAndStatusBar runs, because that method skips
     * appbar handling when the view is null. The toolbar's navigation click goes through the
     * dispatcher, so it takes the same callback path as the hardware back key.
     */
    @Override
    public void initHeadControl() {
        super.initHeadControl();
        mAppbarLayout = findViewById(R.id.appbar);
        hideAppbarAndStatusBar();
        if (mToolbar != null) {
            mToolbar.setNavigationOnClickListener((view) -> {
                getOnBackPressedDispatcher().onBackPressed();
            });
        }
    }


    /**
     * Only the seller app changes the navigation bar. It uses a light bar whenever dark mode is
     * off.
     */
    public void initNavigationBarTheme() {
        if (SourcingBase.getInstance().getRuntimeContext().isSellerApp()) {
            WindowHelper.setNavigationBarLightMode(this.getWindow(), !DarkModeManager.getDarkModeInstance().isDarkMode());
        }
    }

    /**
     * Creates a fresh presenter and registers this activity as the AliCommHybridPlugin callback.
     * The registration is removed in onDestroy. onNewIntent calls this again, which replaces the
     * presenter.
     */
    @Override
    public void initRuntimeEnv() {
        super.initRuntimeEnv();

        mPresenter = new HybridPresenter(this);
        AliCommHybridPlugin.setAliCallback(this);
    }

    /**
     * Reads and normalizes the request. An empty URL becomes HybridFacade's home URL, other URLs
     * are trimmed, and an empty title becomes "". Exceptions are swallowed, so a bad extra leaves
     * mHybridRequest null and initBodyControl then finishes the activity.
     */
    public void initParams() {
        Intent intent = this.getIntent();

        try {
            mHybridRequest = (HybridRequest) intent.getSerializableExtra("_extra_hybrid_request");

            if (mHybridRequest != null) {
                if (TextUtils.isEmpty(mHybridRequest.mUrl)) {
                    mHybridRequest.mUrl = HybridFacade.getInstance().getHomeUrl();
                } else {
                    mHybridRequest.mUrl = mHybridRequest.mUrl.trim();
                }
                if (TextUtils.isEmpty(mHybridRequest.mTitle)) {
                    mHybridRequest.mTitle = "";
                }

                // This tracking info is built only to derive mFromAction. It is not stored as the
                // page info returned by getPageInfo.
                PageTrackInfo pageInfo = new PageTrackInfo(mHybridRequest.mPageTrackName, mHybridRequest.mPageTrackId);
                pageInfo.setSpm(mHybridRequest.mSpmId, mHybridRequest.mSpmRes);
                mFromAction = pageInfo.getPageName();
                if (mFromAction == null) {
                    mFromAction = "";
                }

            }
        } catch (Exception e) {

        }
    }

    private void initBasicParam() {
        initParams();
        if (mHybridRequest != null) {
            initActivityFrameParam(mHybridRequest.mUrl);
        }
    }

    /**
     * Maps URL query parameters onto window flags. Uri.getBooleanQueryParameter treats a value of
     * "false" or "0" as false and any other present value as true. For example,
     * "?wx_navbar_transparent=1&wx_sb_color=ff6600" gives isDisplayAppbar false and statusBarColor
     * "ff6600". Absent keys keep the given defaults.
     */
    public void initActivityFrameParam(String url) {
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                this.isDisplayAppbar = !uri.getBooleanQueryParameter("wx_navbar_transparent", false);
                this.isDisplayBottomBar = !uri.getBooleanQueryParameter("wx_bottombar_transparent", false);
                this.isDisplayStatusBar = uri.getBooleanQueryParameter("wx_display_sb", false);
                this.statusBarColor = uri.getQueryParameter("wx_sb_color");
                this.isDemote = !uri.getBooleanQueryParameter("wx_ignore_downgrade", false);
                this.screenOrientation = uri.getQueryParameter("wx_screen_direc");
                mNoActivityAnim = uri.getBooleanQueryParameter("wx_no_anim", false);
                mScreenTransparent = uri.getBooleanQueryParameter("wx_screen_transparent", false);
                if (uri.getBooleanQueryParameter("_aplus_page_enable", false)){
                    BusinessTrackInterface.getInstance().enablePageTrack(this);
                }
                // From API level 35, a hidden bottom bar means content is drawn behind the
                // navigation bar. hideAppbarAndStatusBar reads this flag to adjust insets.
                if(!this.isDisplayBottomBar && Build.VERSION.SDK_INT >= 35){
                    mIsContentOverlapsNavigationBar = true;
                }
            }
        }
    }

    /**
     * Applies the appbar flags to the views. When the appbar is shown, content keeps the scrolling
     * behavior that places it below the bar. When the appbar is hidden, the behavior is removed,
     * the toolbar and appbar are hidden and made transparent, and the content handles system
     * window insets itself. It also sets light status bar icons.
     */
    private void hideAppbarAndStatusBar() {
        if (mAppbarLayout != null) {
            CoordinatorLayout.LayoutParams contentLayoutParams = (CoordinatorLayout.LayoutParams) mContentView.getLayoutParams();
            contentLayoutParams.setBehavior(isDisplayAppbar ? new AppBarLayout.ScrollingViewBehavior() : null);
            if (!isDisplayAppbar) {

                // The presenter is told before the views change. If mPresenter were null here this
                // line would fail, so initRuntimeEnv must have run first.
                mPresenter.onAppbarHidden();

                mViewGroup.setFitsSystemWindows(true);
                mContentView.setFitsSystemWindows(true);
                if (mContentView != null && mContentView instanceof FitSystemWindowFrameLayout) {
                    ((FitSystemWindowFrameLayout) mContentView).setFitSystemWindow(false);
                }
                mToolbar.setNavigationIcon(null);
                mToolbar.setTitle("");
                mToolbar.setVisibility(View.GONE);
                mAppbarLayout.setVisibility(View.GONE);
                mAppbarLayout.setBackgroundColor(Color.TRANSPARENT);
                mToolbar.setBackgroundColor(Color.TRANSPARENT);

                // The color string is prefixed with '#'. For example, "ff6600" is parsed as
                // "#ff6600". A string Color.parseColor rejects throws, the exception is caught,
                // and the status bar keeps its current color. With no color given, the N1_1
                // standard color is used.
                if (isDisplayStatusBar) {
                    try {
                        if (!TextUtils.isEmpty(statusBarColor)) {
                            this.getWindow().setStatusBarColor(Color.parseColor("#" + statusBarColor));
                        } else {
                            this.getWindow().setStatusBarColor(this.getResources().getColor(R.color.color_standard_N1_1));
                        }
                    } catch (Exception e) {

                    }
                }

                // ORs in the light status bar flag so existing system UI flags are kept and status
                // bar icons are drawn dark.
                final View decorView = getWindow().getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
        // Turns off the bottom inset fitting so content extends under the navigation bar.
        if (mIsContentOverlapsNavigationBar) {
            mViewGroup.setFitsSystemWindows(true);
            mContentView.setFitsSystemWindows(true);
            if (mContentView != null && mContentView instanceof FitSystemWindowFrameLayout) {
                ((FitSystemWindowFrameLayout) mContentView).setFitSystemWindow(false);
            }
            ((FitSystemWindowFrameLayout) mContentView).setFitSystemWindowBottom(false);
        }
    }

    /**
     * Without a request there is nothing to show, so the activity finishes. Orientation is set
     * before any loading. When checkAuthStatus starts a login, loading is left to
     * AuthLifecycleListener2.
     */
    @Override
    public void initBodyControl() {
        if (mHybridRequest == null) {
            finish();
            return;
        }
        setScreenOrientation();
        if (checkAuthStatus()) {
            return;
        }
        loadUrl();
    }

    /**
     * Returns true only when the request needs login, has a non-empty URL and the user is logged
     * out. In that case it saves the URL, registers the login listeners and starts the login flow.
     * Every other case returns false so the caller loads at once.
     */
    private boolean checkAuthStatus() {
        if (mHybridRequest == null || !mHybridRequest.needLogin) {
            return false;
        }
        String url = mHybridRequest.mUrl;
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        MemberInterface memberInterface = MemberInterface.getInstance();
        if (memberInterface.isLoggedIn()) {
            return false;
        }

        mBeforAuthUrl = url;
        mNeedAuthLifecycleListener = registerListeners();
        memberInterface.startLogin(this);
        return true;
    }

    /**
     * Called after login succeeds. With no saved URL, it posts loadUrl to the handler and skips it
     * if the activity is destroyed by then. Otherwise it fetches a passport URL for the saved URL
     * on the network queue. On success the result goes into mAuthUrl; on failure the page loads
     * without it. Both outcomes call loadUrl.
     */
    private void reloadUrlForAuthSuccess() {
        String beforAuthUrl = mBeforAuthUrl;
        if (TextUtils.isEmpty(beforAuthUrl)) {
            mHandler.post(() -> {
                if (this.isDestroyed()) {
                    return;
                }
                loadUrl();
            });
            return;
        }
        TaskFactory.forFragmentActivityJob(this, () -> BizHybrid.getPassportUrl(beforAuthUrl))
                .onSuccess((s) -> {
                    mAuthUrl = s;
                    this.loadUrl();
                }).onError((e) -> {
                    this.loadUrl();
                })
                .fireOn(ExecutorRegistry.getNetworkQueue());

    }

    /**
     * Container that receives the page fragment. Subclasses can override it to host the page
     * elsewhere.
     */
    public int getWebViewContainerId() {
        return R.id.content;
    }

    /**
     * If the hybrid engine is not ready, ensureInitialized runs as an async job and _loadUrl runs
     * from its completion callback. Otherwise _loadUrl runs directly.
     */
    public void loadUrl() {
        if (!HybridFacade.getInstance().isWindVaneInited()) {
            TaskFactory.forJob(() -> {
                HybridFacade.getInstance().ensureInitialized();
                return null;
            }).onComplete(this::_loadUrl)
                    .fire();
            return;
        }
        _loadUrl();
    }

    /**
     * Builds the page fragment for the current request. It stops when the activity is finishing or
     * destroyed, which can happen after the async init or passport lookup. Hosts matched by
     * MonkeyUrlFilter.isMonkeyHost are swapped for a fixed home URL chosen by app flavor. The old
     * fragment is removed and the new one added in one transaction, so the container holds a
     * single page. A null URL adds nothing.
     */
    private void _loadUrl() {
        if (isFinishing() || isDestroyed()) {
            finish();
            return;
        }
        if (mHybridRequest == null) {
            mHybridRequest = new HybridRequest();
        }
        String url = mHybridRequest.mUrl;
        // The auth URL is copied on every load and stays null when no login took place.
        mHybridRequest.mAuthUrl = mAuthUrl;
        if (url != null) {
            if (MonkeyUrlFilter.isMonkeyHost(url)) {
                if (SourcingBase.getInstance().getRuntimeContext().isAccioApp()) {
                    url = "https://galnetra.com";
                } else {
                    url = "https://m.alibaba.com";
                }
            }
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            if (mCurrentFragmentInterface != null) {
                transaction.remove((Fragment) mCurrentFragmentInterface);
            }
            mHybridRequest.mUrl = url;
            FragmentHybridCommon fragment = FragmentHybridCommon.newInstance(mHybridRequest, this);
            if (isDialogWebView()) {
                fragment.setWebViewType(WebViewType.DIALOG);
            }
            transaction.add(getWebViewContainerId(), fragment);
            // The reference switches to the new fragment before the commit. A swallowed commit
            // failure still leaves it pointing at the uncommitted fragment.
            mCurrentFragmentInterface = fragment;
            BusinessTrackInterface.getInstance().onCustomEvent("H5PageShow", new TrackMap("url", mHybridRequest.mUrl));
            try {
                // Commits synchronously, and allows state loss so a load after onSaveInstanceState
                // does not throw IllegalStateException. Any other exception is swallowed.
                transaction.commitNowAllowingStateLoss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Subclasses return true to have the fragment use the DIALOG web view type.
     */
    public boolean isDialogWebView() {
        return false;
    }

    /**
     * Navigates the existing fragment to a new URL instead of creating a fragment. Empty URLs are
     * ignored, nothing happens without a fragment, and the same host substitution as _loadUrl
     * applies.
     */
    @Override
    public void loadWebUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (null != mCurrentFragmentInterface) {
            if (MonkeyUrlFilter.isMonkeyHost(url)) {
                if (SourcingBase.getInstance().getRuntimeContext().isAccioApp()) {
                    url = "https://galnetra.com";
                } else {
                    url = "https://m.alibaba.com";
                }
            }
            mCurrentFragmentInterface.replace(url);
        }
    }

    /**
     * Merges a new title bar into the stored one. Button fields fall back to the stored values
     * when the new ones are null. The title and background color come only from the new bar, and
     * statusBarStyle is always the new value. Example: stored has right button R and title "Old",
     * new has only title "A", so the result is R with "A" and a null background.
     */
    private HybridTitleBar mergeHybridTitleBarInfo(HybridTitleBar hybridTitleBar) {
        if(this.mHybridTitleBarInfo == null){
            return hybridTitleBar;
        }
        HybridTitleBar targetHybridTitleBar = new HybridTitleBar();

        if (hybridTitleBar.rightButtonJson != null) {
            targetHybridTitleBar.rightButtonJson = hybridTitleBar.rightButtonJson;
        } else {
            targetHybridTitleBar.rightButtonJson = this.mHybridTitleBarInfo.rightButtonJson;
        }

        if (hybridTitleBar.menuButtonJsonArray != null) {
            targetHybridTitleBar.menuButtonJsonArray = hybridTitleBar.menuButtonJsonArray;
        } else {
            targetHybridTitleBar.menuButtonJsonArray = this.mHybridTitleBarInfo.menuButtonJsonArray;
        }

        if (hybridTitleBar.titleText != null) {
            targetHybridTitleBar.titleText = hybridTitleBar.titleText;
        }

        if (hybridTitleBar.backgroundColor != null) {
            targetHybridTitleBar.backgroundColor = hybridTitleBar.backgroundColor;
        }

        targetHybridTitleBar.statusBarStyle = hybridTitleBar.statusBarStyle;

        return targetHybridTitleBar;
    }

    @Override
    public boolean isScreenTransparent() {
        return mScreenTransparent;
    }

    /**
     * After super.finish, a zero transition replaces any pending animation when animations are
     * off.
     */
    @Override
    public void finish() {
        super.finish();
        if (mNoActivityAnim || !isNeedFlipAnimation()) {
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Leaves the page for real. Exceptions from finishActivity are ignored. The exit animation
     * depends on mFromAction. The zero override comes last because the most recent
     * overridePendingTransition call is the one that takes effect.
     */
    public void onReallyBackPressed() {
        try {
            finishActivity();
        } catch (Exception e) {

        }
        if (TextUtils.equals(mFromAction, "plug_in")) {
            overridePendingTransition(R.anim.anim_window_slide_up_in, R.anim.anim_window_slide_down_out);
        } else {
            overridePendingTransition(R.anim.anim_window_close_in, R.anim.anim_window_close_out);
        }

        if (mNoActivityAnim || !isNeedFlipAnimation()) {
            overridePendingTransition(0, 0);
        }
    }

    /**
     * OnBackPressedDispatcher calls the most recently added enabled callback first. The script
     * hook is added second, so when enabled it sees a back press before the fragment history
     * callback.
     */
    private void registerHybridBackPressedCallbacks() {
        // Asks the fragment what back should do, passing the title bar. An empty answer disables
        // this callback, which stays off in this class, and then leaves the page. An answer
        // starting with "http" is taken as in-page navigation: the URL is recorded and the close
        // item is shown. Any other non-empty answer consumes the press and does nothing more.
        this.mFragmentUrlBackCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                String url = null;
                if (mCurrentFragmentInterface != null) {
                    url = mCurrentFragmentInterface.onBackClickedAction(mHybridTitleBarInfo);
                }
                if (TextUtils.isEmpty(url)) {
                    setEnabled(false);
                    onReallyBackPressed();
                } else if (url.startsWith("http")) {
                    onPageUpdate(url);
                    if (mCloseMenuItem != null) {
                        mCloseMenuItem.setVisible(true);
                    }
                }
            }
        };

        addBackPressedCallback(mFragmentUrlBackCallback);


        // Starts disabled and is switched by setEnableHookNativeBack. It asks the page's
        // _windvane_backControl whether the page takes the press. "true", in any case, fires
        // wvBackClickEvent to the page. Any other result disables this hook, re-dispatches the
        // press to the next callback and restores the hook to isEnableHookNativeBack. With no
        // fragment the press is consumed silently.
        this.mJsHookBackCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                if (mCurrentFragmentInterface != null) {
                    mCurrentFragmentInterface.evaluateJavascript("window._windvane_backControl();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            if ("true".equalsIgnoreCase(s)) {
                                if (null != mCurrentFragmentInterface) {
                                    mCurrentFragmentInterface.fireGlobalEventCallback("wvBackClickEvent", null);
                                }
                            } else {
                                setEnabled(false);
                                getOnBackPressedDispatcher().onBackPressed();
                                setEnabled(isEnableHookNativeBack);
                            }
                        }
                    });
                }

            }
        };
        addBackPressedCallback(this.mJsHookBackCallback);
    }

    /**
     * 判断是否从push中打开
     */
    public boolean isFromPush(String showFrom) {
        return TextUtils.equals(showFrom, FromType.PUSH);
    }

    public interface FromType {
        String PUSH = "push";
    }

    /**
     * Tears down in this order: stack entry, plugin callback and login listeners, where unregister
     * failures are ignored. Then pending handler work, including a posted loadUrl, is dropped and
     * the payment references are released. The fragment and presenter references are cleared only
     * after super.onDestroy.
     */
    @Override
    public void onDestroy() {


        if (mActivityWeakReference != null) {
            HybridActivityStack.remove(mActivityWeakReference);
            mActivityWeakReference = null;
        }

        AliCommHybridPlugin.removeAliCallback(this);

        try {
            unregisterListeners(mNeedAuthLifecycleListener);
        } catch (Exception e) {

        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        mGooglePaymentsClient = null;
        mGooglePaymentCallback = null;

        super.onDestroy();

        mCurrentFragmentInterface = null;
        mPresenter = null;

        ActivityLeakCleaner.clean(this);
    }

    /**
     * The payment callback gets the result first, and a true return ends handling. Otherwise an OK
     * result whose request code matches the page callback id is turned into JSON, one entry per
     * intent extra, and fired to the page under mPageCallbackId. For example, extras {orderId=7}
     * give {"orderId":7}. The result then goes to the fragment. Exceptions are swallowed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mCurrentFragmentInterface != null) {
            try {
                IGooglePaymentCallback googlePaymentCallback = getGooglePaymentCallback();
                if (googlePaymentCallback == null || !googlePaymentCallback.callback(requestCode, resultCode, data)) {

                    if (resultCode == RESULT_OK && requestCode == HybridPresenter.getRequestCode(mPageCallbackId)) {
                        JSONObject resultData = new JSONObject();
                        if (data != null) {
                            Bundle bundle = data.getExtras();
                            if (bundle != null) {
                                for (String sKey : bundle.keySet()) {
                                    resultData.put(sKey, bundle.get(sKey));
                                }
                            }
                        }
                        HybridTitleBarButtonInfo hybridTitleBarButtonInfo = new HybridTitleBarButtonInfo();
                        hybridTitleBarButtonInfo.jsCallback = mPageCallbackId;
                        mCurrentFragmentInterface.fireGlobalEventCallback(hybridTitleBarButtonInfo, resultData);
                    }

                    mCurrentFragmentInterface.onActivityResult(requestCode, resultCode, data);
                }
            } catch (Exception e) {

            }
        }

    }

    /**
     * Stores the flag so the script hook can restore it, switches the hook callback, and passes
     * the state on through updateBackHookEnabled.
     */
    @Override
    public void setEnableHookNativeBack(boolean isEnable) {
        this.isEnableHookNativeBack = isEnable;
        if (this.mJsHookBackCallback != null) {
            this.mJsHookBackCallback.setEnabled(isEnable);
        }
        updateBackHookEnabled(isEnable);

    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onBackTrackEvent() {
        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "back", null);
    }

    @Override
    public void onSetPullRefreshEnabled(boolean enablePullRefresh) {
        if (mCurrentFragmentInterface != null) {
            mCurrentFragmentInterface.setPullRefreshEnabled(enablePullRefresh);
        }
    }

    /**
     * A refresh request from the base activity reloads the current page through the fragment.
     */
    @Override
    public void onCallRefreshAction() {
        super.onCallRefreshAction();
        reload(true);
    }

    /**
     * Reapplies the stored title bar after a configuration change and refreshes the cached display
     * metrics.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        setTitleBar(mHybridTitleBarInfo);

        DisplayMetricsUtil.refresh();
    }

    /**
     * initBasicParam runs before super.onCreate so the URL-derived flags are set before the base
     * activity builds its views. Passing null to super.onCreate discards saved state, so fragments
     * are not restored and the page is always built fresh.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        CacheStatistics.mark("nativeContainerStart");
        final Activity activity = CommonHybridActivity.this;
        mActivityWeakReference = new WeakReference<>(activity);
        HybridActivityStack.add(mActivityWeakReference);
        initBasicParam();
        super.onCreate(null);

        disableAutofill();

        // Creates the handler on the main looper, replacing any handler made earlier by
        // getHandler.
        this.mHandler = new Handler();

        // Enter animation: a bottom slide for "plug_in" pages, the standard window animation
        // otherwise.
        if (isNeedFlipAnimation()) {
            if (TextUtils.equals(mFromAction, "plug_in")) {
                overridePendingTransition(R.anim.anim_window_slide_bottom_in, R.anim.anim_window_slide_bottom_out);
            } else {
                overridePendingTransition(R.anim.anim_window_in, R.anim.anim_window_out);
            }
        }

        // Comes after the enter animation so that, when animations are off, the zero transition is
        // the one that takes effect.
        if (mNoActivityAnim || !isNeedFlipAnimation()) {
            overridePendingTransition(0, 0);
        }

        // Starts exposure tracking for the activity, then stops UTTeamWork's exposure tracking for
        // it.
        ViewLoadStateHelper.attach(findViewById(R.id.content));
        startExpoTrack();
        UTTeamWork.getInstance().stopExpoTrack(this);

        DynamicUcSoManager.requestModule();

        // Takes a title bar configured globally on HybridFacade, if any, as the starting point for
        // later merges.
        if(HybridFacade.getInstance().getTitleBar() != null){
            this.mHybridTitleBarInfo = HybridFacade.getInstance().getTitleBar();
        }
        initNavigationBarTheme();
        // The back callbacks are registered once here. onNewIntent does not add them again.
        registerHybridBackPressedCallbacks();
    }

    /**
     * Rebuilds the whole menu on every invalidate. It adds the share item when both share flags
     * hold, page menu buttons in the overflow, the right button as an action when there is room,
     * the debug menu in debug builds, and always the close item. Icons are decoded from base64 on
     * the default queue and applied later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        hasAlreadyMenuItem = false;
        if (mIShowShareMenu && mShareContent != null) {
            getMenuInflater().inflate(R.menu.menu_weex_share, menu);
            hasAlreadyMenuItem = true;
        } else {
            menu.removeItem(R.id.menu_weex_share);
        }

        if (mHybridTitleBarInfo != null) {

            // Maps each added item to its base64 icon. doJob skips empty strings, so items without
            // an icon keep none.
            HashMap<MenuItem, String> iconMap = new HashMap<MenuItem, String>();

            if (mHybridTitleBarInfo.menuButtonJsonArray != null && !mHybridTitleBarInfo.menuButtonJsonArray.isEmpty()) {
                for (HybridTitleBarButtonInfo buttonInfo : mHybridTitleBarInfo.menuButtonJsonArray) {
                    MenuItem item = menu.add(buttonInfo.buttonText);
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    iconMap.put(item, buttonInfo.buttonIcon);
                }
                hasAlreadyMenuItem = true;
            }

            if (mHybridTitleBarInfo.rightButtonJson != null) {
                MenuItem item = menu.add(mHybridTitleBarInfo.rightButtonJson.buttonText);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                iconMap.put(item, mHybridTitleBarInfo.rightButtonJson.buttonIcon);
                hasAlreadyMenuItem = true;
            }

            TaskFactory.forFragmentActivity(this, new AsyncContract<HashMap<MenuItem, Drawable>>() {
                @Override
                public HashMap<MenuItem, Drawable> doJob() {
                    HashMap<MenuItem, Drawable> map = new HashMap<MenuItem, Drawable>();
                    for (Map.Entry<MenuItem, String> entry : iconMap.entrySet()) {
                        if (TextUtils.isEmpty(entry.getValue())) {
                            continue;
                        }
                        map.put(entry.getKey(), WeexUtils.base64toDrawable(CommonHybridActivity.this, entry.getValue()));
                    }
                    return map;
                }

                @Override
                public void result(HashMap<MenuItem, Drawable> drawableHashMap) {
                    // The decode finishes asynchronously, so icons are not applied after the
                    // activity is destroyed.
                    if (isDestroyed()) {
                        return;
                    }
                    if (drawableHashMap != null && !drawableHashMap.isEmpty()) {
                        for (Map.Entry<MenuItem, Drawable> entry : drawableHashMap.entrySet()) {
                            MenuItem key = entry.getKey();
                            Drawable drawable = drawableHashMap.get(key);
                            if (drawable != null && key != null) {
                                key.setIcon(drawable);
                            }
                        }
                    }
                }

                @Override
                public void error(Exception e) {
                }
            }).fireOn(ExecutorRegistry.getDefaultQueue());
        }

        if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
            getMenuInflater().inflate(R.menu.menu_weex_debug, menu);
        }
        getMenuInflater().inflate(R.menu.menu_close, menu);
        mCloseMenuItem = menu.findItem(R.id.menu_close);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mCurrentFragmentInterface != null && mCurrentFragmentInterface.onKeyUp(keyCode, event)) {
            // see if the frag want to handle this key first.
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Replaces the intent and repeats the setup sequence. That re-reads the request, creates a new
     * presenter, reapplies the chrome, and then finishes, defers to login, or replaces the
     * fragment. A push-opened request also records a "market_push_view" click event.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);
        initBasicParam();
        initRuntimeEnv();
        initHeadControl();
        initBodyControl();

        if (mHybridRequest != null && isFromPush(mHybridRequest.mPushFlag)) {
            TrackMap trackMap = new TrackMap();
            trackMap.put("ut5", "market_push_view");
            BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "market_push_view", trackMap);
        }
    }



    /**
     * Page buttons are matched to the chosen item by title text, so every button with the same
     * text fires. A button fires only when it has a jsCallback or a click listener. Refresh
     * reloads the page, close leaves it, and the superclass result is always returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (mIShowShareMenu && menuItem.getItemId() == R.id.menu_weex_share) {
            if (mShareContent != null) {
                AliPlugin plugin = HybridFacade.getInstance().getAliPlugin();
                if (plugin != null) {
                    plugin.doShare(this, mShareContent);
                }
            }
        }

        if (mHybridTitleBarInfo != null) {
            if (mHybridTitleBarInfo.menuButtonJsonArray != null && !mHybridTitleBarInfo.menuButtonJsonArray.isEmpty()) {
                for (HybridTitleBarButtonInfo buttonInfo : mHybridTitleBarInfo.menuButtonJsonArray) {
                    if (TextUtils.equals(menuItem.getTitle(), buttonInfo.buttonText)) {
                        if (mCurrentFragmentInterface != null && (!TextUtils.isEmpty(buttonInfo.jsCallback) || buttonInfo.buttonClickListener != null)) {
                            mCurrentFragmentInterface.fireGlobalEventCallback(buttonInfo, null);
                        }
                    }
                }
            }

            if (mHybridTitleBarInfo.rightButtonJson != null) {
                if (TextUtils.equals(menuItem.getTitle(), mHybridTitleBarInfo.rightButtonJson.buttonText)) {
                    if (mCurrentFragmentInterface != null && (!TextUtils.isEmpty(mHybridTitleBarInfo.rightButtonJson.jsCallback) || mHybridTitleBarInfo.rightButtonJson.buttonClickListener != null)) {
                        mCurrentFragmentInterface.fireGlobalEventCallback(mHybridTitleBarInfo.rightButtonJson, null);
                    }
                }
            }
        }

        if (menuItem.getItemId() == R.id.menu_weex_refresh) {
            if (null != mCurrentFragmentInterface) {
                mCurrentFragmentInterface.reload();
            }
        }else if(menuItem.getItemId() == R.id.menu_close){
            BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "_buttonClose", null);
            onReallyBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Records the new URL as the current page and always reports the update as handled.
     */
    @Override
    public boolean onPageUpdate(String url) {
        restorePageTracker(url);
        return true;
    }

    /**
     * The page disappear event is sent only when the runtime app type is 0.
     * isParentPageAnalyticsWork returns false for that same app type.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (SourcingBase.getInstance().getRuntimeContext().getAppType() == 0) {
            BusinessTrackInterface.getInstance().onPageDisappear(this);
        }
        BusinessTrackInterface.getInstance().onActivityPaused(this);
    }

    /**
     * Tracking is notified before super.onResume. A page with a request is marked as H5 content in
     * a WebView for analytics.
     */
    @Override
    public void onResume() {
        BusinessTrackInterface.getInstance().onActivityResumed(this);
        UTTeamWork.getInstance().stopExpoTrack(this);

        super.onResume();

        if (mHybridRequest != null) {
            UTAnalytics.getInstance().getDefaultTracker().updatePageStatus(this, UTPageStatus.UT_H5_IN_WebView);
        }
    }

    /**
     * Exceptions from the superclass save are ignored. The bundle's size is measured by
     * marshalling it into a Parcel. For example, a 400 KB bundle is 409600 bytes, which is more
     * than 307200, so the bundle is cleared.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
        } catch (IllegalStateException ignore) {

        }
        if (outState != null) {
            // The saved state is dropped when its size cannot be measured or exceeds 300 KB.
            Parcel p = null;
            int length = -1;
            try {
                p = Parcel.obtain();
                p.writeValue(outState);
                byte[] data = p.marshall();
                p.recycle();
                p = null;
                if (data != null) {
                    length = data.length;
                }
            } catch (Throwable t) {

            } finally {
                // Recycles the Parcel here only when marshalling threw before the normal recycle
                // call.
                if (p != null) {
                    try {
                        p.recycle();
                    } catch (Throwable t) {

                    }
                }
            }
            if (length == -1 || length > 300 * 1024) {
                outState.clear();
            }
        }
    }

    /**
     * Opens params.url through ContainerRouter. When isCloseSelf is true, this page finishes
     * afterwards.
     */
    @Override
    public void push(JSONObject params, ResultCallback callback) {
        ContainerRouter.getsInstance().router(this, params.getString("url"));
        if (params.getBooleanValue("isCloseSelf")) {
            finish();
        }
    }

    @Override
    public void pushNative(JSONObject params, ResultCallback callback) {

    }

    /**
     * A missing or non-positive delta finishes this page. A positive delta asks
     * HybridActivityStack to pop that many pages, and a false result finishes this page instead.
     * For example, delta 2 pops two entries. A success result is always sent.
     */
    @Override
    public void pop(JSONObject params, ResultCallback callback) {
        int delta = 0;
        if (params != null) {
            delta = params.getIntValue("delta");
        }
        if (delta > 0) {
            boolean result = HybridActivityStack.pop(delta);
            if (!result) {
                finish();
            }
        } else {
            finish();
        }
        callback.sendResult(Result.setResultSuccess(new JSONObject()));
    }

    /**
     * Finishes the page and reports success.
     */
    @Override
    public void close(JSONObject params, ResultCallback callback) {
        finish();
        callback.sendResult(Result.setResultSuccess(new JSONObject()));
    }

    /**
     * Reloads through the fragment and reports success.
     */
    @Override
    public void reload(JSONObject params, ResultCallback callback) {
        reload(true);
        callback.sendResult(Result.setResultSuccess(new JSONObject()));
    }

    /**
     * Sets the title from params.title and reports success.
     */
    @Override
    public void setTitle(JSONObject params, ResultCallback callback) {
        setTitle(params.getString("title"));
        callback.sendResult(Result.setResultSuccess(new JSONObject()));
    }

    /**
     * Parses the share payload. {"visible":false} hides the share item, keeps the stored content
     * and returns true. A payload ShareContent cannot restore hides the item and returns false. A
     * valid one shows it. Each path rebuilds the menu, and invalid JSON returns false.
     */
    @Override
    @SuppressLint("RestrictedApi")
    public boolean setShareButtonOnTitleBar(String shareObjStr) {
        try {
            JSONObject jsonJavascriptParams = JSON.parseObject(shareObjStr);
            if (jsonJavascriptParams == null) {
                return false;
            }
            boolean visible = true;
            if (jsonJavascriptParams.containsKey("visible")) {
                visible = jsonJavascriptParams.getBoolean("visible");
            }
            if (!visible) {
                mIShowShareMenu = false;
                invalidateOptionsMenu();
                return true;
            }
            mShareContent = ShareContent.restoreFromJson(shareObjStr);
            if (mShareContent == null) {
                mIShowShareMenu = false;
                invalidateOptionsMenu();
                return false;
            }
            mIShowShareMenu = true;
            invalidateOptionsMenu();
            return true;
        } catch (JSONException je) {
        }
        return false;
    }

    /**
     * Stores the tab bar definition and passes it to the fragment. Unparsable input returns false
     * and leaves the previous definition unchanged.
     */
    @Override
    public boolean setTabbarInfo(String param) {
        HybridTabInfo hybridTabInfo = null;
        try {
            hybridTabInfo = JsonMapper.json2pojo(param, HybridTabInfo.class);
        } catch (Exception e) {

        }

        if (hybridTabInfo == null) {
            return false;
        }
        mHybridTabInfo = hybridTabInfo;

        if (mCurrentFragmentInterface != null) {
            mCurrentFragmentInterface.setTabbarInfo(mHybridTabInfo);
        }

        return true;
    }

    @Override
    public String getRealTimeActivityType() {
        return "_Hybrid";
    }

    /**
     * Route reported for real-time tracking: the current URL, or "emptyRoute" when there is none.
     */
    @Override
    public String getRealTimeActivityRoute() {
        String hybridRequestUrl = getHybridRequestUrl();
        if (TextUtils.isEmpty(hybridRequestUrl)) {
            hybridRequestUrl = "emptyRoute";
        }
        return hybridRequestUrl;
    }

    /**
     * Parent page analytics run for every app type except 0.
     */
    @Override
    public boolean isParentPageAnalyticsWork() {

        return SourcingBase.getInstance().getRuntimeContext().getAppType() != 0;

    }

    /**
     * Parses a title bar from JSON, merges it into the stored one and applies the result.
     * Unparsable input returns false and leaves the stored bar unchanged.
     */
    @Override
    @SuppressLint("RestrictedApi")
    public boolean setTitleBar(String param) {
        HybridTitleBar hybridTitleBar = null;
        try {
            hybridTitleBar = JsonMapper.json2pojo(param, HybridTitleBar.class);
        } catch (Exception e) {

        }

        if (hybridTitleBar == null) {
            return false;
        }
        this.mHybridTitleBarInfo = mergeHybridTitleBarInfo(hybridTitleBar);
        setTitleBar(this.mHybridTitleBarInfo);
        return true;
    }

    @Override
    public boolean setTitle(String title) {
        setActivityNavTitle(title);
        return true;
    }

    @Override
    public PaymentsClient getGooglePayClient() {
        return this.mGooglePaymentsClient;
    }

    @Override
    public void setGooglePayClient(PaymentsClient paymentsClient) {
        this.mGooglePaymentsClient = paymentsClient;
    }

    @Override
    public void removeGooglePayClient() {
        this.mGooglePaymentsClient = null;
    }

    /**
     * onActivityResult checks this callback before any page callback handling.
     */
    @Override
    public IGooglePaymentCallback getGooglePaymentCallback() {
        return this.mGooglePaymentCallback;
    }

    @Override
    public void setGooglePaymentCallback(IGooglePaymentCallback googlePaymentCallback) {
        this.mGooglePaymentCallback = googlePaymentCallback;
    }

    /**
     * Stores the callback id. The next matching activity result is delivered to the page under
     * this id.
     */
    @Override
    public void setPageCallbackId(String callbackId) {
        this.mPageCallbackId = callbackId;
    }

    /**
     * Creates a request from the URL when none exists, then records the URL. getHybridRequestUrl,
     * the tracking route and the page enter params all reflect it afterwards.
     */
    @Override
    public void restorePageTracker(String url) {
        if (mHybridRequest == null) {
            mHybridRequest = new HybridRequest(url);
        }
        this.mHybridRequest.mUrl = url;
    }

    @Override
    public void setIsMockData(boolean isMockData) {
        this.mIsMockData = isMockData;
    }

    @Override
    public IHybridUIEventListener getHybridUIEventListener() {
        return this.mUIEventListener;
    }

    @Override
    public void setHybridUIEventListener(IHybridUIEventListener listener) {
        this.mUIEventListener = listener;
    }

    /**
     * The "url" entry is added only when the current URL is non-empty. Otherwise the map is
     * returned empty.
     */
    @Override
    public TrackMap getAnalyticsTrackPageEnterParams() {
        TrackMap params = new TrackMap();
        if(mHybridRequest != null){
            if(!TextUtils.isEmpty(mHybridRequest.mUrl)){
                params.put("url",mHybridRequest.mUrl);
            }
        }
        return params;
    }

    @Override
    public boolean isAppBarLayoutVisible() {
        return this.isDisplayAppbar;
    }

    /**
     * Lets a fragment register itself as the current page. The next _loadUrl replaces it.
     */
    public void setCurrentFragmentInterface(IHybridFragment currentFragmentInterface){
        this.mCurrentFragmentInterface = currentFragmentInterface;
    }

    /**
     * Reloads through the current fragment. Nothing happens when there is no fragment.
     */
    public void reload(boolean force) {
        if (null != mCurrentFragmentInterface) {
            mCurrentFragmentInterface.reload();
        }
    }

    /**
     * Returns the fragment's record map, or null when no fragment is shown.
     */
    public Map<String, String> getRecordMap() {
        if (mCurrentFragmentInterface != null) {
            return mCurrentFragmentInterface.getRecordMap();
        }
        return null;
    }

    /**
     * Lazily creates and caches a "HybridDefault" page info with behavix turned off. The same
     * object is returned on every later call.
     */
    @Override
    public PageTrackInfo getPageInfo() {
        if(mPageTrackInfo == null){
            mPageTrackInfo  = new PageTrackInfo("HybridDefault");
            mPageTrackInfo.setEnableBehavix(false);
        }
        return mPageTrackInfo;
    }

    @Override
    public void recordPerformanceValue(Map<String, String> params) {
        if (mCurrentFragmentInterface != null) {
            mCurrentFragmentInterface.recordPerformanceValue(params);
        }
    }

    @Override
    public void recordPerformanceValue(String key, String value) {
        if (mCurrentFragmentInterface != null) {
            mCurrentFragmentInterface.recordPerformanceValue(key, value);
        }
    }

    /**
     * The fragment and the UI event listener see every touch before normal dispatch, and their
     * results do not change the return value. An exception thrown by the superclass dispatch is
     * caught and reported as unhandled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mCurrentFragmentInterface != null) {
            mCurrentFragmentInterface.dispatchTouchEvent(ev);
        }

        if (mUIEventListener != null) {
            mUIEventListener.onHybridDispatchTouchEvent(ev);
        }

        try {
            return super.dispatchTouchEvent(ev);
        } catch (Throwable throwable){
            return false;
        }

    }

    @Override
    public boolean isContentOverlapsNavigationBar() {
        return mIsContentOverlapsNavigationBar;
    }

    /**
     * Removes one listener object from both the account and login cancel lists.
     */
    private void unregisterListeners(AuthLifecycleListener2 lifecycle) {

        MemberInterface memberInterface = MemberInterface.getInstance();
        memberInterface.removeAccountListener(lifecycle);
        memberInterface.removeLoginCancelListener(lifecycle);
    }

    /**
     * A single object serves as both account listener and login cancel listener. It is returned so
     * it can be unregistered later.
     */
    private AuthLifecycleListener2 registerListeners() {

        AuthLifecycleListener2 lifecycle = new AuthLifecycleListener2(this);

        MemberInterface memberInterface = MemberInterface.getInstance();
        memberInterface.addAccountListener(lifecycle);
        memberInterface.addLoginCancelListener(lifecycle);
        return lifecycle;
    }

    /**
     * Case-sensitive match. For example, "Landscape" falls to the default and becomes unspecified.
     * An empty or missing value leaves the current orientation untouched.
     */
    private void setScreenOrientation() {
        if (!TextUtils.isEmpty(screenOrientation)) {
            switch (screenOrientation) {
                case "portrait":
                    setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case "landscape":
                    setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case "unspecified":
                default:
                    setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
            }
        }
    }

    /**
     * Login listener that holds a strong reference to its activity. It is removed after a
     * successful login and in onDestroy.
     */
    public static class AuthLifecycleListener2 extends AccountListener implements LoginCancelListener {

        public final CommonHybridActivity activity;

        public AuthLifecycleListener2(CommonHybridActivity activity) {
            this.activity = activity;
        }

        /**
         * Cancelling login finishes the page, because it cannot load without the required login.
         */
        @Override
        public void onLoginCancel() {
            if (activity == null) {
                return;
            }
            activity.finishActivity();
        }

        /**
         * Only an event with isLogin true counts. The listener is unregistered before the reload,
         * so a repeated login event cannot start a second load.
         */
        @Override
        public void onAccountLogin(String s, String s2, boolean isLogin) {
            if (activity == null) {
                return;
            }

            if (isLogin) {
                activity.unregisterListeners(this);
                activity.reloadUrlForAuthSuccess();
            }
        }

    }

    /**
     * Applies a title bar to the toolbar and window. A background color that Color.parseColor
     * rejects becomes white. statusBarStyle 1 replaces all system UI flags with the light status
     * bar flag. Style 2 clears only that flag, and other values change nothing. The menu is
     * rebuilt only when buttons exist, and the title changes only when the text is non-empty.
     */
    @SuppressLint("RestrictedApi")
    private void setTitleBar(HybridTitleBar hybridTitleBar) {

        if (hybridTitleBar != null) {
            if (!TextUtils.isEmpty(hybridTitleBar.backgroundColor)) {
                int backgroundColor = Color.WHITE;
                try {
                    backgroundColor = Color.parseColor(hybridTitleBar.backgroundColor);
                } catch (Exception e) {
                }
                mToolbar.setBackgroundColor(backgroundColor);
            }
            if (hybridTitleBar.statusBarStyle == 1) {
                this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else if (hybridTitleBar.statusBarStyle == 2) {
                this.getWindow();
                final View decorView = getWindow().getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            if ((hybridTitleBar.menuButtonJsonArray != null && !hybridTitleBar.menuButtonJsonArray.isEmpty()) || (hybridTitleBar.rightButtonJson != null)) {
                invalidateOptionsMenu();
            }

            if (!TextUtils.isEmpty(hybridTitleBar.titleText)) {
                setActivityNavTitle(hybridTitleBar.titleText);
            }
        }
    }

}
