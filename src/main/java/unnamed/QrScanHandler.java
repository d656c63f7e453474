/*
 * Handles a main page's launch and scan work. It checks the launch intent, starts background
 * initialisation once, routes app-indexing links, and turns scanned text into page jumps, sign-in
 * screens, preview dialogs or debug hooks. Scanned text enters through handleScanResult, which
 * filters it and passes it to handleSchemeUrl. That method tries prefix rules in a fixed order and
 * ends in handleWebUrl or the page's scan result dialog. The page view and the activity are the
 * same object, and every jump goes through the router from RouteConfig.
 */
package unnamed;

import android.alibaba.member.activity.ActivityAutoMemberSignIn;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.analytics.UTPageTrackInfo;
import android.alibaba.support.transform.base.BaseUrlTableTransform;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.galnetra.android.app.R;
import com.galnetra.android.app.activity.MainPageView;
import com.galnetra.work.agentinstall.AccioWorkAgentInstallEntry;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.hermes.im.conversation.ConversationPreLoadManager;
import com.alibaba.intl.android.apps.poseidon.AliSourcingBuyerRouteImpl;
import com.alibaba.intl.android.apps.poseidon.app.router.transform.dynamic.QrCodeTableTransform;
import com.alibaba.intl.android.apps.poseidon.app.router.transform.prerender.PreRenderQrCodeTableTransform;
import com.alibaba.intl.android.apps.poseidon.app.sdk.biz.BizAppUtil;
import com.alibaba.intl.android.apps.poseidon.app.sdk.pojo.CountryListModel;
import com.alibaba.intl.android.apps.poseidon.app.uc.UcRemoteDebugUtil;
import com.alibaba.intl.android.apps.poseidon.utils.DinamicXPreviewUtil;
import com.alibaba.intl.android.i18n.base.LanguageInterface;
import com.alibaba.intl.android.i18n.language.cache.InternalCountryCache;
import com.alibaba.intl.android.msgbox.base.MsgBoxInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class QrScanHandler {
    /**
     * Same object as pageView, seen as an Activity for context, preferences, intents and routing.
     */
    public final Activity activity;

    public final MainPageView pageView;

    /**
     * Guards initInBackground so that only the first call schedules the work; it is set before the
     * job is queued and never cleared.
     */
    public boolean initStarted = false;

    public QrScanHandler(@NonNull MainPageView pageView) {
        this.pageView = pageView;
        // The MainPageView passed in must also be an Activity, otherwise this cast throws
        // ClassCastException.
        this.activity = (Activity) pageView;
    }

    public void trackAlibabaInstalled() {
        // The preference flag makes the install check and its tracking event run only once until
        // the preference is cleared; the flag is written after the event is sent.
        if (!PreferenceHelper.getBoolean2(activity, "has_alibaba_installed_tracked", false)) {
            boolean isInstall = AlibabaInstallChecker.isAlibabaInstalled(activity);
            BusinessTrackInterface.getInstance().onCustomEvent(new UTPageTrackInfo("Page_Main"), "alibaba_installed", new TrackMap("isInstall", isInstall ? "1" : "0"));
            PreferenceHelper.putBoolean(activity, "has_alibaba_installed_tracked", true);
        }
    }

    public void initInBackground() {
        if (!initStarted) {
            initStarted = true;
            TaskFactory
                .forJob(() -> {
                    AppBootstrap.initActivity(activity);
                    LocaleUtil.updateConfiguration2(activity);
                    Application application = SourcingBase.getInstance().getApplicationContext();
                    AppBootstrap.initApplication(application);
                    LocaleUtil.updateConfiguration2(application);
                    return null;
                })
                .execute(ExecutorHolder.getDefaultQueue());
        }
    }

    /**
     * Returns false only when this activity is not the task root and its intent is a launcher MAIN
     * intent, such as a repeat launch from the home screen over an existing task. A non-root
     * activity with any other intent returns true without tracking, while the task root, or a
     * non-root with a null intent, records the launch and returns true.
     */
    public boolean checkLaunchIntent() {
        SourcingBase sourcingBase = SourcingBase.getInstance();
        // Fills in SourcingBase's application context from the activity when nothing has set it
        // yet, so later readers such as initInBackground get a value.
        if (sourcingBase.getApplicationContext() == null) {
            Application application = activity.getApplication();
            if (application != null) {
                sourcingBase.setApplicationContext(application);
            }
        }

        // Is this the root activity?
        if (!activity.isTaskRoot()) {

            // If not the root activity, check intent
            final Intent intent = activity.getIntent();
            if (intent != null) {
                final String action = intent.getAction();
                return (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action))
                                   ? false
                                   : true;
            }
        }
        // Only the task-root path and the null-intent path reach this launch report.
        BusinessTrackInterface.getInstance().onLaunch();
        return true;
    }

    public void stopConversationPreload() {
        //stop preload
        ConversationPreLoadManager.getInstance().stop();
    }

    /**
     * Starts the asynchronous push message load, then reapplies the locale configuration to the
     * activity.
     */
    public void loadPushMessages() {
        MsgBoxInterface.getInstance().loadPushMessageAsync();
        LocaleUtil.updateConfiguration2(activity);
    }

    /**
     * App indexing 导航链接处理。
     */
    public boolean handleAppIndexingIntent(Intent intent) {
        if (intent == null) {
            return false;
        }

        // Only intents carrying the app-indexing extra as true are handled; any other intent
        // returns false unchanged.
        if (!intent.getBooleanExtra("_name_from_app_indexing", false)) {
            return false;
        }

        Uri appIndexingUri = intent.getData();
        // Opaque URIs such as mailto: cannot answer getQueryParameter, so they are rejected before
        // the query is read.
        if (appIndexingUri == null || !appIndexingUri.isHierarchical()) {
            return false;
        }

        // Any failure while reading the schema parameter or routing is swallowed and reported as
        // false, the same as an unhandled intent.
        try {
            String target = appIndexingUri.getQueryParameter("schema");
            if (TextUtils.isEmpty(target)) {
                return false;
            }

            RouteConfig.getInstance().getRouter().jumpPage(activity, target);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 处理提前预加载的动态配置
     */
    public final void handlePreRenderConfig(String content) {
        // Empty content is ignored; otherwise the text itself builds a pre-render URL table
        // transform, which is initialised before it joins the shared UrlTransformChain.
        if (TextUtils.isEmpty(content)) {
            return;
        }

        BaseUrlTableTransform urlTableTransform = PreRenderQrCodeTableTransform.getInstance(content);
        urlTableTransform.init();
        UrlTransformChain.getInstance().addTransform(urlTableTransform, true);
    }

    /**
     * 处理二维码/条码扫描结果。
     */
    public void handleScanResult(String content) {
        // Empty scan text shows the nothing-recognised toast and stops.
        if (TextUtils.isEmpty(content)) {
            ToastHelper.showToast(activity, R.string.scan_nothing_recognized, 0);
            return;
        }

        // 识别到带 scheme 的链接时，关闭 Sidebar。
        if (hasUriScheme(content)) {
            // Any text with a scheme, such as http: or enalibaba:, closes the sidebar first, even
            // when the whitelist below then rejects it.
            SidebarManager.closeSidebarImmediately(activity);
        }

        // All scanned HTTP/HTTPS URLs must match the whitelist.
        if (isHttpUrl(content) && !ScanDomainWhitelist.isAllowedUrl(content)) {
            ToastHelper.showToast(activity, R.string.work_scan_url_not_allowed);
            return;
        }

        // Give CouponScanner the first chance to handle the content.
        if (CouponScanner.scan(activity, content, c -> handleSchemeUrl(c))) {
            return;
        }

        handleSchemeUrl(content);
    }

    public final void handleSchemeUrl(String content) {
        // AccioWork agent install QR codes are handled first
        if (AccioWorkAgentInstallEntry.INSTANCE.handleDeepLinkValue(activity, content)) {
            return;
        }

        // App-scheme text is routed unchanged.
        if (content.startsWith("enalibaba:")) {
            RouteConfig.getInstance().getRouter().jumpPage(activity, content);
            return;
        }
        // Each URL rule matches the plain http and https prefixes and also the same prefixes after
        // DomainWhiteListManager normalises them.
        if (content
                           .startsWith("http://activities.alibaba.com/alibaba/app-open-or-download.php?goto=")
                   || content
                              .startsWith(DomainWhiteListManager.getInstance()
                                                  .normalizeUrl("http://activities.alibaba.com/alibaba/app-open-or-download.php?goto="))
                   || content
                              .startsWith("https://activities.alibaba.com/alibaba/app-open-or-download.php?goto=")
                   || content
                              .startsWith(DomainWhiteListManager.getInstance()
                                                  .normalizeUrl("https://activities.alibaba.com/alibaba/app-open-or-download.php?goto="))) {

            // 这儿处理 app-open-or-download 二维码，goto 参数为跳转目标

            String enTarget = Uri.parse(content).getQueryParameter("goto");
            if (enTarget != null && enTarget.startsWith("profile")) {
                Bundle bundle = new Bundle();
                bundle.putString("_name_sign_in_target_scheme", "enalibaba://" + enTarget);
                MemberInterface.getInstance().startSignIn(bundle);
            } else {
                AliSourcingBuyerRouteImpl.jumpNativeUrl(activity, "enalibaba://" + enTarget);
            }
            // Tracking reports autoSignIn targets as logins and profile targets as business cards;
            // other targets send no success event.
            if (enTarget != null && enTarget.startsWith("autoSignIn")) {
                BusinessTrackInterface.getInstance().onClickEvent("Scan", "scansuccess", new TrackMap("ut5", "scanKey=login"));
            } else {
                if (enTarget != null && enTarget.startsWith("profile")) {
                    BusinessTrackInterface.getInstance().onClickEvent("Scan", "scansuccess", new TrackMap("ut5", "scanKey=businesscard"));
                }
            }
            return;
        }
        if (content.startsWith("https://m.alibaba.com/qr?codeKey=")
                   || content.startsWith("http://m.alibaba.com/qr?codeKey=")
                   || content
                              .startsWith(DomainWhiteListManager.getInstance().normalizeUrl("https://m.alibaba.com/qr?codeKey="))
                   || content
                              .startsWith(DomainWhiteListManager.getInstance().normalizeUrl("http://m.alibaba.com/qr?codeKey="))) {

            // 这是网站为App登录而生成的二维码
            // valid codeKey, jump!
            String codeKey = Uri.parse(content).getQueryParameter("codeKey");
            // Only a non-empty codeKey opens the automatic sign-in screen with that key; without
            // one the text continues to the later rules.
            if (!TextUtils.isEmpty(codeKey)) {

                Intent nextIntent = new Intent(activity, ActivityAutoMemberSignIn.class);
                nextIntent.putExtra("codeKey", codeKey);
                activity.startActivity(nextIntent);

                BusinessTrackInterface.getInstance().onClickEvent("Scan", "scansuccess", new TrackMap("ut5", "scanKey=login"));
                return;
            }

        }
        if (content.startsWith("http://m.alibaba.com/freepage") || content
                .startsWith("https://m.alibaba.com/freepage")
                   || content.startsWith("http://www.alibaba.com/freepage")
                   || content.startsWith("https://www.alibaba.com/freepage")) {

            // freepage 链接：category 页跳转到行业首页，其余跳转到 freePage
            if (!TextUtils.isEmpty(content)) {

                String link = "";
                // The check runs on the raw text. Category pages route to the industry home with
                // the second underscore-separated part of the page value as the id, e.g.
                // page=category_123 gives industryId=123 and page=category_12_3 gives 12.
                if (content.contains("page=category_")) {
                    Map<String, List<String>> params = UrlParamParser.parseParams(content);
                    if (params != null) {
                        List<String> page = params.get("page");
                        if (page != null && page.size() > 0) {
                            String keyValue = page.get(0);
                            String[] values = keyValue.split("_");
                            if (values.length > 1) {

                                String title = "";
                                // The industry name comes from the title key of the paramMap JSON;
                                // malformed JSON or a missing key leaves it empty.
                                List<String> paramMapUrl = params.get("paramMap");
                                if (paramMapUrl != null && paramMapUrl.size() > 0) {
                                    String paramMap = paramMapUrl.get(0);
                                    JSONObject titleMap = null;
                                    try {
                                        titleMap = JSON.parseObject(paramMap);
                                    } catch (Exception e) {
                                        // keep the empty title
                                    }
                                    if (titleMap != null && titleMap.containsKey("title")) {
                                        title = titleMap.getString("title");
                                    }
                                }

                                link = "enalibaba://industryHome?industryId=" + values[1] + "&industryName=" + title;
                            }
                        }
                    }
                } else {

                    int paramStart = content.indexOf("?");
                    if (paramStart > 0) {
                        link = "enalibaba://freePage?" + content.substring(paramStart + 1);
                    }
                }

                // An empty target, from a category page without a usable id or a link with no
                // query, falls through to the later rules instead of returning.
                if (!TextUtils.isEmpty(link)) {
                    RouteConfig.getInstance().getRouter().jumpPage(activity, link);
                    BusinessTrackInterface.getInstance().onClickEvent("Scan", "scansuccess", new TrackMap("ut5", "scanKey=freepage"));
                    return;
                }
            }

        }
        // Realtime preview text opens a cancelable dialog offering the native DinamicX preview or
        // the Flutter preview route; the Flutter choice URL-encodes the whole text as its url
        // parameter and adds isRealtimePreview=1.
        if (content.contains("dx_debugger")) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setMessage("请选择实时预览的方案");
            dialogBuilder.setCancelable(true);
            dialogBuilder.setPositiveButton("手淘官方Native预览", (dialog, id) -> {
                dialog.cancel();
                DinamicXPreviewUtil.launch(activity, content);
            });
            dialogBuilder.setNegativeButton("ICBU定制FlutterDX预览", (dialog, id) -> {
                dialog.cancel();
                String flutterPreUrl = null;
                try {
                    flutterPreUrl = "enalibaba://flutterDinamicXPreview?url=" + URLEncoder.encode(content, "UTF-8");
                    flutterPreUrl += "&isRealtimePreview=1";
                } catch (UnsupportedEncodingException e) {

                }
                RouteConfig.getInstance().getRouter().jumpPage(activity, flutterPreUrl);
            });
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
            return;
        } else if (content.contains("previewParam=templateMock")) {
            // Static template previews offer the same two choices, launching StaticPreviewLauncher
            // natively or the Flutter route without the realtime flag.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setMessage("请选择静态预览的方案");
            dialogBuilder.setCancelable(true);
            dialogBuilder.setPositiveButton("手淘官方Native预览", (dialog, id) -> {
                dialog.cancel();
                StaticPreviewLauncher.launch(activity, content);
            });
            dialogBuilder.setNegativeButton("ICBU定制FlutterDX预览", (dialog, id) -> {
                dialog.cancel();
                String flutterPreUrl = null;
                try {
                    flutterPreUrl = "enalibaba://flutterDinamicXPreview?url=" + URLEncoder.encode(content, "UTF-8");
                } catch (UnsupportedEncodingException e) {

                }
                RouteConfig.getInstance().getRouter().jumpPage(activity, flutterPreUrl);
            });
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
            return;
        } else if (content.startsWith("urltransform:") && isDebuggableApp()) {
            //扫码做url拦截
            handleUrlTransform(content);
        } else if (content.startsWith("prerenderconfig:") && isDebuggableApp()) {
            // Like urltransform:, this rule applies only in a debuggable app; otherwise such text
            // reaches the final branch and, not being a web URL, the result dialog.
            handlePreRenderConfig(content);
        } else if (content.startsWith("compass://")) { //开启超级调试
            //扫码开启调试模式
            UcRemoteDebugUtil.enable(content);
        } else if (content.startsWith("vns://")) {
            RouteConfig.getInstance().getRouter().jumpPage(activity, content);
        } else {
            // Remaining text is routed if it is a web URL; otherwise, or if routing throws, the
            // raw text is shown in the page's scan result dialog.
            try {
                if (handleWebUrl(content)) {
                    return;
                }
            } catch (Exception e) {
                // fall back to the scan result dialog
            }
            pageView.showScanResultDialog(content);
        }
    }

    public final boolean handleWebUrl(String webUrl) {
        if (TextUtils.isEmpty(webUrl)) {
            return false;
        }

        // Http or https text in any letter case, with or without surrounding spaces, is routed;
        // the router gets the original string, not the trimmed one.
        if (isHttpUrl(webUrl)) {
            RouteConfig.getInstance().getRouter().jumpPage(activity, webUrl);
            BusinessTrackInterface.getInstance().onClickEvent(
                    "Scan",
                    "scansuccess",
                    new TrackMap("ut5", "scanKey=URL"));
            return true;
        }

        return false;
    }

    /**
     * 扫码做url拦截
     */
    public final void handleUrlTransform(String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        // Built the same way as in handlePreRenderConfig but from the QrCodeTableTransform table;
        // the transform is added to the chain only after init.
        BaseUrlTableTransform urlTableTransform = QrCodeTableTransform.getInstance(content);
        urlTableTransform.init();
        UrlTransformChain.getInstance().addTransform(urlTableTransform, true);
    }

    private boolean isDebuggableApp() {
        ApplicationInfo info = activity.getApplicationInfo();
        // True only when the FLAG_DEBUGGABLE bit is set in the application flags.
        return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public final boolean isHttpUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String normalized = url.trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith("http://") || normalized.startsWith("https://");
    }

    public final boolean hasUriScheme(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        // Any parsed scheme counts, e.g. "tel:1" has the scheme tel while "hello" has none.
        String scheme = Uri.parse(content.trim()).getScheme();
        return !TextUtils.isEmpty(scheme);
    }

    public void updateCountryInfo() {
        // Runs on the network queue as an activity job: looks up the country model for the app
        // language and the selected country, then saves its code, icon, name and phone code as the
        // selected country.
        TaskFactory.forActivityJob(activity,
                () -> {
                    String languageName = LanguageInterface.getInstance().getAppLanguageSettingKey();
                    String countryCode = InternalCountryCache.getSelectedCountryCode(activity);
                    CountryListModel info = BizAppUtil.getInstance().getMulLangCountryInfo("home", languageName, countryCode);
                    BizAppUtil.getInstance()
                            .saveSelectedCountryModel(activity,
                                                           info.code,
                                                           info.icon,
                                                           info.name,
                                                           info.phoneCode);
                    return info;
                })
                .execute(ExecutorHolder.getNetworkQueue());
    }
}
