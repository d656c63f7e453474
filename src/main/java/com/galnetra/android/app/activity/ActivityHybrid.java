/*
 * Opens a hybrid web page from a "goToWebView" route and, when the route asks for it, covers the
 * page with a loading view until the customer-service chat page shows content. initParams reads
 * push and notification-toolbar extras for tracking, then builds the HybridRequest from the
 * route's url query parameter and applies a prefetched cache URL and the customTitle, disableMenu
 * and showLoading options. initBodyControl starts a main-thread poll every 150 ms that attaches
 * the loading view to the current fragment's web view and runs a JavaScript probe on it. The
 * overlay is removed after two consecutive non-empty probes, when the page leaves the target URL,
 * after 30 seconds, or in onDestroy.
 */
package com.galnetra.android.app.activity;

import android.alibaba.support.hybird.CommonHybridActivity;
import android.alibaba.support.hybird.FragmentHybridCommon;
import android.alibaba.support.hybird.plugin.IHybridFragment;
import android.alibaba.support.hybird.view.HybridWebView;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.content.Intent;
import android.net.Uri;
import android.nirvana.core.bus.route.annotation.RouteScheme;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galnetra.android.app.R;
import com.alibaba.android.intl.hybrid.early.WebViewEarlyManager;
import com.alibaba.android.intl.hybrid.models.HybridRequest;
import com.alibaba.intl.android.msgbox.base.MsgBoxInterface;

import unnamed.RouteInterceptor;

@RouteScheme(
        before = RouteInterceptor.class,
        scheme_host = {
                "goToWebView"
        }
)
public class ActivityHybrid extends CommonHybridActivity {

    // Request code that makes onActivityResult finish this activity when a result comes back for
    // it.
    private static final int CODE_FINISH = -10086;
    // Upper bound on how long the overlay stays, measured from mCustomerServiceLoadingStartedAt;
    // at one poll every 150 ms this allows about 200 polls.
    private static final long CUSTOMER_SERVICE_LOADING_TIMEOUT_MS = 30000L;
    private static final long CUSTOMER_SERVICE_CONTENT_POLL_INTERVAL_MS = 150L;
    // A page counts as loaded only after this many consecutive probes return true, so one
    // transient frame with content does not hide the overlay; any false result resets the streak
    // to zero.
    private static final int CUSTOMER_SERVICE_REQUIRED_NON_EMPTY_CHECKS = 2;
    // The script returns false when there is no body, and true when the body has non-blank text or
    // holds at least one input, frame or media element with a non-zero box that display,
    // visibility or zero opacity does not hide.
    private static final String CUSTOMER_SERVICE_PAGE_NON_EMPTY_JS =
            "(function(){"
                    + "var b=document.body;"
                    + "if(!b)return false;"
                    + "var t=(b.innerText||'').trim();"
                    + "if(t.length>0)return true;"
                    + "var n=b.querySelectorAll('input,textarea,button,[contenteditable=\"true\"],"
                    + "iframe,img,video,canvas,svg');"
                    + "for(var i=0;i<n.length;i++){"
                    + "var e=n[i],r=e.getBoundingClientRect(),s=window.getComputedStyle(e);"
                    + "if(r.width>0&&r.height>0&&s.display!=='none'&&s.visibility!=='hidden'"
                    + "&&s.opacity!=='0')return true;"
                    + "}"
                    + "return false;"
                    + "})()";

    // Bound to the main looper, so the poll and the view changes it makes run on the UI thread.
    private final Handler mCustomerServiceLoadingHandler = new Handler(Looper.getMainLooper());
    // Kept as one Runnable instance so removeCallbacks in stopCustomerServiceLoading cancels
    // exactly the poll that was posted.
    private final Runnable mCustomerServiceLoadingPoll = this::pollCustomerServiceLoadingState;

