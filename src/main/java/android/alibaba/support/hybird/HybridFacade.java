/*
 * Configures an embedded hybrid web container and opens web pages in the right activity. The app
 * builds a HybridConfig and passes it to setConfig, which runs initInternal. initInternal fills a
 * RequestParams for WindVaneSdk.init, then registers JS bridge plugins, optional ZCache, a
 * permission proposer, realtime logs and a network-status broadcaster. It also schedules the UC
 * core load: first on main-thread idle, then on a worker. startHybridActivity normalizes the
 * request URL, reads wx_ query flags into the request, starts prefetches, picks an activity class
 * and launches it. The activity-class fields, hybridConfig, the interceptor collections and the
 * initStarted/initLock pair are state shared across these calls.
 */
package android.alibaba.support.hybird;

import android.alibaba.support.base.activity.ParentBaseActivity;
import android.alibaba.support.base.listener.OnPermissionResultListener;
import android.alibaba.support.hybird.model.HybridTitleBar;
import android.alibaba.support.hybird.plugin.AbstractPluginFactory;
import android.alibaba.support.hybird.plugin.AliCommHybridPlugin;
import android.alibaba.support.hybird.plugin.AliPlugin;
import android.alibaba.support.hybird.plugin.OrangeDevelopTool;
import android.alibaba.support.hybird.plugin.WVUserTrack;
import android.alibaba.support.hybird.plugin.WVTBUserTrack;
import android.alibaba.support.hybird.plugin.windvane.HybridWVCamera;
import android.alibaba.support.hybird.plugin.windvane.HybridWVImage;
import android.alibaba.support.hybird.prebuildconnection.HybridPreBuildConnection;
import android.alibaba.support.hybird.ssrpage.base.util.SSRPageUtil;
import android.alibaba.support.hybird.xpage.XPageActivity;
import android.alibaba.support.hybird.xpage.plugin.XPagePlugin;
import android.alibaba.support.hybird.zcache.IZCacheConfigStore;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.taobao.windvane.config.WVConfigManager;
import android.taobao.windvane.config.a;
import android.taobao.windvane.extra.uc.WVUCWebView;
import android.taobao.windvane.jsbridge.WVPluginManager;
import android.taobao.windvane.jsbridge.api.WVAPI;
import android.taobao.windvane.jsbridge.api.WVCamera;
import android.taobao.windvane.jsbridge.api.WVUIToastCompat;
import android.taobao.windvane.packageapp.WVPackageAppService;
import android.taobao.windvane.runtimepermission.IPermissionProposer;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import anet.channel.status.NetworkStatusHelper;

import com.alibaba.android.intl.hybrid.early.WebViewEarlyManager;
import com.alibaba.android.intl.hybrid.hybridreallog.HybridRealTimeLog;
import com.alibaba.android.intl.hybrid.models.HybridRequest;
import com.alibaba.android.intl.weex.early.ELCacheManager;
import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSONObject;
import com.taobao.zcache.ZCacheConfig;
import com.uc.webview.export.WebResourceRequest;
import com.uc.webview.export.WebResourceResponse;
import com.uc.webview.export.WebView;
import com.uc.webview.export.extension.INetworkDelegate;
import com.uc.webview.export.extension.WpkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.PageIndexManager;
import unnamed.DynamicUcSoManager;
import unnamed.WebViewZipConfig;
import unnamed.RequestParamsBuilder;
import unnamed.AppInfoUtils;
import unnamed.RequestParams;
import unnamed.WebViewZipConfigManager;
import unnamed.FileProviderHelper;
import unnamed.WindVaneSdk;
import unnamed.UcCoreParams;
import unnamed.WebViewEnvInitializer;
import unnamed.ZCacheStoreManager;
import unnamed.SSRPageEarlyManager;
import unnamed.RealTimeLogBridge;
import unnamed.HybridDebugHelper;
import unnamed.UcWebViewConfig;
import unnamed.InitTask;
import unnamed.H5DomainControl;
import unnamed.UcWebViewSetup;
import unnamed.DefaultRealTimeLog;
import unnamed.AppEnvironment;
import unnamed.DevelopToolRegistrar;
import unnamed.MtopPlugins;
import unnamed.HybridUploadService;
import unnamed.ZCacheSetup;
import unnamed.HybridEnvironment;
import unnamed.UcCoreLoader;
import unnamed.PermissionProposerHolder;
import unnamed.HybridPackageAppConfig;
import unnamed.ExecutorRegistry;
import unnamed.Logger5;
import unnamed.WebUrlUtils;

