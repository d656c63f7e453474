/*
 * Builds the social sign-in guide page: a vertical stack of login-channel buttons ordered from the
 * user's login history, a subtitle, a privacy-agreement widget and a close button. Setup starts in
 * onCreate, which creates the SNS login helper and the presenter and reads intent parameters.
 * initViews then wires the views, adjusts insets for the status bar and keyboard, and renders the
 * buttons. Button clicks go to SNSLoginHelper.login or to the base class's email page, and
 * presenter results come back through the SnsSignViewer callbacks. Lifecycle hooks report load
 * time, page appear/disappear events, a One Tap broadcast receiver, and server and local sid
 * values for failed account lookups.
 */
package android.alibaba.member.fragment;

import android.alibaba.member.MemberModule;
import android.alibaba.member.contract.SnsSignContract;
import android.alibaba.member.data.AgreementScreenType;
import android.alibaba.member.data.EmailVerifyResult;
import android.alibaba.member.login.LoginChannel;
import android.alibaba.member.login.agreement.LoginAgreementManager;
import android.alibaba.member.presenter.SnsSignPresenterImpl;
import android.alibaba.member.sdk.pojo.CountryCodeInfo;
import android.alibaba.member.sdk.pojo.LoginSession;
import android.alibaba.member.util.SNSLoginHelper;
import android.alibaba.member.util.SignBenefitPointHelper;
import android.alibaba.member.view.AccountStatusDialog;
import android.alibaba.member.view.PrivacyWidget;
import android.alibaba.member.view.agentgallery.LoginAgentGalleryView;
import android.alibaba.member.view.countrylist.CountryAreaCodeFragment;
import android.alibaba.support.analytics.UTPageTrackInfo;
import android.alibaba.support.performance.pageload.PageResponse;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.UTBaseContext;
import android.alibaba.track.base.model.TrackMap;
import android.alibaba.track.base.model.TrackPageInfo;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;

import com.galnetra.android.app.R;
import com.ali.user.mobile.icbu.login.presenter.TemporarySession;
import com.ali.user.mobile.icbu.login.ui.AliUserLoginActivity;
import com.ali.user.mobile.icbu.login.ui.AliUserLoginFragment;
import com.ali.user.mobile.icbu.login.ui.BaseGuideFragment;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.header.utils.ScreenUtils;
import com.alibaba.intl.android.material.bar.ImmersionBar;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.login.LoginContextProvider;
import com.alibaba.intl.android.mtop.login.LoginInfo;
import com.taobao.android.sns4android.OauthOnClickListener;
import com.taobao.android.sns4android.SNSPlatform;
import com.taobao.android.sns4android.widget.SNSButton;
import com.taobao.login4android.broadcast.LoginAction;
import com.taobao.login4android.broadcast.LoginBroadcastHelper;
import com.taobao.orange.OrangeConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

import unnamed.LoginChannels;
import unnamed.LoginFlags;
import unnamed.LoginHistoryHelper;
import unnamed.LoginTracker;
import unnamed.ClickThrottle;
import unnamed.ToastHelper;
import unnamed.ThemeUtils;
import unnamed.UtTrackManager;
import unnamed.Logger5;
import unnamed.DisplayMetricsUtil;
import unnamed.TrackCommonParams;

public class SnsGuideLoginNewFragment extends BaseGuideFragment implements SnsSignContract.SnsSignViewer, OauthOnClickListener, UTBaseContext, View.OnClickListener {

    /** Google One Tap 取消对应的 sns_code */
    public static final String ONETAP_GOOGLE_CANCEL = "17";

    private static final String TAG = "SnsGuideLoginNewFragment";

    private LinearLayout mSnsBtnLayout;
    private LinearLayout mBottomSnsBtnLayout;
    /**
     * Email button taken from the inflated layout; renderChannelButtons moves this same instance
     * into mSnsBtnLayout instead of inflating a new one.
     */
    private SNSButton mEmailContinueView;
    private SNSLoginHelper mSNSLoginHelper;
    /**
     * Set once the top margin of the button area has actually been reduced, which stops
     * applyAdaptiveButtonSpacing from running its check again.
     */
    private boolean mAdaptiveSpacingApplied;
    private SnsSignContract.SnsSignPresenter mSnsSignPresenter;
    /**
     * Country chosen for SMS login, filled by the presenter's checkSupportSmsLogin callback or by
     * a selection in the country dialog.
     */
    private CountryCodeInfo mSelectSmsCountryInfo;
    private ArrayList<CountryCodeInfo> mCountryAreaList;
    private PrivacyWidget mPrivicyWidget;
    /**
     * Guards against sending duplicate page-appear or page-disappear events when several lifecycle
     * paths report the same visibility.
     */
    private boolean isPageAppear;
    private ScrollView mResizeScrollLayout;
    private LoginAgentGalleryView mAgentGallery;
    private TextView mSubtitleTextView;
    /**
     * URL-decoded "guideTips" intent value; when non-empty, initViews shows it in place of the
     * benefit tips.
     */
    private String mSignGuideTips;
    /**
     * Attach timestamp from elapsedRealtime, with -1 meaning not measuring; onResume reports the
     * difference and resets it, so only the first resume after attach is reported.
     */
    private long loadTimeBegin = -1;
    /**
     * Set by parseIntentParams when register_type is "email", and consumed once at the end of
     * initViews to open the email page directly.
     */
    private boolean mPendingEmailEntry;