    private String mCustomTitle = null;
    private boolean mDisableMenu = false;
    // Set in initParams only for showLoading routes to a customer-service URL and cleared by
    // stopCustomerServiceLoading; once it is false, later stop calls only cancel the poll.
    private boolean mShowCustomerServiceLoading = false;
    // Stops a second evaluateJavascript from being queued while one is pending, because polls
    // arrive every 150 ms and a probe may take longer.
    private boolean mCustomerServiceContentCheckInFlight = false;
    private int mCustomerServiceNonEmptyCount = 0;
    // Wall-clock start time in milliseconds, set in initBodyControl.
    private long mCustomerServiceLoadingStartedAt = 0;
    // Web view the overlay is attached to; a different web view seen on a later poll triggers
    // re-attachment.
    private HybridWebView mCustomerServiceLoadingWebView;
    // Becomes true once the tracked web view has been seen on the target URL, so that navigating
    // away afterwards ends the overlay.
    private boolean mCustomerServiceTargetObserved;
    private View mCustomerServiceLoadingView;

    // Runs the probe asynchronously and updates the consecutive-success counter in its callback.
    // Example: results true then true stop the overlay on the second callback, while true, false,
    // true leaves the count at 1.
    private void checkCustomerServiceContent(final HybridWebView webView) {
        if (mCustomerServiceContentCheckInFlight) {
            return;
        }
        if (!isCustomerServiceUrl(webView.getUrl())) {
            mCustomerServiceNonEmptyCount = 0;
            return;
        }
        mCustomerServiceContentCheckInFlight = true;
        webView.evaluateJavascript(CUSTOMER_SERVICE_PAGE_NON_EMPTY_JS, result -> {
            // The callback can arrive after the overlay was stopped, after it moved to another web
            // view, or while the activity is ending; in those cases the result is ignored.
            if (!mShowCustomerServiceLoading || webView != mCustomerServiceLoadingWebView
                    || isFinishing() || isDestroyed()) {
                return;
            }

            mCustomerServiceContentCheckInFlight = false;
            // The URL is checked again because the page may have navigated while the script ran.
            if (!isCustomerServiceUrl(webView.getUrl())) {
                mCustomerServiceNonEmptyCount = 0;
                if (mCustomerServiceTargetObserved) {
                    stopCustomerServiceLoading();
                }
                return;
            }

            // evaluateJavascript delivers a JSON-encoded value, so the boolean may arrive bare or
            // as a quoted string; both forms count as content.
            boolean hasContent = "true".equalsIgnoreCase(result)
                    || "\"true\"".equalsIgnoreCase(result);
            mCustomerServiceNonEmptyCount = hasContent ? mCustomerServiceNonEmptyCount + 1 : 0;
            if (mCustomerServiceNonEmptyCount >= CUSTOMER_SERVICE_REQUIRED_NON_EMPTY_CHECKS) {
                stopCustomerServiceLoading();
            }
        });
    }