public class HybridFacade {
    public Context context;
    public AbstractPluginFactory pluginFactory;
    public AliPlugin aliPlugin;
    public HybridTitleBar titleBar;
    public String userAgent;
    /**
     * Fallback page activity returned by getHybridActivityClass; startHybridActivity uses it when
     * no special flag picks another class.
     */
    public Class<? extends CommonHybridActivity> hybridActivityClass = CommonHybridActivity.class;
    /**
     * Used only for requests with isSingle set; while null, such requests fall through to the
     * dialog, transparent, login or default branches.
     */
    public Class<? extends CommonHybridActivity> singleActivityClass;
    public Class<? extends CommonHybridActivity> transparentActivityClass;
    public String bizName;
    /**
     * Default home page; setHomeUrl ignores empty values, so it can never be cleared to empty.
     */
    public String homeUrl = "http://m.shop.example";
    public Class<? extends CommonHybridActivity> loginActivityClass;
    /**
     * Created lazily by the synchronized getInstance; because the field is public, direct
     * assignment bypasses that lock.
     */
    public static HybridFacade INSTANCE;
    public static final String TAG = "HybridFacade";
    public static final String ENCODED_STRING_PRIMARY = "gMtcARD6gLjX6c5/bqCkNSKS/nSQBSfPptCzSI3emAXQmFoWZb673wD2BA0l9IAtrVCgwYBc1xOk4uO5DNCUXA==";
    public static final String ENCODED_STRING_SECONDARY = "P8e0PSp4XYpu8Ftsbmn2Y+PBFpzFEEDQYFGpbm10/uwtOLPU9Z48cpLX4B4f6P2uP1wr7k8aDbpSyPpU+mOo5g==";
    /**
     * Set to true by initInternal whenever a UC .so path is chosen; nothing in this class resets
     * it to false.
     */
    public static boolean useBundledCore;
    public static final String UC_SO_MODULE_NAME = "UcSoModule";
    public static final String KERNEL_PACKAGE_NAME = "kernelu4_7z_uc";
    /**
     * Volatile so the unlocked first check in initUCCoreAsync sees writes made under initLock on
     * other worker threads.
     */
    public volatile boolean initStarted = false;
    public final Object initLock = new Object();
    /**
     * Holds the debug flag passed from initWithConfig. When true, a failing WindVaneSdk.init is
     * rethrown and HybridDebugHelper is initialized.
     */
    public boolean throwOnInitError;
    /**
     * Query keys read by parseWxParams; each one maps to a boolean flag on HybridRequest.
     */
    public static final String NO_CACHE_KEY = "_wx_nocache";
    public static final String DISABLE_AUTO_AUTH_KEY = "_wx_disable_auto_auth";
    public static final String ENABLE_PULL_REFRESH_KEY = "_wx_enable_swipe_refresh";
    public static final String ACCOUNT_CENTER_KEY = "_wx_account_center";
    public boolean initDone = false;

    /**
     * Stored by setConfig; ensureInitialized uses it to run a full init, and applyConfig copies
     * activity classes from it.
     */
    public HybridConfig hybridConfig;

    /**
     * Checked in insertion order by shouldInterceptUrl; the first interceptor that returns true
     * stops the scan.
     */
    public ArrayList<UrlInterceptor> urlInterceptors = new ArrayList<>();
    /**
     * A HashSet, so duplicates collapse and iteration order is unspecified; the first non-null
     * response found by interceptResourceRequest wins.
     */
    public Set<ResourceInterceptor> resourceInterceptors = new HashSet<>();

    /**
     * Intent extra keys; startHybridActivity places the whole HybridRequest under
     * INTENT_EXTRA_HYBRID_REQUEST.
     */
    public interface HybridConstants {
        String INTENT_EXTRA_URL = "_extra_url";
        String INTENT_EXTRA_HYBRID_REQUEST = "_extra_hybrid_request";
        String INTENT_EXTRA_PAGE_BACKGROUND_COLOR_KEY = "_extra_page_background_color_key";
        String INTENT_EXTRA_X_PAGE_UNIT_KEY = "_extra_x_page_unit_key";
        String INTENT_EXTRA_HYBRID_CALL_BACK = "_extra_hybrid_call_back";
        String INTENT_EXTRA_LOGIN_AUTO = "_extra_login_auto";
        String INTENT_EXTRA_TRIGGER_EARLY = "_extra_trigger_early";
    }

    /**
     * Fluent builder: each setter returns this, so calls can be chained before passing the config
     * to setConfig or initWithConfig.
     */
    public static class HybridConfig {
        public Context context;
        public String appId;
        public String channelId;
        public String versionName;
        /**
         * Passed to WindVaneSdk.setInitialCacheEnabled near the end of initInternal.
         */
        public boolean enableInitialCache = false;
        public String deviceInfo = null;
        public Class<? extends CommonHybridActivity> hybridActivityClass;
        public String cacheKey;
        public String prefetchUrl;
        public Class<? extends CommonHybridActivity> singleActivityClass;
        public Class<? extends CommonHybridActivity> transparentActivityClass;
        public Class<? extends CommonHybridActivity> loginActivityClass;
        public String clientId;
        public String webVersion;
        /**
         * Gates UcCoreLoader.init. initZCache gates the ZCache block, which also needs a page size
         * other than 16 KB.
         */
        public boolean initUcCore;
        public boolean initZCache;

        public HybridConfig(Context context) {
            this.context = context;
        }

        public HybridConfig setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public HybridConfig setChannelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        public HybridConfig setVersionName(String versionName) {
            this.versionName = versionName;
            return this;
        }

        public HybridConfig setDeviceInfo(String deviceInfo) {
            this.deviceInfo = deviceInfo;
            return this;
        }

        public HybridConfig setEnableInitialCache(boolean enableInitialCache) {
            this.enableInitialCache = enableInitialCache;
            return this;
        }

        public HybridConfig setWebVersion(String version) {
            this.webVersion = version;
            return this;
        }

        public HybridConfig setInitUcCore(boolean initUcCore) {
            this.initUcCore = initUcCore;
            return this;
        }

        public HybridConfig setInitZCache(boolean initZCache) {
            this.initZCache = initZCache;
            return this;
        }