    private BroadcastReceiver mOneTapLoginReceiver;

    /**
     * Holds server-sid and local_sid, collected before an account-info request, for the
     * sid_expired event sent if that request fails; it is cleared on success.
     */
    private final TrackMap sidTrackMap = new TrackMap();

    @Override
    public int getLayoutContent() {
        return R.layout.fragment_sns_guide_login_new;
    }

    @Override
    public TrackPageInfo getPageInfo() {
        return new UTPageTrackInfo("page_sns_recommend");
    }

    @Override
    public TrackMap getTrackExtra() {
        // Builds the same from_page and scene values as wrapCommonArgs, but without the
        // TrackCommonParams entries.
        TrackMap extra = new TrackMap();
        if (!TextUtils.isEmpty(mFrom)) {
            extra.put("from_page", mFrom);
        }
        if (!TextUtils.isEmpty(mScene)) {
            extra.put("scene", mScene);
        }
        LoginTracker.fillParameters(getActivity(), extra);
        return extra;
    }

    @Override
    public void initViews(View root) {
        super.initViews(root);
        // The order matters below: mResizeScrollLayout and mOriginalBottomPadding must be set
        // before the inset listeners read them, and mSubtitleTextView and mSnsBtnLayout must be
        // found before the subtitle and buttons are rendered.
        hideSupportActionbar();
        showOneTapLoginFragment();
        initToolbarView(root);
        mAgentGallery = root.findViewById(R.id.login_agent_gallery);
        if (mAgentGallery != null) {
            mAgentGallery.setPlaybackActive(false);
        }
        mResizeScrollLayout = root.findViewById(R.id.sign_in_container);
        if (mResizeScrollLayout != null) {
            // Captured once so the keyboard listener can always rebuild the bottom padding from
            // the layout's own value rather than adding to padding it already changed.
            mOriginalBottomPadding = mResizeScrollLayout.getPaddingBottom();
            setupKeyboardListener(mResizeScrollLayout);
        }
        setupImmersiveStatusBar(root);
        setViewGone(root.findViewById(R.id.root_safe_tip_view));
        setViewGone(root.findViewById(R.id.tv_last_sign_in_with));
        setViewGone(root.findViewById(R.id.divider_layout));

        setViewGone(root.findViewById(R.id.sns_guide_page_title_tip));
        mSubtitleTextView = root.findViewById(R.id.sns_guide_page_subtitle);
        // mSignGuideTips comes from parseIntentParams, which onCreate runs before this method.
        if (!TextUtils.isEmpty(mSignGuideTips)) {
            setTipsTextViewText(mSubtitleTextView, mSignGuideTips);
        } else {
            //展示新的title
            SignBenefitPointHelper.getInstance().bindBenefitTips(mSubtitleTextView, mScene);
        }
        mSnsBtnLayout = root.findViewById(R.id.sns_login_btn_layout);
        mBottomSnsBtnLayout = root.findViewById(R.id.sns_login_btn_bottom_layout);
        setViewGone(mBottomSnsBtnLayout);
        mPrivicyWidget = root.findViewById(R.id.id_privacy_agreement_tv);
        configureLoginAgreement();
        initChannelButtonViews(root);
        // Buttons are rendered before the spacing check so the posted measurement sees the final
        // button stack.
        renderChannelButtons();
        applyAdaptiveButtonSpacing();
        if (mPendingEmailEntry) {
            mPendingEmailEntry = false;
            gotoEmailLoginPage("");
        }
    }

    private void initToolbarView(View root) {
        ImageView back = root.findViewById(R.id.aliuser_custom_sign_back);
        back.setOnClickListener(this);
        // The "close" control name is bound here and a click on it is tracked as a back action in
        // onClick.
        bindViewTrackData(back, "close");
        onAutoExpoTrack(back);
    }

    /**
     * 配置登录协议：可由 intent 指定协议国家，查询结果回来后展示协议文案。
     */
    private void configureLoginAgreement() {
        Activity act = getActivity();
        // An "agreementCountry" intent extra overrides the country used for the agreement lookup
        // before the query is issued.
        if (act != null && act.getIntent() != null) {
            String priority = act.getIntent().getStringExtra("agreementCountry");
            if (priority != null) {
                LoginAgreementManager.setMockCountry(priority);
            }
        }
        if (mPrivicyWidget != null) {
            mPrivicyWidget.prepareForLoginAgreementQuery();
        }
        // The callback reads mPrivicyWidget again instead of capturing it, so a widget cleared
        // before the result arrives is skipped; either way the spacing check runs again because
        // the agreement text can change the content height.
        LoginAgreementManager.queryAgreements(entity -> {
            PrivacyWidget widget = mPrivicyWidget;
            if (widget == null) {
                return;
            }
            if (entity == null) {
                // 无协议数据时按空配置展示，并更新下方按钮间距
                widget.configureWithLoginAgreementEntity(null);
                applyAdaptiveButtonSpacing();
                return;
            }
            widget.configureWithLoginAgreementEntity(entity);
            applyAdaptiveButtonSpacing();
        });
    }