    // True only for an https URL whose host matches one of four fixed hosts, ignoring case, and
    // whose path is exactly /alibot/open-v2; query and fragment are not checked, a trailing slash
    // fails, and null or empty input gives false.
    private boolean isCustomerServiceUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        boolean accioHost = "www.accio-ai.com".equalsIgnoreCase(host)
                || "pre-www.accio-ai.com".equalsIgnoreCase(host)
                || "www.galnetra.com".equalsIgnoreCase(host)
                || "pre-www.galnetra.com".equalsIgnoreCase(host);
        return "https".equalsIgnoreCase(uri.getScheme())
                && accioHost
                && "/alibot/open-v2".equals(uri.getPath());
    }

    // One poll step: it tears down when loading is off or the activity is ending, attaches the
    // overlay when the current fragment exposes a new web view, checks the URL, enforces the
    // timeout and then reschedules itself.
    private void pollCustomerServiceLoadingState() {
        if (!mShowCustomerServiceLoading || isFinishing() || isDestroyed()) {
            stopCustomerServiceLoading();
            return;
        }

        // Only a FragmentHybridCommon fragment can supply the web view and loading view; with any
        // other fragment the poll keeps running until the timeout.
        IHybridFragment fragment = mCurrentFragmentInterface;
        if (fragment instanceof FragmentHybridCommon) {
            FragmentHybridCommon hybridFragment = (FragmentHybridCommon) fragment;
            HybridWebView webView = hybridFragment.getWebView();
            if (webView != null) {
                if (mCustomerServiceLoadingWebView != webView) {
                    // The fragment's root view is used as a FrameLayout so the overlay can sit
                    // over the web view at full size; if the root does not exist yet, attachment
                    // is retried on the next poll.
                    FrameLayout container = (FrameLayout) hybridFragment.getView();
                    if (container != null) {
                        // Drops any overlay left on a previous web view before tracking the new
                        // one.
                        removeCustomerServiceLoadingView();
                        mCustomerServiceLoadingWebView = webView;
                        mCustomerServiceTargetObserved = false;
                        View loadingView = hybridFragment.createLoadingView(webView);
                        TextView loadingMessage = loadingView.findViewById(R.id.id_message_dialog_loading);
                        if (loadingMessage != null) {
                            loadingMessage.setText(R.string.customer_service_loading);
                        }
                        // The loading view must be detached from any existing parent first,
                        // because addView throws for a view that already has one.
                        if (loadingView.getParent() instanceof ViewGroup) {
                            ((ViewGroup) loadingView.getParent()).removeView(loadingView);
                        }
                        container.addView(loadingView, new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                        // Puts the overlay above the web view in the container's drawing order.
                        loadingView.bringToFront();
                        loadingView.setVisibility(View.VISIBLE);
                        mCustomerServiceLoadingView = loadingView;
                        // Counters are reset so probe results from an earlier web view do not
                        // count toward this one.
                        mCustomerServiceContentCheckInFlight = false;
                        mCustomerServiceNonEmptyCount = 0;
                    }
                }
                if (mCustomerServiceLoadingWebView == webView) {
                    String currentUrl = webView.getUrl();
                    // On the target URL the probe runs. Elsewhere, a blank URL or about:blank
                    // before the target was seen still counts as loading, but any other URL, or
                    // any URL after the target was seen, ends the overlay.
                    if (isCustomerServiceUrl(currentUrl)) {
                        mCustomerServiceTargetObserved = true;
                        checkCustomerServiceContent(webView);
                    } else if (mCustomerServiceTargetObserved
                            || !TextUtils.isEmpty(currentUrl)
                            && !"about:blank".equalsIgnoreCase(currentUrl)) {
                        stopCustomerServiceLoading();
                        return;
                    }
                }
            }
        }

        // The timeout counts from initBodyControl, not from when the overlay was attached.
        if (System.currentTimeMillis() - mCustomerServiceLoadingStartedAt
                >= CUSTOMER_SERVICE_LOADING_TIMEOUT_MS) {
            stopCustomerServiceLoading();
            return;
        }

        mCustomerServiceLoadingHandler.postDelayed(mCustomerServiceLoadingPoll,
                CUSTOMER_SERVICE_CONTENT_POLL_INTERVAL_MS);
    }

    // Hides and detaches the overlay; does nothing when none is attached.
    private void removeCustomerServiceLoadingView() {
        if (mCustomerServiceLoadingView == null) {
            return;
        }
        mCustomerServiceLoadingView.setVisibility(View.GONE);
        if (mCustomerServiceLoadingView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mCustomerServiceLoadingView.getParent())
                    .removeView(mCustomerServiceLoadingView);
        }
        mCustomerServiceLoadingView = null;
    }

    private void stopCustomerServiceLoading() {
        // Callbacks are removed before the flag check so a pending poll is cancelled even when
        // loading is already off.
        mCustomerServiceLoadingHandler.removeCallbacks(mCustomerServiceLoadingPoll);
        if (!mShowCustomerServiceLoading) {
            return;
        }
        mShowCustomerServiceLoading = false;
        mCustomerServiceContentCheckInFlight = false;
        mCustomerServiceNonEmptyCount = 0;
        mCustomerServiceTargetObserved = false;
        removeCustomerServiceLoadingView();
        mCustomerServiceLoadingWebView = null;
    }

    // Reads mShowCustomerServiceLoading, which initParams sets; when it is false nothing is
    // scheduled. The start time is taken before the superclass builds the body, and the first poll
    // is posted to a later main-loop turn, after super.initBodyControl returns.
    @Override
    public void initBodyControl() {
        if (mShowCustomerServiceLoading) {
            mCustomerServiceLoadingStartedAt = System.currentTimeMillis();
        }
        super.initBodyControl();
        if (mShowCustomerServiceLoading) {
            mCustomerServiceLoadingHandler.post(mCustomerServiceLoadingPoll);
        }
    }

    // Reads extras for push and toolbar tracking, then, for goToWebView URIs without a prebuilt
    // _extra_hybrid_request, builds mHybridRequest from the url query parameter. Any exception
    // thrown during this parsing is caught and dropped.
    @Override
    public void initParams() {
        super.initParams();
        Intent intent = getIntent();
        try {

            if (intent == null) {
                finish();
                return;
            }

            // push发起的路由，增加push点击统计
            if (intent.hasExtra("msgId")) {
                String msgId = intent.getStringExtra("msgId");
                String msgType = intent.getStringExtra("msgType");
                String tag = intent.getStringExtra("tag");
                boolean hasRead = intent.getBooleanExtra("readStatus", false);

                MonitorTrackInterface.getInstance().sendCustomEvent("pushOpen",
                        new TrackMap("type", msgType).addMap("tag", tag));

                // Push messages already marked read are not reported again.
                if (!hasRead) {
                    MsgBoxInterface.getInstance().readPushMessage(msgId, msgType);
                }
            }

            // 来自于提醒层工具栏的点击
            if (intent.hasExtra("_notification_widget_from_page")) {
                boolean isFromPageExtra = intent.getBooleanExtra("_notification_widget_from_page", false);
                if (isFromPageExtra) {
                    if (intent.hasExtra("_extra_url")) {
                        String url = intent.getStringExtra("_extra_url");

                        BusinessTrackInterface.getInstance().onClickEvent("Notif_Toolbar_Promotion_Click",
                                null,
                                new TrackMap("actionUrl", url));

                    } else if (intent.hasExtra("_extra_hybrid_request")) {
                        // The same click event is tracked whether the toolbar passed a plain URL
                        // or a whole HybridRequest; a null request is skipped.
                        HybridRequest extraHybridRequest = (HybridRequest) intent.getSerializableExtra("_extra_hybrid_request");
                        if (null != extraHybridRequest) {

                            BusinessTrackInterface.getInstance().onClickEvent("Notif_Toolbar_Promotion_Click",
                                    null,
                                    new TrackMap("actionUrl", extraHybridRequest.mUrl));
                        }
                    }

                }
            }

            //如果是通过schemea启动
            final Uri data = intent.getData();
            if (data != null && ("goToWebView".equalsIgnoreCase(data.getHost()))) {
                // An explicit HybridRequest extra takes precedence over the URI's url parameter.
                if (!intent.hasExtra("_extra_hybrid_request")) {
                    String originUrl = data.getQueryParameter("url");
                    if (!TextUtils.isEmpty(originUrl)) {
                        //预加载拦截处理
                        mHybridRequest = new HybridRequest(originUrl);
                        // A non-empty cache URL from the early-prefetch manager replaces the
                        // requested URL, while the customer-service check below still uses the
                        // original URL.
                        String cacheUrl = WebViewEarlyManager.getInstance().handleEarlyPrefetch(mHybridRequest.mUrl, "ActivityHybrid.gotoWebView");
                        if (!TextUtils.isEmpty(cacheUrl)) {
                            mHybridRequest.mUrl = cacheUrl;
                        }
                        // A non-empty customTitle also makes setActivityNavTitle ignore later
                        // titles from the web page.
                        mCustomTitle = data.getQueryParameter("customTitle");
                        mHybridRequest.mTitle = mCustomTitle;
                        mDisableMenu = data.getBooleanQueryParameter("disableMenu", false);
                        // The overlay is enabled only when showLoading is true and the original
                        // URL passes isCustomerServiceUrl.
                        mShowCustomerServiceLoading = data.getBooleanQueryParameter("showLoading", false)
                                && isCustomerServiceUrl(originUrl);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CODE_FINISH) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown when the route passed disableMenu=true.
        if (mDisableMenu) {
            return false;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy so no later poll or probe callback acts on the overlay after
        // teardown.
        stopCustomerServiceLoading();
        super.onDestroy();
    }

    @Override
    public void setActivityNavTitle(String mTitle) {
        //如果是自定义标题，不接受webview的title
        if (!TextUtils.isEmpty(mCustomTitle)) {
            return;
        }
        super.setActivityNavTitle(mTitle);
    }

}
