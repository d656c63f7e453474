/*
 * Shows a web page inside a fragment. It reads a serialized request from its arguments (or the
 * activity's extras), builds a hybrid view around a web view, picks the web engine, tunes settings
 * and loads the URL as a GET, a plain POST or a header-carrying POST. Back clicks walk the web
 * history and keep a title stack in step with the titles the page reports. When auth detection is
 * on, navigations to login URLs go either to a cookie refresh (user already logged in) or to the
 * native sign-in screen. Member listeners for that flow are registered on demand and removed when
 * the cookie write finishes and on destroy. The global JS bridge is switched on or off by URL
 * trust on every load, resume and back step, while mIsHasBeenLoadUrl keeps pre-render and
 * x-page-unit modes from loading the page twice.
 */
package android.alibaba.support.hybird;

import android.alibaba.member.authlife.LoginCancelListener;
import android.alibaba.member.authlife.LoginPageOpenListener;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.fragment.ParentBaseFragment;
import android.alibaba.support.hybird.model.HybridTabInfo;
import android.alibaba.support.hybird.model.HybridTitleBar;
import android.alibaba.support.hybird.model.HybridTitleBarButtonInfo;
import android.alibaba.support.hybird.plugin.AliCommHybridPlugin;
import android.alibaba.support.hybird.plugin.IHybridFragment;
import android.alibaba.support.hybird.plugin.PostH5UtilOkHttp;
import android.alibaba.support.hybird.prerender.PreRenderWebView;
import android.alibaba.support.hybird.service.FreeLoginService;
import android.alibaba.support.hybird.view.HybridErrorView;
import android.alibaba.support.hybird.view.HybridView;
import android.alibaba.support.hybird.view.HybridWebView;
import android.alibaba.support.hybird.view.WebViewType;
import android.alibaba.support.hybird.xpage.IWebViewPageLoadListener;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.taobao.windvane.extra.uc.WVUCWebView;
import android.taobao.windvane.jsbridge.WVJsBridge;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.galnetra.android.app.R;
import com.alibaba.android.intl.hybrid.callback.FreeLoginCallback;
import com.alibaba.android.intl.hybrid.early.WebViewEarlyManager;
import com.alibaba.android.intl.hybrid.interfaces.IHybridActivityBase;
import com.alibaba.android.intl.hybrid.models.FreeLoginCookieInfo;
import com.alibaba.android.intl.hybrid.models.HybridRequest;
import com.alibaba.android.intl.hybrid.models.IHybridWebSettings;
import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.util.TypeUtils;
import com.uc.webview.export.WebBackForwardList;
import com.uc.webview.export.WebChromeClient;
import com.uc.webview.export.WebHistoryItem;
import com.uc.webview.export.WebView;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import unnamed.AccountListener;
import unnamed.DomainWhiteListManager;
import unnamed.H5DomainControl;
import unnamed.H5DowngradeConfig;
import unnamed.HybridWebChromeClient;
import unnamed.Logger5;
import unnamed.RequestParamsBuilder;
import unnamed.ToastHelper;
import unnamed.UrlParamRemover;
import unnamed.ViewLoadStateHelper;
import unnamed.CacheStatistics;
import unnamed.WebUrlUtils;
import unnamed.NetworkLibSwitch;

/**
 * One instance acts as the view's URL filter and view factory, the web client's load listener and
 * login interceptor, and the hybrid fragment contract, so every callback from those parts lands
 * here.
 */
public class FragmentHybridCommon extends ParentBaseFragment implements HybridView.UrlFilter, HybridView.ViewFactory, HybridWebViewClient.OnWebViewLoadListener, IHybridFragment, HybridWebViewClient.WebViewRequestLoginInterceptor {
	private static final String TAG = "FragmentHybridCommon";
	/**
	 * Turns a callback name into a javascript: URL; for example "onShare" becomes
	 * "javascript:onShare()". fireGlobalEventCallback uses it for title-bar buttons.
	 */
	private static final String JS_CALLBACk = "javascript:%s()";
	/**
	 * Passed to startSignInForResult; onActivityResult does not check it and forwards every result
	 * to the web view and file chooser.
	 */
	private static final int REQUEST_SIGN_IN = 1024;//登录请求的requestcode
	/**
	 * Set by loadUrl: false when the request carries an auth URL or disables auto auth, true
	 * otherwise. Both login-interception paths check it first.
	 */
	private boolean shouldDetectAuthCondition = false;
	/**
	 * A title is pushed each time the page reports a non-empty title, and one is popped on every
	 * back click, so the top follows the page being returned to.
	 */
	public Stack<String> mTitleStack;
	private ViewGroup mHybridViewContainer = null;
	/**
	 * Read from the arguments; when true, loadWebUrl first passes the URL through the
	 * early-prefetch manager and stores the result back into the request.
	 */
	private boolean mTriggerEarly = false;
	private IHybridActivityBase mHybridActivityInterface;
	protected boolean isAutoLogin = false;
	protected boolean isHideProgress = false;
	protected boolean isDisplaySwipe = false;
	protected boolean isSwipeEnabled = false;
	/**
	 * When false, onResume and onPause leave the web view's resume and pause to performAppear and
	 * performDisappear.
	 */
	private boolean isDefaultAppearEnabled = true;
	private boolean isDefaultDisappearEnabled = true;

	/**
	 * Guards against a second first load. It is set when the view is a pre-render web view, by
	 * doPreRender, or by the first resume of an x-page unit.
	 */
	private boolean mIsHasBeenLoadUrl = false;
	/**
	 * True from doPreRender until the next onResume clears it.
	 */
	private boolean mIsPreRender ;
	/**
	 * True while this page has started a sign-in. The cancel listener uses it to decide whether to
	 * close the activity, and the page-open listener uses it to reset the refresh flag.
	 */
	private boolean isRequestedPageLogin = false;
	/**
	 * Created lazily by the first registerAuthLifecycleListener call and reused for every later
	 * registration and unregistration.
	 */
	private RequestLoginCancelListener mRequestLoginCancelListener = null;