    /**
     * Runs twice per page (from initViews and after the agreement result) and acts at most once,
     * because mAdaptiveSpacingApplied is set only when the margin is actually reduced.
     */
    private void applyAdaptiveButtonSpacing() {
        if (mAdaptiveSpacingApplied || mSnsBtnLayout == null) {
            return;
        }
        if (mResizeScrollLayout == null) {
            return;
        }
        // post to run after layout has been measured
        mResizeScrollLayout.post(() -> {
            // State is checked again because the view or the flag may have changed between posting
            // and running.
            if (mAdaptiveSpacingApplied || mSnsBtnLayout == null || mResizeScrollLayout == null) {
                return;
            }
            View child = mResizeScrollLayout.getChildAt(0);
            if (child == null) return;
            
            // 内容高度大于容器高度时，缩小按钮区域顶部间距
            if (child.getHeight() > mResizeScrollLayout.getHeight()) {
                int topMarginDp = 40; // try 40dp when exceeding
                float density = getResources().getDisplayMetrics().density;
                int topMarginPx = (int) (topMarginDp * density);
                
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mSnsBtnLayout.getLayoutParams();
                if (params != null && params.topMargin > topMarginPx) {
                    params.topMargin = topMarginPx;
                    mSnsBtnLayout.setLayoutParams(params);
                    mAdaptiveSpacingApplied = true;
                }
            }
        });
    }

    private void setupKeyboardListener(View root) {
        if (mResizeScrollLayout == null) {
            return;
        }
        // The IME inset is used as the bottom padding only while the keyboard is shown. With a
        // keyboard of 800px and a navigation bar of 48px the padding becomes the original value
        // plus 800, and when the keyboard hides it falls back to the original value plus 48.
        ViewCompat.setOnApplyWindowInsetsListener(mResizeScrollLayout, (v, insets) -> {
            int imeInset = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            int navigationBarInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;

            if (mResizeScrollLayout != null) {
                if (imeInset > 0) {
                    int paddingBottom = Math.max(imeInset, navigationBarInset);

                    // 关键：保持顶部 padding 不变，只调整底部增加键盘高度
                    int currentPaddingTop = mResizeScrollLayout.getPaddingTop();
                    int currentPaddingLeft = mResizeScrollLayout.getPaddingLeft();
                    int currentPaddingRight = mResizeScrollLayout.getPaddingRight();

                    mResizeScrollLayout.setPadding(
                            currentPaddingLeft,
                            currentPaddingTop,  // 顶部保持不变
                            currentPaddingRight,
                            mOriginalBottomPadding + paddingBottom  // 只调整底部
                    );

                    // 使用防抖动的方式滚动
                    mResizeScrollLayout.removeCallbacks(mScrollToBottomAction);
                    mResizeScrollLayout.postDelayed(mScrollToBottomAction, 100);
                } else {
                    // A scroll still pending from the keyboard showing is cancelled so it does not
                    // run after the keyboard has closed.
                    mResizeScrollLayout.removeCallbacks(mScrollToBottomAction);
                    mResizeScrollLayout.setPadding(
                            mResizeScrollLayout.getPaddingLeft(),
                            mResizeScrollLayout.getPaddingTop(),  // 顶部保持不变
                            mResizeScrollLayout.getPaddingRight(),
                            mOriginalBottomPadding + navigationBarInset  // 恢复底部
                    );
                }
            }

            return insets;
        });

        // 关键：确保监听器生效
        ViewCompat.requestApplyInsets(mResizeScrollLayout);
    }

    /**
     * Scrolls to the first child's bottom plus the current bottom padding; ScrollView clamps the
     * target to its maximum scroll, so aiming past the end simply reaches the bottom.
     */
    private final Runnable mScrollToBottomAction = () -> {
        if (mResizeScrollLayout != null && mResizeScrollLayout.getChildCount() != 0) {
            // Skips the scroll when the view has been detached before the delayed post runs.
            if (!ViewCompat.isAttachedToWindow(mResizeScrollLayout)) {
                return;
            }
            View child = mResizeScrollLayout.getChildAt(0);
            final int bottom = child.getBottom() + mResizeScrollLayout.getPaddingBottom();
            mResizeScrollLayout.smoothScrollTo(0, bottom);
        }
    };

    private int mOriginalBottomPadding = 0;

    private void setViewGone(View view) {
        if (null != view) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * 设置沉浸式状态栏 适配刘海屏
     */
    private void setupImmersiveStatusBar(View root) {
        // 使用 androidx.core 的 ViewCompat 监听 WindowInsets 变化，自动适配刘海屏
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // 获取系统栏和刘海屏的最佳安全区域
            int targetInsetTop = insets.getInsets(
                    WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout()
            ).top;

            if (mResizeScrollLayout != null) {
                mResizeScrollLayout.setPadding(
                        mResizeScrollLayout.getPaddingLeft(),
                        targetInsetTop,
                        mResizeScrollLayout.getPaddingRight(),
                        mResizeScrollLayout.getPaddingBottom()
                );

            }

            return insets; // 返回原 insets，让孩子 view 继续处理
        });