        public HybridConfig setHybridActivityClass(Class<? extends CommonHybridActivity> hybridActivityClass) {
            this.hybridActivityClass = hybridActivityClass;
            return this;
        }

        public HybridConfig setCacheKey(String cacheKey) {
            this.cacheKey = cacheKey;
            return this;
        }

        public HybridConfig setPrefetchUrl(String url) {
            this.prefetchUrl = url;
            return this;
        }

        public HybridConfig setSingleActivityClass(Class<? extends CommonHybridActivity> singleActivityClass) {
            this.singleActivityClass = singleActivityClass;
            return this;
        }

        public HybridConfig setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }
    }

    public static synchronized HybridFacade getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new HybridFacade();
        }
        return INSTANCE;
    }

    /**
     * Returns false only for two specific device models of one brand, matched case-insensitively;
     * initInternal then passes false to a WindVane config switch.
     */
    public static boolean isDeviceCompatible() {
        if ("samsung".equalsIgnoreCase(android.os.Build.BRAND)) {
            if ("SM-J710F".equalsIgnoreCase(Build.MODEL) || "SM-A310F".equalsIgnoreCase(Build.MODEL)) {
                return false;
            }
        }
        return true;
    }

    public boolean isWindVaneInited() {
        return WindVaneSdk.isInitialized();
    }

    /**
     * Creates a fresh AliPlugin from the factory on each call instead of reusing the cached
     * aliPlugin; if the factory or the plugin is null, nothing happens.
     */
    public void jumpToNativePage(Context c, String url) {
       if(pluginFactory != null){
           AliPlugin plugin = pluginFactory.createAliPlugin();
           if(plugin != null){
               plugin.jumpNativePage(c, url);
           }
       }

    }

    /**
     * Plain navigation: no back stack reset, and a result is requested only if request.requestCode
     * is above zero.
     */
    public void openUrl(Context context, HybridRequest request) {
        startHybridActivity(context, request, false, null, null);
    }

    public void startHybridActivity(Context context, HybridRequest request, boolean clearActivity, String path, Bundle data) {

        // applyConfig only copies activity classes from hybridConfig; it does not run SDK init,
        // which comes from ensureInitialized/setConfig.
        if (!isWindVaneInited()) {
            applyConfig();
        }

        request.mUrl = normalizeUrl(request.mUrl);
        // Overwrites the request's routing flags from the URL; a flag set by the caller is
        // replaced with false when its query key is absent.
        parseWxParams(request);
        // The caller's extra intent is reused as the launch intent and then cleared from the
        // request, so the request stored in that intent does not refer back to it.
        Intent jumpIntent = request.mExtIntent == null ? new Intent() : request.mExtIntent;
        request.mExtIntent = null;

        // Opens connections to the H5 hosts ahead of the page load when domain control flags this
        // URL.
        boolean shouldPreBuild = H5DomainControl.getInstance().isSwitchAliNetworkPage(request.mUrl);
        if (shouldPreBuild) {
            HybridPreBuildConnection.preBuildH5Hosts();
        }
        SSRPageEarlyManager.getInstance().prefetchWithDefaultDuration(request.mUrl, "HyBridFacade.jump2Url");

        // The early-prefetch step may return a rewritten URL. The routing flags above were already
        // parsed from the URL as it was before this rewrite.
        String preReqUrl = WebViewEarlyManager.getInstance().handleEarlyPrefetch(request.mUrl, "HyBridFacade.jump2Url");
        if(!TextUtils.isEmpty(preReqUrl)){
            request.mUrl = preReqUrl;
        }
        // Branch order sets precedence: xpage, single, dialog, transparent, login, then default.
        // For example, "?wx_xpage=true&wx_popup=true" opens XPageActivity. The single, transparent
        // and login branches apply only if their class is set.
        if (request.isXPage) {
            jumpIntent.setClass(context, XPageActivity.class);
        } else if (request.isSingle && this.singleActivityClass != null) {
            jumpIntent.setClass(context, singleActivityClass);
            // REORDER_TO_FRONT brings an existing instance of the single activity forward instead
            // of stacking a new one.
            jumpIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } else if (request.isDialog) {
            jumpIntent.setClass(context, DialogHybridActivity.class);
        } else if (request.isTransparent && transparentActivityClass != null) {
            jumpIntent.setClass(context, transparentActivityClass);
        } else if(request.isLoginSdkInternalPage && loginActivityClass != null){
            jumpIntent.setClass(context, loginActivityClass);
        } else {
            jumpIntent.setClass(context, getHybridActivityClass());
        }
        jumpIntent.putExtra(HybridConstants.INTENT_EXTRA_HYBRID_REQUEST, request);
        try {
            // The result path needs both a positive requestCode and an Activity context; in that
            // case clearActivity and path are ignored.
            if (request.requestCode > 0 && context instanceof Activity) {
                ((Activity) context).startActivityForResult(jumpIntent, request.requestCode);
            } else {
                // A non-Activity context needs NEW_TASK to start an activity. setFlags replaces
                // the REORDER_TO_FRONT flag set for single pages.
                if (!(context instanceof Activity)) {
                    jumpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                if (clearActivity) {
                    // The main activity goes first in the array, so backing out of the hybrid page
                    // lands on the freshly built main screen.
                    Intent intent = buildClearActivityIntent(context, path, data);
                    context.startActivities(new Intent[]{intent, jumpIntent});
                } else {
                    context.startActivity(jumpIntent);
                }
            }
        } catch (Exception e) {
            // Launch failures are only logged; the caller gets no signal that nothing opened.
            Logger5.error(TAG, e.toString());
        }
    }

    /**
     * Fills only empty activity-class slots from hybridConfig, so classes set earlier through
     * setters win; without a config it does nothing.
     */
    public final void applyConfig() {
        if(hybridConfig != null){
            // A null current class becomes CommonHybridActivity; a non-null current class is kept.
            if(hybridActivityClass == null){
                hybridActivityClass = CommonHybridActivity.class;
            }else {
                hybridActivityClass = hybridActivityClass != null ? hybridActivityClass : hybridConfig.hybridActivityClass;
            }
            if (singleActivityClass == null && hybridConfig.singleActivityClass != null) {
                singleActivityClass = hybridConfig.singleActivityClass;
            }

            if(transparentActivityClass == null && hybridConfig.transparentActivityClass != null){
                transparentActivityClass = hybridConfig.transparentActivityClass;
            }
            if(loginActivityClass == null && hybridConfig.loginActivityClass != null){
                loginActivityClass = hybridConfig.loginActivityClass;
            }
        }
    }

    /**
     * Null interceptors are dropped, and the backing set ignores an instance added twice.
     */
    public void addResourceInterceptor(ResourceInterceptor interceptor) {
        if (interceptor != null) {
            resourceInterceptors.add(interceptor);
        }
    }

    public void addUrlInterceptor(UrlInterceptor interceptor) {
        urlInterceptors.add(interceptor);
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setBizName(String bizName) {
        this.bizName = bizName;
    }

    public void setTitleBar(HybridTitleBar titleBar) {
        this.titleBar = titleBar;
    }

    public void setHomeUrl(String homeUrl) {
        if (TextUtils.isEmpty(homeUrl)) {
            return;
        }
        this.homeUrl = homeUrl;

    }

    public void setHybridActivityClass(Class<? extends CommonHybridActivity> hybridActivityClass) {
        this.hybridActivityClass = hybridActivityClass;
    }

    public void setLoginActivityClass(Class<? extends CommonHybridActivity> loginActivityClass){
        this.loginActivityClass = loginActivityClass;
    }

    /**
     * Caches one AliPlugin made now for getAliPlugin; passing null keeps the previously cached
     * plugin.
     */
    public void setPluginFactory(AbstractPluginFactory pluginFactory) {
        this.pluginFactory = pluginFactory;
        if(pluginFactory != null){
            this.aliPlugin = pluginFactory.createAliPlugin();
        }
    }

    public void setSingleActivityClass(Class<? extends CommonHybridActivity> singleActivityClass) {
        this.singleActivityClass = singleActivityClass;
    }

    public void setTransparentActivityClass(Class<? extends CommonHybridActivity> transparentActivityClass){
        this.transparentActivityClass = transparentActivityClass;
    }

    public String normalizeUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            if (!isAbsoluteUrl(url)) {
                if (url.startsWith("//")) {
                    url = url.replaceFirst("//", "");
                }
                url = "http://" + url;
            }
        }
        return url;
    }

    /**
     * Returns true when the SDK is already initialized or a stored config exists, in which case it
     * runs the full init. It returns true even if that init hit a swallowed failure.
     */
    public boolean ensureInitialized(){
        if(WindVaneSdk.isInitialized()){
            return true;
        }
        if(hybridConfig != null) {
            initWithConfig(hybridConfig);
            return true;
        }else{
            return false;
        }
    }

    /**
     * Accepts only http, https and the packaged android_asset file prefix; every other scheme
     * counts as relative for normalizeUrl.
     */
    public final boolean isAbsoluteUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file:///android_asset/");
    }

    public final Intent buildClearActivityIntent(Context context, String path, Bundle data) {
        Intent i = new Intent(context, RouteConfig.getInstance().getMainActivityClass());
        try {
            if (!TextUtils.isEmpty(path)) {
                Uri uri = Uri.parse(path);
                Uri.Builder builder = uri.buildUpon();
                builder.appendQueryParameter("clearActivity", "true");
                Uri u = builder.build();
                i.setData(u);
            }

            if (data != null) {
                i.putExtras(data);
                i.putExtra("clearActivity", "true");
            }
        } catch (Exception e) {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }

        return i;
    }



    /**
     * Runs before WindVaneSdk.init in initInternal. When the UcCoreParams reference is non-null,
     * it copies the system-WebView choice from UcWebViewConfig and blanks extraConfig; any
     * throwable is logged.
     */
    public void applyUcSettings() {
        try {
            UcCoreParams config = a.d;
            if (config != null) {
                config.useSystemWebView = UcWebViewConfig.getInstance().isUseSystemWebView();
                config.extraConfig = "";
            }
        } catch (Throwable t) {
            Logger5.error(TAG, t.toString());
        }
    }

    /**
     * hybrid的初始化config接口
     */
    public final void initWithConfig(HybridConfig config) {
        // The runtime debug flag becomes throwOnInitError, so init failures are fatal only in
        // debug builds.
        this.initInternal(config.context,
                config.hybridActivityClass,
                config.appId,
                config.channelId,
                config.versionName,
                config.deviceInfo,
                SourcingBase.getInstance().getRuntimeContext().isDebug(),
                config);
    }

    /**
     * Returns true at the first interceptor that claims the URL, and false when the list is empty
     * or none of them claims it.
     */
    public boolean shouldInterceptUrl(Context context, String url) {
        for (UrlInterceptor fd : urlInterceptors) {
            if (fd.intercept(context,url))
                return true;
        }

        return false;
    }

    /**
     * Returns the first non-null response in set iteration order, or null when no interceptor
     * supplies one.
     */
    public WebResourceResponse interceptResourceRequest(WebView view, WebResourceRequest request) {
        for (ResourceInterceptor ir : resourceInterceptors) {
            WebResourceResponse response = ir.shouldInterceptRequest(view, request);
            if (null != response)
                return response;
        }
        return null;
    }
    public interface ResourceInterceptor {
        WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request);
    }

    public interface UrlInterceptor {
        boolean intercept(Context context, String url);
    }

    /**
     * MtopPlugins failures are swallowed so the WindVane plugins below still register; "ALICommon"
     * and "ASCStrategy" both map to AliCommHybridPlugin.
     */
    public void registerPlugins(){
        try {
            MtopPlugins.registerPlugins();
        } catch (Throwable ignore) {

        }
        WVPluginManager.registerPlugin("ALICommon", AliCommHybridPlugin.class,true);
        WVPluginManager.registerPlugin("ASCStrategy", AliCommHybridPlugin.class,true);
        WVPluginManager.registerPlugin("WVUserTrack", WVUserTrack.class);
        WVPluginManager.registerPlugin("WVTBUserTrack", WVTBUserTrack.class);
        WVPluginManager.registerPlugin("XPage", XPagePlugin.class);
    }

    public AliPlugin getAliPlugin() {
        return aliPlugin;
    }

    public Context getContext() {
        return context;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getBizName() {
        return bizName;
    }

    public HybridTitleBar getTitleBar() {
        return titleBar;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public Class<? extends CommonHybridActivity> getHybridActivityClass() {
        return hybridActivityClass;
    }

    /**
     * Stores the config and runs a full init only if the SDK is not yet initialized; a later call
     * just replaces the stored config.
     */
    public void setConfig(HybridConfig hybridConfig){
        this.hybridConfig = hybridConfig;
        ensureInitialized();
    }

    public final void initInternal(Context context, Class<? extends CommonHybridActivity> hybridActivityClass, String appId, String channelId, String versionName,
                              String deviceInfo, boolean throwOnInitError, HybridConfig config) {
        RuntimeContext sourcingContext = SourcingBase.getInstance().getRuntimeContext();
        this.context = context;
        // A null class falls back to CommonHybridActivity, so getHybridActivityClass never returns
        // null after init.
        if (hybridActivityClass == null) {
            this.hybridActivityClass = CommonHybridActivity.class;
        } else {
            this.hybridActivityClass = hybridActivityClass;
        }

        // Like applyConfig, these three only fill slots that are still null, so setter values win
        // over config values.
        if (singleActivityClass == null && config.singleActivityClass != null) {
            singleActivityClass = config.singleActivityClass;
        }

        if(transparentActivityClass == null && config.transparentActivityClass != null){
            transparentActivityClass = config.transparentActivityClass;
        }

        if(loginActivityClass == null && config.loginActivityClass != null){
            loginActivityClass = config.loginActivityClass;
        }

        this.throwOnInitError = throwOnInitError;
        // The config identifiers and options are copied onto this RequestParams, which is the
        // single argument to WindVaneSdk.init further down.
        RequestParams param = new RequestParams();
        param.cancelButton = appId;
        param.hint = channelId;
        param.tag = versionName;
        param.autoDismiss = true;
        param.animated = true;
        param.cancelable = false;
        // Both UC keys from the runtime context are supplied only when the UC core is to be
        // loaded; otherwise items stays null.
        if(UcWebViewConfig.getInstance().isLoadUcCore()) {
            param.items = new String[]{sourcingContext.getReleaseUCKey(), sourcingContext.getDebugUCKey()};
        }else{
            param.items = null;
        }

        // Multi-process mode is on for the buyer app in debug or hook builds, or when
        // UcWebViewConfig enables it; the log lines label mode 1 as normal and mode 0 as none.
        if((SourcingBase.getInstance().getRuntimeContext().isBuyerApp() && SourcingBase.getInstance().getRuntimeContext().isDebugOrHook()) || UcWebViewConfig.getInstance().isEnableMultiProcess()) {
            Logger5.info(TAG, "ENABLE WEBVIEW_MULTI_PROCESS_NORMAL");
            UcWebViewSetup.setMultiProcessMode(1);
        } else {
            Logger5.info(TAG, "DISABLE WEBVIEW_MULTI_PROCESS_NONE");
            UcWebViewSetup.setMultiProcessMode(0);
        }

        // Same condition pattern for the GPU process: mode 2 when enabled, 0 otherwise.
        if((SourcingBase.getInstance().getRuntimeContext().isBuyerApp() && SourcingBase.getInstance().getRuntimeContext().isDebugOrHook()) || UcWebViewConfig.getInstance().isEnableGpuProcess()) {
            Logger5.info(TAG, "ENABLE WEBVIEW_GPU_PROCESS");
            UcWebViewSetup.setGpuProcessMode(2);
        } else {
            Logger5.info(TAG, "DISABLE WEBVIEW_GPU_PROCESS");
            UcWebViewSetup.setGpuProcessMode(0);
        }

        // Queued on UcWebViewSetup; when it executes, WpkInitTask starts Wpk statistics and
        // installs the request header delegate.
        WpkInitTask wpkTask= new WpkInitTask(context, versionName);
        UcWebViewSetup.getInstance().addInitTask(wpkTask);

        // Each optional config value overrides its param field only when non-empty, so unset
        // config fields leave the defaults untouched.
        if (!TextUtils.isEmpty(config.cacheKey)) {
            param.message = config.cacheKey;
        }
        if (!TextUtils.isEmpty(config.prefetchUrl)) {
            param.positiveButton = config.prefetchUrl;
        }
        if (!TextUtils.isEmpty(config.clientId)) {
            param.title = config.clientId;
        }
        if (!TextUtils.isEmpty(config.webVersion)) {
            param.negativeButton = config.webVersion;
        }
        // For the isAccioApp app type, a fixed list of two stream endpoints is supplied through
        // selectedKeys.
        if(SourcingBase.getInstance().getRuntimeContext().isAccioApp()){
            List<String> keyList = new ArrayList<>();
            keyList.add("https://pre-stream.service.example");
            keyList.add("https://stream.service.example");
            param.selectedKeys = keyList;
        }

        // The main app type or the isAccioApp type in an AAB build uses the dynamic module's .so
        // path, if the module is installed and the path is non-empty. Every other build uses
        // getUcSoFilePath. Exceptions are swallowed, leaving footer unset.
        try {
            if((isMainAppType() || SourcingBase.getInstance().getRuntimeContext().isAccioApp()) && SourcingBase.getInstance().getRuntimeContext().isAAB()){
                DynamicUcSoManager.registerCallback();
                if (DynamicUcSoManager.isModuleInstalled()) {
                    useBundledCore = true;
                    String ucSoFilePath = DynamicUcSoManager.findUcSoPath();
                    if (!TextUtils.isEmpty(ucSoFilePath)) {
                        param.footer = ucSoFilePath;
                    }
                }
            }else {
                useBundledCore = true;
                param.footer = DynamicUcSoManager.getUcSoFilePath();
            }
        }catch(Exception e){

        }

        applyUcSettings();

        // All WebView zip features are switched off before the SDK starts.
        WebViewZipConfig webViewZipConfig = new WebViewZipConfig();
        webViewZipConfig.setZipEnabled(false);
        webViewZipConfig.setZipPreloadEnabled(false);
        webViewZipConfig.setZipUpdateEnabled(false);
        WebViewZipConfigManager.getInstance().setConfig(webViewZipConfig);

        // The application context is set before WindVaneSdk.init; the ZCache block below sets it
        // again.
        AppEnvironment.appContext = SourcingBase.getInstance().getApplicationContext();
        try {
            // On failure, a custom event with error=1 is tracked. Unless throwOnInitError is set,
            // init continues and the plugins below are still registered.
            WindVaneSdk.init(context, param);
        } catch (Exception e) {
            TrackMap trackMap = new TrackMap("error", "1");
            BusinessTrackInterface.getInstance().onCustomEvent(" WindVaneSDK#init", trackMap);
            if (throwOnInitError) {
                throw new RuntimeException(e);
            }
        }



        if(SourcingBase.getInstance().getRuntimeContext().isDebug()){
            DevelopToolRegistrar.registerDevelopTool();
        }

        // The WVUIToast registration is removed first so the compat class takes over that name.
        WVAPI.setup();
        WVPluginManager.registerPlugin("WVCamera", HybridWVCamera.class);
        WVPluginManager.unregisterPlugin("WVUIToast");
        WVPluginManager.registerPlugin("WVUIToast", WVUIToastCompat.class);
        WVPluginManager.registerPlugin("WVDevelopTool", OrangeDevelopTool.class,true);
        WVPluginManager.registerPlugin("WVImage", HybridWVImage.class);
        // The same upload service is registered on both the stock and the hybrid camera plugin.
        WVCamera.registerUploadService(HybridUploadService.class);
        HybridWVCamera.registerUploadService(HybridUploadService.class);
        WindVaneSdk.setInitialCacheEnabled(config.enableInitialCache);
        // UcCoreLoader failures are ignored so the rest of init still runs.
        if(config.initUcCore) {
            try {
                    UcCoreLoader.init();
            } catch (Throwable ignored) {

            }
        }
        // The proposer handles a request only for ParentBaseActivity contexts, returning true and
        // routing results to the runnables; any other context returns false. "Don't ask again"
        // runs neither runnable.
        PermissionProposerHolder.setProposer(new IPermissionProposer() {
            @Override
            public boolean requestPermission(Context context, Runnable onSucceedRunnable, Runnable onFailedRunnable, String[] permissions) {
                if (context instanceof ParentBaseActivity) {
                    ((ParentBaseActivity) context).checkPermission(new OnPermissionResultListener() {
                        @Override
                        public void onNotAskAgain(String[] permissions) {

                        }

                        @Override
                        public void onSucceed(String[] permissions) {
                            if (onSucceedRunnable != null) {
                                onSucceedRunnable.run();
                            }
                        }

                        @Override
                        public void onFailed(String[] permissions) {
                            if (onFailedRunnable != null) {
                                onFailedRunnable.run();
                            }
                        }
                    }, permissions);
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Skipped on 16 KB page-size devices or when initZCache is off. Any exception midway
        // leaves ZCache partly set up without notice.
        if(!WebUrlUtils.isPageSize16Kb() && config.initZCache) {
            try {
                //初始化ZCache
                AppEnvironment.appContext = SourcingBase.getInstance().getApplicationContext();
                AppEnvironment.envMode = "3";
                ZCacheSetup.init(context);
                // Under the gray switch, the ZCache config store reads from and writes to
                // ELCacheManager.
                if (UcWebViewConfig.getInstance().isEnableZCacheGray()) {
                    ZCacheStoreManager.getInstance().enable();
                    ZCacheStoreManager.getInstance().setConfigStore(new IZCacheConfigStore() {
                        @Override
                        public String getCache(String url) {
                            return ELCacheManager.getInstance().cacheDataFromRequest(url);
                        }

                        @Override
                        public void setCache(String url, String content) {
                            ELCacheManager.getInstance().saveDataToCache(url, content);
                        }
                    });
                }

                // Only the release config and zip URL prefixes are set here.
                ZCacheConfig config2 = new ZCacheConfig();
                config2.configPrefixRelease = "https://s.cdn.example/@zconfig/";
                config2.zipPrefixRelease = "https://s.cdn.example/@zres/";
                ZCacheSetup.setConfig(config2);
                WVPackageAppService.registerWvPackageAppConfig(new HybridPackageAppConfig());
                android.taobao.windvane.packageapp.a.getInstance().init(context, true);
            } catch (Exception ignore) {
            }
        }

        if (throwOnInitError) {
            HybridDebugHelper.init();
        }

        // For example, package "com.app" yields the authority "com.app.file.provider".
        FileProviderHelper.setAuthority(context.getPackageName() + ".file.provider");
        if (!isDeviceCompatible()) {
            WVConfigManager.m().t(false);
        }
        WebViewEnvInitializer.getInstance().init(context);

        // The UC core loads only after the configured delay, then waits for the next main-thread
        // idle; queueIdle returns false, so the handler runs once.
        if(UcWebViewConfig.getInstance().isLoadUcCore()) {
            // delay for load uc core
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger5.debug("HybridFacade", "add initUCCoreAsync task in queueIdle ");
                    Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                        @Override
                        public boolean queueIdle() {
                            Logger5.debug("HybridFacade", "run initUCCoreAsync in queueIdle");
                            HybridFacade.runInitUCCore(HybridFacade.this);
                            return false;
                        }
                    });
                }
            }, UcWebViewConfig.getInstance().getAsyncInitUcCoreTime());
        }

        // DefaultRealTimeLog is always registered; the bridge logger is added only in non-AAB
        // builds and only when it reports ready.
        HybridRealTimeLog.registerLog(new DefaultRealTimeLog());
        if(!SourcingBase.getInstance().getRuntimeContext().isAAB()){
            RealTimeLogBridge bridge = new RealTimeLogBridge();
            if(bridge.loggerReady){
                HybridRealTimeLog.registerLog(bridge);
            }
        }
        HybridEnvironment.refreshBarHeights();
        // When the callback fires, the listener sends a local "ContainerEventCenter" broadcast
        // named App.NetWork.StatusChanged, with data like {"data": type}, using the context given
        // to init.
        NetworkStatusHelper.a(new NetworkStatusHelper.INetworkStatusChangeListener() {
            @Override
            public void onNetworkStatusChanged(NetworkStatusHelper.NetworkStatus currentStatus) {
                Intent intent = new Intent("ContainerEventCenter");
                intent.putExtra("name", "App.NetWork.StatusChanged");
                JSONObject params = new JSONObject();
                params.put("data", currentStatus.getType());
                intent.putExtra("data", params.toString());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
    }

    /**
     * Uses Uri.getBooleanQueryParameter: a missing key gives false, "false" or "0" gives false,
     * and any other value gives true, e.g. "?wx_popup=1" sets isDialog. Empty or unparsable URLs
     * leave all flags untouched.
     */
    public final void parseWxParams(HybridRequest request) {
        if(!TextUtils.isEmpty(request.mUrl)){
            Uri queryUri = null;
            try{
                queryUri = Uri.parse(request.mUrl);
            }catch(Exception e){
                queryUri = null;
            }
            if(queryUri != null){
                request.isTransparent = queryUri.getBooleanQueryParameter("wx_screen_transparent", false);
                request.isDialog = queryUri.getBooleanQueryParameter("wx_popup", false);
                request.isXPage = queryUri.getBooleanQueryParameter("wx_xpage", false);
                request.isDisableCache = queryUri.getBooleanQueryParameter(NO_CACHE_KEY,false);
                request.isDisableAutoAuth = queryUri.getBooleanQueryParameter(DISABLE_AUTO_AUTH_KEY, false);
                request.isEnablePullRefresh = queryUri.getBooleanQueryParameter(ENABLE_PULL_REFRESH_KEY, false);
                request.isLoginSdkInternalPage = queryUri.getBooleanQueryParameter(ACCOUNT_CENTER_KEY, false);
            }
        }
    }

    /**
     * Static entry point used by the idle handler to start the async UC core load.
     */
    public static void runInitUCCore(HybridFacade instance) {
        instance.initUCCoreAsync();
    }

    /**
     * Runs on the default worker queue. The unlocked check skips the lock once started, and the
     * locked recheck ensures initUCCore and the connection prebuild run at most once. initStarted
     * is set before the core init call, so a throwing init is not retried.
     */
    public final void initUCCoreAsync() {
        TaskFactory.forJob(() -> {
        // do initialize on worker thread pool interface.
            if(initStarted) return null;
            synchronized (initLock) {
                if(!initStarted) {
                    initStarted = true;
                    WVUCWebView.initUCCore(context);
                    HybridPreBuildConnection.schedulePreBuildAfterUcCoreInit();
                }
            }
            return null;
        }).runOn(ExecutorRegistry.getDefaultQueue());
    }

    /**
     * App type 0 is treated as the main app when choosing the UC .so source.
     */
    public final boolean isMainAppType() {
        return SourcingBase.getInstance().getRuntimeContext().getAppType() == 0;
    }

    public boolean isThrowOnInitError() {
        return throwOnInitError;
    }

    /**
     * An inner class, so each task keeps a reference to the facade that created it.
     */
    public class WpkInitTask extends InitTask {
        public Context context;
        public String bizVersion;

        public WpkInitTask(Context context, String bizVersion) {
            this.context = context;
            this.bizVersion = bizVersion;
        }

        @Override
        public void onPrepare() {
        }

        @Override
        public void onExecute() {
            initWpkStatistics(context);
            registerNetworkDelegate();
        }

        public final void registerNetworkDelegate() {
            // The delegate edits only requests that have a non-empty URL, for which isBlockedUrl
            // is true and isExternalUrl is false; every other request passes unchanged.
            INetworkDelegate.Instance.set(1, new INetworkDelegate() {

                @Override
                public void onBeforeSendRequest(WebView view, IRequestData data) {
                    try {
                        String url = data.getUrl();
                        if (TextUtils.isEmpty(url)) return;
                        String resType = "";
                        if (data.getExtraInfo() != null) {
                            resType = (String) data.getExtraInfo().get("uc-res-type");
                        }
                        if (!WebUrlUtils.isBlockedUrl(url) || WebUrlUtils.isExternalUrl(url)) {
                            return;
                        }

                        // The uc-res-type value "0" marks a main-frame request. Common params
                        // become headers for main frames and for snapshot fetches alike.
                        boolean isMainFrame = "0".equals(resType);
                        String snapshotHeader = SSRPageUtil.getRequestHeaderFromKey(data.getHeaders(), "fetch-from-snapshot");
                        if (isMainFrame || !TextUtils.isEmpty(snapshotHeader)) {
                            Map<String, String> params = RequestParamsBuilder.addCommonParams(null);
                            if (params != null && params.size() > 0) {
                                Logger5.debug(TAG, "load url: " + url + " with custom headers");
                                for (Map.Entry<String, String> entry : params.entrySet()) {
                                    data.setHeader(entry.getKey(), entry.getValue());
                                }
                            }
                        }

                        // Main frames are marked interceptable; they also accept an SSR snapshot
                        // when PageIndexManager has an index for the URL.
                        if (isMainFrame) {
                            data.setHeader("REQUEST_FLAG_ENABLE_INTERCEPT", "1");
                            if (PageIndexManager.getInstance().getPageIndex(url) != null) {
                                data.setHeader("REQUEST_FLAG_ACCEPT_SSR_SNAPSHOT", "1");
                            }
                        }

                        // A request carrying the fetch-from-snapshot header is also marked
                        // interceptable, even when it is not a main frame.
                        if (!TextUtils.isEmpty(snapshotHeader)) {
                            data.setHeader("REQUEST_FLAG_ENABLE_INTERCEPT", "1");
                        }
                    } catch (Exception e) {
                        // Errors are only debug-logged, and headers set before the failure stay on
                        // the request.
                        Logger5.debug(TAG, e.toString());
                    }
                }

                @Override
                public void onCompleted(WebView view, String s, Map<String, String> map) {

                }

                @Override
                public void onResponseReceived(WebView view, IResponseData data) {
                }

                @Override
                public void onError(WebView view, String s, int i, Map<String, String> map) {

                }
            });

        }

        /**
         * Starts Wpk with the itrace credentials from the runtime context, then sets common custom
         * fields. bver is included only when the business version is non-empty, and uid comes from
         * the device utdid. Any throwable is logged so the init task does not fail.
         */
        public final void initWpkStatistics(Context context) {
            try {
                HashMap<String, Object> options = new HashMap<>();
                options.put("context", context);
                RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
                options.put("appid", runtimeContext.getItraceId());
                options.put("app_secret", runtimeContext.getItraceSecret());
                options.put("record_accumulation_time", 3);
                options.put("gate_way", "px-intl.ucweb.com");
                options.put("gate_way_https", true);
                options.put("debug", false);
                WpkUtils.initWpk(options);

                HashMap<String, String> customFields = new HashMap<>();
                if (!TextUtils.isEmpty(bizVersion)) {
                    customFields.put("bver", bizVersion);
                }
                customFields.put("bsver", "release");
                customFields.put("bserial", "180601174151");
                customFields.put("uid", AppInfoUtils.getUtdid(context));
                WpkUtils.setWpkCommonCustomFields(customFields);
            } catch (Throwable e) {
                Logger5.error("WpkInit", e.toString());
            }
        }

    }
}
