/*
 * Hosts a hybrid page that can turn into a multi-pane layout. A first web fragment loads the
 * request URL. When page script calls enableXPage with a JSON manifest, the activity validates it,
 * stores it in an activity-scoped view model, rewrites every unit URL with the entry URL's query,
 * and renders an optional bottom navigation web view. Selection changes arriving through the view
 * model's live data swap fragments held in an index-to-fragment map. The other plugin methods
 * parse small JSON parameters and return JSON results to toggle bars, switch tabs, relay messages
 * and prefetch one tab at a time, which mostly requires a successful enableXPage first.
 */
package android.alibaba.support.hybird.xpage;

import android.alibaba.support.hybird.CommonHybridActivity;
import android.alibaba.support.hybird.HybridFacade;
import android.alibaba.support.hybird.view.HybridWebView;
import android.alibaba.support.hybird.view.WebViewType;
import android.alibaba.support.hybird.xpage.pageprefetch.TabPagePrefetchCallback;
import android.alibaba.support.hybird.xpage.plugin.XPagePluginInterface;
import android.alibaba.support.hybird.xpage.viewmodel.XPageDataViewModel;
import android.graphics.Color;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProviders;

import com.galnetra.android.app.R;
import com.alibaba.android.intl.hybrid.models.HybridRequest;
import com.alibaba.android.intl.hybrid.models.IHybridWebSettings;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.Logger5;
import unnamed.MonkeyUrlFilter;
import unnamed.RequestParamsBuilder;
import unnamed.UrlParamRemover;

/**
 * Implements the plugin interface, so script bridge calls land on the methods below and change the
 * same fields that the lifecycle callbacks and live-data observers read.
 */
public class XPageActivity extends CommonHybridActivity implements XPagePluginInterface {

    private static final String TAG = "XPageActivity";
    /**
     * Created only by renderXPage when the manifest has a bottom_navigation entry and null
     * otherwise, which is why postMessage and the lifecycle methods check it before use.
     */
    private HybridWebView mBottomNavigationWebView;
    private FrameLayout fl_bottom_navigation;
    /**
     * Activity-scoped, so every ViewModelProviders.of lookup against this activity returns this
     * same instance and its manifest data.
     */
    private XPageDataViewModel mXPageDataViewModel = null;
    /**
     * Set only after a manifest passes validation; once true, every later enableXPage call returns
     * error code 3 without parsing.
     */
    private boolean mAlreadyEnableXPage = false;
    /**
     * The raw manifest text, kept verbatim so getXPageEnv can hand back exactly what the page
     * sent.
     */
    private String mOriginalManifest = null;
    /**
     * Fragment currently shown in R.id.content. It starts as the one added by _loadUrl and is
     * replaced only after a tab-switch transaction commits.
     */
    private XPageFragment mXCurrentPageFragment = null;
    /**
     * Keyed by bottom navigation index and created lazily by addXPageFragment. It stays null when
     * no bottom navigation is rendered, and postMessage then falls back to the current fragment
     * alone.
     */
    private HashMap<Integer, XPageFragment> mXPageFragmentMap = null;

    @Override
    public int getEntireLayout() {
        return R.layout.activity_xpage_root_layout;
    }

    @Override
    public void initActivityFrameParam(String url) {
        super.initActivityFrameParam(url);
        // Set after the base setup so these values override whatever super.initActivityFrameParam
        // assigned: no app bar, and content kept clear of the navigation bar.
        isDisplayAppbar = false;
        mIsContentOverlapsNavigationBar = false;
    }

    @Override
    public int getActivityCurrentTheme() {
        return super.getActivityCurrentTheme();
    }