        // 设置透明状态栏
        updateGuideStatusBar(true);
    }

    private void onAutoExpoTrack(View view) {
        BusinessTrackInterface.getInstance().autoExposure(view);
    }

    @Override
    public boolean isAnalyticsPage() {
        return true;
    }

    private void bindViewTrackData(View view, String controlName) {
        BusinessTrackInterface.getInstance().bindViewTrack(view, this, controlName, "", wrapCommonArgs(null));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The email button is tracked as a normal click and the close button as a back click.
        if (id == R.id.sns_guide_continue_with_email) {
            onClickTrack(v, false);
            gotoEmailLoginPage("");
        } else if (id == R.id.aliuser_custom_sign_back) {
            onClickTrack(v, true);
            finishActivity();
        }
    }

    private void finishActivity() {
        FragmentActivity activity = getActivity();
        // Closing happens only inside AliUserLoginActivity; in any other host activity the close
        // button does nothing beyond its tracking.
        if (activity instanceof AliUserLoginActivity) {
            ((AliUserLoginActivity)activity).finishCurrentAndNotify();
        }
    }

    @Override
    public TrackMap wrapCommonArgs(TrackMap extra) {
        if (null == extra) {
            extra = new TrackMap();
        }
        if (!TextUtils.isEmpty(mFrom)) {
            extra.put("from_page", mFrom);
        }
        if (!TextUtils.isEmpty(mScene)) {
            extra.put("scene", mScene);
        }

        TrackCommonParams.getInstance().appendTo(extra);
        LoginTracker.fillParameters(getActivity(), extra);
        return extra;
    }

    private void onClickTrack(View v, boolean isBack) {
        BusinessTrackInterface.getInstance().clickTrack(v, isBack);
    }

    private void checkSupportSmsLogin() {
        if (mSnsSignPresenter != null) {
            mSnsSignPresenter.checkSupportSmsLogin();
        }
    }

    @Override
    public void checkSupportSmsLogin(CountryCodeInfo selectSmsCountryInfo, boolean supportSmsSignIn) {
        //这里无论支不支持，都赋值
        mSelectSmsCountryInfo = selectSmsCountryInfo;
    }

    private void loadCountryAreaCode() {
        if (mSnsSignPresenter != null) {
            mSnsSignPresenter.loadCountryAreaCode(true);
        }
    }

    @Override
    public void loadCountryAreaCodeFinished(ArrayList<CountryCodeInfo> countryAreaCodeDataList, boolean isShowDialog) {
        mCountryAreaList = countryAreaCodeDataList;
        if (isShowDialog) {
            showCountryAreaCodeDialog();
        }
    }

    /**
     * With no list loaded yet, this starts a load instead of showing anything, and the dialog
     * opens from loadCountryAreaCodeFinished once data arrives.
     */
    private void showCountryAreaCodeDialog() {
        if (getActivity() == null) {
            return;
        }
        if (mCountryAreaList == null || mCountryAreaList.isEmpty()) {
            //手动刷新数据
            loadCountryAreaCode();
        } else {
            try {
                CountryAreaCodeFragment fragment = new CountryAreaCodeFragment(mCountryAreaList, mSelectSmsCountryInfo);
                // A null selection leaves the previous country in place.
                fragment.setOnCountryCodeSelect(selectedCountry -> {
                    if (selectedCountry == null) {
                        return;
                    }
                    mSelectSmsCountryInfo = selectedCountry;
                });
                // The activity and added state are checked again here because this method can run
                // from a presenter callback after the page has gone away.
                if (getActivity() != null && isActive() && isAdded()) {
                    fragment.show(getActivity().getSupportFragmentManager().beginTransaction(), "CountryAreaCodeFragment");
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Returns the name from the loaded list whose country code matches, falling back to the given
     * object's own name, or "" for null input.
     */
    private String getFinalCountryName(CountryCodeInfo countryInfo) {
        if (countryInfo == null) {
            return "";
        }
        if (mCountryAreaList == null || mCountryAreaList.isEmpty()) {
            return countryInfo.getCountryName();
        }
        for (CountryCodeInfo item : mCountryAreaList) {
            if (TextUtils.equals(item.getCountryCode(), countryInfo.getCountryCode())) {
                return item.getCountryName();
            }
        }
        return countryInfo.getCountryName();
    }

    private void showAccountUnlockDialog(AccountStatusDialog.OnDialogListener listener) {
        AccountStatusDialog accountStatusDialog = new AccountStatusDialog(getContext(), this);
        // The dialog cannot be dismissed by tapping outside or pressing back, so the user has to
        // go through its own listener path.
        accountStatusDialog.setCancelable(false);
        accountStatusDialog.setDialogListener(listener);
        accountStatusDialog.show();
    }

    public void setTipsTextViewText(TextView text, String tips) {
        // Skipped when the activity is unavailable or the fragment is detached; on success the
        // view is also made visible.
        if (isActivityAvaiable() && isAdded() && null != text) {
            text.setText(tips);
            text.setVisibility(View.VISIBLE);
        }
    }

    private void verifyAccountStatus(String accountId) {
        if (mSnsSignPresenter != null) {
            mSnsSignPresenter.verifyAccountStatus(accountId);
        }
    }

    @Override
    public void onClick(View view, SNSPlatform platform) {
        gotoLoginOrShowPrivacyPop(view, platform);
    }

    /**
     * Must run in onCreate, before initViews, because it fills mSignGuideTips and
     * mPendingEmailEntry, which the view setup reads.
     */
    private void parseIntentParams() {
        mSignGuideTips = parseStringParamByKey("guideTips");
        if (!TextUtils.isEmpty(mSignGuideTips)) {
            try {
                // Decodes percent escapes and plus signs, for example "Sign+in%21" becomes "Sign
                // in!".
                mSignGuideTips = URLDecoder.decode(mSignGuideTips, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        mFrom = parseStringParamByKey("from");
        mScene = parseStringParamByKey("scene");
        final String registerType = parseStringParamByKey("register_type");
        if ("email".equals(registerType)) {
            mPendingEmailEntry = true;
        }
        // The parsed source is also stored module-wide so that later member screens can read it.
        MemberModule.getInstance().setFrom(mFrom);
    }

    /**
     * Looks in the nested "_name_sign_in_target_args" bundle first and falls back to a top-level
     * intent extra. It returns "" when there is no activity or intent, and it can return null when
     * the nested bundle lacks the key and no top-level extra exists.
     */
    private String parseStringParamByKey(String key) {
        Activity activity = getActivity();
        if (activity == null || activity.getIntent() == null) {
            return "";
        }
        String result = "";
        Bundle bundles = activity.getIntent().getExtras();
        if (bundles != null) {
            Bundle targetBundle = bundles.getBundle("_name_sign_in_target_args");
            if (targetBundle != null) {
                result = targetBundle.getString(key);
            }
        }

        if (TextUtils.isEmpty(result)) {
            if (activity.getIntent().hasExtra(key)) {
                result = activity.getIntent().getStringExtra(key);
            }
        }
        return result;
    }

    /**
     * One Tap is offered only outside the CN app variant, only when the flag is on, only when the
     * last login was empty or the Google platform, only when remote config "disable_one_tap" is
     * not exactly "true", and only when monkey mode is off.
     */
    private void showOneTapLoginFragment() {
        boolean isAccioCn = SourcingBase.getInstance().getRuntimeContext().isAccioCnApp();
        if (isAccioCn) {
            return;
        }

        if (!LoginFlags.oneTapEnabled) {
            return;
        }

        String lastLogin = getLastLogin();
        if (TextUtils.isEmpty(lastLogin) || lastLogin.equals(SNSPlatform.PLATFORM_GOOGLE.getPlatform())) {
            String disableOneTap = OrangeConfig.getInstance().getConfig("accio_login_config", "disable_one_tap", "false");
            if (!"true".equals(disableOneTap) && !SourcingBase.getInstance().getRuntimeContext().isMonkeyEnable()) {
                gotoOneTapLoginFragment(getPageInfo() == null ? "" : getPageInfo().getPageName());
            }
        }
    }

    /**
     * The password argument is not used; only the email is passed on to the email page.
     */
    public void monkeyLogin(String email, String password) {
        gotoEmailLoginPage(email);
    }

    private String getLastLogin() {
        // Lowercased so it can be compared with SNSPlatform.PLATFORM_GOOGLE.getPlatform() in
        // showOneTapLoginFragment.
        return LoginHistoryHelper.getLastLoginPlatform(getContext()).toLowerCase();
    }

    private void gotoEmailLoginPage(String email) {
        // 清除携带的 token，并关闭自动发送验证码
        Activity activity = getActivity();
        // These changes are made to the host activity's intent before the email page opens, so
        // that page can only read the updated extras.
        if (activity != null && activity.getIntent() != null) {
            Intent intent = activity.getIntent();
            intent.removeExtra("PARAM_EMAIL_TOKEN");
            intent.putExtra("autoSendVerificationCode", false);
        }
        // A null email is turned into "" before it is passed to the base class.
        super.gotoLoginFragmentWithEmail(email == null ? "" : email);
    }

    @Override
    public void updatePageName() {
        onVisibilityChanged(true);
    }

    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);
        // Both onAttach overloads can run on one attach, and the sentinel check keeps the earlier
        // timestamp.
        if (loadTimeBegin == -1) {
            loadTimeBegin = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (loadTimeBegin == -1) {
            loadTimeBegin = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetScreenSize();
        // The helper's loading callback is routed to this fragment's own showLoading and
        // dismissLoading.
        mSNSLoginHelper = new SNSLoginHelper().init(getContext(), this)
                .setMicrosoftLoginLoadingCallback(new SNSLoginHelper.MicrosoftLoginLoadingCallback() {
            @Override
            public void showLoading() {
                SnsGuideLoginNewFragment.this.showLoading();
            }

            @Override
            public void dismissLoading() {
                SnsGuideLoginNewFragment.this.dismissLoading();
            }
        });
        mSnsSignPresenter = new SnsSignPresenterImpl(this, this);
        //请求用户协议
        mSnsSignPresenter.queryAgreementInfo(getActivity(), AgreementScreenType.LOGIN, "", agreementInfo -> {
        });
        checkSupportSmsLogin();
        parseIntentParams();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BusinessTrackInterface.getInstance().bindPage(getActivity());
    }

    @Override
    public void verifyEmailSuccess(EmailVerifyResult emailVerifyResult, boolean isT1) {

    }

    @Override
    public void verifyEmailFail(boolean isT1) {

    }

    @Override
    public boolean onBackPressed() {
        UtTrackManager.INSTANCE.trackCustom("login_back_press", new HashMap<>());
        return super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sentinel is reset before reporting so that a later resume, or an exception in
        // commitData, never causes a second report.
        if (loadTimeBegin != -1) {
            final long ut = loadTimeBegin;
            loadTimeBegin = -1;
            try {
                long elapsed = SystemClock.elapsedRealtime();
                commitData(elapsed - ut);
            } catch (Throwable throwable) {
                // ignored
            }
        }
        // Registers this page's name as the current tracked page each time it resumes.
        UtTrackManager.INSTANCE.setPageTrackInfo(new UTPageTrackInfo(((UTBaseContext)this).getPageInfo().getPageName()));

        updateGuideStatusBar(true);
        if (mSNSLoginHelper != null) {
            mSNSLoginHelper.onResume();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the page again restores the transparent status bar, and hiding it restores the
        // opaque one.
        updateGuideStatusBar(!hidden);
        onVisibilityChanged(!hidden);
        if (mSnsSignPresenter != null) {
            // The presenter receives SNS login results only while this page is shown, so a hidden
            // guide page does not react to logins started elsewhere.
            if (hidden) {
                // 页面隐藏 取消注册回调监听
                mSnsSignPresenter.unRegisterSnsLoginResultCallback();
            } else {
                // 页面展示 注册回调监听
                mSnsSignPresenter.registerSnsLoginResultCallback();
            }
        }

    }

    /**
     * Gallery playback and page tracking follow the same visibility signal, which comes from
     * hidden changes, pause, user-visible hints and updatePageName.
     */
    private void onVisibilityChanged(boolean visible) {
        if (mAgentGallery != null) {
            mAgentGallery.setPlaybackActive(visible);
        }
        if (visible) {
            onPageAppear();
        } else {
            onPageDisAppear();
        }
    }

    @Override
    public void onDestroyView() {
        // The opaque status bar is restored while the activity is still reachable, before the view
        // is torn down.
        updateGuideStatusBar(false);
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // 配置变化后重新获取屏幕信息
        super.onConfigurationChanged(newConfig);
        resetScreenSize();
    }

    /**
     * Runs on create and on each configuration change; failures, including a missing activity, are
     * logged instead of thrown.
     */
    private void resetScreenSize() {
        try {
            DisplayMetricsUtil.refresh();
            DisplayMetricsUtil.setScreenType(getActivity().getString(R.string.screenType));
        } catch (Throwable e) {
            Logger5.error(TAG, "resetScreenSize error", e);
        }
    }

    private void commitData(long loadTime) {
        // A zero or negative duration is dropped, for example when the clock values coincide.
        if (loadTime <= 0) {
            return;
        }
        //交付PageResponse数据
        PageResponse.buildPagResponse(
                "Page_Recommend_SignIn", "SnsGuideLoginFragment", "Sns登录", loadTime, 0, 0, loadTime
        ).submitSelfStatisticPageData(true, false);
    }

    private void onPageAppear() {
        // Appear events need a visible hint and an activity, and they are sent once until a
        // matching disappear; pages whose info reports version 1 get no events from here.
        if (!getUserVisibleHint() || isPageAppear || getActivity() == null) {
            return;
        }
        isPageAppear = true;
        TrackPageInfo info = getPageInfo();
        if (info != null && !TextUtils.isEmpty(info.getPageName()) && info.getVersion() != 1) {
            BusinessTrackInterface.getInstance().pageAppear(getActivity());
            BusinessTrackInterface.getInstance().updatePageProperties(getActivity(), this, wrapCommonArgs(null));
        }
    }

    private void onPageDisAppear() {
        // A disappear event is only sent after an appear, which keeps the pair balanced.
        if (!isPageAppear) {
            return;
        }
        isPageAppear = false;
        TrackPageInfo info = getPageInfo();
        if (info != null && !TextUtils.isEmpty(info.getPageName()) && info.getVersion() != 1) {
            BusinessTrackInterface.getInstance().pageDisappear(getActivity());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before the fragment is resumed only the hint is stored, and onResume paths report
        // visibility later.
        if (isResumed()) {
            onVisibilityChanged(isVisibleToUser);
        }
    }

    /**
     * 更新引导页状态栏
     *
     * @param transparent 是否使用透明状态栏
     */
    private void updateGuideStatusBar(boolean transparent) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        ImmersionBar.with(activity)
                .fitsSystemWindows(!transparent)
                .statusBarColor(transparent ? android.R.color.transparent : R.color.accio_surface_1)
                .statusBarDarkFont(!ThemeUtils.isDarkMode()) // Opposite of the theme color
                .init();
        // 重新分发 WindowInsets
        View rootView = getView();
        if (rootView != null) {
            // Requesting insets again makes the inset listeners recompute the paddings for the new
            // status-bar mode.
            ViewCompat.requestApplyInsets(rootView);
        }
    }

    @Override
    public void showHelpCenterDialog(String status, String originEmail) {
        // Confirming the dialog sends the original email back to the presenter to check the
        // account status again.
        showAccountUnlockDialog(() -> {
            verifyAccountStatus(originEmail);
        });
    }

    /**
     * All channel clicks go through the helper, which is given the privacy widget along with the
     * platform and the clicked view.
     */
    private void gotoLoginOrShowPrivacyPop(View view, SNSPlatform platform) {
        //登录

        if (mSNSLoginHelper != null) {
            mSNSLoginHelper.login(platform, view, mPrivicyWidget);
        }
    }

    private void hideSupportActionbar() {
        FragmentActivity activity = getActivity();
        ActionBar actionBar;
        if (activity instanceof AliUserLoginActivity) {
            actionBar = ((AliUserLoginActivity)activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    /**
     * One Tap 取消时更新 One Tap 状态
     *
     * @param snsCode 授权失败广播带回的 sns_code
     */
    private void handleGoogleEntryVisible(String snsCode) {
        // Acts only for the One Tap cancel code while the flag is on.
        if (!TextUtils.equals(snsCode, ONETAP_GOOGLE_CANCEL) || !LoginFlags.oneTapEnabled) {
            return;
        }
        LoginFlags.updateOneTapState();
    }

    /**
     * Paired with onStop, which unregisters and clears the receiver; nothing is registered when
     * the One Tap flag is off.
     */
    private void registerLoginReceiver() {
        if (!LoginFlags.oneTapEnabled) {
            return;
        }

        mOneTapLoginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                // The broadcast action string is mapped to a LoginAction constant by its name.
                LoginAction act = LoginAction.valueOf(action);
                if (act != null) {
                    switch (act) {
                        case NOTIFY_SNS_AUTH_FAIL:
                            int errorCode = intent.getIntExtra("errorCode", -1);
                            // Only auth failures with error code 711 have their sns_code checked
                            // for the One Tap cancel case.
                            if (errorCode == 711) {
                                // handle sns_code for onetap login error
                                String snsCode = intent.getStringExtra("sns_code");
                                handleGoogleEntryVisible(snsCode);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        // Registered on the application context, so unregistering in onStop must use that same
        // context.
        Context ctx = SourcingBase.getInstance().getApplicationContext();
        LoginBroadcastHelper.registerLoginReceiver(ctx, mOneTapLoginReceiver);
    }

    /**
     * Populate or refresh the configurable login channel buttons.
     */
    private void renderChannelButtons() {
        if (mSnsBtnLayout == null) {
            return;
        }
        // The One Tap state is refreshed before the channels are ordered.
        if (!LoginFlags.oneTapEnabled) {
            LoginFlags.updateOneTapState();
        }
        // The email button may still sit in its original parent from the layout, so it is detached
        // before the layout is cleared and later re-added.
        detachFromParent(mEmailContinueView);
        mSnsBtnLayout.removeAllViews();
        boolean first = true;
        // Order comes from LoginChannels.prioritize over the stored login record. The first button
        // that is actually built gets the primary style and no top margin, and each later one is
        // outlined with a 12dp gap; skipped channels do not use up the first slot.
        for (LoginChannel channel : LoginChannels.prioritize(LoginHistoryHelper.getLoginRecord(getContext()))) {
            SNSButton btn = obtainChannelButton(channel);
            if (btn == null) {
                continue;
            }
            applyChannelStyle(btn, channel, first);
            // Detaching again covers an email button that is still attached, because addView fails
            // for a view that already has a parent.
            detachFromParent(btn);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            if (!first) {
                lp.topMargin = ScreenUtils.dp2px(12f);
            }
            first = false;
            btn.setVisibility(View.VISIBLE);
            mSnsBtnLayout.addView(btn, lp);
            LoginTracker.bindControlTracking(this, btn, getChannelTrackName(channel), channel.getKey());
        }
    }

    private SNSButton obtainChannelButton(LoginChannel channel) {
        // EMAIL reuses the layout's button, which may be null when the layout lacks it; other
        // channels need an SNS platform, or they return null and are skipped.
        if (channel == LoginChannel.EMAIL) {
            return mEmailContinueView;
        }
        SNSPlatform platform = channel.toSnsPlatform();
        if (platform == null) {
            return null;
        }
        // Inflated with the container only to get layout params, without attaching;
        // renderChannelButtons adds it with its own params.
        SNSButton btn = (SNSButton) getLayoutInflater().inflate(
                R.layout.layout_sns_login_btn_view, mSnsBtnLayout, false);
        snsButtonAddClickListener(btn, platform);
        return btn;
    }

    private void applyChannelStyle(SNSButton button, LoginChannel channel, boolean usePrimary) {
        Context ctx = getContext();
        // With no context the button keeps its inflated look but is still added to the layout.
        if (ctx == null) {
            return;
        }
        button.setText(getChannelText(channel));
        button.setLogo(ContextCompat.getDrawable(ctx, channel.getIconRes(usePrimary)));
        button.setBackground(ContextCompat.getDrawable(ctx,
                usePrimary ? R.drawable.accio_bg_dark_corner_28 : R.drawable.accio_bg_white_corner_24_outline2));
        button.setTextColor(ContextCompat.getColor(ctx,
                usePrimary ? R.color.accio_inverse_on : R.color.accio_on_primary));
    }

    private String getChannelText(LoginChannel channel) {
        return getString(channel.getTextRes());
    }

    /**
     * Email and mobile get fixed names; any other channel uses its key, for example a key of
     * "apple" gives "sns_btn_apple".
     */
    private String getChannelTrackName(LoginChannel channel) {
        if (channel == LoginChannel.EMAIL) {
            return "email";
        }
        if (channel == LoginChannel.MOBILE) {
            return "mobile";
        }
        return "sns_btn_" + channel.getKey();
    }

    private void snsButtonAddClickListener(SNSButton btn, SNSPlatform platform) {
        btn.setOnClickListener(view -> {
            // 500ms 防抖动
            if (ClickThrottle.isThrottled("sns_sign_in", 500)) {
                return;
            }
            gotoLoginOrShowPrivacyPop(view, platform);
        });
    }

    /**
     * 配置邮箱入口按钮
     */
    private void initChannelButtonViews(View root) {
        mEmailContinueView = root.findViewById(R.id.sns_guide_continue_with_email);
        if (mEmailContinueView != null) {
            mEmailContinueView.setOnClickListener(this);
        }
    }

    private void detachFromParent(View v) {
        if (v != null) {
            ViewParent p = v.getParent();
            if (p instanceof ViewGroup) {
                ((ViewGroup)p).removeView(v);
            }
        }
    }

    private boolean isBigScreen() {
        return DisplayMetricsUtil.getScreenWidthDp(getActivity()) >= 600;
    }

    /**
     * Sends the collected sid values together with the common arguments; wrapCommonArgs also adds
     * those common values to sidTrackMap itself.
     */
    private void trackSidExpired() {
        BusinessTrackInterface.getInstance().trackEvent(this, "sid_expired", wrapCommonArgs(sidTrackMap));
    }

    @Override
    public void onAccountInfoSuccess(String sid, LoginSession loginSession, AliUserLoginFragment.LoginResultCallback cb) {
        super.onAccountInfoSuccess(sid, loginSession, cb);
        // Clearing after success keeps old sid values out of a later failure event.
        sidTrackMap.clear();

    }

    @Override
    public void onBeforeRequestAccountInfo(String sid, TemporarySession session) {
        super.onBeforeRequestAccountInfo(sid, session);
        // The server sid is recorded together with the sid held by the local login context, so a
        // failure event carries both.
        sidTrackMap.addMap("server-sid", session.sid);
        setLocalSidToTrack();
    }

    private void setLocalSidToTrack() {
        String localSid = "";
        // The local sid stays "" when there is no provider, no login info, or an empty sid.
        final LoginContextProvider icp = MtopClient.getLoginContextProvider();
        if (null != icp) {
            LoginInfo info = icp.getCurrentLoginInfo();
            if (null != info && !TextUtils.isEmpty(info.sid)) {
                localSid = info.sid;
            }
        }
        sidTrackMap.addMap("local_sid", localSid);
    }

    @Override
    public void onAccountInfoFailed(String sid, Exception e, AliUserLoginFragment.LoginResultCallback cb) {
        // The failure shows a generic server-error toast if the activity is still available, and
        // the collected sid values are always sent.
        super.onAccountInfoFailed(sid, e, cb);
        if (isActivityAvaiable()) {
            ToastHelper.showToast(getActivity(), R.string.severerror, 0);
        }
        trackSidExpired();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mSnsSignPresenter != null) {
            // Results go to both the presenter and the SNS helper, because either can have started
            // the external flow that returned.
            mSnsSignPresenter.onActivityResult(requestCode, resultCode, data);
        }
        if (mSNSLoginHelper != null) {
            mSNSLoginHelper.onActivityResult();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        onVisibilityChanged(false);
    }

    @Override
    public void onDestroy() {
        // A pending keyboard scroll is cancelled and gallery playback stopped before super runs;
        // the helper is released afterwards.
        if (mResizeScrollLayout != null) {
            mResizeScrollLayout.removeCallbacks(mScrollToBottomAction);
        }
        if (mAgentGallery != null) {
            mAgentGallery.setPlaybackActive(false);
        }
        super.onDestroy();
        if (mSNSLoginHelper != null) {
            mSNSLoginHelper.onDestroy();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered only while the page is started.
        registerLoginReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Setting the field to null after unregistering lets the next onStart register a new
        // receiver without leaving an old one registered.
        if (mOneTapLoginReceiver != null) {
            LoginBroadcastHelper.unregisterLoginReceiver(SourcingBase.getInstance().getApplicationContext(), mOneTapLoginReceiver);
            mOneTapLoginReceiver = null;
        }
    }
}