	/**
	 * Last URL given to loadWebUrl, stored even when empty. canCurrentH5PageGoBack compares
	 * history entries against it.
	 */
	private String mOriginalTargetWebUrl = null;
	/**
	 * Return URL of the latest cookie refresh; a history entry starting with it also stops back
	 * navigation inside the page.
	 */
	private String mFreeLoginTargetWebUrl = null;
	/**
	 * Last progress reported by the chrome client; onDestroy reports a partial load when it lies
	 * strictly between 0 and 100.
	 */
	private int mCurrentPageLoadingProgress = 0;
	/**
	 * Appended to the user agent as is, with no separator, in onCreateView.
	 */
	protected String uaInfo;//扩充的ua信息
	/**
	 * NORMAL by default. X_PAGE_UNIT delays the first load until onResume and makes onPause report
	 * a page disappear; it must be set before onCreateView to take effect at construction.
	 */
	private WebViewType mWebViewType = WebViewType.NORMAL;
	protected HybridRequest mHybridRequest;
	protected PageTrackInfo mPageTrackInfo;
	protected String mFromAction;
	protected String mXPageUnitKey;
	protected String mPageBackgroundColor;
	protected HybridWebView webView;
	/**
	 * Kept so that a repeated doPreRender can detach the earlier observer before attaching a new
	 * one.
	 */
	private Observer<Map<String, String>> mWebViewMetaDataLiveDataObserver = null;
	protected HybridView hybridView;
	protected ProgressBar mProgressBar;
	/**
	 * Both views are built once, under the fragment's lock, by the factory methods below and then
	 * reused.
	 */
	private View loadingView;
	private View errorView;
	private WebViewFileChooserDelegate mWebViewFileChooserDelegate;//uc文件选择
	private boolean hasProgressBarHaveDrawable = false;// progressBar是否设置过背景

	/**
	 * With the success flag below, this allows at most one cookie refresh at a time and none after
	 * one has succeeded; the callbacks clear it on finish, success and failure.
	 */
	private boolean mIsFreeLoginRequesting;
	private boolean mIsFreeLoginRequestSuccess;//是否已经请求成功

	/**
	 * The same object serves as account listener and login-page-open listener, so register and
	 * unregister pass one instance to both lists.
	 */
	private InnerAuthListener mAuthLifecycleListener = new InnerAuthListener();

	/**
	 * Reacts to member events while a sign-in started by this page is pending.
	 */
	public class InnerAuthListener extends AccountListener implements LoginPageOpenListener {
		/**
		 * Fragment中LogTag
		 */
		public static final String logTag = "FragmentHybridCommon.InnerAuthListenr";

		@Override
		public void onAccountLogin(final String authLoginId, final String authToken, final boolean isAutoLogin) {
			// Only automatic logins trigger the cookie refresh. The parameter hides the fragment
			// field of the same name, so the inner check repeats the same value.
			if(isAutoLogin) {
				Logger5.debug(logTag, "start autoLoginForWebview when fragmentHybridCommon Auto Login");
				if (mHybridRequest != null) {
					// The return URL comes from the original request URL, not from whatever page
					// is showing now.
					freeLoginService(FreeLoginService.resolveReturnUrl(mHybridRequest.mUrl));
				}
				if (isAutoLogin) {
					setCurrentPageRequestLogin(false);
				}
			}
		}

		@Override
		public void onLoginPageOpen(final String url) {
			// Resets the refresh flag only when this page asked for the login, so a later refresh
			// is not blocked.
			if (isRequestedPageLogin) {
				FreeLoginService.resetRefreshFlag();
			}
		}

	}

	/**
	 * Holds the fragment in a public field and closes its activity on cancel only if the page
	 * requested login and the activity is still usable.
	 */
	public static class RequestLoginCancelListener implements LoginCancelListener {
		public FragmentHybridCommon fragment;

		public RequestLoginCancelListener(FragmentHybridCommon fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onLoginCancel() {
			if (fragment != null && fragment.isFinishCurrentPageAccordingLoginStatus()) {
				fragment.finishActivity();
			}
		}
	}

	/**
	 * The shorter overloads chain to the five-argument form with no unit key, no background color
	 * and no early trigger.
	 */
	public static FragmentHybridCommon newInstance(HybridRequest hybridRequest){
		return newInstance(hybridRequest,null);
	}
	public static FragmentHybridCommon newInstance(HybridRequest hybridRequest, IHybridActivityBase hybridActivityBase){
		return newInstance(hybridRequest,hybridActivityBase,null,null, false);
	}

	/**
	 * 创建新的fragment实例
	 */
	public static FragmentHybridCommon newInstance(HybridRequest hybridRequest, IHybridActivityBase hybridActivityBase,
												   String xPageUnitKey, String pageBackgroundColor, boolean triggerEarly) {
		// These keys must match the ones read in initParamsFromIntent. The activity interface is
		// kept only in a field, not in the bundle.
		Bundle args = new Bundle();
		args.putSerializable("_extra_hybrid_request", hybridRequest);
		args.putString("_extra_x_page_unit_key", xPageUnitKey);
		args.putString("_extra_page_background_color_key", pageBackgroundColor);
		args.putBoolean("_extra_trigger_early", triggerEarly);
		FragmentHybridCommon fragment = new FragmentHybridCommon();
		fragment.setArguments(args);
		fragment.mHybridActivityInterface = hybridActivityBase;
		ViewLoadStateHelper.register(fragment);
		return fragment;
	}