    @Override
    public boolean isParentPageAnalyticsWork() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Obtained before super.onCreate so the field is already set if the base class reaches any
        // override of this class while it is being created.
        mXPageDataViewModel = ViewModelProviders.of(this).get(XPageDataViewModel.class);
        // Passing null instead of the saved state means the fragment manager restores no earlier
        // fragments, so the page and its map are always rebuilt from scratch.
        super.onCreate(null);
        fl_bottom_navigation = findViewById(R.id.fl_bottom_navigation);
    }

    @Override
    public void loadUrl() {
        // If the hybrid facade is not ready, ensureInitialized runs as a TaskFactory job and
        // _loadUrl is chained as its completion. Otherwise the load happens directly.
        if (!HybridFacade.getInstance().isWindVaneInited()) {
            TaskFactory.forJob(() -> {
                HybridFacade.getInstance().ensureInitialized();
                return null;
            }).onComplete(this::_loadUrl).fire();
        } else {
            _loadUrl();
        }
    }

    /**
     * May run after the asynchronous initialization, when the activity could already be finishing;
     * in that case it just finishes. With a null URL no fragment is created and
     * mXCurrentPageFragment stays null, which later disables the tab and message features that
     * depend on it.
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
        // Copies the auth URL onto the request before the fragment is built from it.
        mHybridRequest.mAuthUrl = mAuthUrl;
        if (url != null) {
            if (MonkeyUrlFilter.isMonkeyHost(url)) {
                SourcingBase.getInstance().getRuntimeContext().isAccioApp();
            }
            // This first fragment is not put into the index map here. renderXPage registers it
            // once the initial bottom navigation index is known.
            mXCurrentPageFragment = XPageFragment.newInstance(mHybridRequest);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
            trans.add(R.id.content, mXCurrentPageFragment);
            try {
                // commitNowAllowingStateLoss adds the fragment synchronously and does not throw
                // for a saved state. Any other failure is swallowed, leaving the content area
                // empty.
                trans.commitNowAllowingStateLoss();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns null when fastjson throws. enableXPage treats null as a manifest syntax error with
     * code 1.
     */
    private XPageDataViewModel.XPageData createXPageData(String manifest) {
        XPageDataViewModel.XPageData xPageData = null;
        try {
            xPageData = JSON.parseObject(manifest, XPageDataViewModel.XPageData.class);
        } catch (Exception e) {
            Logger5.error(TAG, e.toString());
        }
        return xPageData;
    }

    /**
     * manifestEnable always mirrors success. For example, buildEnableXPageFailResult(4, msg) gives
     * success false, manifestEnable false, errorCode 4 and errorMsg msg.
     */
    private JSONObject buildEnableXPageResult(boolean success, int errorCode, String errorMsg) {
        JSONObject res = new JSONObject();
        res.put("success", success);
        res.put("manifestEnable", success);
        res.put("errorCode", errorCode);
        res.put("errorMsg", errorMsg);
        return res;
    }

    private JSONObject buildEnableXPageFailResult(int errorCode, String errorMsg) {
        return buildEnableXPageResult(false, errorCode, errorMsg);
    }

    /**
     * Two-field reply used by the plugin methods. The overload below adds errorCode and is used
     * for enablePrefetchTab's numbered failures and its prefetch completion.
     */
    private JSONObject buildPluginResult(boolean success, String errorMsg) {
        JSONObject res = new JSONObject();
        res.put("success", success);
        res.put("errorMsg", errorMsg);
        return res;
    }

    private JSONObject buildPluginResult(boolean success, String errorMsg, int errorCode) {
        JSONObject res = new JSONObject();
        res.put("success", success);
        res.put("errorCode", errorCode);
        res.put("errorMsg", errorMsg);
        return res;
    }

    /**
     * Returns the first problem found, or null when the manifest is usable. The checks run in
     * order: the bottom navigation unit, then the non-empty page list, then for each page its top
     * tabs, its non-empty frames and each frame unit. A manifest with "pages":[] stops at the
     * second check. enableXPage turns any message into error code 4.
     */
    private String checkXPageDataValid(@NonNull XPageDataViewModel.XPageData data) {
        if (data.bottom_navigation != null) {
            if (checkXPageUnitError(data.bottom_navigation)) {
                return "check url or key property in the bottom navigation";
            }
        }
        if (data.pages == null || data.pages.size() == 0) {
            return "pages is null or empty";
        }
        for (XPageDataViewModel.XPage page : data.pages) {
            if (page.top_tabs != null) {
                if (checkXPageUnitError(page.top_tabs)) {
                    return "check url or key property in the bottom navigation";
                }
            }

            if (page.frames == null || page.frames.size() == 0) {
                return "one of the xpage.frames is null or empty";
            }

            for (XPageDataViewModel.XPageUnit xPageUnit : page.frames) {
                if (checkXPageUnitError(xPageUnit)) {
                    return "one of the xpage.frames.key or url is null or empty";
                }
            }
        }
        return null;
    }

    private boolean checkXPageUnitError(XPageDataViewModel.XPageUnit xPageUnit) {
        // Only null counts as missing, so an empty-string key or url passes validation.
        return xPageUnit.key == null || xPageUnit.url == null;
    }

    /**
     * Does nothing until enableXPage has stored data. With a bottom navigation it builds and loads
     * that web view, sizes its container, and wires two live-data observers bound to this
     * activity's lifecycle. In every case it then tells the current fragment its initial index.
     */
    private void renderXPage() {
        XPageDataViewModel.XPageData xPageData = mXPageDataViewModel.getXPageData();
        if (xPageData != null) {
            XPageDataViewModel.BottomNavigation bottomNavigation = xPageData.bottom_navigation;
            if (bottomNavigation != null) {
                mBottomNavigationWebView = new HybridWebView(getContext(), WebViewType.BOTTOM_NAVIGATION, bottomNavigation.key);
                IHybridWebSettings settings = mBottomNavigationWebView.getHybridWebSettings();
                String ua = settings.getUserAgentString() + " HavanaSession,UT4Aplus/0.2.29";
                settings.setUserAgentString(ua);
                mBottomNavigationWebView.setBackgroundColor(Color.TRANSPARENT);
                // Tags the web view with the manifest's base metadata plus its position, page
                // index 0, and the id and query of the navigation URL.
                mBottomNavigationWebView.addMetaData(xPageData.getBasePageMetaData());
                mBottomNavigationWebView.addMetaData("Position", "bottom");
                mBottomNavigationWebView.addMetaData("PageIdx", "0");
                mBottomNavigationWebView.addMetaData("PageId", bottomNavigation.getPageId());
                mBottomNavigationWebView.addMetaData("PageQuery", bottomNavigation.getPageUrlQuery());
                // The manifest height is written straight into LayoutParams.height, which is in
                // pixels; a height of 128 gives a 128px strip. The web view then fills that strip.
                ViewGroup.LayoutParams layoutParams = fl_bottom_navigation.getLayoutParams();
                layoutParams.height = xPageData.bottom_navigation.height;
                fl_bottom_navigation.setLayoutParams(layoutParams);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                mBottomNavigationWebView.setLayoutParams(lp);
                fl_bottom_navigation.addView(mBottomNavigationWebView);

                String url = xPageData.bottom_navigation.url;
                // Any core type other than 3 gets the common request parameters sent as extra
                // headers. Type 3 loads the bare URL.
                if (mBottomNavigationWebView.getCurrentViewCoreType() != 3) {
                    Map<String, String> header = RequestParamsBuilder.addCommonParams(null);
                    mBottomNavigationWebView.loadUrl(url, header);
                } else {
                    mBottomNavigationWebView.loadUrl(url);
                }

                fl_bottom_navigation.setVisibility(View.VISIBLE);

                xPageData.bottom_navigation.getBottomNavigationVisibleLiveData().observe(this, isVisiable -> {
                    if (fl_bottom_navigation != null) {
                        // INVISIBLE rather than GONE keeps the strip's space in the layout while
                        // it is hidden.
                        fl_bottom_navigation.setVisibility(isVisiable ? View.VISIBLE : View.INVISIBLE);
                    }
                });

                // The initial fragment is registered under the initial index before observing,
                // because the current index can be delivered as soon as the observer is added.
                if (mXCurrentPageFragment != null) {
                    addXPageFragment(bottomNavigation.getBottomNavigationSelectedIndex().getValue(), mXCurrentPageFragment);
                }
                // There are three cases. If no fragment exists for the index, the current one is
                // hidden and capped at STARTED, and a new fragment is created, registered and
                // added. If a different fragment exists, the current one is hidden and capped
                // while the target is shown and allowed to reach RESUMED. If the index maps to the
                // current fragment, the transaction is empty; for example, the first delivery of
                // index 0 right after registration changes nothing.
                xPageData.bottom_navigation.getBottomNavigationSelectedIndex().observe(this, selectedIndex -> {
                    Logger5.debug(TAG, "switch bottom navigation index to " + selectedIndex);
                    XPageFragment xPageFragment = getXPageFragment(selectedIndex);
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction trans = fm.beginTransaction();
                    if (xPageFragment == null) {
                        // 先隐藏当前Fragment
                        trans.hide(mXCurrentPageFragment);
                        trans.setMaxLifecycle(mXCurrentPageFragment, Lifecycle.State.STARTED);
                        // 再创建新的Fragment
                        xPageFragment = XPageFragment.newInstance(selectedIndex);
                        addXPageFragment(selectedIndex, xPageFragment);
                        trans.add(R.id.content, xPageFragment);
                    } else if (xPageFragment != mXCurrentPageFragment) {
                        // 先隐藏当前Fragment
                        trans.hide(mXCurrentPageFragment);
                        trans.setMaxLifecycle(mXCurrentPageFragment, Lifecycle.State.STARTED);
                        // 再显示selectedIndex对应的Fragment
                        trans.show(xPageFragment);
                        trans.setMaxLifecycle(xPageFragment, Lifecycle.State.RESUMED);
                    }

                    try {
                        // immediately commit
                        trans.commitNowAllowingStateLoss();
                        // The current fragment changes only after the commit succeeds. If it
                        // throws, the old fragment stays current.
                        mXCurrentPageFragment = xPageFragment;
                        // A fragment prefetched through enablePrefetchTab has its view set
                        // INVISIBLE by scheduleViewAttach, so it is made visible the first time it
                        // becomes the current tab.
                        if (mXCurrentPageFragment.getView().getVisibility() == View.INVISIBLE) {
                            mXCurrentPageFragment.getView().setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ignored) {
                    }
                });
                Logger5.debug(TAG, "show bottomNavigationWebView");
            } else {
                Logger5.debug(TAG, "bottomNavigationWebView is null");
            }
            // Without a bottom navigation the fragment is updated with index 0 and not registered,
            // leaving the map null. With one, the put replaces the entry already stored under the
            // same index.
            if (mXCurrentPageFragment != null) {
                int initSelectedIndex = 0;
                if (xPageData.bottom_navigation != null) {
                    initSelectedIndex = xPageData.bottom_navigation.getBottomNavigationSelectedIndex().getValue();
                }
                mXCurrentPageFragment.update(initSelectedIndex);
                if (xPageData.bottom_navigation != null) {
                    addXPageFragment(initSelectedIndex, mXCurrentPageFragment);
                }
            }
        }
    }

    /**
     * Rewrites unit URLs so the forwarded query comes from the entry URL. It stops when there is
     * no data, no request or an empty entry URL. Keys are first limited to query_params_pass_keys
     * when that list is non-empty, then the ignore keys are dropped, so ignore keys win. For
     * example, ?a=1&b=2&wh_prefetch=x with pass keys [a, wh_prefetch] ends up as "a=1".
     */
    private void updateAllUrlInXPageData() {
        XPageDataViewModel.XPageData xPageData = mXPageDataViewModel.getXPageData();

        if (xPageData == null || mHybridRequest == null || TextUtils.isEmpty(mHybridRequest.mUrl)) {
            return;
        }
        Uri uri = null;
        try {
            uri = Uri.parse(mHybridRequest.mUrl);
        } catch (Exception e) {
            Logger5.error(TAG, e.toString());
        }

        if (uri != null) {
            // The names come back in order of first appearance, and LinkedHashSet keeps that order
            // in the filtered sets.
            Set<String> originalKeys = uri.getQueryParameterNames();
            List<String> query_params_pass_keys = xPageData.query_params_pass_keys;
            int validCount = 0;
            if (query_params_pass_keys != null && query_params_pass_keys.size() > 0) {
                Set<String> newOriginalKeys = new LinkedHashSet<>();
                for (String key : originalKeys) {
                    if (query_params_pass_keys.contains(key)) {
                        newOriginalKeys.add(key);
                    }
                }
                originalKeys = newOriginalKeys;
            }
            List<String> query_params_pass_ignore_keys = xPageData.query_params_pass_ignore_keys;
            if (query_params_pass_ignore_keys == null) {
                // With no manifest list, the constant list is used directly. Otherwise the
                // constants are added to the parsed manifest list itself, which changes the stored
                // data.
                query_params_pass_ignore_keys = IGNORE_EARLY_KEYS;
            } else {
                query_params_pass_ignore_keys.addAll(IGNORE_EARLY_KEYS);
            }
            if (query_params_pass_ignore_keys != null && query_params_pass_ignore_keys.size() > 0) {
                Set<String> newOriginalKeys = new LinkedHashSet<>();
                for (String key : originalKeys) {
                    if (!query_params_pass_ignore_keys.contains(key)) {
                        newOriginalKeys.add(key);
                    }
                }
                originalKeys = newOriginalKeys;
            }
            // validCount only decides where "&" goes: keys a and c give "a=1&c=3".
            // getQueryParameter returns the first value of a repeated key, so a=1&a=2 is forwarded
            // as a=1.
            StringBuilder stringBuilder = new StringBuilder();
            for (String key : originalKeys) {
                if (validCount > 0) {
                    stringBuilder.append("&");
                }
                validCount++;
                // names and values come back decoded, so encode them again
                stringBuilder.append(Uri.encode(key));
                stringBuilder.append("=");
                stringBuilder.append(Uri.encode(uri.getQueryParameter(key)));
            }
            String query = stringBuilder.toString();
            XPageDataViewModel.BottomNavigation bottomNavigation = xPageData.bottom_navigation;
            if (bottomNavigation != null) {
                // The rebuilt query goes to UrlParamRemover.appendParams together with the unit
                // marker and the selected index; selected_index 0 yields
                // "wx_page_selectedIndex=0".
                bottomNavigation.url = UrlParamRemover.appendParams(bottomNavigation.url, query, "wx_page_selectedIndex=" + xPageData.bottom_navigation.selected_index, "wx_page_unit=true");
            }

            // pages is non-null here because enableXPage, the only caller, runs
            // checkXPageDataValid first.
            for (XPageDataViewModel.XPage page : xPageData.pages) {
                XPageDataViewModel.TopTabs topTabs = page.top_tabs;
                if (topTabs != null) {
                    topTabs.url = UrlParamRemover.appendParams(topTabs.url, query, "wx_page_selectedIndex=" + page.top_tabs.selected_index, "wx_page_unit=true");
                }
                List<XPageDataViewModel.XPageUnit> frames = page.frames;
                if (frames != null) {
                    for (XPageDataViewModel.XPageUnit frame : frames) {
                        frame.url = UrlParamRemover.appendParams(frame.url, query, "wx_page_unit=true");
                    }
                }
            }
        }
    }

    // mock manifest data
    private static final String MOCK_DATA = "{\"background_color\":\"#000000\",\"bottom_navigation\":{\"key\":\"bottom\",\"url\":\"https://pages.example/app/demo/multi-tab-tabbar.html\",\"selected_index\":\"0\",\"height\":128,},\"pages\":[{\"url\":\"https://pages.example/app/demo/multi-tab-page1.html\",\"background_color\":\"#000000\",\"key\":\"page1\",\"external\":\"\",\"top_tabs\":{\"key\":\"toptabs\",\"url\":\"https://pages.example/app/demo/multi-tab-page-header.html\",\"height\":166,\"background_color\":\"#333333\",\"selected_index\":\"0\"},\"frames\":[{\"key\":\"page1\",\"url\":\"https://pages.example/app/demo/multi-tab-page1.html\",\"background_color\":\"#000000\"},{\"key\":\"page2\",\"url\":\"https://pages.example/app/demo/multi-tab-page2.html\",\"background_color\":\"#000000\"},{\"key\":\"page3\",\"url\":\"https://pages.example/app/demo/multi-tab-page3.html\",\"background_color\":\"#000000\"}]}]}";
    /**
     * Always removed from the forwarded query, whatever the manifest's own ignore list says,
     * because they are applied after the pass-key filter.
     */
    private static final List<String> IGNORE_EARLY_KEYS = Arrays.asList("wh_prefetch", "prefetchKey", "disablePrefetch");

    /**
     * Error codes: 3 means already enabled, 1 means empty params or bad params or manifest JSON, 4
     * means a validation failure, and 0 means success. After validation the state is stored first,
     * then URLs are rewritten, then the layout is rendered, so every loaded URL already carries
     * the forwarded query. It relies on mHybridRequest, which _loadUrl creates when missing.
     */
    @Override
    public JSONObject enableXPage(String params) {
        if (mAlreadyEnableXPage) {
            return buildEnableXPageFailResult(3, null);
        }
        if (TextUtils.isEmpty(params)) {
            Logger5.debug(TAG, "params is null");
            return buildEnableXPageFailResult(1, "params is null");
        }
        String manifest = null;
        try {
            JSONObject object = JSON.parseObject(params);
            // The manifest is read as a string field and parsed separately by createXPageData, so
            // a bad manifest gives its own error message.
            manifest = object.getString("manifest");
        } catch (Exception e) {
            Logger5.error(TAG, e.toString());
            return buildEnableXPageFailResult(1, "params json syntax error");
        }
        XPageDataViewModel.XPageData xPageData = createXPageData(manifest);
        if (xPageData == null) {
            Logger5.debug(TAG, "createXPageData failed");
            return buildEnableXPageFailResult(1, "manifest json syntax error");
        }
        String errMsg = checkXPageDataValid(xPageData);
        if (!TextUtils.isEmpty(errMsg)) {
            return buildEnableXPageFailResult(4, errMsg);
        }
        // The flag is set only after validation passes, so a rejected manifest can be sent again.
        mOriginalManifest = manifest;
        mAlreadyEnableXPage = true;
        xPageData.buildBasePageMetaData(mHybridRequest.mUrl);
        mXPageDataViewModel.setXPageData(xPageData);
        updateAllUrlInXPageData();
        renderXPage();
        return buildEnableXPageResult(true, 0, null);
    }

    @Override
    public JSONObject getXPageEnv(String params) {
        JSONObject data = new JSONObject();
        if (mHybridRequest != null) {
            String entryUrl = mHybridRequest.mUrl;
            data.put("xpage_entry", entryUrl);
        }
        data.put("xpage_manifest", mOriginalManifest);
        return data;
    }

    @Override
    public JSONObject getXPageInfo(String params, String xpageKey, WebViewType type) {
        JSONObject xpageInfo = new JSONObject();
        String webViewType;
        switch (type) {
            case TOP_TABS:
                webViewType = "top";
                break;
            case BOTTOM_NAVIGATION:
                webViewType = "bottom";
                break;
            default:
                webViewType = "page";
        }

        xpageInfo.put("xpage_curWebview", webViewType);
        xpageInfo.put("xpage_curKey", xpageKey);

        XPageDataViewModel.BottomNavigation bottomNavigation = mXPageDataViewModel.getBottomNavigation();
        boolean bottomVisible = bottomNavigation != null && bottomNavigation.getBottomNavigationVisibleLiveData().getValue();
        xpageInfo.put("xpage_bottomVisible", bottomVisible);

        String pageKey =  null;
        if (mXCurrentPageFragment != null) {
            pageKey = mXCurrentPageFragment.getPageKey();
        }

        XPageDataViewModel.TopTabs topTabs = mXPageDataViewModel.getTopTabs(pageKey);
        boolean topVisible = topTabs != null && topTabs.getTopTabPropertiesLiveData().getValue().visible;
        xpageInfo.put("xpage_topVisible", topVisible);
        return xpageInfo;
    }

    /**
     * Reads the key "visiable" as spelled. It reports success even with no manifest or no bottom
     * navigation; in those cases the reply simply has no "info".
     */
    @Override
    public JSONObject bottomNavigation(String params) {
        if (TextUtils.isEmpty(params)) {
            Logger5.debug(TAG, "params is null");
            return buildPluginResult(false, "params is null");
        }
        Boolean visible = null;
        try {
            JSONObject object = JSON.parseObject(params);
            visible = object.getBoolean("visiable");
        } catch (Exception e) {
            Logger5.error(TAG, e.toString());
            return buildPluginResult(false, "params is invalid json");
        }
        if (visible == null) {
            Logger5.debug(TAG, "visible is null");
            return buildPluginResult(false, "visible param is null");
        }
        JSONObject result = buildPluginResult(true, "");
        XPageDataViewModel.XPageData xPageData = mXPageDataViewModel.getXPageData();
        if (xPageData != null) {
            XPageDataViewModel.BottomNavigation bottomNavigation = xPageData.bottom_navigation;
            if (bottomNavigation != null) {
                JSONObject res = bottomNavigation.setBottomNavigationVisible(visible);
                result.put("info", res);
            }
        }
        return result;
    }

    /**
     * The page count is passed along as the upper bound for the index. The view model's web view
     * handler is paused first when valid. Without a bottom navigation it reports success with no
     * "info".
     */
    @Override
    public JSONObject switchBottomNavigation(String params) {
        if (TextUtils.isEmpty(params)) {
            Logger5.debug(TAG, "params is null");
            return buildPluginResult(false, "params is null");
        }
        Integer switchTo = null;
        try {
            JSONObject object = JSON.parseObject(params);
            switchTo = object.getInteger("switchTo");
        } catch (Exception e) {
            Logger5.error(TAG, e.toString());
            return buildPluginResult(false, "params is invalid json");
        }
        if (switchTo == null) {
            Logger5.debug(TAG, "switchTo is null");
            return buildPluginResult(false, "switchTo param is null");
        }
        JSONObject result = buildPluginResult(true, "");
        XPageDataViewModel.XPageData xPageData = mXPageDataViewModel.getXPageData();
        if (xPageData != null && xPageData.bottom_navigation != null) {
            if (mXPageDataViewModel.isWebViewHandlerValid()) {
                mXPageDataViewModel.getWebViewHandler().pause();
            }
            JSONObject res = xPageData.bottom_navigation.switchBottomNavigationIndex(switchTo, xPageData.pages.size());
            result.put("info", res);
        }
        return result;
    }

    /**
     * Wraps message and origin into one JSON string fired as "xpage_message". Target "*"
     * broadcasts to the bottom navigation and every registered fragment and returns success
     * without info. Any other target is matched by key: the bottom navigation answers first, then
     * fragments are asked until one returns a unit. Because HashMap order is not fixed, if two
     * fragments share a key, which one answers is not fixed either.
     */
    @Override
    public JSONObject postMessage(String params, String origin) {
        if (TextUtils.isEmpty(params)) {
            Logger5.debug(TAG, "params is null");
            return buildPluginResult(false, "params is null");
        }
        String message = null;
        String target = null;
        try {
            JSONObject object = JSON.parseObject(params);
            message = object.getString("message");
            target = object.getString("target");
        } catch (Exception e) {
            Logger5.error(TAG, e.toString());
            return buildPluginResult(false, "params is invalid json");
        }
        if (TextUtils.isEmpty(message) || TextUtils.isEmpty(target)) {
            Logger5.debug(TAG, "message or targetOrigin is null");
            return buildPluginResult(false, "message or targetOrigin is null");
        }

        JSONObject object = new JSONObject();
        object.put("message", message);
        object.put("origin", origin);
        String input = object.toJSONString();

        boolean allDispatchWebView = target.equals("*");

        XPageDataViewModel.XPageUnit xPageUnit = null;
        if (mBottomNavigationWebView != null && (allDispatchWebView || target.equals(mBottomNavigationWebView.getXPageUnitKey()))) {
            mBottomNavigationWebView.fireEvent("xpage_message", input);
            if (!allDispatchWebView) {
                JSONObject res = buildPluginResult(true, "");
                XPageDataViewModel.BottomNavigation bottomNavigation = mXPageDataViewModel.getBottomNavigation();
                res.put("info", bottomNavigation);
                return res;
            }
        }

        if (mXPageFragmentMap != null) {
            for (Integer index : mXPageFragmentMap.keySet()) {
                XPageFragment xPageFragment = mXPageFragmentMap.get(index);
                xPageUnit = xPageFragment.postMessage(input, target, allDispatchWebView);
                if (!allDispatchWebView) {
                    if (xPageUnit != null) {
                        break;
                    }
                }
            }
        } else {
            // With no map, which happens when no bottom navigation was rendered, only the current
            // fragment is asked.
            xPageUnit = mXCurrentPageFragment.postMessage(input, target, allDispatchWebView);
        }
        if (allDispatchWebView) {
            return buildPluginResult(true, "");
        }
        if (xPageUnit != null) {
            JSONObject res = buildPluginResult(true, "");
            res.put("info", xPageUnit);
            return res;
        } else {
            return buildPluginResult(false, "Unable to find the page for the specified key");
        }
    }

    /**
     * Replies only through the callback, once on each path. Failure codes: 1 for an index outside
     * the page range, 4 for the selected tab, 5 for the same index already pending, and 2 for
     * another pending prefetch. With 3 pages and selected_index 0, targetIndex 2 proceeds while 3
     * gets code 1. An index that already has a fragment succeeds at once.
     */
    @Override
    public void enablePrefetchTab(String param, TabPagePrefetchCallback callback) {
        if (TextUtils.isEmpty(param)) {
            Logger5.debug(TAG, "params is null");
            callback.onComplete(buildPluginResult(false, "params is null"));
            return;
        }
        Integer targetIndex;
        try {
            JSONObject object = JSON.parseObject(param);
            targetIndex = object.getInteger("targetIndex");
        } catch (Exception e) {
            Logger5.error(TAG, e.toString());
            callback.onComplete(buildPluginResult(false, "params is invalid json"));
            return;
        }
        if (targetIndex == null) {
            Logger5.debug(TAG, "targetIndex is invalid or null");
            callback.onComplete(buildPluginResult(false, "message or targetOrigin is null"));
            return;
        }

        XPageDataViewModel.XPageData xPageData = mXPageDataViewModel.getXPageData();
        // This requires an enabled manifest with a bottom navigation.
        if (xPageData == null || xPageData.bottom_navigation == null) {
            Logger5.debug(TAG, "xpage or bottom navigation is not enabled");
            callback.onComplete(buildPluginResult(false, "xpage or bottom navigation is not enabled"));
            return;
        }
        int pageCount = xPageData.pages.size();
        if (targetIndex < 0 || targetIndex >= pageCount) {
            Logger5.debug(TAG, "can't find specific page by targetIndex");
            callback.onComplete(buildPluginResult(false, "can't find specific page by targetIndex", 1));
            return;
        }
        // Compares against the manifest's selected_index field, not the live selected-index value.
        if (targetIndex.intValue() == xPageData.bottom_navigation.selected_index) {
            Logger5.debug(TAG, "the specific page by targetIndex is same to current tab page");
            callback.onComplete(buildPluginResult(false, "the specific page by targetIndex is same to current tab page", 4));
            return;
        }

        if (mPendingCallbacks.get(targetIndex) != null) {
            callback.onComplete(buildPluginResult(false, "already have the same page prefetch task", 5));
            return;
        }
        // The same-index case was handled just above, so reaching this means a different index is
        // pending, which enforces the one-task limit.
        if (mPendingCallbacks.size() >= 1) {
            callback.onComplete(buildPluginResult(false, "the max page prefetch task count is 1", 2));
            return;
        }

        XPageFragment xPageFragment = getXPageFragment(targetIndex);
        if (xPageFragment != null) {
            callback.onComplete(buildPluginResult(true, ""));
            return;
        }

        // Stored before the fragment exists so its load listener can remove the entry. Removing it
        // frees the single prefetch slot and forwards success and errorCode.
        mPendingCallbacks.put(targetIndex, callback);

        XPageFragment prefetchXPageFragment = XPageFragment.newInstance(targetIndex, true);
        prefetchXPageFragment.setPageLoadListener(new IWebViewPageLoadListener() {
            @Override
            public void onPageLoadResult(boolean success, int errorCode) {
                Logger5.debug(TAG, "Tab Prefetch Back");
                TabPagePrefetchCallback callback = mPendingCallbacks.remove(targetIndex);
                callback.onComplete(buildPluginResult(success, "", errorCode));
            }
        });
        // Registering under the index makes a later switch to this tab take the observer's
        // existing-fragment branch, which shows and resumes it instead of creating a new one.
        addXPageFragment(targetIndex, prefetchXPageFragment);
        FrameLayout frameLayout = findViewById(R.id.content);
        // Must be registered before the synchronous commit below, because the view is created
        // during that commit and the callback would otherwise miss it.
        scheduleViewAttach(prefetchXPageFragment, frameLayout);
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
            // Added without a container id, so the fragment manager does not place the view;
            // scheduleViewAttach moves it into R.id.content. The STARTED cap lets it load without
            // being resumed.
            trans.add(prefetchXPageFragment, "");
            trans.setMaxLifecycle(prefetchXPageFragment, Lifecycle.State.STARTED);
            trans.commitNowAllowingStateLoss();
        } catch (Exception ignored) {
        }
    }

    /**
     * Keyed by target index and holds at most one entry because of the checks in
     * enablePrefetchTab. It is cleared in onDestroy.
     */
    private Map<Integer, TabPagePrefetchCallback> mPendingCallbacks = new ConcurrentHashMap<>();

    // Once the fragment's view is created, hide it and move it into the given container.
    private void scheduleViewAttach(Fragment fragment, FrameLayout container) {
        FragmentManager fm = getSupportFragmentManager();
        // The false flag limits the callback to fragments managed directly by this manager. It
        // unregisters itself on the first match, so it acts once.
        fm.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState) {
                if (f == fragment) {
                    fm.unregisterFragmentLifecycleCallbacks(this);
                    v.setVisibility(View.INVISIBLE);
                    // A view that already has a parent cannot be added to another ViewGroup, so it
                    // is detached first. The check skips the move when it is already in the
                    // container.
                    if (v.getParent() != container) {
                        if (v.getParent() != null) {
                            ((ViewGroup)v.getParent()).removeView(v);
                        }
                        container.addView(v);
                    }
                }
            }
        }, false);
    }

    /**
     * Needs both "visiable" and "height". It acts on the top tabs of the current fragment's page
     * key and fails when there is no current fragment or its key is empty.
     */
    @Override
    public JSONObject topTabs(String params) {
        if (TextUtils.isEmpty(params)) {
            Logger5.debug(TAG, "params is null");
            return buildPluginResult(false, "params is null");
        }
        Boolean visible = null;
        Integer height = null;
        try {
            JSONObject object = JSON.parseObject(params);
            visible = object.getBoolean("visiable");
            height = object.getInteger("height");
        } catch (Exception e) {
            Logger5.error(TAG, e.toString());
            return buildPluginResult(false, "params is invalid json");
        }
        if (visible == null || height == null) {
            Logger5.debug(TAG, "visible or height is null");
            return buildPluginResult(false, "visible or height param is null");
        }

        String pageKey = null;
        if (mXCurrentPageFragment != null) {
            pageKey = mXCurrentPageFragment.getPageKey();
        }
        if (TextUtils.isEmpty(pageKey)) {
            Logger5.debug(TAG, "xPage key is null");
            return buildPluginResult(false, "xPage key is null");
        }
        JSONObject result = buildPluginResult(true, "");
        XPageDataViewModel.TopTabs topTabs = mXPageDataViewModel.updateTopTabs(pageKey, visible, height);
        if (topTabs != null) {
            result.put("info", topTabs);
        }
        return result;
    }

    /**
     * Applies slideTo to the current page's top tabs through the view model. The reply carries the
     * updated page only when one is returned.
     */
    @Override
    public JSONObject slideSwiper(String params) {
        if (TextUtils.isEmpty(params)) {
            Logger5.debug(TAG, "params is null");
            return buildPluginResult(false, "params is null");
        }
        Integer slideTo = null;
        try {
            JSONObject object = JSON.parseObject(params);
            slideTo = object.getInteger("slideTo");
        } catch (Exception e) {
            Logger5.error(TAG, e.toString());
            return buildPluginResult(false, "params is invalid json");
        }
        if (slideTo == null) {
            Logger5.debug(TAG, "slideTo is null");
            return buildPluginResult(false, "slideTo param is null");
        }

        String pageKey = null;
        if (mXCurrentPageFragment != null) {
            pageKey = mXCurrentPageFragment.getPageKey();
        }
        if (TextUtils.isEmpty(pageKey)) {
            Logger5.debug(TAG, "xPage key is null");
            return buildPluginResult(false, "xPage key is null");
        }
        JSONObject result = buildPluginResult(true, "");
        XPageDataViewModel.XPage page = mXPageDataViewModel.switchTopTabsIndex(pageKey, slideTo);
        if (page != null) {
            result.put("info", page);
        }
        return result;
    }


    /**
     * Creates the map on first use. A put for an index already present replaces the stored
     * fragment, so the last fragment registered wins.
     */
    public void addXPageFragment(int index, XPageFragment xPageFragment) {
        if (mXPageFragmentMap == null) {
            mXPageFragmentMap = new HashMap<>();
        }
        mXPageFragmentMap.put(index, xPageFragment);
    }

    /**
     * Returns null both when the map was never created and when the index is not registered. The
     * selection observer treats null as "create a new fragment".
     */
    public XPageFragment getXPageFragment(int index) {
        if (mXPageFragmentMap == null) {
            return null;
        }
        return mXPageFragmentMap.get(index);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mBottomNavigationWebView != null) {
            mBottomNavigationWebView.onPause();
        }
        // The shared web view handler is paused together with the bottom navigation web view.
        // onResume resumes only the web view.
        if (mXPageDataViewModel.isWebViewHandlerValid()) {
            mXPageDataViewModel.getWebViewHandler().pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mBottomNavigationWebView != null) {
            mBottomNavigationWebView.onResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBottomNavigationWebView != null) {
            mBottomNavigationWebView.destroy();
        }
        if (mXPageDataViewModel.isWebViewHandlerValid()) {
            mXPageDataViewModel.getWebViewHandler().destroy();
        }
        // Drops any pending prefetch callback so the single prefetch slot does not carry over past
        // destruction.
        mPendingCallbacks.clear();
    }
}
