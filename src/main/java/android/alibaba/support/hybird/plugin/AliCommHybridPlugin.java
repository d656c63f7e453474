/*
 * Bridges calls from a WindVane web page to native app features such as navigation, sign-in,
 * sharing, tracking, date formatting, files, mail, calendar and network requests. execute logs and
 * tracks each call, picks one handler by action name, and turns a returned HybridResult into a
 * success or error callback on the WVCallBackContext. When the chosen handler returns null, or
 * execute sets the result to null, execute sends no callback and any answer must come from the
 * handler itself, usually asynchronously. Static stacks of activities and AliHybridCallback
 * instances supply the current page to getContext and to the page-level handlers, so hosts must
 * push and pop them in step with their lifecycle. checkSign stores its callback and target URL in
 * fields that onActivityResult reads later.
 */
package android.alibaba.support.hybird.plugin;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.activity.ParentBaseActivity;
import android.alibaba.support.base.activity.ParentSecondaryActivity;
import android.alibaba.support.base.dialog.ConfirmDialog;
import android.alibaba.support.base.listener.OnPermissionResultListener;
import android.alibaba.support.hybird.HybridFacade;
import android.alibaba.support.hybird.model.ALICommonConstants;
import android.alibaba.support.hybird.model.EmailObject;
import android.alibaba.support.hybird.model.HybridResult;
import android.alibaba.support.hybird.model.SNSShareContent;
import android.alibaba.support.hybird.model.ShareContent;
import android.alibaba.support.location.LBSManager;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.AsyncContract;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.CalendarContract;
import android.taobao.windvane.jsbridge.WVApiPlugin;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.taobao.windvane.jsbridge.WVResult;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galnetra.android.app.R;
import com.alibaba.android.intl.hybrid.early.WebViewEarlyManager;
import com.alibaba.android.intl.hybrid.interfaces.AliHybridCallback;
import com.alibaba.android.intl.hybrid.interfaces.HybridInterface;
import com.alibaba.android.intl.hybrid.models.HybridRequest;
import com.alibaba.android.intl.teldrassil.base.FlutterInterface;
import com.alibaba.android.intl.weex.early.ELCacheHandler;
import com.alibaba.android.intl.weex.early.ELDataHandlerInterface;
import com.alibaba.android.intl.weex.extend.pojo.WXInsertCalendarPojo;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.intl.android.attach.base.AttachManagerInterface;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.intl.android.network.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityRouter;
import unnamed.DateUtil;
import unnamed.ExecutorRegistry;
import unnamed.HybridMtopHelper;
import unnamed.HybridRealTimeLogger;
import unnamed.HybridStrategy;
import unnamed.MediaPermissionUtil;
import unnamed.RequestCodeHelper;
import unnamed.ToastHelper;

public class AliCommHybridPlugin extends WVApiPlugin implements HybridPlugin {
    public static final String PAGE_SOURCING_HYBRID = "sourcingHybrid";
    /**
     * Page name under which execute logs requests and responses and sends its monitor event.
     */
    public static final String PAGE_SOURCING_HYBRID_PLUGIN = "ALICommon";
    /**
     * onActivityResult answers the stored checkSign callback only for results that carry this
     * request code.
     */
    public static final int REQUEST_CHECK_SIGN_IN = 9001;

    /**
     * Target URL taken from the last checkSign call and loaded by onActivityResult after a
     * successful sign-in; it stays null only when the checkSign parameters were not valid JSON.
     */
    private String jumpUrl;
    /**
     * Bridge callback saved by execute just before checkSign runs; onActivityResult answers it on
     * RESULT_OK and clears it on any other result code.
     */
    private WVCallBackContext mCallback;
    private PageTrackInfo mHybridPageInfo;
    /**
     * Scratch maps for the wdm tracking handlers; each handler builds its TrackMap from one of
     * these maps and clears the map again after tracking, so values from one call do not carry
     * into the next.
     */
    private Map<String, String> wdmClickMap = new HashMap<>();
    private Map<String, String> wdmExposureMap = new HashMap<>();
    private Map<String, String> wdmPageEnterMap = new HashMap<>();
    /**
     * Intent extra key that paySuccessOrderList sets to "yes" on its routing intent.
     */
    public static final String EXTRA_GOTO_ORDER_LIST = "goto_order_list";


    /**
     * Current page callback: the callback most recently passed to setAliCallback, or the last
     * entry left in callbacks after a removal, or null when the list is empty.
     */
    private static AliHybridCallback callback;
    /**
     * Current activity; getContext prefers it over every other source while it is non-null.
     */
    private static Activity sContext;
    /**
     * Stack of activities pushed by setContext; removeContext falls back to its last element.
     */
    private static List<Activity> sContexts = new ArrayList<>();
    /**
     * Stack of page callbacks kept by setAliCallback and removeAliCallback; the field callback
     * mirrors its last relevant entry.
     */
    private static List<AliHybridCallback> callbacks = new ArrayList<>();