	/**
	 * Returns the URL of the history entry being returned to, "javascript" when a subclass takes
	 * the click, or null when nothing is done.
	 */
	@Override
	public String onBackClickedAction(HybridTitleBar titleBar) {
		if (!isActivityAvaiable()) {
			return null;
		}
		String callbackName = null;
		Stack<String> titleStack = mTitleStack;
		if (titleStack != null && titleStack.size() > 0) {
			// The pop happens on every click, before any other check, so the stack shrinks even
			// when the page cannot go back.
			titleStack.pop();
		}
		HybridView hybridView = this.hybridView;
		if (hybridView == null) {
			return null;
		}

		// In auto-login mode, a current history index of exactly 1 returns null without going
		// back. A failure to copy the history is ignored and the normal path continues.
		if (isAutoLogin) {
			try {
				WebBackForwardList webBackForwardList = hybridView.getWebView().copyBackForwardList();
				if (webBackForwardList != null && webBackForwardList.getCurrentIndex() == 1) {
					return null;
				}
			} catch (Exception e) {
				callbackName = null;
			}
		}

		HybridWebView webView = hybridView.getWebView();
		if (null == webView) {
			return null;
		}

		// Subclass hook: when it claims the click, the history is cleared and "javascript" is
		// returned instead of a URL.
		if (interceptBackAction(titleBar)) {
			webView.clearHistory();
			//清除了历史记录
			return "javascript";
		}

		// Tracks the click and, if the page can go back, sets the bridge for the target entry
		// before goBack. For example, at index 3 the URL of entry 2 decides the bridge state.
		if (canCurrentH5PageGoBack(webView)) {
			BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "_buttonBack", null);
			WebBackForwardList webBackForwardList = webView.copyBackForwardList();
			if (webBackForwardList.getCurrentIndex() > 0) {
				callbackName = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() - 1).getUrl();
				if (!TextUtils.isEmpty(callbackName)) {
					if (!WebUrlUtils.isUntrustedUrl(callbackName)) {
						enableJsBridge();
					} else {
						disableJsBridge();
					}
				}
			}
			webView.goBack();
			// After the pop, peek gives the title of the page now shown; an empty title leaves the
			// title bar as it was.
			Stack<String> stack = mTitleStack;
			if (stack != null && !stack.isEmpty()) {
				Object peek = stack.peek();
				if (!TextUtils.isEmpty((String) peek) && mHybridActivityInterface != null) {
					mHybridActivityInterface.setTitle((String) peek);
				}
			}
		}
		return callbackName;
	}

	/** 拦截--公司自定义按钮回调事件 */
	public boolean interceptBackAction(HybridTitleBar titleBar) {
		return false;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The plugin context is set here, refreshed in onResume and removed in onDestroy.
		AliCommHybridPlugin.setContext(getActivity());
		mTitleStack = new Stack<>();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		CacheStatistics.record("viewCreated");
		CacheStatistics.record("nativeWebViewCreateStart");

		// Must run first: everything below reads mHybridRequest and the other values it sets.
		initParamsFromIntent();
		// The engine switch is static, so it applies to web views created after this call,
		// including the one built just below.
		if(isDowngradeWebView()){
			Logger5.debug(TAG, "UseSystemWebView");
			WVUCWebView.setUseSystemWebView(true);
		} else {
			Logger5.debug(TAG, "UseUCWebView");
			WVUCWebView.setUseSystemWebView(false);
		}
		ViewGroup hybridView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.fragment_hybrid_common, container, false);
		// In debug builds a creation failure is rethrown; in release builds the user gets a toast,
		// the activity finishes and the bare layout is returned.
		try {
			this.hybridView = createHybridView(mHybridRequest.mUrl);
			CacheStatistics.record("nativeWebViewCreateEnd");
		} catch (Exception e) {
			if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
				throw e;
			} else {
				//在releas下面，捕获异常，给toast提示，并关闭回退
				ToastHelper.showResToast(getContext(), R.string.severerror, Toast.LENGTH_LONG);
				finishActivity();
				return hybridView;
			}
		}
		if (null == this.hybridView) {
			finishActivity();
			return hybridView;
		}
		mProgressBar = (ProgressBar) hybridView.findViewById(R.id.progress_bar);
		RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
		// App type 0 takes pull-to-refresh from the request unless shown as a dialog. Type 2
		// disables refresh and hides progress; any other type disables refresh and shows progress.
		if (runtimeContext.getAppType() == 0) {
			if (!isDialogWebView()) {
				this.isSwipeEnabled = mHybridRequest.isEnablePullRefresh;
			} else {
				this.isSwipeEnabled = false;
			}
			this.hybridView.enablePullToRefresh(isSwipeEnabled);
		} else if (runtimeContext.getAppType() == 2) {
			this.hybridView.enablePullToRefresh(false);
			this.isSwipeEnabled = false;
			this.isHideProgress = true;
		} else {
			this.hybridView.enablePullToRefresh(false);
			this.isSwipeEnabled = false;
			this.isHideProgress = false;
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		this.hybridView.setLayoutParams(params);
		// Index 0 draws the hybrid view beneath the layout's own children, such as the progress
		// bar.
		hybridView.addView(this.hybridView, 0);
		if (SourcingBase.getInstance().getRuntimeContext().isDebug() && webView instanceof PreRenderWebView) {
			showPreRenderTip();
		}

		// Kept so that onDestroy can detach the views from it.
		mHybridViewContainer = hybridView;
		if (!TextUtils.isEmpty(uaInfo)) {
			String userAgent = this.webView.getSettings().getUserAgentString();
			this.webView.getSettings().setUserAgentString(userAgent + uaInfo);
		}
		try {
			if (this.webView.getUCExtension() != null ) {
				this.webView.getSettings().setLowPriWpkBid(runtimeContext.getItraceBizId());
			}
		} catch (Throwable throwable) {
			Logger5.error("WpkInit", throwable.toString());
		}
		IHybridWebSettings iHybridWebSettings = getSettings();
		// Appended after uaInfo, so the final agent is the base agent, then uaInfo, then this
		// suffix.
		iHybridWebSettings.setUserAgentString(iHybridWebSettings.getUserAgentString() + " HavanaSession,UT4Aplus/0.2.29");
		enableSettingJS(iHybridWebSettings);

		// Runs on the request URL; it does not recheck after a later redirect.
		checkNeedFixScreenZoom(mHybridRequest.mUrl);
		// A pre-render web view already holds content, so it is only marked loaded. An x-page unit
		// waits for onResume, and every other type loads now.
		if (webView != null && webView instanceof PreRenderWebView) {
			mIsHasBeenLoadUrl = true;
		} else {
			if (mWebViewType.equals(WebViewType.X_PAGE_UNIT)) {
				//先不loadurl,后面会由容器触发加载
			} else {
				loadUrl();
			}
		}

		return hybridView;
	}

	private void showPreRenderTip() {
		ToastHelper.showTextToast(getContext(), "it's prerender use", Toast.LENGTH_LONG);
	}

	private void hidePreRenderTip() {
	}

	/**  针对不同页面进行webview处理 */

	private void checkNeedFixScreenZoom(String mUrl) {
		// Only URLs starting with one of three fixed prefixes get zoom controls, a wide viewport
		// and single-column overview layout; all others keep the defaults.
		if (!TextUtils.isEmpty(mUrl)) {
			if (mUrl.startsWith("https://static.example/images/rmsweb/")
					|| mUrl.startsWith("https://workspace.example/richcard?")
					|| mUrl.startsWith("https://rulechannel.example")) {
				IHybridWebSettings webSettings = webView.getHybridWebSettings();
				webSettings.setSupportZoom(true);
				webSettings.setBuiltInZoomControls(true);
				webSettings.setUseWideViewPort(true);
				webSettings.setLayoutAlgorithm(IHybridWebSettings.LayoutAlgorithm.SINGLE_COLUMN);
				webSettings.setLoadWithOverviewMode(true);
			}
		}
	}

	public boolean isHasBeenLoadUrl() {
		return mIsHasBeenLoadUrl;
	}

	/**
	 * Uses the fragment arguments first and falls back to the activity's intent extras. Any
	 * exception while parsing is swallowed, leaving the fields set so far.
	 */
	public void initParamsFromIntent() {
		Bundle extras = getArguments();
		if (null == extras) {
			if (getActivity().getIntent() != null) {
				extras = getActivity().getIntent().getExtras();
			}
		}
		if (null != extras) {
			try {
				mTriggerEarly = extras.getBoolean("_extra_trigger_early", false);
				mXPageUnitKey = extras.getString("_extra_x_page_unit_key");
				mPageBackgroundColor = extras.getString("_extra_page_background_color_key");
				this.mHybridRequest = (HybridRequest) extras.getSerializable("_extra_hybrid_request");
				if (null != mHybridRequest) {
					// An empty URL is replaced by the home URL and any other URL is trimmed; a
					// missing title becomes "".
					if (TextUtils.isEmpty(mHybridRequest.mUrl)) {
						mHybridRequest.mUrl = HybridFacade.getInstance().getHomeUrl();
					} else {
						mHybridRequest.mUrl = mHybridRequest.mUrl.trim();
					}
					if (TextUtils.isEmpty(mHybridRequest.mTitle)) {
						mHybridRequest.mTitle = "";
					}
					this.mPageTrackInfo = new PageTrackInfo(mHybridRequest.mPageTrackName, mHybridRequest.mPageTrackId);
					this.mPageTrackInfo.setSpm(mHybridRequest.mSpmId, mHybridRequest.mSpmRes);
					if (mPageTrackInfo != null) {
						mFromAction = mPageTrackInfo.getPageName();
					}
					if (mFromAction == null) {
						mFromAction = "";
					}
					// newInstance never writes this key, so auto login can be true only when the
					// values come from the activity's intent extras.
					isAutoLogin = extras.getBoolean("_extra_login_auto", false);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Builds the hybrid view with the error view shown, the loading view hidden, keep-alive off
	 * and the bridge enabled, then wires the fragment's listeners and a chrome client.
	 */
	public HybridView createHybridView(final String url) {
		HybridView.Options options = new HybridView.Options();
		options.setShowErrorView(true);
		options.setShowLoadingView(false);
		options.setKeepAlive(false);
		options.setJsBridgeEnabled(true);
		options.setUcCoreEnabled(true);
		options.setUrl(url);
		// The network library is switched on only around construction and switched off right
		// after, so later views are not affected.
		if(isSwitchAliNetwork()){
			NetworkLibSwitch.switchOn();
		}
		HybridView hybridView = new HybridView(getContext(), options, this, mWebViewType, mXPageUnitKey);
		if(isSwitchAliNetwork()){
			NetworkLibSwitch.switchOff();
		}
		hybridView.setUrlFilter(this);
		// The webView field is set here; onCreateView and most other methods depend on it being
		// non-null afterwards.
		webView = hybridView.getWebView();
		// Outside dialog mode the background comes from mPageBackgroundColor, or is transparent
		// when the color is empty or does not parse.
		if (!isDialogWebView()) {
			if (mHybridActivityInterface != null && mHybridActivityInterface.isScreenTransparent()) {
				webView.setBackgroundColor(Color.TRANSPARENT);
			}
			try {
				if (!TextUtils.isEmpty(mPageBackgroundColor)) {
					webView.setBackgroundColor(Color.parseColor(mPageBackgroundColor));
				} else {
					webView.setBackgroundColor(Color.TRANSPARENT);
				}
			} catch (Throwable throwable) {
				webView.setBackgroundColor(Color.TRANSPARENT);
			}
		} else {
			// Dialog web views get rounded corners of radius 16 and keep their default background.
			webView.setRadius(16);
		}
		webView.setOnWebViewLoadListener(this);
		webView.setRequestLoginInterceptor(this);
		webView.setWebChromeClient(new HybridWebChromeClient(getContext()) {
			@Override
			public void onProgressChanged(WebView webView, int progress) {
				super.onProgressChanged(webView, progress);
				// The bar is updated before the value is stored, so mCurrentPageLoadingProgress
				// always holds the last value handled.
				onLoadPageProgressChanged(webView, progress);
				mCurrentPageLoadingProgress = progress;
			}

			@Override
			public void onReceivedTitle(WebView webView, String title) {
				super.onReceivedTitle(webView, title);
				if (!TextUtils.isEmpty(title)) {
					// Two placeholder titles become a single space, which hides them but still
					// pushes a stack entry.
					if (title.equals("Auto Login") || title.equals("Loading...")) {
						title = " ";
					}
					if (mHybridActivityInterface != null) {
						mHybridActivityInterface.setTitle(title);
					}
					Stack<String> stack = mTitleStack;
					if (stack != null) {
						stack.push(title);
					}
				}
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadFile, WebChromeClient.FileChooserParams fileChooserParams) {
				return getFileChooserDelegate().showFileChooser(webView, uploadFile, fileChooserParams);
			}

			public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
				getFileChooserDelegate().openFileChooser(uploadFile, acceptType, capture);
			}

			// Created on first use and kept in the field so that onActivityResult can forward
			// results to the same delegate.
			public final WebViewFileChooserDelegate getFileChooserDelegate() {
				if (null == mWebViewFileChooserDelegate) {
					mWebViewFileChooserDelegate = new WebViewFileChooserDelegate(new WebViewFileChooserDelegate.FileChooserContext() {

						@Override
						public Context getContext() {
							return getActivity();
						}

						@Override
						public void startActivityForResult(Intent intent, int requestCode) {
							FragmentHybridCommon.this.startActivityForResult(intent, requestCode);
						}
					});
				}
				return mWebViewFileChooserDelegate;
			}
		});
		return hybridView;
	}

	/**
	 * 获取默认url
	 */
	@Override
	public String getDefaultUrl() {
		return HybridFacade.getInstance().getHomeUrl();
	}

	@Override
	public void reload() {
		if (mHybridRequest != null) {
			// Marks the next load as a pull refresh through a request header, then reloads the
			// request URL.
			mHybridRequest.putH5Headers("is-pull-refresh", "true");
		}
		replace(mHybridRequest.mUrl);
	}

	/**
	 * An auth URL takes precedence and turns auth detection off; otherwise detection follows the
	 * request's isDisableAutoAuth flag.
	 */
	public void loadUrl() {
		if (!TextUtils.isEmpty(mHybridRequest.mAuthUrl)) {
			shouldDetectAuthCondition = false;
			loadWebUrl(mHybridRequest.mAuthUrl);
			return;
		}
		if (mHybridRequest.isDisableAutoAuth) {
			shouldDetectAuthCondition = false;
		} else {
			shouldDetectAuthCondition = true;
		}
		loadWebUrl(mHybridRequest.mUrl);
	}

	/**
	 * 重新设置url
	 *
	 * @param url
	 */
	@Override
	public void replace(String url) {
		loadWebUrl(url);
	}

	public String getXPageUnitKey() {
		return mXPageUnitKey;
	}

	/**
	 * Records the target, sets the bridge for it, applies the early prefetch if enabled, then
	 * picks one of four ways to load it.
	 */
	private void loadWebUrl(String url) {
		mOriginalTargetWebUrl = url;
		if (TextUtils.isEmpty(url)) {
			return;
		}
		boolean enableJsBridge = isEnableJsBridge(url);
		if (enableJsBridge) {
			enableJsBridge();
		} else {
			disableJsBridge();
		}
		if (mTriggerEarly) {
			url = WebViewEarlyManager.getInstance().handleEarlyPrefetch(url, "X_PAGE_UNIT.loadUrl");
			mHybridRequest.mUrl = url;
		}
		CacheStatistics.record("nativeWebViewLoadStart");
		// A POST with headers is fetched by the HTTP helper, and its body, decoded as UTF-8, is
		// loaded with the URL as base. A POST without headers uses postUrl, a non-POST on a core
		// type other than 3 adds common parameters, and type 3 sends the request headers or none.
		if ("post".equalsIgnoreCase(mHybridRequest.mH5Method)
				&& mHybridRequest.mH5Headers != null && !mHybridRequest.mH5Headers.isEmpty()) {
			final String originalUrl = url;
			PostH5UtilOkHttp.requestH5Post(mHybridRequest, hybridView.getWebView(), new PostH5UtilOkHttp.OnHttpListener() {
				public void onHeadersReceived(int i, Map<String, List<String>> map) {

				}

				public void onHttpStart() {

				}

				public void onHttpUploadProgress(int i) {

				}

				public void onHttpResponseProgress(int i) {

				}

				public void onHttpFinish(PostH5UtilOkHttp.HttpResult httpResult) {
					// A missing result or body loads nothing, and the view keeps what it showed
					// before.
					if (httpResult != null && httpResult.body != null) {
						try {
							hybridView.loadDataWithBaseURL(originalUrl, new String(httpResult.body, "UTF-8"), "text/html", "utf-8", null);
						} catch (UnsupportedEncodingException exp) {
						}

					}
				}
			});
		} else if ("post".equalsIgnoreCase(mHybridRequest.mH5Method)) {

			hybridView.postUrl(url, mHybridRequest.mH5PostParameter);

		} else if (webView.getCurrentViewCoreType() != 3) {

			hybridView.loadUrl(url, RequestParamsBuilder.addCommonParams(this.mHybridRequest.mH5Headers));

		} else if (mHybridRequest.mH5Headers != null && !mHybridRequest.mH5Headers.isEmpty()) {

			hybridView.loadUrl(url, mHybridRequest.mH5Headers);

		} else {

			hybridView.loadUrl(url);

		}
	}

	/**
	 * 支持的url
	 */
	@Override
	public boolean doFilter(final String url) {
		// Only URLs accepted by the domain whitelist pass the filter.
		return DomainWhiteListManager.getInstance().isUrlAllowed(url);
	}

	@Override
	public void onOverrideUrlLoading(String url) {
		// When detection is on and the URL is a login URL, a logged-in user gets a cookie refresh
		// for the resolved return URL marked as framework auth. Otherwise the sign-in screen
		// opens. Exceptions are swallowed.
		try {
			if (shouldDetectAuthCondition && FreeLoginService.isLoginUrl(url)) {
				if (FreeLoginService.isLoggedIn()) {
					freeLoginService(FreeLoginService.resolveReturnUrl(url), true);
				} else {
					if (mHybridActivityInterface != null) {
						mHybridActivityInterface.onPageUpdate(url);
					}
					executeStartMemberSignInpage();
				}
				return;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * An empty URL counts as untrusted, so the bridge is switched off.
	 */
	private boolean isEnableJsBridge(String url) {
		if (!TextUtils.isEmpty(url)) {
			boolean b = !WebUrlUtils.isUntrustedUrl(url);
			return b;
		}
		return false;
	}

	private boolean isDowngradeWebView(){//true 系统
		// True selects the system web view; a missing request or URL keeps the default engine.
		if (mHybridRequest != null && !TextUtils.isEmpty(mHybridRequest.mUrl)) {
			return H5DowngradeConfig.getInstance().shouldDowngrade(mHybridRequest.mUrl);
		}
		return false;
	}
	private boolean isSwitchAliNetwork(){//true 走阿里网络库
		if (mHybridRequest != null && !TextUtils.isEmpty(mHybridRequest.mUrl)) {
			return H5DomainControl.getInstance().isSwitchAliNetworkPage(mHybridRequest.mUrl);
		}
		return false;
	}

	@Override
	public Map<String, String> getRecordMap() {
		return null;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean isPreRender() {
		return mIsPreRender;
	}

	@Override
	public boolean isAnalyticsPage() {
		return false;
	}

	@Override
	public void finishActivity() {
		super.finishActivity();
	}

	@Override
	public PageTrackInfo getPageInfo() {
		if (null == mPageTrackInfo) {
			mPageTrackInfo = new PageTrackInfo("FragmentHybrid");
			mPageTrackInfo.setEnableBehavix(false);
		}
		return mPageTrackInfo;
	}

	@Override
	public void performAppear() {
		try {
			if (webView != null) {
				webView.onResume();
			}
		} catch (Throwable throwable) {
		}
	}

	@Override
	public void performDisappear() {
		try {
			if (webView != null) {
				webView.onPause();
			}
		} catch (Throwable throwable) {
		}
	}

	@Override
	public Fragment getFragment() {
		return this;
	}

	public HybridWebView getWebView() {
		return webView;
	}

	@Override
	public void destroy() {
		onDestroy();
	}

	@Override
	public View createErrorView(HybridWebView hybridWebView) {
		// Synchronized so that concurrent callers share a single error view.
		synchronized (this) {
			if (null == errorView) {
				errorView = new HybridErrorView(getContext());
			}
			return errorView;
		}
	}

	@Override
	public View createLoadingView(HybridWebView hybridWebView) {
		synchronized (this) {
			if (null == loadingView) {
				// Builds an orange indeterminate spinner centered in a wrapping frame.
				View rootView = View.inflate(getContext(), R.layout.view_data_loading, null);
				ProgressBar progressBar = rootView.findViewById(R.id.id_progress_dialog_loading);
				progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.orange), PorterDuff.Mode.SRC_IN);
				FrameLayout frameLayout = new FrameLayout(getContext());
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				frameLayout.addView(rootView, params);
				loadingView = frameLayout;
			}
			return loadingView;
		}
	}

	//hybrids api
	@Override
	public void fireGlobalEventCallback(String callback, Map<String, Object> data) {
		if (hybridView != null && !TextUtils.isEmpty(callback)) {
			hybridView.fireGlobalEvent(callback, data);
		}
	}

	@Override
	public void fireGlobalEventCallback(HybridTitleBarButtonInfo buttonInfo, Map<String, Object> data) {
		// A native click listener wins over the JS callback; with neither set, nothing happens.
		if (buttonInfo != null) {
			if (buttonInfo.buttonClickListener != null) {
				buttonInfo.buttonClickListener.onClick(webView);
			} else if (!TextUtils.isEmpty(buttonInfo.jsCallback)) {
				hybridView.loadUrl(String.format(JS_CALLBACk, buttonInfo.jsCallback));
			}
		}
	}

	@Override
	public void evaluateJavascript(String jsMethod, ValueCallback<String> resultCallback) {
		if (webView == null) {
			return;
		}
		webView.evaluateJavascript(jsMethod, resultCallback);
	}

	@Override
	public IHybridWebSettings getSettings() {
		try {
			return hybridView.getWebView().getHybridWebSettings();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean handleRequestLoginOnOverrideUrlLoading(String url) {
		// Unlike onOverrideUrlLoading, this path handles only login-page URLs when the user is not
		// logged in, and returns true to tell the web client the navigation was taken over.
		if (shouldDetectAuthCondition && !FreeLoginService.isLoggedIn() && FreeLoginService.isLoginPageUrl(url)) {
			if(mHybridActivityInterface != null){
				mHybridActivityInterface.onPageUpdate(url);
			}
			executeStartMemberSignInpage();
			return true;
		}
		return false;
	}

	/**
	 * The flag is set before the listeners are registered and sign-in starts, so cancel and
	 * page-open callbacks already see it.
	 */
	private void executeStartMemberSignInpage() {
		setCurrentPageRequestLogin(true);
		MemberInterface memberInterface = MemberInterface.getInstance();
		registerAuthLifecycleListener();
		memberInterface.startSignInForResult(FragmentHybridCommon.this, REQUEST_SIGN_IN);
	}

	private void setCurrentPageRequestLogin(boolean isRequestLogin) {
		this.isRequestedPageLogin = isRequestLogin;
	}

	private void registerAuthLifecycleListener() {
		Logger5.debug(TAG, "do registerAuthLifecycleListener");
		MemberInterface memberIntertface = MemberInterface.getInstance();
		memberIntertface.registerAccountListener(mAuthLifecycleListener);
		memberIntertface.addLoginPageOpenListener(mAuthLifecycleListener);
		// The cancel listener is created only once, but every call registers it again.
		if (mRequestLoginCancelListener == null) {
			mRequestLoginCancelListener = new RequestLoginCancelListener(this);
			memberIntertface.registerLoginCancelListener(mRequestLoginCancelListener);
		} else {
			memberIntertface.registerLoginCancelListener(mRequestLoginCancelListener);
		}

	}

	private void unRegisterAuthLifecycleListener() {
		Logger5.debug(TAG, "do unRegisterAuthLifecycleListener");
		MemberInterface memberIntertface = MemberInterface.getInstance();
		memberIntertface.unregisterAccountListener(mAuthLifecycleListener);
		memberIntertface.removeLoginPageOpenListener(mAuthLifecycleListener);
		if (mRequestLoginCancelListener != null) {
			memberIntertface.unregisterLoginCancelListener(mRequestLoginCancelListener);
		}
	}

	/**
	 * Both conditions must hold, so a cancel after the activity has gone does nothing.
	 */
	private boolean isFinishCurrentPageAccordingLoginStatus() {
		return isRequestedPageLogin && isActivityAvaiable();
	}

	@Override
	public void setDefaultAppearEnabled(boolean enabled) {
		isDefaultAppearEnabled = enabled;
	}

	@Override
	public void setDefaultDisappearEnabled(boolean enabled) {
		isDefaultDisappearEnabled = enabled;
	}

	public WebViewType getWebViewType() {
		return mWebViewType;
	}

	/**
	 * 支持下拉刷新
	 *
	 * @param enabled true-支持，false-不支持
	 */
	@Override
	public void setPullRefreshEnabled(boolean enabled) {
		// Has no effect in dialog mode.
		if (!isDialogWebView()) {
			this.isSwipeEnabled = enabled;
			hybridView.enablePullToRefresh(enabled);
		}
	}

	/**
	 * 设置tabbar 信息
	 *
	 * @param hybridTabInfo
	 * @return true 支持展示tab bar 否则不支持
	 */
	@Override
	public boolean setTabbarInfo(HybridTabInfo hybridTabInfo) {
		// Always returns false, meaning no tab bar is shown, but still hides progress and sets the
		// swipe display flag.
		isHideProgress = true;
		isDisplaySwipe = true;
		return false;
	}

	public void setWebViewType(WebViewType mWebViewType) {
		this.mWebViewType = mWebViewType;
	}

	public void setXPageUnitKey(String mXPageUnitKey) {
		this.mXPageUnitKey = mXPageUnitKey;
		// Also passes the key to a web view that already exists, so it can be changed after
		// creation.
		if (this.webView != null) {
			this.webView.setXPageUnitKey(mXPageUnitKey);
		}
	}

	private void freeLoginService(String webUrl) {
		freeLoginService(webUrl, false);
	}

	/**
	 * The page update fires on every call; the cookie refresh starts only when none is running and
	 * none has succeeded yet. Success reloads the request URL; finish clears the flag and removes
	 * the member listeners; failure reports the error text when one is given.
	 */
	private void freeLoginService(String webUrl, boolean isFrameWorkAuth) {
		if (mHybridActivityInterface != null) {
			mHybridActivityInterface.onPageUpdate(webUrl);
		}
		if (!mIsFreeLoginRequesting && !mIsFreeLoginRequestSuccess) {
			mFreeLoginTargetWebUrl = webUrl;
			mIsFreeLoginRequesting = true;
			FreeLoginService.refreshCookieInternal(getActivity(), "", new FreeLoginCallback() {
				@Override
				public void showLoadingDialog() {
					showLoadingControl();
				}

				@Override
				public void dismissLoadingDialog() {
					dismisLoadingControl();
				}

				@Override
				public void onWriteCookieFinish() {
					FreeLoginService.resetRefreshFlag();
					mIsFreeLoginRequesting = false;
					unRegisterAuthLifecycleListener();
				}

				@Override
				public void onWriteCookieSuccess(String cookieValue) {
					FreeLoginService.resetRefreshFlag();
					mIsFreeLoginRequesting = false;
					mIsFreeLoginRequestSuccess = true;
					webView.loadUrl(mHybridRequest.mUrl);
					MonitorTrackInterface.getInstance().sendCustomEvent("FreeLogin", new TrackMap("result", "success").addMap("type", "after"));
				}

				@Override
				public void onWriteCookieFailed(Exception e) {
					FreeLoginService.resetRefreshFlag();
					mIsFreeLoginRequesting = false;
					if (e == null) {
						MonitorTrackInterface.getInstance().sendCustomEvent("FreeLogin", new TrackMap("result", "failure").addMap("type", "after"));
					} else {
						MonitorTrackInterface.getInstance().sendCustomEvent("FreeLogin", new TrackMap("result", "failure").addMap("type", "after").addMap("errMsg", e.toString()));
					}
				}

				@Override
				public boolean onInterceptCookieInfo(FreeLoginCookieInfo freeLoginCookieInfo) {
					return false;
				}
			}, isFrameWorkAuth);
		}
	}

	/**
	 * Maps progress to the bar: zero or less shows it at 0, 90 or more hides it, and anything
	 * between shows that value. For example, 45 shows the bar at 45 and 95 hides it.
	 */
	public void onLoadPageProgressChanged(WebView view, int progress) {
		if (isActivityAvaiable()) {
			if (isHideProgress || isDialogWebView()) {
				mProgressBar.setVisibility(View.GONE);
			} else {
				if (null == mProgressBar) {
					return;
				}
				// The custom drawable is set only on the first callback that shows the bar; a
				// failure is ignored and not retried.
				if (!hasProgressBarHaveDrawable) {
					hasProgressBarHaveDrawable = true;
					try {
						mProgressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.hybrid_progress));
					} catch (Throwable throwable) {
					}
				}
				if (progress <= 0) {
					mProgressBar.setVisibility(View.VISIBLE);
					mProgressBar.setProgress(0);
				} else if (progress >= 90) {
					mProgressBar.setVisibility(View.GONE);
				} else {
					mProgressBar.setVisibility(View.VISIBLE);
					mProgressBar.setProgress(progress);
				}
			}

			// With swipe enabled, the refresh spinner stops once progress reaches 90; otherwise it
			// is stopped on every callback.
			if (isSwipeEnabled) {
				if (progress >= 90) {
					hybridView.setRefreshing(false);
				}
			} else {
				hybridView.setRefreshing(false);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		CacheStatistics.record("exitPageTimeStamp");
	}

	@Override
	public void onResume() {
		super.onResume();
		// A real resume ends the pre-render state.
		mIsPreRender = false;
		if (isDefaultAppearEnabled) {
			// An x-page unit that has not loaded yet loads here, once, and only after the view
			// exists.
			if (mWebViewType.equals(WebViewType.X_PAGE_UNIT) && !mIsHasBeenLoadUrl && hybridView != null) {
				Logger5.debug(TAG, "X_PAGE_UNIT LOADED WHEN FRAGMENT ONRESUME");
				mIsHasBeenLoadUrl = true;
				loadUrl();
			}
			try {
				if (webView != null) {
					webView.onResume();
				}
			} catch (Throwable throwable) {
			}
		}
		AliCommHybridPlugin.refreshContext(getActivity());
		// The bridge state follows the web view's current URL, falling back to the request URL,
		// and is off when both are empty.
		if (isEnableJsBridge()) {
			enableJsBridge();
		} else {
			disableJsBridge();
		}
	}

	/**
	 * Runs only once per fragment: strips two prefetch parameters, appends wx_page_prefetch=true,
	 * and loads the page, optionally reporting the outcome to the parent.
	 */
	public void doPreRender(boolean notifyPageLoadResult) {
		if (!mIsHasBeenLoadUrl && webView != null) {
			String mUrl = UrlParamRemover.removeParams(mHybridRequest.mUrl, "wh_prefetch", "prefetchKey");
			mUrl = UrlParamRemover.appendQuery(mUrl, "wx_page_prefetch=true");
			mHybridRequest.mUrl = mUrl;
			mIsPreRender = true;
			Logger5.debug(TAG, "preRender webview");
			mIsHasBeenLoadUrl = true;
			webView.setPreRender(true);
			if (notifyPageLoadResult) {
				if (mWebViewMetaDataLiveDataObserver != null) {
					webView.getMetaDataLiveData().removeObserver(mWebViewMetaDataLiveDataObserver);
				}
				mWebViewMetaDataLiveDataObserver = new Observer<Map<String, String>>() {
					@Override
					public void onChanged(Map<String, String> performance) {
						if (performance != null) {
							String exposed = performance.get("exposed");
							String isFinished = performance.get("isFinished");
							Integer statusCode = TypeUtils.castToInt(performance.get("StatusCode"));
							boolean loadRsult = true;
							boolean shouldSendResult = false;
							int responseCode = 200;
							// A status other than 200 reports failure with that code; otherwise
							// exposed "true" or isFinished "1" reports success with 200, and
							// anything else waits for the next update.
							if (statusCode != null && statusCode != 200) {
								responseCode = statusCode;
								shouldSendResult = true;
								loadRsult = false;
							} else if ("true".equals(exposed)) {
								shouldSendResult = true;
							} else if ("1".equals(isFinished)) {
								shouldSendResult = true;
							}
							if (shouldSendResult) {
								if (getParentFragment() != null && getParentFragment() instanceof IWebViewPageLoadListener) {
									((IWebViewPageLoadListener) getParentFragment()).onPageLoadResult(loadRsult, responseCode);
								}
								// Removes every observer this fragment owns on the live data, so
								// the result is sent only once.
								webView.getMetaDataLiveData().removeObservers(FragmentHybridCommon.this);
							}
						}
					}
				};
				webView.getMetaDataLiveData().observe(this, mWebViewMetaDataLiveDataObserver);
			}
			loadUrl();
		}
	}

	@Override
	public void recordPerformanceValue(Map<String, String> performanceMap) {
	}

	@Override
	public void recordPerformanceValue(String key, String value) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		int progress = this.mCurrentPageLoadingProgress;
		// Only a load left partly done is reported, with its target URL and progress.
		if (progress > 0 && progress < 100) {
			String targetUrl = getTargetUrl();
			if (targetUrl != null) {
				try {
					TrackMap trackMap = new TrackMap();
					trackMap.put("url", targetUrl);
					trackMap.put("progress", String.valueOf(progress));
					MonitorTrackInterface.getInstance().sendCustomEvent("hybridViewLoadingProcess", trackMap);
				} catch (Throwable throwable) {
				}
			}
		}
		// Resets the refresh flag and removes the plugin context before detaching and destroying
		// the view, then drops the member listeners.
		FreeLoginService.resetRefreshFlag();
		AliCommHybridPlugin.removeContext(getActivity());
		HybridView hybridView = this.hybridView;
		final ViewGroup mHybridViewContainer = this.mHybridViewContainer;
		if (mHybridViewContainer != null && hybridView != null) {
			try {
				mHybridViewContainer.removeView(hybridView);
				mHybridViewContainer.removeAllViews();
			} catch (Throwable throwable) {
			}
		}
		if (hybridView != null) {
			hybridView.destroy();
		}
		unRegisterAuthLifecycleListener();
	}

	/**
	 * Only a CommonHybridActivity host can put the page in dialog mode.
	 */
	private boolean isDialogWebView() {
		if (mHybridActivityInterface instanceof CommonHybridActivity) {
			return ((CommonHybridActivity) mHybridActivityInterface).isDialogWebView();
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// X-page units report their disappearance to business tracking.
		if (mWebViewType.equals(WebViewType.X_PAGE_UNIT)) {
			BusinessTrackInterface.getInstance().pageDisappear(getContext());
		}
		if (isDefaultDisappearEnabled) {
			try {
				if (webView != null) {
					webView.onPause();
				}
			} catch (Throwable throwable) {
			}
		}
		// The global bridge is turned back on whenever this fragment pauses, whatever the page's
		// trust; onResume decides again.
		enableJsBridge();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every result goes to the web view first, then to the file chooser delegate if one was
		// created.
		hybridView.getWebView().onActivityResult(requestCode, resultCode, data);

		if (mWebViewFileChooserDelegate != null) {
			mWebViewFileChooserDelegate.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void dispatchTouchEvent(MotionEvent ev) {
	}

	/**
	 * The bridge is a shared singleton, so this switch applies to every web view, not just this
	 * one.
	 */
	public void enableJsBridge() {
		WVJsBridge.getInstance().setEnabled(true);
	}

	public void disableJsBridge() {
		WVJsBridge.getInstance().setEnabled(false);
	}

	/**
	 * For target URLs starting with one of four fixed prefixes, this turns on JS, network loads,
	 * content access and compatible mixed content. Failures are ignored.
	 */
	private void enableSettingJS(IHybridWebSettings webSettings) {
		if (webSettings != null) {
			String targetUrl = getTargetUrl();
			if (targetUrl != null && (targetUrl.startsWith("https://site-mobile.example") || targetUrl.startsWith("https://activity.example")
					|| targetUrl.startsWith("https://m.example") || targetUrl.startsWith("https://rule.example"))) {
				try {
					webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
					webSettings.setBlockNetworkImage(false);
					webSettings.setBlockNetworkLoads(false);
					webSettings.setJavaScriptEnabled(true);
					webSettings.setAllowContentAccess(true);
					webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
				} catch (Throwable throwable) {
				}
			}
		}
	}

	private String getTargetUrl() {
		String webUrl = null;
		// The auth URL wins when present, matching the choice in loadUrl.
		if (!TextUtils.isEmpty(mHybridRequest.mAuthUrl)) {
			webUrl = mHybridRequest.mAuthUrl;
		} else {
			webUrl = mHybridRequest.mUrl;
		}
		return webUrl;
	}

	/**
	 * Stops in-page back navigation when the current entry starts with the original URL plus the
	 * compat marker, or with the free-login target. Otherwise it returns what the web view
	 * reports.
	 */
	private boolean canCurrentH5PageGoBack(HybridWebView webView) {
		if (null == webView) {
			return false;
		}
		boolean canGoBack = webView.canGoBack();
		if (!canGoBack) {
			return false;
		}
		String originUrl = mOriginalTargetWebUrl;
		if (originUrl == null) {
			return canGoBack;
		}
		String compareOriginUrl = appendTmpQuery(originUrl);
		WebBackForwardList webBackForwardList = webView.copyBackForwardList();
		try {
			int currentIndex = webBackForwardList.getCurrentIndex();
			String backItemUrl = null;
			// At index 0 no entry is read, so the web view's answer stands.
			if (currentIndex > 0) {
				WebHistoryItem webHistoryItem = webBackForwardList.getItemAtIndex(currentIndex);
				backItemUrl = webHistoryItem.getUrl();
			}
			if (backItemUrl != null) {
				if (backItemUrl.startsWith(compareOriginUrl)) {
					return false;
				}
				//针对某些原始页面的登录地址不是compareOriginUrl，比如有落地地址mFreeLoginTargetWebUrl，增加逻辑进行判定。
				if (mFreeLoginTargetWebUrl != null && backItemUrl.startsWith(mFreeLoginTargetWebUrl)) {
					return false;
				}
			}
		} catch (Throwable throwable) {
		}
		return canGoBack;
	}

	/**
	 * Appends the compat marker; for example "/p" becomes "/p?__compat__=1". On a parse failure
	 * the URL is returned unchanged.
	 */
	private String appendTmpQuery(String url) {
		try {
			Uri parse = Uri.parse(url);
			Uri.Builder builder = parse.buildUpon();
			builder.appendQueryParameter("__compat__", "1");
			String compareOriginUrl = builder.toString();
			return compareOriginUrl;
		} catch (Exception e) {
		}
		return url;
	}

	/**
	 * Unlike the URL-based overload, this reads the page currently shown before falling back to
	 * the request URL.
	 */
	private boolean isEnableJsBridge() {
		String webUrl = "";
		if (getWebView() != null) {
			webUrl = getWebView().getUrl();
		}
		if (TextUtils.isEmpty(webUrl) && mHybridRequest != null && !TextUtils.isEmpty(mHybridRequest.mUrl)) {
			webUrl = mHybridRequest.mUrl;
		}
		if (!TextUtils.isEmpty(webUrl)) {
			return !WebUrlUtils.isUntrustedUrl(webUrl);
		}
		return false;
	}
}