    /**
     * The result is marked successful only when the plugin exists and quickQuotation returns true;
     * exceptions are swallowed, so the result then goes back without success() having been called.
     */
    private HybridResult onQuickQuotation(String paramString) {
        HybridResult result = new HybridResult();
        AliPlugin aliPlugin = HybridFacade.getInstance().getAliPlugin();
        try {
            Context context = this.getContext();
            if (aliPlugin != null && aliPlugin.quickQuotation(context, paramString)) {
                result.success();
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Performs a blocking network call, so callers must run it off the main thread, as
     * getVideoUrlByStrategy does on the network queue. It returns the response only when the API
     * reports success and returns null for a failed API call, a null response or an MtopException.
     */
    public static MtopResponseWrapper queryVideoResources(String videoId) {
        MtopResponseWrapper mtopResponseWrapper = null;

        try {
            MtopRequestWrapper mtopRequestWrapper = MtopRequestWrapper.build("mtop.icbu.cloudvideo.video.query", "1.0", "POST");
            mtopRequestWrapper.addRequestParameters("videoId", videoId);
            // Requests H265 and a definition priority order; getVideoUrlByStrategy still skips
            // every resource whose definition contains "265".
            mtopRequestWrapper.addRequestParameters("expectedCodec", "H265");
            mtopRequestWrapper.addRequestParameters("expectedDefPriority", "hd#sd#ld#ud");
            mtopRequestWrapper.appendDefaultParams = true;

            mtopResponseWrapper = MtopClient.syncRequest(mtopRequestWrapper, MtopResponseWrapper.class);

            return mtopResponseWrapper != null && mtopResponseWrapper.isApiSuccess() ? mtopResponseWrapper : null;
        } catch (MtopException e) {
        }

        return mtopResponseWrapper;
    }

    /**
     * Replaces the current activity without touching the sContexts stack, so the next
     * removeContext recomputes sContext from the stack and drops this value.
     */
    public static void refreshContext(Activity activity) {
        sContext = activity;
    }

    /**
     * After removing, the last remaining entry becomes current. For example, with [A, B, C],
     * removing C makes B current, and removing B instead leaves C current. Removing a callback
     * that is not in the list still resets callback to the last element.
     */
    public static void removeAliCallback(AliHybridCallback aliCallback) {
        callbacks.remove(aliCallback);
        int index = callbacks.size() - 1;
        if (index < 0) {
            callback = null;
        } else {
            callback = callbacks.get(index);
        }
    }

    /**
     * Removes the first matching entry, then makes the last remaining activity current, or null
     * when the stack is empty. The same activity pushed twice needs two calls before it leaves the
     * stack.
     */
    public static void removeContext(Activity activity) {
        sContexts.remove(activity);

        int index = sContexts.size() - 1;
        if (index < 0) {
            sContext = null;
        } else {
            sContext = sContexts.get(sContexts.size() - 1);
        }
    }

    /**
     * Null is ignored. A callback already in the list is not moved, so with [A, B] setting A makes
     * A current but keeps the order. Removing A afterwards makes B current.
     */
    public static void setAliCallback(AliHybridCallback aliCallback) {
        if (aliCallback == null) {
            return;
        }
        if (!callbacks.contains(aliCallback)) {
            callbacks.add(aliCallback);
        }
        callback = aliCallback;
    }

    /**
     * Unlike setAliCallback, this adds duplicates, and the pushed activity becomes current at
     * once.
     */
    public static void setContext(Activity activity) {
        if (sContexts == null) {
            sContexts = new ArrayList<Activity>();
        }
        sContexts.add(activity);
        sContext = activity;
    }

    @Override
    public HybridResult appendActivityId(final String originParam, WVCallBackContext context) {
        if (TextUtils.isEmpty(originParam)) {
            return null;
        }
        try {
            JSONObject param = new JSONObject(originParam);
            String activityId = param.getString("appendActivityId");
            if (!TextUtils.isEmpty(activityId)) {
                BusinessTrackInterface.getInstance().setActivityId(activityId);
            }
        } catch (Exception e) {
        }

        return null;
    }

    @Override
    public synchronized HybridResult autoSignIn(String paramString) {
        Context context = getContext();

        AliPlugin aliPlugin = HybridFacade.getInstance().getAliPlugin();
        aliPlugin.signIn(context, paramString);
        AliHybridCallback aliCallback = callback;

        if (aliCallback != null) {
            aliCallback.finishActivity();
        }

        return new HybridResult().success();
    }

    @Override
    public HybridResult checkLogin(String paramsString, WVCallBackContext context) {
        AliPlugin aliPlugin = HybridFacade.getInstance().getAliPlugin();
        if (aliPlugin != null) {
            aliPlugin.checkLogin(getContext(), paramsString, context);
        }
        return new HybridResult().success();
    }

    @Override
    public synchronized HybridResult checkSign(String paramString) {
        String _jumpUrl = null;
        try {
            JSONObject paramObj = new JSONObject(paramString);
            _jumpUrl = paramObj.optString("nextGoToUrl");
        } catch (JSONException e1) {
        }
        jumpUrl = _jumpUrl;

        AliPlugin aliPlugin = HybridFacade.getInstance().getAliPlugin();
        if (aliPlugin.isUserSignIn()) { // 已登录
            if (callback != null) {
                callback.loadWebUrl(_jumpUrl);
            }
            return new HybridResult().success();
        } else { // 未登录，调登录页面登录
            aliPlugin = HybridFacade.getInstance().getAliPlugin();
            if (aliPlugin != null) {
                aliPlugin.signInAndJumpUrl(getContext(), _jumpUrl);
            }
            return new HybridResult().success();
        }
    }


    /**
     * Reads "time" as a string and parses it to a long. A missing or non-numeric value throws
     * NumberFormatException, and the result is returned with no param and without success. With a
     * context it formats relative time; otherwise it uses the localized date.
     */
    public HybridResult convertTimeFormat(final String params) {
        HybridResult result = new HybridResult();

        try {
            JSONObject jsonObject = new JSONObject(params);
            long time = Long.valueOf(jsonObject.optString("time"));
            JSONObject jObject = new JSONObject();
            if (this.getContext() != null) {
                jObject.put("locale_time", DateUtil.formatRelativeTime(time, getContext()));
            } else {
                jObject.put("locale_time", DateUtil.formatDateLocalized(time));
            }
            result.setParam(jObject);
            result.success();
        } catch (NumberFormatException e) {
        } catch (JSONException e) {
        }

        return result;
    }

    @Override
    public void dismissDialogLoading() {
        Context context = this.getContext();
        if (context instanceof ParentSecondaryActivity) {
            ((ParentSecondaryActivity) context).dismissDialogLoading();
        }
    }

    @Override
    public HybridResult doRouter(String params) {
        Context context = this.getContext();
        if (context instanceof Activity) {
            try {
                JSONObject object = new JSONObject(params);
                // 参数: {"url":"xxxx"}
                String url = object.optString("url");

                if (!TextUtils.isEmpty(url)) {
                    // 协议相对地址补全为 http
                    if (url.startsWith("//")) {
                        url = "http:" + url;
                    }

                    // Only the prefix check uses the lower-cased copy; the original URL, with its
                    // case kept, is passed on.
                    String temp = url.toLowerCase(Locale.ENGLISH);
                    if (temp.startsWith("http://") || temp.startsWith("https://")) {
                        String method = object.optString("method");
                        String postParameter = object.optString("postParameter");
                        HybridRequest request = new HybridRequest(url, "");
                        request.mEnableAnimation = true;
                        request.mIgnoreDefaultExtParams = false;
                        request.mH5Method = method;
                        request.mH5PostParameter = postParameter;
                        // Copies every key of the "header" object into the request headers as a
                        // string; a missing "header" leaves mH5Headers untouched.
                        if (object.has("header")) {
                            request.mH5Headers = new HashMap<String, String>();
                            JSONObject jobj = object.getJSONObject("header");
                            Iterator<String> it = jobj.keys();
                            while (it.hasNext()) {
                                String key = it.next();
                                request.mH5Headers.put(key, jobj.getString(key));
                            }
                        }

                        HybridInterface.getInstance().navToCommonWebView(context, request);
                    } else if (temp.startsWith("enalibaba://")) {
                        // When the native URL carries a wx_event query value, the page callback
                        // records that id and the page opens for result with a request code
                        // derived from the same id, so the returned result can be matched to the
                        // event. Without it the page opens with a plain jump.
                        Uri uri = Uri.parse(url);
                        String wxEvent = uri.getQueryParameter("wx_event");
                        if (!TextUtils.isEmpty(wxEvent)) {
                            if (callback != null) {
                                callback.setPageCallbackId(wxEvent);
                            }
                            RouteConfig.getInstance().getRouter()
                                    .jumpPageForResult(
                                            (Activity) context,
                                            url,
                                            null,
                                            RequestCodeHelper.fromCallbackId(wxEvent));
                        } else {
                            RouteConfig.getInstance().getRouter().jumpPage(context, url, null);
                        }
                    }
                }
                return new HybridResult().success();
            } catch (Exception e) {
            }
        }
        return new HybridResult();
    }

    @Override
    public HybridResult doSetResult(final String jsonString, WVCallBackContext context) {

        Context dContext = this.getContext();
        if (dContext == null || TextUtils.isEmpty(jsonString)) {
            return null;
        }
        if (dContext instanceof Activity) {
            try {
                Activity activity = ((Activity) dContext);

                JSONObject params = new JSONObject(jsonString);
                int resultCode = params.optInt("resultCode");
                String resultData = params.optString("resultData");
                Intent intent = null;
                if (!TextUtils.isEmpty(resultData)) {
                    intent = new Intent();
                    intent.putExtra("resultData", resultData);
                }
                activity.setResult(resultCode, intent);
                return new HybridResult().success();
            } catch (Exception e) {
            }
        }
        return new HybridResult().error();
    }

    /**
     * 给H5端提供调用的入口
     */
    @Override
    public boolean execute(String actionName, String paramString, WVCallBackContext wvCallBackContext) {
        //保存一份API调用记录
        HybridRealTimeLogger.logRequest(wvCallBackContext, PAGE_SOURCING_HYBRID_PLUGIN, actionName, paramString);
        // Monitoring sits in its own try block, so a tracking failure never stops the dispatch
        // below.
        try {
            TrackMap trackMap = new TrackMap("action", actionName).addMap("params", paramString);
            if (wvCallBackContext != null && wvCallBackContext.getWebview() != null) {
                trackMap.addMap("url", wvCallBackContext.getWebview().getUrl());
            }
            MonitorTrackInterface.getInstance().sendCustomEvent(PAGE_SOURCING_HYBRID_PLUGIN, trackMap);
        } catch (Exception e) {
        }

        // A null result means execute sends no callback; handlers dispatched that way answer the
        // page themselves or not at all.
        HybridResult result = null;
        String action = actionName;
        if (!TextUtils.isEmpty(action)) {
            if ("setNavigationInfo".equals(action)) {
                result = setNavigationBar(paramString);
            } else if ("setTabBarInfo".equals(action)) {
                result = setTabbarInfo(paramString);
            } else if ("getLocalCountryName".equals(action)) {
                result = getLocalCountryName(paramString);
            } else if ("autoSignIn".equals(action)) {
                result = autoSignIn(paramString);
            } else if ("mailTo".equals(action)) {
                result = mailTo(paramString);
            } else if ("getPlatFormInfo".equals(action)) {
                result = getPlatformInfo(paramString);
            } else if ("wdmClickControl".equals(action)) {
                result = wdmEventClick(paramString);
            } else if ("wdmExposure".equals(action)) {
                result = wdmEventExposure(paramString);
            } else if ("wdmPageEnter".equals(action)) {
                result = wdmPagerEnter(paramString);
            } else if ("wdmPageLeave".equals(action)) {
                result = wdmPagerLeave(paramString);
            } else if ("setShareButtonOnNavigation".equals(action)) {
                result = setShareButtonOnTitleBar(paramString);
            } else if ("doShareWithPlatform".equals(action)) {
                result = shareWithPlatform(paramString);
            } else if ("doOneStepShare".equals(action)) {
                result = shareWithOneStepComponent(paramString);
            } else if ("hasUserLogined".equals(action)) {
                result = getUserInfo(paramString);
            } else if ("checkSign".equals(action)) {
                // Saved before checkSign so that onActivityResult can answer this same page after
                // sign-in.
                mCallback = wvCallBackContext;
                result = checkSign(paramString);
            } else if ("goToNativeUrl".equals(action)) {
                // The handler's result is discarded, so the page receives no success or error for
                // this action.
                goToNativePage(paramString);
                result = null;
            } else if ("finishThisPage".equals(action)) {
                result = finishCurrentPage(paramString);
            } else if ("signatureService".equals(action)) {
                result = generateOceanSignature(paramString);
            } else if ("wdmYTTrack".equals(action)) {
                result = wdmYunTuTrack(paramString);
            } else if ("mapTo".equals(action)) {
                result = mapTo(paramString);
            } else if ("knockForThisSupplier".equals(action)) {
                result = onQuickQuotation(paramString);
            } else if ("setPullRefreshEnabled".equals(action)) {
                result = setPullRefreshEnabled(paramString);
            } else if ("paySuccessBack".equals(action)) {
                result = paySuccessBack(paramString);
            } else if ("paySuccessOrderList".equals(action)) {
                result = paySuccessOrderList(paramString);
            } else if ("fetchData".equals(action)) {
                fetchDataService(paramString, wvCallBackContext);
                result = null;
            } else if ("showAlertDialog".equals(action)) {
                result = showCustomAlertDialog(paramString);
            } else if ("setNavigationTitle".equals(action)) {
                result = setNavigationTitle(paramString);
            } else if ("openPage".equals(action)) {
                result = openPage(paramString);
            } else if ("checkLogin".equals(action)) {
                checkLogin(paramString, wvCallBackContext);
                result = null;
            } else if ("logout".equals(action)) {
                result = logOut(paramString);
            } else if ("doRouter".equals(action)) {
                result = doRouter(paramString);
            } else if ("saveFile".equals(action)) {
                saveFile(paramString, wvCallBackContext);
                result = null;
            } else if ("postNotification".equalsIgnoreCase(action)) {
                //发送通知
                postNotification(paramString);
                result = null;
            } else if ("showDialogLoading".equalsIgnoreCase(action)) {
                //显示进度框
                showDialogLoading();
                result = null;
            } else if ("dismissDialogLoading".equalsIgnoreCase(action)) {
                //关闭进度框
                dismissDialogLoading();
                result = null;
            } else if ("getArgs".equals(action)) {
                result = new HybridResult();
                try {
                    Context context = this.getContext();
                    if (context instanceof Activity) {
                        if (((Activity) context).getIntent() != null) {
                            String category = ((Activity) context).getIntent().getStringExtra("category");
                            if (!TextUtils.isEmpty(category)) {
                                result.success();
                                JSONObject obj = new JSONObject(category);
                                result.setParam(obj);
                            } else {
                                result.error();
                            }

                        } else {
                            result.error();
                        }
                    } else {
                        result.error();
                    }
                } catch (Exception e) {
                    result.error();
                }
            } else if ("onSubscribedCategoriesChanged".equals(action)) {
                Context dContext = this.getContext();
                if (dContext instanceof Activity) {
                    Activity dActivity = ((Activity) dContext);
                    dActivity.setResult(Activity.RESULT_OK);
                }
                result = new HybridResult();
                result.success();
            } else if ("resultForProductDetailRefresh".equals(action)) {
                Context dContext = this.getContext();
                if (dContext instanceof Activity) {
                    Activity dActivity = ((Activity) dContext);
                    dActivity.setResult(Activity.RESULT_OK);
                }
                result = new HybridResult();
                result.success();
            } else if ("setResult".equals(action)) {
                result = doSetResult(paramString, wvCallBackContext);
            } else if ("formatDate".equals(action)) {//格式化时间
                result = formatDate(paramString);
            } else if ("formatDateTime".equals(action)) {
                result = formatDateTime(paramString);
            } else if ("formatTime".equals(action)) {
                result = formatTime(paramString);
            } else if ("convertTimeFormat".equals(action)) {
                result = convertTimeFormat(paramString);
            } else if ("previousRefresh".equals(action)) {
                result = previousRefresh(paramString, wvCallBackContext);
            } else if ("openAttachment".equals(action)) {
                result = openAttachment(paramString, wvCallBackContext);
            } else if ("appendActivityId".equals(action)) {
                result = appendActivityId(paramString, wvCallBackContext);
            } else if ("openUrlInBrowser".equals(action)) {
                result = openUrlInBrowser(paramString);
            } else if ("videoUrl".equals(action)) {
                result = getVideoUrlByStrategy(paramString, wvCallBackContext);
            } else if ("autoPlay".equals(action)) {
                result = isAutoPlayByStrategy(paramString);
            } else if ("openEmailVerifyPage".equals(action)) {
                result = openEmailVerifyPage();
            } else if ("insertCalendarNotice".equals(action)) {
                //插入日历日程.
                result = insertCalendarNotice(paramString);
            } else if ("mtop".equals(action)) {
                //调用mtop
                mtop(paramString, wvCallBackContext);
                result = null;
            } else if ("openPipVideoPlayer".equals(action)) {
                result = openPipVideoPlayer(paramString);
            } else if ("fetchEarlyData".equals(action)) {
                fetchEarlyData(paramString, wvCallBackContext);
                result = null;
            } else if ("fetchEarlyData2".equals(action)) {
                fetchEarlyData2(paramString, wvCallBackContext);
                result = null;
            } else {
                // Unknown action names return false, while every matched action, and also an empty
                // name, returns true.
                return false;
            }
        } else {
            result = null;
        }
        // The result param becomes the callback data, and the response is logged with HY_SUCCESS
        // or HY_FAILED depending on the result.
        if (result != null && wvCallBackContext != null) {
            WVResult wvResult = new WVResult();
            wvResult.setData(result.getParam());
            String rtcCode = "";
            if (result.isSuccess()) {
                wvCallBackContext.success(wvResult);
                rtcCode = "HY_SUCCESS";
            } else {
                wvCallBackContext.error(wvResult);
                rtcCode = "HY_FAILED";
            }
            HybridRealTimeLogger.logResponse(wvCallBackContext, PAGE_SOURCING_HYBRID_PLUGIN, actionName, JSON.parse(wvResult.toJsonString()), rtcCode);
        }
        return true;
    }

    public void fetchDataService(final String param, final WVCallBackContext callContext) {
        // When the strategy disables the call, or the parameter is empty, the method returns
        // without answering the callback.
        if (!HybridStrategy.isFetchDataEnabled()) {
            return;
        }
        try {
            if (param == null || param.isEmpty()) {
                return;
            }

            // The request is built on the calling thread, so malformed JSON fails in the outer
            // catch before any task is queued.
            final MtopRequestWrapper request = HybridMtopHelper.buildRequest(new JSONObject(param));
            // doJob runs on the network queue; result trims the returned text and passes null
            // through unchanged.
            TaskFactory.forContract(new AsyncContract<String>() {

                @Override
                public void result(String data) {
                    if (callContext != null) {
                        callContext.success(data == null ? null : data.trim());
                    }
                }

                @Override
                public String doJob() throws Exception {
                    return HybridMtopHelper.requestData(request);
                }

                @Override
                public void error(Exception e) {
                    callContext.error(e.getMessage());
                }
            }).execute(ExecutorRegistry.getNetworkQueue());
        } catch (Exception e) {
            callContext.error(e.getMessage());
        }
    }

    public void fetchEarlyData(String params, final WVCallBackContext callContext) {
        // Both branches report success with status "success"; an error is shown only as the string
        // "null" in data. The cache handler gets false here, whereas mtop passes true.
        final HybridResult result = new HybridResult();
        ELCacheHandler.mtopCacheHandler(params, new ELDataHandlerInterface() {
            @Override
            public void onDataWithError(String error) {
                JSONObject jObject = new JSONObject();
                try {
                    jObject.put("data", "null");
                    jObject.put("status", "success");
                } catch (JSONException e) {
                }
                result.setParam(jObject);
                result.success();

                WVResult wvResult = new WVResult();
                wvResult.setData(result.getParam());
                callContext.success(wvResult);
            }

            @Override
            public void onDataWithSuccess(JSONObject data) {
                JSONObject jObject = new JSONObject();
                try {
                    jObject.put("data", data);
                    jObject.put("status", "success");
                } catch (JSONException e) {
                }
                result.setParam(jObject);
                result.success();

                WVResult wvResult = new WVResult();
                wvResult.setData(result.getParam());
                callContext.success(wvResult);
            }
        }, false);
    }

    public void fetchEarlyData2(String params, final WVCallBackContext callContext) {
        // Unlike fetchEarlyData, an error carries status "fail" and the error text, yet it is
        // still sent through the success callback. Because execute receives null for this action,
        // each branch logs its own response, tagged HY_FAILED or HY_SUCCESS.
        final HybridResult result = new HybridResult();
        WebViewEarlyManager.getInstance().getData(params, new ELDataHandlerInterface() {
            @Override
            public void onDataWithError(String error) {
                JSONObject jObject = new JSONObject();
                try {
                    jObject.put("data", "null");
                    jObject.put("status", "fail");
                    jObject.put("error", error);
                } catch (JSONException e) {
                }
                result.setParam(jObject);
                result.success();
                WVResult wvResult = new WVResult();
                wvResult.setData(result.getParam());
                callContext.success(wvResult);
                HybridRealTimeLogger.logResponse(callContext, PAGE_SOURCING_HYBRID_PLUGIN, "fetchEarlyData2", JSON.parse(wvResult.toJsonString()), "HY_FAILED");
            }

            @Override
            public void onDataWithSuccess(JSONObject data) {
                JSONObject jObject = new JSONObject();
                try {
                    jObject.put("data", data);
                    jObject.put("status", "success");
                } catch (JSONException e) {
                }
                result.setParam(jObject);
                result.success();
                WVResult wvResult = new WVResult();
                wvResult.setData(result.getParam());
                callContext.success(wvResult);
                HybridRealTimeLogger.logResponse(callContext, PAGE_SOURCING_HYBRID_PLUGIN, "fetchEarlyData2", JSON.parse(wvResult.toJsonString()), "HY_SUCCESS");
            }
        });
    }

    @Override
    public synchronized HybridResult finishCurrentPage(String paramString) {
        Context context = getContext();
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        return new HybridResult().success();
    }

    /**
     * Same parsing and failure path as convertTimeFormat; the only difference is the localized
     * date output.
     */
    public HybridResult formatDate(final String params) {
        HybridResult result = new HybridResult();

        try {
            JSONObject jsonObject = new JSONObject(params);
            long time = Long.valueOf(jsonObject.optString("time"));
            JSONObject jObject = new JSONObject();
            jObject.put("locale_time", DateUtil.formatDateLocalized(time));
            result.setParam(jObject);
            result.success();
        } catch (NumberFormatException e) {
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * Same parsing and failure path as convertTimeFormat; the output is the localized date and
     * time.
     */
    public HybridResult formatDateTime(final String params) {
        HybridResult result = new HybridResult();

        try {
            JSONObject jsonObject = new JSONObject(params);
            long time = Long.valueOf(jsonObject.optString("time"));
            JSONObject jObject = new JSONObject();
            jObject.put("locale_time", DateUtil.formatDateTimeLocalized(time));
            result.setParam(jObject);
            result.success();
        } catch (NumberFormatException e) {
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * Same parsing and failure path as convertTimeFormat; the output is the localized time only.
     */
    public HybridResult formatTime(final String params) {
        HybridResult result = new HybridResult();

        try {
            JSONObject jsonObject = new JSONObject(params);
            long time = Long.valueOf(jsonObject.optString("time"));
            JSONObject jObject = new JSONObject();
            jObject.put("locale_time", DateUtil.formatTimeLocalized(time));
            result.setParam(jObject);
            result.success();
        } catch (NumberFormatException e) {
        } catch (JSONException e) {
        }

        return result;
    }

    @Override
    public HybridResult generateOceanSignature(String paramsString) {
        return new HybridResult();
    }

    @Override
    public Context getContext() {
        Context context = mContext;
        if (mContext == null) {
            context = null;
        }

        if (callback != null && callback.getContext() != null) {
            context = callback.getContext();
        }
        if (sContext != null) {
            context = sContext;
        }
        if (!(context instanceof Activity)) {
            context = this.mWebView._getContext();
        }
        return context;
    }

    @Override
    public synchronized HybridResult getLocalCountryName(String paramString) {
        HybridResult result = new HybridResult();
        JSONObject obj = new JSONObject();
        try {
            obj.put("countryName", Locale.getDefault().getDisplayCountry());
            obj.put("countryCode", Locale.getDefault().getCountry());
        } catch (JSONException e) {
        }

        result.success();
        result.setParam(obj);
        return result;
    }

    @Override
    public synchronized HybridResult getPlatformInfo(String paramString) {
        HybridResult result = new HybridResult();

        AliPlugin aliPlugin = HybridFacade.getInstance().getAliPlugin();
        if (aliPlugin != null) {
            result.setParam(aliPlugin.getPlatformInfo(paramString));
            result.success();
        }
        ;
        return result;
    }

    @Override
    public synchronized HybridResult getUserInfo(String paramString) {
        HybridResult result = new HybridResult();

        AliPlugin aliPlugin = HybridFacade.getInstance().getAliPlugin();
        if (aliPlugin == null) {
            return result.error();
        }
        result.setParam(aliPlugin.getUserInfo());
        return result.success();
    }

    /**
     * Returns null at once, so execute sends nothing, and the queued job answers the page later.
     * The job keeps the first resource whose definition is non-null, does not contain "265", and
     * has a video_url. For example, with [{definition:"h265_hd"}, {definition:"hd", video_url:u}]
     * it returns u. When none match, the success callback carries {"success":true}, because
     * org.json drops a null value on put.
     */
    public HybridResult getVideoUrlByStrategy(String params, WVCallBackContext context) {
        HybridResult result = new HybridResult();
        TaskFactory.forJob(() -> {
            MtopResponseWrapper mtopResponseWrapper = queryVideoResources(new JSONObject(params).getString("videoId"));
            if (mtopResponseWrapper != null) {
                com.alibaba.fastjson.JSONObject mtopRespJson = JSON.parseObject(mtopResponseWrapper.getDataAsJsonString());
                if (mtopRespJson != null) {
                    JSONArray resources = mtopRespJson.getJSONArray("resources");
                    if (resources != null && !resources.isEmpty()) {
                        for (int i = 0; i < resources.size(); i++) {
                            com.alibaba.fastjson.JSONObject resource = resources.getJSONObject(i);
                            String definition = resource.getString("definition");
                            if (definition == null || definition.contains("265")) {
                                continue;
                            }
                            String videoUrl = resource.getString("video_url");
                            if (videoUrl != null) {
                                return videoUrl;
                            }
                        }
                    }
                }
            }
            return null;
        }).onSuccess(videoUrl -> {
            result.success();
            JSONObject object = new JSONObject();
            try {
                object.put("success", true);
                object.put("videoUrl", videoUrl);
                result.setParam(object);
                context.success(object.toString());
            } catch (JSONException e) {
            }

        }).onError(t -> {
            // A missing videoId or a parse failure inside the job arrives here; a null throwable
            // is reported as "video error".
            context.error(t == null ? "video error" : t.toString());
        }).execute(ExecutorRegistry.getNetworkQueue());
        return null;
    }

    @Override
    public synchronized HybridResult goToNativePage(String paramString) {
        HybridResult result = new HybridResult();
        try {
            JSONObject dataObj = new JSONObject(paramString);
            String PAGE = dataObj.optString("URL");

            if (TextUtils.isEmpty(PAGE)) {
                result.error();
                return result;
            }

            Context context = this.getContext();
            HybridFacade.getInstance().jumpToNativePage(context, PAGE);
            result.success();
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * The JSON is mapped onto WXInsertCalendarPojo, and a mapping failure returns an error. The
     * calendar insert screen opens pre-filled with begin and end time, title, description and busy
     * availability. If startActivity throws, for example when no app handles the intent, the
     * result is an error.
     */
    public HybridResult insertCalendarNotice(final String params) {
        final HybridResult result = new HybridResult();
        Map<String, Boolean> map = new HashMap<>();
        WXInsertCalendarPojo pojo = null;
        try {
            pojo = JsonMapper.json2pojo(params, WXInsertCalendarPojo.class);
        } catch (Exception e) {
            map.put("result", true);
        }
        if (pojo == null) {
            result.error();
            return result;
        }
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, pojo.beginTime)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, pojo.endTime)
                .putExtra(CalendarContract.Events.TITLE, pojo.title)
                .putExtra(CalendarContract.Events.DESCRIPTION, pojo.content)
                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
        try {
            this.getContext().startActivity(intent);
            result.success();
        } catch (Exception e) {
            result.error();
        }
        return result;
    }

    public HybridResult isAutoPlayByStrategy(String params) {
        // Always succeeds and reports whether the strategy enables autoplay.
        HybridResult result = new HybridResult();
        result.success();
        JSONObject object = new JSONObject();
        try {
            object.put("autoPlay", HybridStrategy.isAutoPlayEnabled());
        } catch (JSONException e) {
        }
        result.setParam(object);
        return result;
    }

    @Override
    public HybridResult logOut(String paramString) {
        AliPlugin aliPlugin = HybridFacade.getInstance().getAliPlugin();
        if (aliPlugin != null) {
            aliPlugin.logOut(this.getContext(), paramString);
        }
        return new HybridResult().success();
    }

    @Override
    public synchronized HybridResult mailTo(String paramString) {
        final EmailObject object = EmailObject.restoreFromJson(paramString);
        Context context = getContext();
        if (object != null) {
            // 判断收件人地址合法性
            String[] emails = object.to.split(",");
            if (emails.length > 0) {
                for (String email : emails) {
                    if (!StringUtil.isEmailFormat(email)) {
                        //提示非法邮箱
                        if (context != null) {
                            ToastHelper.show(context, R.string.str_mail_sender_send_non_email_notice, Toast.LENGTH_LONG);
                        }
                        return new HybridResult();
                    }
                }
            }

            String subject = object.subject;
            String body = object.body;
            // An empty cc becomes a null extra rather than an array holding one empty string.
            String[] cc = TextUtils.isEmpty(object.cc) ? null : object.cc.split(",");

            final Intent it = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type narrows the chooser to apps that handle mail.
            it.setType("message/rfc822");

            // 收件人
            it.putExtra(Intent.EXTRA_EMAIL, emails);
            // 抄送人
            it.putExtra(Intent.EXTRA_CC, cc);
            // 邮件标题
            it.putExtra(Intent.EXTRA_SUBJECT, subject);
            // 邮件内容
            it.putExtra(Intent.EXTRA_TEXT, body);
            Intent chooser = Intent.createChooser(it, context.getString(R.string.str_mail_sender_send_choose_title));
            // NEW_TASK is added because getContext may fall back to a non-Activity context.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
            return new HybridResult().success();
        }
        return new HybridResult();
    }

    @Override
    public synchronized HybridResult mapTo(String paramString) {
        HybridResult result = new HybridResult();
        try {
            JSONObject dataObj = new JSONObject(paramString);
            // 参数：{"lld":"纬度,经度"}
            String lld = dataObj.optString("lld");

            if (TextUtils.isEmpty(lld)) {
                result.error();
                return result;
            }

            LBSManager lbsManager = new LBSManager(getContext());
            Uri uri = Uri.parse("http://ditu.google.cn/maps?f=d&source=s_d&saddr=" + lbsManager.getLastKnownLocationString()
                    + "&daddr=" + lld + "&hl=zh");
            Intent it = new Intent(android.content.Intent.ACTION_VIEW, uri);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(it);
            result.success();
        } catch (Exception e) {
        }

        return result;
    }

    public void mtop(String params, WVCallBackContext callContext) {
        // Answers the page itself: success carries the fetched object as data, and an error sends
        // the error callback with no param. The cache handler gets true here, whereas
        // fetchEarlyData passes false.
        final HybridResult result = new HybridResult();
        ELCacheHandler.mtopCacheHandler(params, new ELDataHandlerInterface() {
            @Override
            public void onDataWithError(String error) {
                result.error();

                WVResult wvResult = new WVResult();
                wvResult.setData(result.getParam());
                callContext.error(wvResult);
            }

            @Override
            public void onDataWithSuccess(JSONObject data) {
                result.setParam(data);
                result.success();
                WVResult wvResult = new WVResult();
                wvResult.setData(result.getParam());
                callContext.success(wvResult);
            }
        }, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CHECK_SIGN_IN: {
                if (resultCode != Activity.RESULT_OK) {
                    mCallback = null;
                    return;
                }
                WVResult wvResult = new WVResult();
                wvResult.setData(ALICommonConstants.getInstance().toJsonObject());
                if (this.mCallback != null) {
                    this.mCallback.success(wvResult);
                }
                if (callback != null) {
                    callback.loadWebUrl(jumpUrl);
                }
            }
        }
    }

    @Override
    public HybridResult openAttachment(String param, final WVCallBackContext context) {
        Context dContext = this.getContext();
        if (dContext == null || TextUtils.isEmpty(param)) {
            return null;
        }
        try {
            String gtkPath = new JSONObject(param).getString("url");
            if (!TextUtils.isEmpty(gtkPath)) {
                AttachManagerInterface.getInstance().openAttachment(
                        dContext,
                        gtkPath,
                        (flag, HashMap) -> {
                            if (context != null) {
                                WVResult wvResult = new WVResult();
                                JSONObject obj = new JSONObject(HashMap);
                                wvResult.setData(obj);
                                if (flag) {
                                    context.success(wvResult);
                                } else {
                                    context.error(wvResult);
                                }
                            }
                        });
            }

        } catch (Exception e) {
        }
        return null;
    }

    public HybridResult openEmailVerifyPage() {
        // Returns a result without success() having been called, so execute sends an error
        // callback after opening the page.
        MemberInterface.getInstance().openEmailVerifyPage(this.getContext());
        return new HybridResult();
    }

    @Override
    public HybridResult openPage(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return new HybridResult();
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            String pageName = jsonObject.optString("pageName");
            JSONObject params = jsonObject.optJSONObject("params");
            HashMap<String, String> paramMap = new HashMap<>();
            if (null != params) {
                Iterator<String> it = params.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    paramMap.put(key, params.optString(key));
                }
            }

            AliPlugin aliPlugin = HybridFacade.getInstance().getAliPlugin();
            if (null != aliPlugin) {
                aliPlugin.openPage(getContext(), pageName, paramMap);
            }
        } catch (Exception e) {
        }
        return new HybridResult();
    }

    public HybridResult openPipVideoPlayer(String params) {
        // Routes to the given URL and, one second later, posts the Flutter open event. new
        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one. A missing "url" gives an error result.
        HybridResult result = new HybridResult();

        try {
            JSONObject jsonObject = new JSONObject(params);
            Context context = getContext();

            RouteConfig.getInstance().getRouter().jumpPage(context, jsonObject.getString("url"));
            result.success();

            new Handler().postDelayed(() -> {
                FlutterInterface.getInstance().postFlutterEvent("asc_flutter_pip_video_player_open", null);
            }, 1000);

        } catch (JSONException e) {
            result.error();
        }
        return result;
    }

    @Override
    public HybridResult openUrlInBrowser(String paramsString) {
        HybridResult result = new HybridResult();
        Context dContext = this.getContext();
        if (dContext == null || TextUtils.isEmpty(paramsString)) {
            result.error();
            return result;
        }

        try {
            String stringUrl = new JSONObject(paramsString).getString("url");
            if (!TextUtils.isEmpty(stringUrl)) {
                Uri uri = Uri.parse(stringUrl);
                dContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                result.success();
            } else {
                result.error();
            }
        } catch (Exception e) {
            result.error();
        }
        return result;
    }

    @Override
    public HybridResult paySuccessBack(String paramsString) {
        return new HybridResult();
    }

    @Override
    public HybridResult paySuccessOrderList(String paramsString) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_GOTO_ORDER_LIST, "yes");

        Context context = this.getContext();
        String target = "enalibaba://sc-home?frag=" + context.getString(R.string.tabbar_myalibaba);
        ActivityRouter.getInstance()
                .jumpPage(context, target, intent);
        return new HybridResult();
    }

    @Override
    public HybridResult postNotification(String paramString) {
        Context context = this.getContext();
        if (context != null) {
            try {
                JSONObject obj = new JSONObject(paramString);
                String notificationName = obj.getString("NotificationName");
                String info = obj.getString("info");

                Intent intent = new Intent(context.getPackageName() + ".action.hybrid." + notificationName);
                intent.putExtra("extra_info", info);
                LocalBroadcastManager.getInstance(this.getContext())
                        .sendBroadcast(intent);
                return new HybridResult().success();
            } catch (JSONException e) {
            }
        }
        return new HybridResult();
    }

    @Override
    public HybridResult previousRefresh(String jsonString, WVCallBackContext context) {
        Context dContext = this.getContext();
        if (dContext == null || TextUtils.isEmpty(jsonString)) {
            return null;
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            //上一页标记需要刷新
            if (dContext instanceof Activity) {
                ((Activity) dContext).setResult(Activity.RESULT_OK);
            }
            return new HybridResult().success();
        } catch (Exception e) {
        }
        return new HybridResult().error();
    }

    public void saveFile(final String jsonString, final WVCallBackContext callContext) {
        // Needs a ParentBaseActivity for the permission check and task scope; with any other
        // context the page is never answered. A denied permission likewise leaves the callback
        // unanswered, because onNotAskAgain and onFailed do nothing.
        Context context = this.getContext();
        ParentBaseActivity baseActivity = null;
        if (context instanceof ParentBaseActivity) {
            baseActivity = (ParentBaseActivity) context;
        }

        if (baseActivity == null) {
            return;
        }
        final ParentBaseActivity activity = baseActivity;

        // 先校验权限
        OnPermissionResultListener listener = new OnPermissionResultListener() {
            @Override
            public void onSucceed(String[] permissions) {
                try {
                    JSONObject jObject = new JSONObject(jsonString);
                    String fileData = jObject.optString("data");
                    String type = jObject.getString("type");
                    String name = jObject.getString("name");

                    String saveFilePath;
                    File baseDirectory;
                    // From API 26 the file goes to the app-specific downloads directory; earlier
                    // versions use the external storage root.
                    if (Build.VERSION.SDK_INT >= 26) {
                        File downloadDirectory = SourcingBase.getInstance().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                        baseDirectory = downloadDirectory;
                        saveFilePath = downloadDirectory + File.separator + name + "." + type;
                    } else {
                        baseDirectory = Environment.getExternalStorageDirectory();
                        saveFilePath = baseDirectory + File.separator + name + "." + type;
                    }
                    // Rejects names that resolve outside the base directory, such as ones
                    // containing "../", before anything is written.
                    if (!isInsideDirectory(baseDirectory, new File(saveFilePath))) {
                        throw new IOException("invalid file name");
                    }

                    TaskFactory.forFragmentActivityJob(activity, () -> {
                        //保存的目标文件
                        File file = new File(saveFilePath);
                        file.createNewFile();
                        // The "data" field is decoded as DEFAULT Base64; malformed input throws
                        // inside the task and reaches onError.
                        byte[] img = Base64.decode(fileData, 0);
                        FileOutputStream outputStream = new FileOutputStream(file);
                        try {
                            outputStream.write(img);
                            outputStream.flush();
                        } finally {
                            outputStream.close();
                        }
                        return true;
                    }).onSuccess(b -> {
                        callContext.success(saveFilePath);
                    }).onError(t -> {
                        if (t == null) {
                            callContext.error("save error");
                        } else {
                            callContext.error(t.toString());
                        }
                    }).execute(ExecutorRegistry.getDatabaseQueue());
                } catch (Exception e) {
                    callContext.error(e.toString());
                }
            }

            @Override
            public void onNotAskAgain(String[] permissions) {

            }

            @Override
            public void onFailed(String[] permissions) {

            }
        };
        List<String> permissions = MediaPermissionUtil.buildMediaPermissionList(context, false, true);
        activity.checkPermission(listener, permissions.toArray(new String[permissions.size()]));
    }

    /**
     * Compares canonical paths, and adds a trailing separator so that a sibling prefix does not
     * count. For example, "/a/bc/f" is not inside "/a/b", because "/a/bc/f" does not start with
     * "/a/b/".
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = new File(String.valueOf(directory)).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    @Override
    public synchronized HybridResult setNavigationBar(String paramString) {
        HybridResult result = new HybridResult();
        if (callback != null) {
            if (callback.setTitleBar(paramString)) {
                result.success();
            }
        }
        return result;
    }

    @Override
    public HybridResult setNavigationTitle(String param) {
        try {
            JSONObject jsonObject = new JSONObject(param);
            String title = jsonObject.optString("title");
            callback.setTitle(title);
        } catch (Exception e) {
        }
        return new HybridResult().success();
    }

    @Override
    public HybridResult setPullRefreshEnabled(String jsonString) {
        HybridResult result = new HybridResult();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.has("enabled")) {
                if (callback != null) {
                    callback.onSetPullRefreshEnabled(jsonObject.getBoolean("enabled"));
                }
                result.success();
            }
        } catch (Exception e) {

        }
        return result;
    }

    @Override
    public synchronized HybridResult setShareButtonOnTitleBar(String paramString) {
        HybridResult result = new HybridResult();
        if (TextUtils.isEmpty(paramString)) {
            return result;
        }
        if (callback != null) {
            if (callback.setShareButtonOnTitleBar(paramString)) {
                return result.success();
            }
        }
        return result;
    }

    @Override
    public synchronized HybridResult setTabbarInfo(String paramString) {
        HybridResult result = new HybridResult();
        if (callback != null) {
            if (callback.setTabbarInfo(paramString)) {
                result.success();
            }
        }
        return result;
    }

    @Override
    public synchronized HybridResult shareWithOneStepComponent(String paramString) {
        HybridResult result = new HybridResult();
        AliPlugin aliPlugin = HybridFacade.getInstance().getAliPlugin();
        final SNSShareContent shareContent = SNSShareContent.restoreFromJson(paramString);
        Context context = this.getContext();
        if (context instanceof Activity && aliPlugin != null && aliPlugin.doOneStepShare((Activity) context, shareContent)) {
            result.success();
        }
        return result;
    }

    @Override
    public synchronized HybridResult shareWithPlatform(String paramString) {
        HybridResult result = new HybridResult();
        AliPlugin aliPlugin = HybridFacade.getInstance().getAliPlugin();
        final ShareContent shareContent = ShareContent.restoreFromJson(paramString);
        Context context = this.getContext();
        if (context instanceof Activity && aliPlugin != null && aliPlugin.doShare((Activity) context, shareContent)) {
            result.success();
        }
        return result;
    }

    @Override
    public HybridResult showCustomAlertDialog(final String jsonStr) {
        String title = null;
        String message = null;
        String okbutton = null;
        try {
            JSONObject object = new JSONObject(jsonStr);
            title = object.optString("title");
            message = object.optString("message");
            okbutton = object.optString("okbutton");
        } catch (JSONException e) {
            return new HybridResult();
        }
        ConfirmDialog confirmDialog = new ConfirmDialog(this.getContext());
        confirmDialog.setTitleText(title);
        confirmDialog.setMessageText(message);
        confirmDialog.setConfirmText(okbutton);
        confirmDialog.setCancelText(null);
        confirmDialog.setOnConfirmClickListener(which -> {
        });
        confirmDialog.setOnCancelListener(dialog -> {
        });
        confirmDialog.show();
        return new HybridResult();
    }

    @Override
    public void showDialogLoading() {
        Context context = this.getContext();
        if (context instanceof ParentSecondaryActivity) {
            ((ParentSecondaryActivity) context).showDialogLoading();
        }
    }

    @Override
    public synchronized HybridResult wdmEventClick(String paramString) {
        HybridResult result = new HybridResult();
        try {
            JSONObject object = new JSONObject(paramString);
            String controlName = object.optString("controlName");
            String currentUrl = object.optString("currentUrl");
            TrackMap map = new TrackMap(wdmClickMap);
            map.clear();
            if (object.has("otherParm")) {
                JSONObject otherParm = object.getJSONObject("otherParm");
                for (Iterator iterator = otherParm.keys(); iterator.hasNext(); ) {
                    String key = iterator.next().toString();
                    map.put(key, otherParm.optString(key));
                }
            }
            BusinessTrackInterface.getInstance().trackEvent(currentUrl, controlName, map);
            result.success();
        } catch (JSONException e) {
        }
        wdmClickMap.clear();
        return result;
    }

    @Override
    public synchronized HybridResult wdmEventExposure(String paramString) {
        HybridResult result = new HybridResult();
        try {
            JSONObject object = new JSONObject(paramString);
            String pageName = object.getString("pageName");
            TrackMap map = new TrackMap(wdmExposureMap);
            map.clear();
            if (object.has("otherParm")) {
                JSONObject otherParm = object.getJSONObject("otherParm");
                for (Iterator iterator = otherParm.keys(); iterator.hasNext(); ) {
                    String key = iterator.next().toString();
                    map.put(key, otherParm.optString(key));
                }
            }
            BusinessTrackInterface.getInstance().trackEvent(pageName, "Product_Expose", map);
            result.success();
        } catch (JSONException e) {
        }
        wdmExposureMap.clear();
        return result;
    }

    @Override
    public synchronized HybridResult wdmPagerEnter(String paramString) {
        if (callback == null) {
            return new HybridResult();
        }
        HybridResult result = new HybridResult();
        try {
            if (TextUtils.isEmpty(paramString)) {
                // This early return skips the map clear below; the map has not been touched at
                // this point.
                return result;
            }
            JSONObject jsonObject = new JSONObject(paramString);
            if (jsonObject != null) {
                String jumpUrl1 = jsonObject.optString("jumpUrl");
                callback.restorePageTracker(jumpUrl1);
                TrackMap map = new TrackMap(wdmPageEnterMap);
                map.clear();
                JSONObject otherParm = jsonObject.optJSONObject("otherParm");
                if (otherParm != null) {
                    for (Iterator iterator = otherParm.keys(); iterator.hasNext(); ) {
                        String key = iterator.next().toString();
                        String keys = otherParm.optString(key);
                        map.put(key, keys);
                    }
                }
                BusinessTrackInterface.getInstance().onPageEnter(this.getContext(), callback.getPageInfo(), map);
                result.success();
            }
        } catch (JSONException e) {

        }
        wdmPageEnterMap.clear();
        return result;
    }

    @Override
    public synchronized HybridResult wdmPagerLeave(String paramString) {
        BusinessTrackInterface.getInstance().onPageLeave(this.getContext());
        return new HybridResult().success();
    }

    @Override
    public HybridResult wdmYunTuTrack(String paramString) {
        HybridResult result = new HybridResult();
        try {
            Map<String, String> paramsMap = JsonMapper.json2HashMap(paramString, String.class, String.class);
            BusinessTrackInterface.getInstance().trackCustomEvent("H5_MOBILE_RT", new TrackMap(paramsMap));
        } catch (IOException e) {
        }
        result.success();
        return result;
    }
}
