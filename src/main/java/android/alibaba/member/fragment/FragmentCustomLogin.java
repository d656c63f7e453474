/*
 * Runs a login screen that extends the shared login fragment and offers two flows on one page:
 * account-and-password login, and one-time-code login by email or, when isChinaMobileLogin is
 * true, by mobile number. onCreate takes a snapshot of how the last login was done and builds the
 * presenter and SNS helper. initParams and initViews then wire the password form, the code form,
 * window insets, focus borders and the agreement widget, and readAccountFromHistory fills the
 * inputs later from a background load. The code flow runs onSendCodeClick, then
 * applyTokenAndSendCode, then switchToVerifyCodeLayout; typing six characters calls
 * onContinueLoginClick, which ends in onSuccess. mEmailCodeToken and mCurrentEmail carry state
 * between those steps. Each login action is gated by isLoginAgreementAccepted and replayed through
 * runAfterLoginAgreementAccepted, and most steps also send tracking events and diagnostic attempt
 * progress.
 */
package android.alibaba.member.fragment;

import android.alibaba.member.MemberModule;
import android.alibaba.member.contract.SnsSignContract;
import android.alibaba.member.data.EmailVerifyResult;
import android.alibaba.member.data.MemberFeedBack;
import android.alibaba.member.data.PsdErrorInfo;
import android.alibaba.member.login.LoginChannel;
import android.alibaba.member.login.agreement.LoginAgreementManager;
import android.alibaba.member.presenter.SnsSignPresenterImpl;
import android.alibaba.member.sdk.biz.BizMember;
import android.alibaba.member.sdk.enums.ErrorCodeEnum;
import android.alibaba.member.sdk.pojo.CountryCodeInfo;
import android.alibaba.member.sdk.pojo.LoginSession;
import android.alibaba.member.util.SNSLoginHelper;
import android.alibaba.member.view.AccountStatusDialog;
import android.alibaba.member.view.PrivacyWidget;
import android.alibaba.member.view.RecommendSNSLoginDialog;
import android.alibaba.member.view.agentgallery.LoginAgentGalleryView;
import android.alibaba.support.analytics.UTPageTrackInfo;
import android.alibaba.support.performance.pageload.PageResponse;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.UTBaseContext;
import android.alibaba.track.base.model.TrackMap;
import android.alibaba.track.base.model.TrackPageInfo;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.nirvana.core.async.TaskFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;

import com.galnetra.android.app.R;
import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.icbu.login.data.LoginResponseAssembler;
import com.ali.user.mobile.icbu.login.diagnostic.LoginDiagnosticReporter;
import com.ali.user.mobile.icbu.login.diagnostic.LoginTrackingHelper;
import com.ali.user.mobile.icbu.login.policy.LoginErrorPolicy;
import com.ali.user.mobile.icbu.login.presenter.TemporarySession;
import com.ali.user.mobile.icbu.login.ui.AliUserLoginActivity;
import com.ali.user.mobile.icbu.login.ui.AliUserLoginFragment;
import com.ali.user.mobile.icbu.navigation.NavigatorManager;
import com.ali.user.mobile.icbu.utils.AccountUtil;
import com.ali.user.mobile.model.LoginParam;
import com.ali.user.mobile.model.SNSSignInAccount;
import com.ali.user.mobile.rpc.HistoryAccount;
import com.ali.user.mobile.rpc.LoginHistory;
import com.ali.user.mobile.rpc.RpcResponse;
import com.ali.user.mobile.rpc.login.model.LoginReturnData;
import com.ali.user.mobile.security.SecurityGuardManagerWraper;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.intl.android.button.BaseParentButton;
import com.alibaba.intl.android.i18n.LanguageSetModel;
import com.alibaba.intl.android.i18n.base.LanguageInterface;
import com.alibaba.intl.android.material.autocomplete.AutoCompleteEmailView;
import com.alibaba.intl.android.material.autocomplete.AutoCompleteView;
import com.alibaba.intl.android.material.bar.ImmersionBar;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.login.LoginContextProvider;
import com.alibaba.intl.android.mtop.login.LoginInfo;
import com.taobao.android.sns4android.OauthOnClickListener;
import com.taobao.android.sns4android.SNSConflictListener;
import com.taobao.android.sns4android.SNSPlatform;
import com.taobao.android.sns4android.widget.SNSWidget;
import com.taobao.login4android.constants.LoginConstants;
import com.ut.mini.UTAnalytics;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import unnamed.FontManager;
import unnamed.AccioDPLToast;
import unnamed.TrackCommonParams;
import unnamed.RegisterAtmosphereManager;
import unnamed.HighlightTextBuilder;
import unnamed.AccountInputUtils;
import unnamed.LoginTracker;
import unnamed.AuthListenerRegistry;
import unnamed.TouchUtils;
import unnamed.LocalBroadcastHelper;
import unnamed.LoginFlags;
import unnamed.ToastHelper;
import unnamed.LoginHistoryHelper;
import unnamed.LoginChannels;
import unnamed.ThemeUtils;
import unnamed.UtTrackManager;
import unnamed.Logger5;
import unnamed.MobileValidator;

/**
 * Acts as its own account-info listener, SNS presenter viewer, OAuth click listener and tracking
 * context. Callbacks from the member singleton, the presenter, the SNS widget and the tracker
 * therefore all land on this one instance. The account-info listener is registered in
 * beforeLoginSuccess and cleared in onDestroy.
 */
public class FragmentCustomLogin extends AliUserLoginFragment implements BizMember.OnAskAccountInfoListener,
        SnsSignContract.SnsSignViewer, OauthOnClickListener,
        UTBaseContext {

    private static final String TAG = "FragmentCustomLogin";

    /**
     * Set by onPwdError. While it is true, the next edit of a masked password wipes the whole
     * field, so a user retyping after a rejected password starts from empty. mTextWatcherPassword2
     * clears the flag after every edit.
     */
    private boolean isHaveWrongPwd = false;

    /**
     * Elapsed-realtime stamp from the first onAttach; -1 means not started or already reported.
     * onResume turns it into a page-load duration exactly once and resets it to -1, so later
     * resumes report nothing.
     */
    long loadTimeBegin = -1;
    private TextView pwdSwitchToCode;
    /**
     * Created in onCreate. It loads country codes, verifies account status, checks SMS support and
     * receives activity results. Every caller null-checks it, so those calls are skipped if they
     * happen before onCreate.
     */
    private SnsSignContract.SnsSignPresenter mSnsSignPresenter;
    private SNSLoginHelper mSNSLoginHelper;
    private TextView mCodeOtherWaysTv;

    /**
     * Kept from beforeLoginSuccess so the asynchronous account-info callbacks can tell the
     * inherited login flow about success or failure. A null callback there leaves an earlier one
     * in place.
     */
    private AliUserLoginFragment.LoginResultCallback mLoginResultCallback;
    /**
     * mLoginFromRegSnsType is the snsType of the passed LoginParam; when it is empty on a
     * register-origin login, onCreate broadcasts a password-registration success. mFrom and mScene
     * come from the launch intent and are added to most tracking maps. mSnsRegSuc is copied from
     * the session, and a non-empty value triggers SNS-registration tracking and a broadcast.
     */
    private String mLoginFromRegSnsType, mScene, mFrom, mSnsRegSuc;
    /**
     * Type string of the most recent successful login, set in onSuccess. isSnsDirectLogin and
     * getLoginType classify later tracking from it.
     */
    private String loginType;
    /**
     * True when the arguments flag a register origin or the passed LoginParam has token type
     * "Reg". It switches page and event names to their register variants and blanks the analytics
     * page name.
     */
    private boolean mLoginFromRegister;
    private TextView mEmailVerifyResultView;
    private TextView mPsdWaringTv;
    private TextView mWelcomeTipView;
    private TextView mStatementTipView;
    private TextView mBrandSubtitleView;
    private AutoCompleteEmailView mAutoCompleteEmailView;
    private AutoCompleteView<HistoryAccount> mHistoryAccountDisplayView;
    private EditText mCodeET;
    private ImageView mBrandLogoView;
    /**
     * True while a local email check is showing a warning. getLoginEnable ANDs its negation into
     * the inherited result, so the login button stays disabled until the warning clears.
     */
    private boolean mEmailVerifyWarn;
    /**
     * Snapshot taken in onCreate of whether the last login used a code or a password. They decide
     * whether the back arrow shows, whether the page opens on the password form, and whether
     * register atmosphere data is reset. initBackgroundBg clears mLastLoginPwd for register-origin
     * logins.
     */
    private boolean mLastLoginCode, mLastLoginPwd;
    /**
     * One-shot flag read from the arguments, whose key is removed right after reading.
     * handlePassedInEmailToken consumes it and sets it back to false whatever it decided.
     */
    private boolean mAutoSendVerificationCode;
	/**
	 * Blocks a second code-login request while one is running. It is set just before the
	 * background job and cleared in both its success and error branches. switchToVerifyCodeLayout
	 * also clears it so a freshly sent code can be submitted.
	 */
	private boolean mCaptchaLoginInFlight = false;
    private SNSWidget mSNSWidget;
    /**
     * Suffix candidates that match the text after '@' in the account field; setAutoCompleteEmail
     * refills it and the suggestion view's shouldVisible needs it non-empty.
     */
    private List<String> mSearchEmailSuffixList;
    /**
     * Account reported by the SNS conflict listener. getLoginType falls back to its snsType when
     * no login type has been recorded yet.
     */
    private SNSSignInAccount mSnsSignInAccount;

    /**
     * Keeps page tracking paired: appear fires only while this is false and sets it, and disappear
     * fires only while it is true and clears it.
     */
    private boolean isPageAppear;
    /**
     * Holds the server sid from the temporary session and the local sid from the mtop login
     * context. It is sent with sid_expired when the account-info request fails and cleared after a
     * success.
     */
    private final TrackMap sidTrackMap = new TrackMap();
    private boolean mHaveShowOneTapLoginFragment;
    private RelativeLayout mAccountLayout;
    private View mLoginSnsContainer;
    private LoginAgentGalleryView mAgentGallery;

    private LinearLayout mLoginByCodeContainer;
    private LinearLayout mPasswordLoginLayout;
    private TextView mCodeCountdownTv;
    private TextView mSignInWithPasswordTv;
    private View mBottomSpacer;
    private View mKeyboardButtonBottomSpacer;
    private View mTopSpacer;
    private View mMidSpacer;
    private PrivacyWidget mPrivacyWidget;
    /**
     * Argument carried over from an earlier screen. When true, initViews pre-checks the privacy
     * widget. syncLoginAgreementState writes the same key back into the activity intent, so the
     * state can travel on to the next screen.
     */
    private boolean mLoginAgreementAccepted;
    /**
     * Diagnostic attempt for the current code-login run. Every send or resend click replaces it
     * with a new attempt, and the token, send and submit steps report progress on whichever
     * attempt is current. No attempt is started when a passed-in token opens the verify layout
     * directly.
     */
    private LoginDiagnosticReporter.Attempt captchaLoginAttempt;
    private ImageView mAccountClearIv;
    private EditText mEmailCodeET;
    private View mSendCodeBtn;
    private View mSendCodeLayout;
    private View mVerifyCodeLayout;
    private View mCodeInputRow;

    private ArrayList<CountryCodeInfo> mCountryAreaList;
    /**
     * Either "mobile" or "email", resolved in initParams and flipped by toggleIdentifierType.
     * "mobile" only has effect when isChinaMobileLogin is true, because isMobileLoginMode requires
     * both.
     */
    private String mLoginIdentifierType;
    /**
     * Code token handed in through the arguments. handlePassedInEmailToken copies it into
     * mEmailCodeToken, opens the verify layout and then nulls it, so it is used once.
     */
    private String mPassedInEmailToken;
    /**
     * Token from the apply-token call, or the passed-in token. onContinueLoginClick refuses to
     * submit while it is empty, and both captcha login calls send it with the typed code.
     */
    private String mEmailCodeToken;
    /**
     * Matches exactly eleven digits starting with 1, with no prefix or separators. For example
     * "13912345678" matches, while "+8613912345678" and "139 1234 5678" do not.
     */
    private static final Pattern CHINA_MOBILE_PATTERN = Pattern.compile("^1\\d{10}$");
    /**
     * True from switchToVerifyCodeLayout until the next switch to the send-code or password
     * layout. Keyboard handling and the extra bottom spacer branch on it.
     */
    private boolean mInVerifyCodeState;
    /**
     * Last keyboard state seen by the insets listener. Layout switches reuse it to lay out the
     * spacers without waiting for a new insets pass.
     */
    private boolean mKeyboardVisible;
    /**
     * Bottom padding captured once before the insets listener starts adding keyboard or
     * navigation-bar height. Each pass adds to this base instead of the current padding, so
     * repeated passes do not pile up.
     */
    private int mOriginalLoginBottomPadding;
    private ImageView mIdentifierClearIv;
    private View mIdentifierDividerView;
    /**
     * Email or mobile number the code was last sent to. Resend, submit, the mobile or email
     * decision, the tracking masks and the recipient display all read it instead of the live
     * input, which the user may have edited since.
     */
    private String mCurrentEmail;
    private CountDownTimer mResendCountDownTimer;
    /**
     * True while the resend timer runs. The countdown view ignores taps during that time, and
     * updateIdentifierLoginActions leaves its text alone so the seconds are not overwritten.
     */
    private boolean mIsCountingDown = false;
    /**
     * Kept so onDestroyView can unregister the same listener from the root view's tree observer.
     */
    private ViewTreeObserver.OnGlobalFocusChangeListener mGlobalFocusListener;

    /**
     * Password watcher added in initAccountView. It clears the wrong-password state and hides the
     * inline warning on every edit.
     */
    private final TextWatcher mTextWatcherPassword2 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Only a masked password is wiped: after a wrong password, the first keystroke empties
            // the field. If the user has switched to plain text, they keep editing the old value
            // instead.
            if (isHaveWrongPwd && mPasswordET.getTransformationMethod() instanceof PasswordTransformationMethod) {
                try {
                    mPasswordET.getText().clear();
                } catch (Throwable e) {

                }
            }
            // Cleared after every change, so only the first edit after onPwdError empties the
            // field.
            isHaveWrongPwd = false;
            if (mPsdWaringTv != null) {
                mPsdWaringTv.setVisibility(View.GONE);
                mPsdWaringTv.setText("");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * Wraps the inherited account watcher. initAccountView adds this one and removes the inherited
     * one, so the inherited logic runs only through the delegating calls here, after the dropdown
     * handling below.
     */
    private final TextWatcher mTextWatcherAccount2 = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            mTextWatcherAccount.beforeTextChanged(s, start, count, after);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // isDropdownAccount means the field shows a masked history account. Editing it must
            // not leave masked characters mixed with real input.
            if (isDropdownAccount) {
                // A deletion at any position but 0 (count smaller than before) wipes the whole
                // masked value. For example, backspacing the last character of a masked address
                // empties the field.
                if (start != 0 && count < before) {
                    try {
                        mAccountET.getText().clear();
                    } catch (Throwable e) {

                    }
                }
                // An insertion or replacement (before <= count) keeps only the newly entered
                // characters. The watcher is detached first because setText would re-enter this
                // method, then reattached. For example, typing "a" at the end of a masked value
                // leaves just "a" with the cursor after it.
                if (before <= count) {
                    //通过取消监听，再改回导致添加一个字符串进去，很明显会造成麻烦
                    mAccountET.removeTextChangedListener(mTextWatcherAccount2);
                    try {
                        mAccountET.setText(s.subSequence(start, start + count));
                        mAccountET.setSelection(mAccountET.getText().length());
                    } catch (Throwable e) {
                    }
                    mAccountET.addTextChangedListener(mTextWatcherAccount2);
                }
            }

            // 输入时立刻验证邮箱格式，不合法立刻提示
            preVerifyAccountLocal(getAccountEtText());
            // The inherited watcher is no longer registered on the field, so these delegating
            // calls are its only path.
            mTextWatcherAccount.onTextChanged(s, start, before, count);

            // Any account edit also clears a password warning shown earlier by showPsdWarningText.
            if (mPsdWaringTv != null) {
                mPsdWaringTv.setText("");
                mPsdWaringTv.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            mTextWatcherAccount.afterTextChanged(s);
        }

    };

    /**
     * Used when SNS login reports that the email belongs to an existing account. The account is
     * stored for getLoginType, and its email, if present, is prefilled into the password form.
     */
    private final SNSConflictListener mSNSConflictListener = new SNSConflictListener() {
        @Override
        public void onEmailLocked(SNSSignInAccount snsSignInAccount) {

            mSnsSignInAccount = snsSignInAccount;
            if (snsSignInAccount != null && !TextUtils.isEmpty(snsSignInAccount.email)) {
                prefillSnsConflictEmail(snsSignInAccount.email);
            }
        }
    };

    /**
     * Focuses the first input that needs text. After 200 ms it shows the keyboard, but only if the
     * fragment is still added and the same input would still be chosen, so a layout switch in the
     * meantime does not raise the keyboard on a stale field.
     */
    private void autoFocusInputView() {
        final EditText target = resolveAutoFocusInput();
        if (target == null) {
            return;
        }
        target.requestFocus();
        target.postDelayed(() -> {
            if (!isAdded() || target != resolveAutoFocusInput()) {
                return;
            }
            TouchUtils.showSoftInput(target);
        }, 200L);
    }

    private void finishActivity() {
        final FragmentActivity activity = getActivity();
        if (activity instanceof AliUserLoginActivity) {
            ((AliUserLoginActivity) activity).finishCurrentAndNotify();
        }
    }

    /**
     * Priority order: the code-login identifier when its container is visible, then an empty
     * account field, then an empty password field, else null. Once initEmailCodeLoginViews shows
     * the container, the identifier wins until switchToPasswordLogin hides it again.
     */
    private EditText resolveAutoFocusInput() {
        if (mLoginByCodeContainer != null && mLoginByCodeContainer.getVisibility() == View.VISIBLE && mEmailCodeET != null) {
            return mEmailCodeET;
        }
        if (mAccountET != null && TextUtils.isEmpty(mAccountET.getText())) {
            return mAccountET;
        }
        if (mPasswordET != null && TextUtils.isEmpty(mPasswordET.getText())) {
            return mPasswordET;
        }
        return null;
    }

    /**
     * Makes the link substring inside the hint a clickable span that returns to the login home. If
     * the hint for the current language does not contain the link text, the plain hint is shown.
     * For example, hint "Can't receive? Try other ways" with link "other ways" spans characters 19
     * to 29.
     */
    private void bindCodeOtherWaysHint() {
        if (mCodeOtherWaysTv == null || getContext() == null) {
            return;
        }
        // Mobile mode and email mode use different hint strings, but both look for the same link
        // text.
        final String hint = !isMobileLoginMode()
                ? getString(R.string.login_code_hint_email_other_ways)
                : getString(R.string.login_code_hint_other_ways);
        final String linkText = getString(R.string.login_code_other_ways_link);
        final int start = hint.indexOf(linkText);
        if (start < 0) {
            mCodeOtherWaysTv.setText(hint);
            return;
        }
        final int end = start + linkText.length();
        final SpannableString content = new SpannableString(hint);
        content.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                returnToLoginHome();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(ContextCompat.getColor(getContext(), R.color.accio_on_primary));
                ds.setUnderlineText(true);
                ds.setTypeface(FontManager.INSTANCE.getSemiBoldTypeface());
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mCodeOtherWaysTv.setText(content);
        // LinkMovementMethod is needed for the ClickableSpan to receive taps, and the transparent
        // highlight hides the pressed background.
        mCodeOtherWaysTv.setMovementMethod(LinkMovementMethod.getInstance());
        mCodeOtherWaysTv.setHighlightColor(Color.TRANSPARENT);
    }

    private void returnToLoginHome() {
        final FragmentActivity activity = getActivity();
        if (activity instanceof AliUserLoginActivity) {
            ((AliUserLoginActivity) activity).returnToLoginHome();
        }
    }

    private void focusVerificationCodeInput() {
        if (mCodeET == null) {
            return;
        }
        mCodeET.requestFocus();
    }

    @Override
    public boolean isAnalyticsPage() {
        return true;
    }

    /**
     * Register-origin logins get an empty page name, which makes onPageAppear and onPageDisAppear
     * skip their tracking calls. The page type is the normalised login type.
     */
    @Override
    public TrackPageInfo getPageInfo() {

        String pageName = "page_pwd_login";
        if (mLoginFromRegister) {
            pageName = "";
        }
        UTPageTrackInfo pageTrackInfo = new UTPageTrackInfo(pageName);
        pageTrackInfo.setPageType(getLoginType());
        return pageTrackInfo;
    }

    @Override
    public int getLayoutContent() {
        return R.layout.fragment_custom_member_signin_crop;
    }


    @Override
    public boolean getLoginEnable() {
        return super.getLoginEnable() && !mEmailVerifyWarn;
    }

    /**
     * Runs before the views exist. It reads the register origin, identifier type, agreement and
     * auto-send flags, a passed-in email token and an optional JSON LoginParam from the arguments.
     */
    @Override
    public void initParams() {
        super.initParams();

        Bundle bundle = getArguments();
        LoginParam loginParam = null;

        if (null != bundle) {
            mLoginFromRegister = bundle.getBoolean("ut_from_register");
            // The login param arrives as a JSON string. A parsed "Reg" token type also marks a
            // register-origin login when the boolean argument did not.
            String param = (String) bundle.get("PARAM_LOGIN_PARAM");
            if (!TextUtils.isEmpty(param)) {
                loginParam = JSON.parseObject(param, LoginParam.class);
                if (loginParam != null) {
                    if (!mLoginFromRegister) {
                        mLoginFromRegister = TextUtils.equals("Reg", loginParam.tokenType);
                    }
                    mLoginFromRegSnsType = loginParam.snsType;
                }
            }
            mPassedInEmailToken = bundle.getString("PARAM_EMAIL_TOKEN");
            mLoginIdentifierType = bundle.getString("loginIdentifierType");
            mLoginAgreementAccepted = bundle.getBoolean("loginAgreementAccepted", false);
            mAutoSendVerificationCode = bundle.getBoolean("autoSendVerificationCode", false);
            // Removed after reading so the auto-send happens only once, even if the same arguments
            // are read again, for example after the fragment is recreated.
            bundle.remove("autoSendVerificationCode");
        }

        // With no explicit type and isChinaMobileLogin true, the last captcha login chooses mobile
        // or email, and failing that a current account that is a valid mobile selects mobile.
        // Every other case falls to the email default below.
        if (TextUtils.isEmpty(mLoginIdentifierType) && isChinaMobileLogin()) {
            if (isLastLoginByMobileCaptcha()) {
                mLoginIdentifierType = "mobile";
            } else if (isLastLoginByEmailCaptcha()) {
                mLoginIdentifierType = "email";
            } else if (isValidChinaMobile(mCurrentAccount)) {
                mLoginIdentifierType = "mobile";
            }
        }

        if (TextUtils.isEmpty(mLoginIdentifierType)) {
            mLoginIdentifierType = "email";
        }



        // Both values are looked up in the nested target-args bundle first, then as plain intent
        // extras.
        mFrom = parseStringParamByKey("from");
        mScene = parseStringParamByKey("scene");

        // The login source is recorded only for a plain entry: no token or SNS token passed in,
        // not register-origin, not bind mode, and no SNS register type.
        if (null == loginParam || (TextUtils.isEmpty(loginParam.token) && TextUtils.isEmpty(loginParam.snsToken))) {
            if (!mLoginFromRegister && !isBindMode()) {
                if (TextUtils.isEmpty(mLoginFromRegSnsType)) {
                    MemberModule.getInstance().recordLoginFrom(mFrom);
                }
            }
        }
    }

    /**
     * Extends the inherited SNS setup: a conflict email passed in the arguments is prefilled into
     * the password form.
     */
    @Override
    public void initSNSState() {

        super.initSNSState();
        if (null != getArguments()) {
            String tmpRegEmail = getArguments().getString("PARAM_SNS_CONFLICT_EMAIL");
            if (!TextUtils.isEmpty(tmpRegEmail)) {
                prefillSnsConflictEmail(tmpRegEmail);
            }
        }

    }

    /**
     * Fills the email and clears any password, then shows forgot-password and hides the SNS widget
     * and the welcome and statement tips. Those visibility changes run even when the email is
     * empty. It uses mAccountET, mPasswordET and mSNSWidget without null checks, so it must run
     * after initViews has bound them.
     */
    private void prefillSnsConflictEmail(String regEmail) {

        if (!TextUtils.isEmpty(regEmail)) {
            mAccountET.setText(regEmail);
            mPasswordET.setText("");
        }

        mForgetPasswordTV.setVisibility(View.VISIBLE);
        mSNSWidget.setVisibility(View.GONE);

        if (mWelcomeTipView != null) {
            mWelcomeTipView.setVisibility(View.GONE);
        }

        if (mStatementTipView != null) {
            mStatementTipView.setVisibility(View.GONE);
        }
    }

    private void initSNSSignIn() {
    }

    /**
     * Step order matters here. The SNS widget is bound before initSNSState, which may hide it. The
     * privacy widget is bound before configureLoginAgreement. The code-login views come last
     * because handlePassedInEmailToken may switch layouts and move focus.
     */
    @Override
    public void initViews(View finderView) {
        super.initViews(finderView);

        // The inherited layout's safety tip, tip row and placeholder are hidden in this design.
        setViewGone(finderView.findViewById(R.id.root_safe_tip_view));
        setViewGone(finderView.findViewById(R.id.ll_tips));
        setViewGone(finderView.findViewById(R.id.tips_placeholder_view));

        mStatementTipView = finderView.findViewById(R.id.aliuser_login_statement_tip);
        initBrandHeader(finderView);
        initBackgroundBg(finderView);
        hideSupportActionbar();
        initToolbarView(finderView);

        mEmailVerifyResultView = finderView.findViewById(R.id.id_aliuser_email_verify_result);
        // Taps on the email warning go to onClick, which opens the registration guide.
        mEmailVerifyResultView.setOnClickListener(this);

        pwdSwitchToCode = finderView.findViewById(R.id.aliuser_id_switch_code_tv);
        pwdSwitchToCode.setPaintFlags(pwdSwitchToCode.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        pwdSwitchToCode.setTypeface(FontManager.INSTANCE.getSemiBoldTypeface());
        pwdSwitchToCode.setOnClickListener(this);
        if (mForgetPasswordTV != null) {
            mForgetPasswordTV.setTypeface(FontManager.INSTANCE.getSemiBoldTypeface());
        }
        mSNSWidget = finderView.findViewById(R.id.aliuser_sns_widget);
        mSNSWidget.setVisibility(View.VISIBLE);
        // Attached only when the presenter exists. SNS button taps then arrive at onClick(View,
        // SNSPlatform), which may show the privacy pop-up first.
        if (null != mSnsSignPresenter) {
            mSNSWidget.setOauthListener(this);
        }
        initOtherLoginChannels();
        initAccountView(finderView);
        initSNSState();
        initSNSSignIn();
        mPsdWaringTv = finderView.findViewById(R.id.tv_psd_warning);
        mPrivacyWidget = finderView.findViewById(R.id.privacy_widget);
        if (mPrivacyWidget != null) {
            // Each agreement toggle mirrors the China-mode checked state into the activity intent.
            mPrivacyWidget.setOnAgreementStateChangeListener(agreed -> syncLoginAgreementState());
            if (mLoginAgreementAccepted) {
                mPrivacyWidget.setAgreementAccepted(true);
            }
        }
        configureLoginAgreement();
        // Runs before the code-login views are bound, so at this point it can only pick the
        // account or password field.
        autoFocusInputView();
        // The custom button re-reads its attributes so its drawn state matches the enabled state
        // set earlier.
        if (mLoginBtn instanceof BaseParentButton) {
            ((BaseParentButton) mLoginBtn).invalidateAfterAttrsChanged(getContext());
        }

        viewBindTrackData();

        initEmailCodeLoginViews(finderView);
        setupKeyboardListener(finderView);
        setupImmersiveStatusBar(finderView);
        setupInputBorderFocus(finderView);
    }

    /**
     * Close finishes the activity through the login activity. The back arrow returns to the login
     * home and is shown only when neither mLastLoginPwd nor mLastLoginCode is set.
     */
    private void initToolbarView(View rootView) {
        final ImageView closeView = (ImageView) rootView.findViewById(R.id.aliuser_custom_sign_back);
        closeView.setOnClickListener(v -> {
            onClickTrack(closeView, true);
            finishActivity();
        });
        bindViewTrackData(closeView, "close");
        onAutoExpoTrack(closeView);
        final ImageView backArrowView = (ImageView) rootView.findViewById(R.id.aliuser_custom_sign_back_arrow);
        if (backArrowView != null) {
            backArrowView.setVisibility(!mLastLoginPwd && !mLastLoginCode ? View.VISIBLE : View.GONE);
            backArrowView.setOnClickListener(v -> {
                onClickTrack(backArrowView, true);
                returnToLoginHome();
            });
            bindViewTrackData(backArrowView, "back");
            onAutoExpoTrack(backArrowView);
        }
    }

    /**
     * The action bar exists only on the login activity; it is hidden so the custom toolbar views
     * stand alone.
     */
    private void hideSupportActionbar() {
        Activity activity = getActivity();
        if (activity instanceof AliUserLoginActivity) {
            ActionBar actionBar = ((AliUserLoginActivity) activity).getSupportActionBar();

            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    /**
     * Binds control names for click and exposure tracking. Each binding carries the common args
     * built by wrapCommonArgs.
     */
    private void viewBindTrackData() {
        bindViewTrackData(mAccountET, "email_input");
        onAutoExpoTrack(mAccountET);
        bindViewTrackData(mPasswordET, "password_input");
        onAutoExpoTrack(mPasswordET);
        bindViewTrackData(mLoginBtn, "sign_in");
        onAutoExpoTrack(mLoginBtn);
        bindViewTrackData(mForgetPasswordTV, "forget_password");
        onAutoExpoTrack(mForgetPasswordTV);
        if (mSNSWidget != null) {
            mSNSWidget.bindLoginTracking(this);
        }
        bindViewTrackData(mEmailVerifyResultView, "email_tip");
    }

    /**
     * Sets up the password-form account field: watcher swap, password masking, clear icon,
     * email-suffix suggestions and the history dropdown.
     */
    private void initAccountView(View rootView) {
        mAccountLayout = (RelativeLayout) rootView.findViewById(R.id.id_layout_account_frag_member_signin);
        if (isChinaMobileLogin() && mAccountET != null) {
            mAccountET.setHint(R.string.login_email_placeholder_cn);
        }
        // Adds the delegating watcher and removes the inherited one, so the inherited logic runs
        // exactly once per edit, through mTextWatcherAccount2.
        mAccountET.addTextChangedListener(mTextWatcherAccount2);
        mAccountET.removeTextChangedListener(mTextWatcherAccount);
        mPasswordET.addTextChangedListener(mTextWatcherPassword2);
        // Installs the exception-tolerant mask; the show-password toggle in onClick swaps it with
        // HideReturnsTransformationMethod.
        mPasswordET.setTransformationMethod(PasswordMaskTransformation.getInstance());
        mAccountClearIv = rootView.findViewById(R.id.iv_account_clear);
        if (mAccountClearIv != null) {
            // Resets the dropdown state before clearing, so the masked-history handling in
            // mTextWatcherAccount2 does not act on the clear and getAccountEtText stops returning
            // the old selection.
            mAccountClearIv.setOnClickListener(v -> {
                if (mAccountET != null) {
                    isDropdownAccount = false;
                    mCurrentSelectedAccount = "";
                    mAccountET.setText("");
                }
            });
            // A separate watcher so the clear icon follows the text after every edit; the focus
            // listener below updates it too.
            mAccountET.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    updateAccountClearVisible();
                }
            });
        }

        mAutoCompleteEmailView = (AutoCompleteEmailView) rootView.findViewById(R.id.id_aliuser_acv);
        // Suggestions carry only a domain, so both display and selection rebuild the full address
        // from the typed local part through spanEmail.
        mAutoCompleteEmailView.setProcessListener(new AutoCompleteView.OnProcessListener<String>() {
            @Override
            public String beforeDisplay(int position, String input, String str) {
                return spanEmail(input, str);
            }

            @Override
            public String beforeSelect(int position, String input, String str) {
                return spanEmail(input, str);
            }

            @Override
            public boolean shouldVisible(String input) {
                // Suggestions show only while the account field is focused. Deciding also
                // refreshes the suffix list as a side effect.
                if (!mAccountET.isFocused()) {
                    return false;
                }
                setAutoCompleteEmail();
                // Requires at least two characters, an '@' and one or more matching suffixes. For
                // example, "b@" with suffixes available shows the list, while "b" or "bob" does
                // not.
                boolean shouldVisible = !TextUtils.isEmpty(input) && input.length() > 1 && input.contains("@") && mSearchEmailSuffixList != null && !mSearchEmailSuffixList.isEmpty();
                refreshEditLayoutBg(mAccountLayout, shouldVisible);
                return shouldVisible;
            }
        });
        mAutoCompleteEmailView.setEditText(mAccountET);
        mAutoCompleteEmailView.setOnSelectListener((position, str) -> {
            refreshEditLayoutBg(mAccountLayout, false);
        });
        // Losing focus hides the suggestions; gaining focus is tracked as a click on the field.
        mAccountET.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                mAutoCompleteEmailView.setVisibility(View.GONE);
                refreshEditLayoutBg(mAccountLayout, false);
            } else {
                onClickTrack(mAccountET, false);
            }
            updateAccountClearVisible();
        });

        mHistoryAccountDisplayView = (AutoCompleteView<HistoryAccount>) rootView.findViewById(R.id.id_aliuser_history_accounty);
        mHistoryAccountDisplayView.setEditText(mAccountET);
        // History entries are shown masked through AccountUtil.hideAccount.
        mHistoryAccountDisplayView.setProcessListener(new AutoCompleteView.OnProcessListener<HistoryAccount>() {
            @Override
            public String beforeDisplay(int position, String input, HistoryAccount account) {
                return AccountUtil.hideAccount(getTargetAccountName(account));
            }

            @Override
            public String beforeSelect(int position, String input, HistoryAccount account) {
                return (null != account && !TextUtils.isEmpty(account.userInputName)) ? AccountUtil.hideAccount(getTargetAccountName(account)) : "";
            }

            @Override
            public boolean shouldVisible(String input) {
                // Typing never opens the history dropdown; the list is only filled through
                // setStringArray.
                return false;
            }
        });
        // Selecting a history account stores its real name and sets isDropdownAccount, so
        // getAccountEtText returns that name instead of the masked text shown.
        mHistoryAccountDisplayView.setOnSelectListener((position, str) -> {
            if (null != str && !TextUtils.isEmpty(str.userInputName)) {
                mCurrentSelectedAccount = getTargetAccountName(str);
                isDropdownAccount = true;
            }
            refreshEditLayoutBg(mAccountLayout, false);
        });
        mHistoryAccountDisplayView.setDeleteClickListener((int position, HistoryAccount account) -> {
            deleteAccount(account);
        });
    }

    /**
     * Emails are returned unchanged. A name containing '-' is treated as code-dash-mobile: if it
     * equals "<code>-<mobile>" built from the part fields, the mobile part is returned. Otherwise
     * empty part fields are filled from the split name, which changes the account object, and the
     * mobile is returned once known. For example, "12-3456789" with empty parts fills both and
     * returns "3456789".
     */
    private String getTargetAccountName(HistoryAccount account) {
        if (null == account || TextUtils.isEmpty(account.userInputName)) {
            return "";
        }
        String userInputName = account.userInputName;
        if (userInputName.contains("@")) {
            return userInputName;
        }
        if (userInputName.contains("-")) {
            String mobileNo = account.partMobile;
            // The '+' is stripped so a stored "+12" compares equal to the "12-..." form the user
            // typed.
            String countryCode = (TextUtils.isEmpty(account.partPhoneCode)) ? "" : account.partPhoneCode.replace("+", "");
            // With an empty mobile part MessageFormat renders the null as text, so the comparison
            // fails and the split branch below runs.
            String userNameFormat = MessageFormat.format("{0}-{1}", countryCode, mobileNo);
            if (!TextUtils.equals(userInputName, userNameFormat)) {
                String[] userInputPhone = userInputName.split("-");

                if (userInputPhone.length > 0 && TextUtils.isEmpty(countryCode) && AccountInputUtils.isNumeric(userInputPhone[0])) {
                    account.partPhoneCode = userInputPhone[0];
                }
                if (userInputPhone.length > 1 && TextUtils.isEmpty(mobileNo) && AccountInputUtils.isNumeric(userInputPhone[1])) {
                    account.partMobile = userInputPhone[1];
                }
                if (!TextUtils.isEmpty(account.partMobile)) {
                    return account.partMobile;
                }

                return userInputName;
            }
            return account.partMobile;
        }
        return userInputName;
    }

    private void initBrandHeader(View rootView) {
        mBrandLogoView = rootView.findViewById(R.id.iv_login_brand_logo);
        mBrandSubtitleView = rootView.findViewById(R.id.tv_login_brand_subtitle);
        if (mBrandSubtitleView != null) {
            mBrandSubtitleView.setVisibility(View.GONE);
        }
    }

    /**
     * Also called from onHiddenChanged with a null root; then only the container background is
     * reset and mLastLoginPwd is left alone.
     */
    private void initBackgroundBg(View rootView) {
        mAttachedActivity.setContainerBackground(R.color.color_standard_N1_1);
        if (mLoginFromRegister && getContext() != null && rootView != null) {
            mLastLoginPwd = false;
            rootView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.accio_surface_1));
        }
    }

    /**
     * Binds the code-login views and picks the starting layout. It assumes the layout contains the
     * password link, countdown and code input, which are used here without null checks.
     */
    private void initEmailCodeLoginViews(View rootView) {
        mPasswordLoginLayout = rootView.findViewById(R.id.aliuser_sign_in_layout);
        mBottomSpacer = rootView.findViewById(R.id.login_bottom_spacer);
        mKeyboardButtonBottomSpacer = rootView.findViewById(R.id.login_keyboard_button_bottom_spacer);
        mTopSpacer = rootView.findViewById(R.id.login_top_spacer);
        mMidSpacer = rootView.findViewById(R.id.login_mid_spacer);
        mAgentGallery = rootView.findViewById(R.id.login_agent_gallery);
        if (mAgentGallery != null) {
            mAgentGallery.setPlaybackActive(false);
        }
        mLoginSnsContainer = rootView.findViewById(R.id.login_sns_container);
        mLoginByCodeContainer = rootView.findViewById(R.id.login_by_code_container);
        mSendCodeLayout = rootView.findViewById(R.id.send_code_layout);
        mVerifyCodeLayout = rootView.findViewById(R.id.verify_code_layout);
        mEmailCodeET = rootView.findViewById(R.id.aliuser_id_account_email_with_code);
        mIdentifierClearIv = rootView.findViewById(R.id.iv_identifier_clear);
        mIdentifierDividerView = rootView.findViewById(R.id.v_identifier_divider);
        mSendCodeBtn = rootView.findViewById(R.id.aliuser_id_account_email_send_code_btn);
        mSignInWithPasswordTv = rootView.findViewById(R.id.tv_sign_in_with_password);
        mCodeInputRow = rootView.findViewById(R.id.code_input_row);
        mCodeET = rootView.findViewById(R.id.et_verification_code);
        mCodeCountdownTv = rootView.findViewById(R.id.tv_code_countdown);
        mCodeOtherWaysTv = rootView.findViewById(R.id.tv_code_other_ways);
        mSignInWithPasswordTv.setTypeface(FontManager.INSTANCE.getSemiBoldTypeface());
        mSignInWithPasswordTv.setPaintFlags(mSignInWithPasswordTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mCodeCountdownTv.setTypeface(FontManager.INSTANCE.getSemiBoldTypeface());
        mCodeET.setTypeface(FontManager.INSTANCE.getMediumTypeface());
        // Sets the input type and hint for the current identifier type before any prefill, without
        // clearing the text.
        updateIdentifierInput(false);
        updateIdentifierLoginActions();
        if (mLoginByCodeContainer != null) {
            mLoginByCodeContainer.setVisibility(View.VISIBLE);
        }
        setupCodeInputWatcher();
        setupEmailCodeClickListeners();
        // History prefill runs before token handling, so handlePassedInEmailToken can read any
        // prefilled identifier.
        syncCodeLoginAccountFromHistory();
        handlePassedInEmailToken();
    }

    /**
     * Offers every channel except the current one. Picking mobile or email in the widget calls
     * switchIdentifierChannel, which runs this method again so the list stays the complement of
     * the active channel.
     */
    private void initOtherLoginChannels() {
        if (mSNSWidget == null) {
            return;
        }
        final LoginChannel currentChannel = isMobileLoginMode() ? LoginChannel.MOBILE : LoginChannel.EMAIL;
        mSNSWidget.setChannels(LoginChannels.getChannelsExcept(currentChannel));
        mSNSWidget.setLocalChannelListener((view, channel) -> switchIdentifierChannel(channel));
    }

    /**
     * An '@' at index 0 is ignored, so a local part is required. Text ending in '@' matches
     * suffixes for an empty fragment; otherwise the part after '@' filters. For example, "bob@gm"
     * looks up "gm". A null match falls back to the full suffix list for the context.
     */
    private void setAutoCompleteEmail() {
        if (mAccountET != null && !TextUtils.isEmpty(mAccountET.getText())) {
            String emailStr = mAccountET.getText().toString().trim();
            if (!TextUtils.isEmpty(emailStr)) {

                int atIndex = emailStr.indexOf("@");
                if (atIndex > 0) {
                    if (atIndex == emailStr.length() - 1) {
                        mSearchEmailSuffixList = AccountInputUtils.matchEmailSuffixes("");
                    } else {
                        mSearchEmailSuffixList = AccountInputUtils.matchEmailSuffixes(emailStr.substring(atIndex + 1));
                    }
                    if (mSearchEmailSuffixList != null) {
                        mAutoCompleteEmailView.setStringArray(mSearchEmailSuffixList);
                    } else {
                        mAutoCompleteEmailView.setStringArray(AccountInputUtils.getEmailSuffixes(getContext()));
                    }
                }
            }
        }
    }

    private void onAutoExpoTrack(View view) {
        BusinessTrackInterface.getInstance().trackViewExposure(view);
    }

    /**
     * Every bound control carries the same common args: from page, scene and the shared tracking
     * parameters.
     */
    private void bindViewTrackData(View view, String controlName) {
        BusinessTrackInterface.getInstance().bindViewTrack(view, this, controlName, "", wrapCommonArgs(null));
    }

    private void onClickTrack(View view, boolean isAutoBind) {
        BusinessTrackInterface.getInstance().trackViewClick(view, isAutoBind);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BusinessTrackInterface.getInstance().attachActivity(getActivity());
    }

    private void refreshEditLayoutBg(View v, boolean autoCompleteVisible) {
    }

    private String spanEmail(String input, String str) {
        String temp = "";

        int atIndex = input.indexOf("@");

        if (atIndex > 0) {
            temp = input.substring(0, atIndex + 1);
        }
        return temp + str;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Runs before the superclass's onCreate, so LoginFlags is set up before any inherited
        // creation logic.
        handleGoogleEntry();
        super.onCreate(savedInstanceState);

        // 处理三方登录
        mSNSLoginHelper = new SNSLoginHelper().init(getContext(), this)
                .setMicrosoftLoginLoadingCallback(new SNSLoginHelper.MicrosoftLoginLoadingCallback() {
                    @Override
                    public void dismissLoading() {
                        FragmentCustomLogin.this.dismissLoading();
                    }

                    @Override
                    public void showLoading() {
                        FragmentCustomLogin.this.showLoading();
                    }
                });
        // Last-login snapshot. setSmartLockEnabled receives whether the last login used a
        // password.
        mLastLoginPwd = isLastLoginByPwd();
        mLastLoginCode = isLastLoginByEmailCaptcha() || isLastLoginByMobileCaptcha();
        setSmartLockEnabled(mLastLoginPwd);


        mSnsSignPresenter = new SnsSignPresenterImpl(this, this);
        // Country codes load asynchronously; the list arrives in loadCountryAreaCodeFinished.
        loadCountryAreaCode(false);

        try {
            // The post-login target URL is read from the launch intent and handed to the auth
            // listener registry. Any failure, such as a missing activity, is swallowed.
            String target = getActivity() == null ? null : getActivity().getIntent() != null ? getActivity().getIntent().getStringExtra("_name_sign_in_target_url") : null;
            AuthListenerRegistry.getInstance().setTargetUrl(target);
        } catch (Throwable e) {
        }

        // A register-origin login without an SNS type broadcasts a password-registration success
        // with empty email and user id.
        if (mLoginFromRegister && TextUtils.isEmpty(mLoginFromRegSnsType)) {
            LocalBroadcastHelper.sendRegisterSuccess("pwd_reg_success", "", "");
        }
        preInitRegisterAtmosphereInfo();

    }

    private void loadCountryAreaCode(boolean cacheResult) {
        if (null != mSnsSignPresenter) {
            mSnsSignPresenter.loadCountryAreaCode(cacheResult);
        }
    }

    /**
     * Activity results go to the superclass, then the presenter, then the SNS helper.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (null != mSnsSignPresenter) {
            mSnsSignPresenter.onActivityResult(requestCode, resultCode, data);
        }
        if (mSNSLoginHelper != null) {
            mSNSLoginHelper.handleActivityResult();
        }
    }

    /**
     * Clears the account-info listener registered in beforeLoginSuccess, so the member singleton
     * no longer calls into this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        BizMember.getInstance().setAskAccountInfoListener(null);
        if (null != mSNSLoginHelper) {
            mSNSLoginHelper.onDestroy();
        }
    }

    /**
     * Copies the server session into a LoginSession and asks for account info. The answer comes
     * back on onAskAccountInfoSuccess or onAskAccountInfoFailed, so the listener is registered
     * before the request goes out.
     */
    @Override
    public void beforeLoginSuccess(TemporarySession temporarySession, LoginResultCallback callback) {

        if (!isActivityAvaiable()) {
            return;
        }

        LoginSession loginSession = new LoginSession();

        loginSession.userId = temporarySession.userId;
        String serverSid = temporarySession.sid;
        loginSession.sid = serverSid;
        loginSession.loginToken = temporarySession.autoLoginToken;
        loginSession.email = temporarySession.email;
        loginSession.oneTimeToken = temporarySession.havanaSsoToken;

        loginSession.nick = temporarySession.nick;
        loginSession.authProcessType = temporarySession.authProcessType;
        mSnsRegSuc = temporarySession.snsRegSuc;

        // The server sid is kept so a later account-info failure can report it alongside the local
        // sid.
        sidTrackMap.addMap("server-sid", serverSid);
        if (null != callback) {
            mLoginResultCallback = callback;
        }
        BizMember.getInstance().setAskAccountInfoListener(this);
        //成功后，请求用户信息，然后保存用户信息

        BizMember.getInstance().askAccountInfo(loginSession);
        setLocalSidToTrack();
        // A non-empty SNS registration marker adds SNS-registration tracking and a broadcast
        // carrying the session's email and user id.
        if (!TextUtils.isEmpty(mSnsRegSuc)) {
            trackSnsRegSuccess(getLoginType());

            sendRegSuccessBroadcast(temporarySession.email, temporarySession.userId);
        }
    }

    /**
     * Records the sid the mtop client currently holds, or "" when there is no provider, login info
     * or sid.
     */
    private void setLocalSidToTrack() {
        LoginContextProvider loginContextProvider = MtopClient.getLoginContextProvider();
        LoginInfo currentLoginInfo = loginContextProvider != null ? loginContextProvider.getCurrentLoginInfo() : null;
        String localSid = currentLoginInfo != null && !TextUtils.isEmpty(currentLoginInfo.sid) ? currentLoginInfo.sid : "";
        sidTrackMap.addMap("local_sid", localSid);
    }

    /**
     * The flag is set before the inherited handling, so the next password keystroke wipes the
     * field.
     */
    @Override
    public void onPwdError() {
        isHaveWrongPwd = true;
        super.onPwdError();
    }

    /**
     * When a code-login attempt exists, its id is put into the login data's extMap, which is
     * created if absent, before the inherited success handling reads that data.
     */
    @Override
    public void onSuccess(String loginType, RpcResponse response) {
        this.loginType = loginType;
        if (captchaLoginAttempt != null && response != null && response.returnValue instanceof LoginReturnData) {
            LoginReturnData returnData = (LoginReturnData) response.returnValue;
            if (returnData.extMap == null) {
                returnData.extMap = new HashMap<>();
            }
            returnData.extMap.put("accio_attempt_id", captchaLoginAttempt.getAttemptId());
        }
        super.onSuccess(loginType, response);
    }

    private void sendRegSuccessBroadcast(String email, String userId) {
        LocalBroadcastHelper.sendRegisterSuccess("sns_reg_success", email, userId);
    }

    /**
     * Reports failure to the stored callback and shows a server-error toast only while the
     * activity is usable. The failure is then tracked as SNS or password with a fixed code, and
     * the sid map is sent with sid_expired.
     */
    @Override
    public void onAskAccountInfoFailed(Exception e) {

        if (mLoginResultCallback != null) {
            mLoginResultCallback.onFail();
            if (isActivityAvaiable()) {
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    ToastHelper.showResToast(activity, R.string.severerror, Toast.LENGTH_SHORT);
                }
            }
        }
        if (isSnsDirectLogin()) {
            trackSNSLoginFail(getLoginType(), String.valueOf(-99), e.getMessage());
        } else {
            trackPwdLoginFail(getLoginType(), String.valueOf(-99), e.getMessage());
        }
        trackSidExpired();
    }

    /**
     * Reports success, aligns the analytics user account for SNS direct logins, tracks by kind and
     * clears the sid map. Any throwable here is swallowed so the callback never crashes.
     */
    @Override
    public void onAskAccountInfoSuccess(LoginSession loginSession) {
        try {
            if (mLoginResultCallback != null) {
                mLoginResultCallback.onSuccess();
            }
            if (isSnsDirectLogin()) { // 确保登入Account与Mtop一致
                ensureUtUserAccount(loginSession);
                trackSNSLoginSuccess(getLoginType(), loginSession.authProcessType);
            } else {
                trackPwdLoginSuccess(getLoginType(), loginSession.authProcessType);
            }
            sidTrackMap.clear();
        } catch (Throwable e) {

        }
    }

    /**
     * True only for a plain login whose type is set and is none of password, email captcha, email
     * captcha login or mobile captcha. For example, loginType "sns" qualifies, while "password" or
     * an empty type does not.
     */
    private boolean isSnsDirectLogin() {
        return !isBindMode()
                && !mLoginFromRegister
                && !TextUtils.isEmpty(loginType)
                && !TextUtils.equals("password", loginType)
                && !TextUtils.equals(LoginConstants.LoginSuccessType.LoginTypeEmailCaptcha.getType(), loginType)
                && !TextUtils.equals(LoginConstants.LoginSuccessType.LoginTypeEmailCaptchaLogin.getType(), loginType)
                && !TextUtils.equals(LoginConstants.LoginSuccessType.LoginTypeMobileCaptcha.getType(), loginType);
    }

    /**
     * Normalises the type to a lowercase tracking type. "GoogleOneTapSign" becomes
     * "one_tap_google", and an empty type falls back to the conflict account's SNS type.
     * "password" in any case, or a still-empty type, maps to "email". For example, "Facebook"
     * gives "facebook".
     */
    private String getLoginType() {
        String type = loginType;
        if ("GoogleOneTapSign".equals(type)) {
            return "one_tap_google";
        }
        if (TextUtils.isEmpty(type)) {
            type = mSnsSignInAccount != null ? mSnsSignInAccount.snsType : "";
        }
        if (!TextUtils.isEmpty(type) && !TextUtils.equals("password", type.toLowerCase(Locale.ENGLISH))) {
            return type.toLowerCase(Locale.ENGLISH);
        }
        return "email";
    }

    /**
     * Sets the analytics user to the session's nick (or "") and user id. It is skipped without a
     * user id, and any failure is only logged.
     */
    private void ensureUtUserAccount(LoginSession loginSession) {
        if (loginSession == null || TextUtils.isEmpty(loginSession.userId)) {
            return;
        }
        try {
            UTAnalytics.getInstance().updateUserAccount(loginSession.nick == null ? "" : loginSession.nick, loginSession.userId);
        } catch (Throwable e) {
            Logger5.error(TAG, "ensureUtUserAccount fail: " + e.getMessage());
        }
    }

    @Override
    public boolean onBackPressed() {
        HashMap<String, String> backTrackParams = new HashMap<>();
        UtTrackManager.INSTANCE.trackClick("login_back_press", backTrackParams);
        return super.onBackPressed();
    }

    /**
     * Handles the sign-in, show-password, email-warning, forgot-password and switch-to-code taps;
     * other views go to the superclass.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.aliuser_id_sign_frag_member_signin_btn) {
            // Continue login with password must have explicit user agreement.
            if (!isLoginAgreementAccepted()) {
                // A blocked attempt is started and finished at once for diagnostics. The click is
                // then replayed through runAfterLoginAgreementAccepted, which re-enters this
                // method and passes the check once the user agrees.
                LoginDiagnosticReporter.Attempt blockedAttempt = LoginDiagnosticReporter.start(
                        "password_login",
                        "email_password",
                        "email",
                        "agreement_check",
                        "login_page"
                );
                LoginDiagnosticReporter.finish(blockedAttempt, "agreement_check", "blocked",
                        null, null, null, "agreement_not_accepted");
                runAfterLoginAgreementAccepted(() -> onClick(v));
                return;
            }

            onClickTrack(v, true);
            super.onClick(v);
        } else if (v.getId() == R.id.aliuser_id_show_password_frag_member_signin_btn) {
            try {
                int selection = mPasswordET.getSelectionEnd();
                // The tag holds the visible state: true means plain text is showing, so this tap
                // masks it again. A null tag counts as masked.
                if (v.getTag() != null && ((Boolean) v.getTag())) {
                    mPasswordET.setTransformationMethod(PasswordMaskTransformation.getInstance());
                    mShowPasswordIV.setImageResource(R.drawable.ic_hide_pwd);
                    v.setTag(false);
                } else {
                    mPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mShowPasswordIV.setImageResource(R.drawable.ic_show_pwd);
                    v.setTag(true);
                }

                // Changing the transformation resets the cursor, so a positive previous end
                // position is restored; 0 needs no restore.
                if (selection > 0) {
                    mPasswordET.setSelection(selection);
                }
                mPasswordET.postInvalidate();
            } catch (Throwable throwable) {
            }
        } else if (v.getId() == R.id.id_aliuser_email_verify_result) {
            // 邮箱未注册，点击后跳转注册页面
            TrackMap trackMap = new TrackMap();
            // The sign-in control is re-bound with the detected input type before the registration
            // jump is tracked.
            trackMap.addMap("inputType", isPhoneAccount(getAccountEtText()) ? "phone" : "email");
            BusinessTrackInterface.getInstance().bindViewTrack(mLoginBtn, this, "next", "", wrapCommonArgs(trackMap));
            bindViewTrackData(mEmailVerifyResultView, "email_tip");
            onClickTrack(mEmailVerifyResultView, true);

            gotoRegFragment(true);
        } else if (v.getId() == R.id.aliuser_id_forgot_password_frag_member_signin_tv) {
            onClickTrack(mForgetPasswordTV, true);
            super.onClick(v);
        }else if (v.getId() == R.id.aliuser_id_switch_code_tv) {
            // Carries the typed account into the code-login identifier before switching, so the
            // user does not retype it.
            String email = getAccountEtText();
            mEmailCodeET.setText(email);
            switchToSendCodeLayout();
        }else {
            // Other views go to the superclass. Any throwable is reported as a custom event with
            // its message and stack trace instead of crashing the page.
            try {
                super.onClick(v);
            } catch (Throwable throwable) {
                TrackMap errorMap = new TrackMap();
                errorMap.addMap("message", throwable.toString())
                        .addMap("stackTrace", Arrays.toString(throwable.getStackTrace()));
                BusinessTrackInterface.getInstance().trackCustom(this, "login_strange_error", wrapCommonArgs(errorMap));
            }

        }
    }

    @Override
    public void updatePageName() {
        onVisibilityChanged(true);
    }

    /**
     * Only a typed account is passed as the prefilled email; a history selection is left out. The
     * guide page is opened on its email entry.
     */
    private void gotoRegFragment(boolean emailCouldBeRegister) {

        String accountTmp = getAccountEtText();
        Bundle bundle = new Bundle();
        if (!isDropdownAccount) {
            bundle.putString("PARAM_EMAIL", accountTmp);
        }

        if (!TextUtils.isEmpty(mFrom)) {
            bundle.putString("from", mFrom);
        }

        bundle.putString("launchGuideFragment", "email");

        gotoGuidePage(bundle);
    }

    /**
     * Navigation is driven by the bundle alone.
     */
    private void gotoGuidePage(Bundle bundle) {
        Intent intent = new Intent();
        intent.putExtras(bundle);
        NavigatorManager.getInstance().navToLoginPage(getActivity(), bundle, null, false);
    }

    /**
     * Restores the non-immersive status bar, unregisters the focus listener if the observer is
     * still alive, stops gallery playback and cancels the resend timer so its ticks no longer
     * touch released views.
     */
    @Override
    public void onDestroyView() {
        updateLoginStatusBar(false);
        final View root = getView();
        if (root != null && mGlobalFocusListener != null && root.getViewTreeObserver().isAlive()) {
            root.getViewTreeObserver().removeOnGlobalFocusChangeListener(mGlobalFocusListener);
        }
        mGlobalFocusListener = null;
        super.onDestroyView();
        if (mAgentGallery != null) {
            mAgentGallery.setPlaybackActive(false);
        }
        cancelResendCountDown();
    }

    /**
     * After the inherited error handling, sends a login-fail page event with the response code,
     * messages, login type and any h5 URL. The event name depends on register origin.
     */
    @Override
    public void onError(RpcResponse response) {
        super.onError(response);
        if (response == null) {
            return;
        }
        TrackMap trackMap = new TrackMap();
        trackMap.addMap("ub_tag", MemberFeedBack.UbTag.LOGIN_ERROR);
        trackMap.addMap("code", response.code);
        trackMap.addMap("msg", response.message);
        String currentLoginType = getLoginType();
        if (!TextUtils.isEmpty(currentLoginType)) {
            trackMap.addMap("page_type", currentLoginType);
            trackMap.addMap("from", currentLoginType);
        }
        if (response.returnValue instanceof LoginReturnData) {
            LoginReturnData returnData = (LoginReturnData) response.returnValue;
            if (!TextUtils.isEmpty(returnData.h5Url)) {
                trackMap.addMap("h5_url", returnData.h5Url);
            }
        }
        trackMap.addMap("error_msg", response.responseMsg);
        trackMap.addMap("error_type", response.responseCode);
        BusinessTrackInterface.getInstance().trackPageEvent(
                new UTPageTrackInfo(getCurrentPageName()),
                mLoginFromRegister ? "login_fail" : "pwd_login_fail",
                wrapCommonArgs(trackMap)
        );
    }

    /**
     * The SNS result callback is registered only while the fragment is visible. Visibility also
     * drives gallery playback, page tracking and the immersive status bar.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        onVisibilityChanged(!hidden);
        if (mSnsSignPresenter != null) {
            if (hidden) {
                mSnsSignPresenter.unRegisterSnsLoginResultCallback();
            } else {
                mSnsSignPresenter.registerSnsLoginResultCallback();
            }
        }
        initBackgroundBg(null);
        updateLoginStatusBar(!hidden);
    }

    /**
     * Before resume, visibility is left to onResume and onPause.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed()) {
            onVisibilityChanged(isVisibleToUser);
        }
    }

    /**
     * Both presenter verify results hide the email warning and recompute login enablement from the
     * other conditions.
     */
    @Override
    public void verifyEmailSuccess(EmailVerifyResult emailVerifyResult, boolean checkAgain) {

        handleEmailVerifyResult(true, "");
    }

    @Override
    public void verifyEmailFail(boolean checkAgain) {

        handleEmailVerifyResult(true, "");
    }

    /**
     * Success hides the warning view; failure shows the text in the warning colour and tracks its
     * exposure. mEmailVerifyWarn is updated before the button state is recomputed, because
     * getLoginEnable reads it.
     */
    private void handleEmailVerifyResult(boolean verifySuccess, CharSequence result) {
        mEmailVerifyResultView.setVisibility(verifySuccess ? View.GONE : View.VISIBLE);
        mEmailVerifyResultView.setText(result);
        Context context = getContext();
        if (context != null) {
            mEmailVerifyResultView.setTextColor(ContextCompat.getColor(context, R.color.color_value_f33200));
        }
        if (!verifySuccess) {
            onAutoExpoTrack(mEmailVerifyResultView);
        }
        mEmailVerifyWarn = !verifySuccess;

        mLoginBtn.setEnabled(getLoginEnable());
    }

    /**
     * Disabled accounts get the unlock dialog, whose action checks the account status again for
     * the current account; other cases use the inherited alert.
     */
    @Override
    public void showFindPasswordAlert(LoginParam loginParam, RpcResponse<LoginReturnData> response) {
        if (LoginErrorPolicy.isDisabledAccount(response)) {
            showAccountUnlockDialog(() -> verifyAccountStatus(getAccountEtText()));
            return;
        }
        super.showFindPasswordAlert(loginParam, response);
    }

    /**
     * Always shows the unlock dialog for the given account; the message text is not used.
     */
    @Override
    public void showHelpCenterDialog(String message, String accountName) {
        showAccountUnlockDialog(() -> verifyAccountStatus(accountName));
    }

    @Override
    public void toast(String message, int duration) {
        if (getContext() != null && !TextUtils.isEmpty(message)) {
            AccioDPLToast.showText(getContext(), message);
        }
    }

    /**
     * extraData carries a JSON dialogContent and a maskEmail. showType "pop" opens a dialog and
     * any other value shows inline text. Parse or display failures are only logged.
     */
    @Override
    public void pwdCanOther(Map<String, String> extraData) {
        super.pwdCanOther(extraData);
        if (null == extraData) {
            return;
        }
        try {
            String dialogContent = extraData.get("dialogContent");
            String maskEmail = extraData.get("maskEmail");
            PsdErrorInfo info = JSON.parseObject(dialogContent, PsdErrorInfo.class);
            if (info != null) {
                info.setMaskEmail(maskEmail);
                if ("pop".equals(info.getShowType())) {
                    showPsdWarningDialog(info);
                } else {
                    showPsdWarningText(info);
                }
            }
        } catch (Throwable e) {
            Logger5.error(TAG, e.toString());
        }
    }

    private void verifyAccountStatus(String accountName) {
        if (null != mSnsSignPresenter) {
            mSnsSignPresenter.verifyAccountStatus(accountName);
        }
    }

    /**
     * Not cancelable, so the user has to act through the dialog's listener.
     */
    private void showAccountUnlockDialog(final AccountStatusDialog.OnDialogListener onDialogListener) {
        final AccountStatusDialog dialog = new AccountStatusDialog(getContext(), FragmentCustomLogin.this);
        dialog.setCancelable(false);
        dialog.setDialogListener(onDialogListener);
        dialog.show();
    }

    // account是否可以登陆其他
    private void showPsdWarningDialog(final PsdErrorInfo psdErrorInfo) {

        // A chosen platform starts SNS login. With no platform, type 3 opens email login with the
        // masked email; any other type only dismisses the dialog.
        if (psdErrorInfo == null) {
            return;
        }
        final RecommendSNSLoginDialog dialog = new RecommendSNSLoginDialog(requireActivity(), FragmentCustomLogin.this);
        dialog.setActionHandler((type, platform) -> {
            dialog.dismiss();
            if (platform != null) {
                gotoSNSLogin(platform, null);
            } else {
                String loginParam = JSON.toJSONString(mUserLoginPresenter.getLoginParam());
                if (type == 3) {
                    NavigatorManager.getInstance().navToEmailLoginPage(getActivity(), loginParam, psdErrorInfo.getMaskEmail());
                }
            }
        });
        dialog.bindErrorInfo(psdErrorInfo).show();
    }

    /**
     * Builds the inline warning from a message with placeholders such as {{0}} and {{1}}. extMap
     * maps each placeholder to its link text, and getExtMap is iterated whenever getRecommendType
     * is set. Google and facebook links use {{0}}; the email link uses {{1}} when there are two or
     * more recommend types, else {{0}}. For example, types [google, email] link {{0}} to google
     * and {{1}} to email.
     */
    private void showPsdWarningText(final PsdErrorInfo info) {
        if (info == null) {
            return;
        }
        HighlightTextBuilder stringBuilder = new HighlightTextBuilder();
        stringBuilder.setText(info.getMessage());
        ArrayList<String> types = null;
        if (info.getRecommendType() != null) {
            types = new ArrayList<>();
            for (Map.Entry<String, String> entry : info.getExtMap().entrySet()) {
                final String key = entry.getKey();
                final String value = entry.getValue();
                if ("{{0}}".equals(key)
                        && info.getRecommendType().contains("google")) {
                    stringBuilder.addClickSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {

                            BusinessTrackInterface.getInstance().trackClick(FragmentCustomLogin.this, "psd_error_text_google", "", wrapCommonArgs(null), true);
                            gotoSNSLogin(SNSPlatform.PLATFORM_GOOGLE, null);
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {

                            super.updateDrawState(ds);
                            ds.setColor(Color.parseColor("#007FFC"));
                            ds.setUnderlineText(false);
                        }
                    }, value, key);
                    types.add("google");
                }

                if ("{{0}}".equals(key)
                        && info.getRecommendType().contains("facebook")) {
                    stringBuilder.addClickSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            BusinessTrackInterface.getInstance().trackClick(FragmentCustomLogin.this, "psd_error_text_facebook", "", wrapCommonArgs(null), true);
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {

                            super.updateDrawState(ds);
                            ds.setColor(Color.parseColor("#007FFC"));
                            ds.setUnderlineText(false);
                        }
                    }, value, key);
                    types.add("facebook");
                }
                // The email link slot depends on how many recommend types exist, so a single email
                // type takes the first placeholder.
                if ((info.getRecommendType().size() > 1 ? "{{1}}" : "{{0}}").equals(key)
                        && info.getRecommendType().contains("email")) {
                    stringBuilder.addClickSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            BusinessTrackInterface.getInstance().trackClick(FragmentCustomLogin.this, "psd_error_text_email", "", wrapCommonArgs(null), true);
                            String loginParam = JSON.toJSONString(mUserLoginPresenter.getLoginParam());
                            NavigatorManager.getInstance().navToEmailLoginPage(getActivity(), loginParam, info.getMaskEmail());
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {

                            super.updateDrawState(ds);
                            ds.setColor(Color.parseColor("#007FFC"));
                            ds.setUnderlineText(false);
                        }
                    }, value, key);
                    types.add("email");
                }
            }
        }
        // Applied even when no link was added, so plain warning text still shows.
        stringBuilder.applyTo(getContext(), mPsdWaringTv);
        TrackMap trackMap = null;
        // The link types actually added are tracked, for example "[google, email]", only when at
        // least one was added.
        if (types != null && !types.isEmpty()) {
            trackMap = new TrackMap();
            trackMap.put("types", Arrays.toString(types.toArray()));
        }
        BusinessTrackInterface.getInstance().trackExposure(this, "psd_error_text", "", wrapCommonArgs(trackMap));
    }

    /**
     * Fills the history dropdown, or hides it when there is no history, then asks the presenter
     * whether SMS login is supported.
     */
    @Override
    public void onLoginHistoryGet(LoginHistory loginHistory) {

        if (null != loginHistory
                && loginHistory.accountHistory != null
                && !loginHistory.accountHistory.isEmpty()) {
            mHistoryAccountDisplayView.setStringArray(loginHistory.accountHistory);
        } else {
            mHistoryAccountDisplayView.setVisibility(View.GONE);
        }
        checkSupportSmsLogin();
    }

    private void checkSupportSmsLogin() {
        if(null != mSnsSignPresenter){
            mSnsSignPresenter.checkSupportSmsLogin();
        }
    }

    /**
     * Ids of the agreements shown by the privacy widget, or null without a widget; code login
     * sends them as JSON.
     */
    @Override
    public List<String> getAgreements() {
        return mPrivacyWidget == null ? null : mPrivacyWidget.getAgreementIds();
    }

    private void onPageAppear() {

        // Fires only when the page is user-visible, not yet marked appeared and attached. A page
        // with an empty name or version 1 is still marked appeared but gets no tracking call.
        if (getUserVisibleHint() && !isPageAppear && getActivity() != null) {
            isPageAppear = true;
            TrackPageInfo pageInfo = getPageInfo();
            if (pageInfo != null && !TextUtils.isEmpty(pageInfo.getPageName())) {
                if (pageInfo.getVersion() != 1) {
                    BusinessTrackInterface.getInstance().pageAppear(getActivity());
                    BusinessTrackInterface.getInstance().updatePageProperties(getActivity(), this, wrapCommonArgs(null));
                }
            }
        }
    }

    private void onPageDisAppear() {

        // Mirrors onPageAppear, so one disappear follows each appear.
        if (isPageAppear) {
            isPageAppear = false;
            TrackPageInfo pageInfo = getPageInfo();
            if (pageInfo != null && !TextUtils.isEmpty(pageInfo.getPageName())) {
                if (pageInfo.getVersion() != 1) {
                    BusinessTrackInterface.getInstance().pageDisappear(getActivity());
                }
            }
        }
    }

    /**
     * Gallery playback follows visibility, then page tracking runs for the new state.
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
    public void onPause() {

        super.onPause();

        onVisibilityChanged(false);
    }

    @Override
    public void onResume() {

        super.onResume();
        // Sets the current page for the tracking manager before any event this resume may send.
        UtTrackManager.INSTANCE.setPageTrackInfo(new UTPageTrackInfo(getPageInfo().getPageName()));

        // 调整加载时间
        if (loadTimeBegin != -1) {
            // Reported once. For example, an attach at 1000 ms and a resume at 1350 ms give 350
            // ms, and loadTimeBegin goes back to -1.
            long loadTime = SystemClock.elapsedRealtime() - loadTimeBegin;
            loadTimeBegin = -1;
            try {
                commitData(loadTime);
            } catch (Throwable ex) {

            }

        }

        if (null != mSNSLoginHelper) {
            mSNSLoginHelper.onResume();
        }
        updateLoginStatusBar(true);
    }

    @Override
    public void onSmartLockFailed(int errorCode) {
        BusinessTrackInterface.getInstance().trackClick(this, "smart_lock_close", "", wrapCommonArgs(null), false);
    }

    @Override
    public void onSmartLockShowFail() {
    }

    @Override
    public void onSmartLockShowSuccess() {
        super.onSmartLockShowSuccess();
        BusinessTrackInterface.getInstance().trackExposure(this, "smart_lock", "", wrapCommonArgs(null));
    }

    /**
     * Smart-lock credentials log in only after agreement; otherwise the call is replayed with the
     * same account and password once the user agrees.
     */
    @Override
    public void onSmartLockSuccess(String account, String password) {
        if (!isLoginAgreementAccepted()) {
            runAfterLoginAgreementAccepted(() -> onSmartLockSuccess(account, password));
            return;
        }
        super.onSmartLockSuccess(account, password);
        BusinessTrackInterface.getInstance().trackClick(this, "smart_lock_continue", "", wrapCommonArgs(null), false);
    }

    /**
     * The helper decides whether the privacy pop-up is needed before SNS login, passing the widget
     * for its state.
     */
    private void gotoLoginOrShowPrivacyPop(View view, SNSPlatform snsPlatform) {

        if (mSNSLoginHelper != null) {
            mSNSLoginHelper.loginOrShowPrivacyPop(snsPlatform, view, mPrivacyWidget);
        }
    }

    /**
     * SNS widget taps go through the privacy check rather than straight to login.
     */
    @Override
    public void onClick(View view, SNSPlatform loginType) {
        gotoLoginOrShowPrivacyPop(view, loginType);
    }

    private void gotoSNSLogin(SNSPlatform snsPlatform, View view) {
        if (mSNSLoginHelper != null) {
            mSNSLoginHelper.login(snsPlatform, view, mPrivacyWidget);
        }
    }

    /**
     * Recomputes the button from getLoginEnable and forces the custom button to redraw.
     */
    @Override
    public void checkSignInable() {
        if (mLoginBtn != null) {
            boolean enabled = getLoginEnable();
            mLoginBtn.setEnabled(enabled);
            if (mLoginBtn instanceof BaseParentButton) {
                ((BaseParentButton) mLoginBtn).invalidateAfterAttrsChanged(getContext());
            }
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        super.onFocusChange(view, hasFocus);
        if (view.getId() == R.id.aliuser_id_password_frag_member_signin_et && hasFocus) {
            onClickTrack(mPasswordET, false);
        }
    }

    @Override
    public TrackMap getTrackExtra() {
        TrackMap trackMap = new TrackMap();
        if (!TextUtils.isEmpty(mFrom)) {
            trackMap.put("from_page", mFrom);
        }
        if (!TextUtils.isEmpty(mScene)) {
            trackMap.put("scene", mScene);
        }
        LoginTracker.fillParameters(getActivity(), trackMap);
        return trackMap;
    }

    /**
     * Both attach overloads may run; the -1 check keeps the first stamp.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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

    private void commitData(long loadTime) {

        // Zero or negative durations are dropped.
        if (loadTime <= 0) {
            return;
        }
        PageResponse.buildPagResponse("Page_Login1", "FragmentCustomLogin", "账密登录", loadTime, 0, 0, loadTime)
                .submitSelfStatisticPageData(true, false);
    }

    @Override
    public void setLoginAccountInfo(String userName, String password) {
        mAccountET.setText(userName);
        mPasswordET.setText(password);
    }

    /**
     * Fills both fields and clicks the login button, so the click still passes through onClick and
     * its agreement gate.
     */
    public void monkeyLogin(String account, String password) {

        mAccountET.setText(account);
        mPasswordET.setText(password);

        mLoginBtn.performClick();
    }

    /**
     * Lazily creates one shared instance. Any throwable from the platform's onTextChanged is
     * swallowed, so a masking failure does not break typing.
     */
    public static class PasswordMaskTransformation extends PasswordTransformationMethod {

        public static PasswordMaskTransformation instance;

        public static PasswordTransformationMethod getInstance() {

            if (null != instance) {
                return instance;
            } else {
                instance = new PasswordMaskTransformation();
                return instance;
            }
        }

        @Override
        public void onTextChanged(CharSequence source, int start, int lengthBefore, int lengthAfter) {
            try {
                super.onTextChanged(source, start, lengthBefore, lengthAfter);
            } catch (Throwable throwable) {
            }
        }
    }

    /**
     * Chooses the starting code-login state. A passed-in token opens the verify layout with a
     * fresh countdown. An email-mode page whose last login used a password opens the password
     * form. Otherwise the identifier is prefilled and either a code is sent at once or the send
     * layout is shown.
     */
    private void handlePassedInEmailToken() {
        if (!TextUtils.isEmpty(mPassedInEmailToken)) {
            mEmailCodeToken = mPassedInEmailToken;
            // The recipient comes from the code identifier, else the current account; it stays
            // unset when both are empty.
            String existingEmail = getEmailCodeText();
            if (TextUtils.isEmpty(existingEmail)) {
                existingEmail = mCurrentAccount;
            }
            if (!TextUtils.isEmpty(existingEmail)) {
                mCurrentEmail = existingEmail;
            }
            updateCodeRecipientDisplay();
            switchToVerifyCodeLayout();
            startResendCountDown();
            mPassedInEmailToken = null;
        } else if (isEmailLoginMode() && mLastLoginPwd) {
            switchToPasswordLogin();
        } else {
            prefillCodeLoginIdentifier();
            // Whether to auto-send is left to MobileValidator, given the China-mode flag, the
            // one-shot flag and the identifier type.
            boolean shouldAutoSend = MobileValidator.needsVerification(
                    isChinaMobileLogin(),
                    mAutoSendVerificationCode,
                    mLoginIdentifierType,
                    false
            );
            mAutoSendVerificationCode = false;
            // Auto-send also needs a valid identifier for the current mode; otherwise the user
            // starts on the send layout.
            if (shouldAutoSend && isValidCodeLoginIdentifier(getEmailCodeText()) && mEmailCodeET != null) {
                mCurrentEmail = getEmailCodeText();
                switchToVerifyCodeLayout();
                updateCodeRecipientDisplay();
                // Posted so the send click runs after the current setup has finished.
                mEmailCodeET.post(this::onSendCodeClick);
            } else {
                switchToSendCodeLayout();
            }
        }
    }

    /**
     * Fills the code identifier only when it is empty, from the current account or else the
     * selected history account, and only if that value is valid for the current mode.
     */
    private void prefillCodeLoginIdentifier() {
        if (mEmailCodeET == null || !TextUtils.isEmpty(getEmailCodeText())) {
            return;
        }
        final String identifier = !TextUtils.isEmpty(mCurrentAccount) ? mCurrentAccount : mCurrentSelectedAccount;
        if (isValidCodeLoginIdentifier(identifier)) {
            mEmailCodeET.setText(identifier);
            mEmailCodeET.setSelection(identifier.length());
        }
    }

    private void setupCodeInputWatcher() {
        if (mCodeET == null) {
            return;
        }
        mCodeET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                maybeAutoSubmitCaptcha();
            }
        });
    }

    /**
     * Submits as soon as the trimmed code reaches six characters, unless a submit is already
     * running. Clearing the code after a failure drops it below six and does not submit again.
     */
    private void maybeAutoSubmitCaptcha() {
        if (mCaptchaLoginInFlight) {
            return;
        }
        if (getVerificationCode().length() == 6) {
            onContinueLoginClick();
        }
    }

    /**
     * Checks in order: identifier present, six-character code, agreement accepted, token present.
     * Each failed check records a blocked step and stops. Only the agreement check replays itself
     * after the user agrees.
     */
    private void onContinueLoginClick() {
        if (TextUtils.isEmpty(getEmailCodeText())) {
            LoginDiagnosticReporter.progress(captchaLoginAttempt, "identifier_validate", "blocked",
                    null, null, "identifier_invalid");
            final int messageRes = isChinaMobileLogin()
                    ? (isMobileLoginMode() ? R.string.login_mobile_required : R.string.login_email_required_cn)
                    : R.string.aliuser_signup_error_email_can_not_be_empty;
            ToastHelper.showToast(getContext(), messageRes);
            return;
        }
        final String verificationCode = getVerificationCode();
        if (verificationCode.length() != 6) {
            LoginDiagnosticReporter.progress(captchaLoginAttempt, "identifier_validate", "blocked",
                    null, null, "captcha_invalid");
            if (getContext() != null) {
                AccioDPLToast.showText(getContext(), getString(R.string.login_mobile_code_empty));
            }
            return;
        }
        if (!isLoginAgreementAccepted()) {
            LoginDiagnosticReporter.progress(captchaLoginAttempt, "agreement_check", "blocked",
                    null, null, "agreement_not_accepted");
            runAfterLoginAgreementAccepted(this::onContinueLoginClick);
            return;
        }
        if (TextUtils.isEmpty(mEmailCodeToken)) {
            LoginDiagnosticReporter.progress(captchaLoginAttempt, "captcha_submit", "blocked",
                    null, null, "invalid_state");
            ToastHelper.showToast(getContext(), R.string.severerror);
            return;
        }
        // Mobile or email is decided from the recipient in mCurrentEmail, not the live input, and
        // the same value feeds both tracking and the request.
        final boolean isMobileIdentifier = isChinaMobileIdentifier(mCurrentEmail);
        LoginDiagnosticReporter.progress(captchaLoginAttempt, "captcha_submit", "started", null, null, null);
        final HashMap<String, String> trackParams = new HashMap<>();
        TrackCommonParams.getInstance().appendTo(trackParams);
        LoginTracker.fillParameters(getActivity(), trackParams);
        if (isMobileIdentifier) {
            trackParams.put("identifierType", "mobile");
            trackParams.put("maskedIdentifier", LoginTrackingHelper.maskMobile(mCurrentEmail));
            trackParams.put("entryScene", "login_page");
            final String deviceId = LoginTrackingHelper.getSafely(() -> DataProviderFactory.getDataProvider().getDeviceId());
            if (!TextUtils.isEmpty(deviceId)) {
                trackParams.put("deviceId", deviceId);
            }
            LoginTrackingHelper.runSafely(() -> UtTrackManager.INSTANCE.trackClick(
                    ":::accio_login.captcha_submit_clk",
                    trackParams
            ));
        } else {
            trackParams.put("email", mCurrentEmail);
            UtTrackManager.INSTANCE.trackClick("email_code_continue_clk", trackParams);
        }
        final List<String> agreements = getAgreements();
        // Agreement ids are sent as a JSON array; none gives "[]".
        final String agreementsJson = agreements != null && !agreements.isEmpty() ? JSON.toJSONString(agreements) : "[]";
        showLoading();
        // Set before the job fires so any auto-submit during the request is ignored.
        mCaptchaLoginInFlight = true;
        // Both login calls run off the main thread; the security payload is built inside the job,
        // right before the request.
        TaskFactory.forJob(() -> {
            final String securityData = JSON.toJSONString(SecurityGuardManagerWraper.buildWSecurityData());
            if (isMobileIdentifier) {
                return BizMember.getInstance().loginWithMobileCaptcha(mEmailCodeToken, verificationCode,
                        agreementsJson, securityData, mCurrentEmail);
            }
            return BizMember.getInstance().captchaLogin(mEmailCodeToken, verificationCode,
                    agreementsJson, securityData);
        })
                .success(returnValue -> {
                    dismissLoading();
                    mCaptchaLoginInFlight = false;
                    // A non-null value is wrapped in an RpcResponse and converted as if from a
                    // regular login with the recipient as account, so onSuccess treats it like any
                    // other login.
                    if (returnValue != null) {
                        RpcResponse response = new RpcResponse<>();
                        response.returnValue = returnValue;
                        LoginParam loginParam = new LoginParam();
                        loginParam.loginAccount = mCurrentEmail;
                        LoginResponseAssembler.convertLoginReturnData(loginParam, response);
                        // Success type: mobile captcha for a mobile recipient, email captcha login
                        // in China mode, plain email captcha otherwise. All three keep
                        // isSnsDirectLogin false.
                        final String successType = isMobileIdentifier
                                ? LoginConstants.LoginSuccessType.LoginTypeMobileCaptcha.getType()
                                : isChinaMobileLogin()
                                ? LoginConstants.LoginSuccessType.LoginTypeEmailCaptchaLogin.getType()
                                : LoginConstants.LoginSuccessType.LoginTypeEmailCaptcha.getType();
                        onSuccess(successType, response);
                        if (isMobileIdentifier) {
                            trackParams.put("responseCode", "200");
                            LoginTrackingHelper.runSafely(() -> UtTrackManager.INSTANCE.trackCustom(
                                    ":::accio_login.captcha_login_succ",
                                    trackParams
                            ));
                        } else {
                            UtTrackManager.INSTANCE.trackCustom("verify_code_success", trackParams);
                        }
                        LoginDiagnosticReporter.progress(captchaLoginAttempt, "login_rpc", "success", "200",
                                null, null);
                        return;
                    }
                    // A null value counts as failure: failure is tracked, the code is cleared and
                    // refocused, and the code-error toast shows.
                    if (isMobileIdentifier) {
                        trackParams.put("responseCode", "UNKNOWN");
                        trackParams.put("errorType", "invalid_response");
                        trackParams.put("errorMessage", "invalid_response");
                        LoginTrackingHelper.runSafely(() -> UtTrackManager.INSTANCE.trackCustom(
                                ":::accio_login.captcha_login_fail",
                                trackParams
                        ));
                    } else {
                        UtTrackManager.INSTANCE.trackCustom("verify_code_fail", trackParams);
                    }
                    clearVerificationCode();
                    focusVerificationCodeInput();
                    LoginDiagnosticReporter.progress(captchaLoginAttempt, "login_rpc", "failed", null,
                            "invalid_response", "invalid_response");
                    if (getContext() != null) {
                        AccioDPLToast.showText(getContext(), getString(getCodeLoginErrorMessage()));
                    }
                })
                .error(e -> {
                    // The flag is cleared first so the user can retype a code. The toast may use a
                    // mobile-specific message when the exception carries a known status code.
                    dismissLoading();
                    mCaptchaLoginInFlight = false;
                    if (isMobileIdentifier) {
                        trackParams.put("responseCode", getMtopErrorCode(e));
                        trackParams.put("errorType", "exception");
                        trackParams.put("errorMessage", e.getMessage() != null ? e.getMessage() : "network_or_exception");
                        LoginTrackingHelper.runSafely(() -> UtTrackManager.INSTANCE.trackCustom(
                                ":::accio_login.captcha_login_fail",
                                trackParams
                        ));
                    } else {
                        UtTrackManager.INSTANCE.trackCustom("verify_code_fail", trackParams);
                    }
                    clearVerificationCode();
                    focusVerificationCodeInput();
                    LoginDiagnosticReporter.progress(captchaLoginAttempt, "login_rpc", "failed",
                            getMtopErrorCode(e), "exception", getLoginErrorType(e));
                    if (getContext() != null) {
                        AccioDPLToast.showText(getContext(),
                                getString(getMobileLoginErrorMessage(e, getCodeLoginErrorMessage())));
                    }
                })
                .fire();
    }

    /**
     * One background job with two steps: apply for a token, then send the code with it. The token
     * is stored in mEmailCodeToken on the worker thread before sending. Each step reports started,
     * success or failed on the current attempt.
     */
    private void applyTokenAndSendCode(String identifier, String source) {
        setSendCodeSubmitting(true);
        showLoading();
        final boolean isMobileIdentifier = isChinaMobileIdentifier(identifier);
        final HashMap<String, String> commonTrackParams = new HashMap<>();
        commonTrackParams.put("region", source);
        // For a mobile identifier the region entry is dropped and replaced by the masked
        // identifier, entry scene and device id.
        if (isMobileIdentifier) {
            commonTrackParams.clear();
            commonTrackParams.put("identifierType", "mobile");
            commonTrackParams.put("maskedIdentifier", LoginTrackingHelper.maskMobile(identifier));
            commonTrackParams.put("entryScene", "login_page");
            final String deviceId = LoginTrackingHelper.getSafely(() -> DataProviderFactory.getDataProvider().getDeviceId());
            if (!TextUtils.isEmpty(deviceId)) {
                commonTrackParams.put("deviceId", deviceId);
            }
            LoginTrackingHelper.runSafely(() -> UtTrackManager.INSTANCE.trackClick(
                    ":::accio_login.captcha_send_clk",
                    commonTrackParams
            ));
        } else {
            commonTrackParams.put("email", identifier);
            UtTrackManager.INSTANCE.trackClick("send_email_code", commonTrackParams);
        }
        LoginDiagnosticReporter.progress(captchaLoginAttempt, "apply_token", "started", null, null, null);
        TaskFactory.forJob(() -> {
            final String token;
            // Exceptions are reported on the attempt and rethrown, so the error branch below still
            // runs.
            try {
                if (isMobileIdentifier) {
                    token = BizMember.getInstance().applyMobileCodeToken(identifier);
                } else {
                    token = BizMember.getInstance().applyEmailCodeToken(identifier);
                }
            } catch (Exception e) {
                LoginDiagnosticReporter.progress(captchaLoginAttempt, "apply_token", "failed",
                        getMtopErrorCode(e), "exception", getLoginErrorType(e));
                throw e;
            }

            // An empty token throws, so it reaches the error branch like a network failure.
            if (TextUtils.isEmpty(token)) {
                LoginDiagnosticReporter.progress(captchaLoginAttempt, "apply_token", "failed",
                        null, "invalid_response", "invalid_response");
                throw new Exception("Failed to apply token");
            }
            mEmailCodeToken = token;
            LoginDiagnosticReporter.progress(captchaLoginAttempt, "apply_token", "success", "200",
                    null, null);

            LanguageSetModel appLanguage = LanguageInterface.getInstance().getAppLanguageSetting();
            // Falls back to "en" when no app language is set.
            String language = appLanguage != null ? appLanguage.getLanguage() : "en";
            LoginDiagnosticReporter.progress(captchaLoginAttempt, "captcha_send", "started", null, null, null);
            try {
                final int sendCode;
                if (isMobileIdentifier) {
                    sendCode = BizMember.getInstance().sendMobileCaptchaCode(token, language, identifier);
                } else {
                    sendCode = BizMember.getInstance().sendEmailCaptchaCode(token, language);
                }
                // Non-OK send codes are returned, not thrown, so they reach the success branch and
                // then handleSendCodeError.
                final String sendStatus = sendCode == ErrorCodeEnum.OK.getCode().intValue() ? "success" : "failed";
                LoginDiagnosticReporter.progress(captchaLoginAttempt, "captcha_send", sendStatus,
                        String.valueOf(sendCode),
                        "success".equals(sendStatus) ? null : "business",
                        "success".equals(sendStatus) ? null : "business");
                return sendCode;
            } catch (Exception e) {
                LoginDiagnosticReporter.progress(captchaLoginAttempt, "captcha_send", "failed",
                        getMtopErrorCode(e), "exception", getLoginErrorType(e));
                throw e;
            }
        })
                .success(code -> {
                    dismissLoading();
                    setSendCodeSubmitting(false);
                    // A null or non-OK code keeps the send layout and shows a code-specific toast.
                    if (code == null || !code.equals(ErrorCodeEnum.OK.getCode())) {
                        // Send failed
                        handleSendCodeError(code, isMobileIdentifier);
                        return;
                    }
                    // Send success
                    if (isMobileIdentifier) {
                        commonTrackParams.put("responseCode", String.valueOf(code));
                        LoginTrackingHelper.runSafely(() -> UtTrackManager.INSTANCE.trackCustom(
                                ":::accio_login.captcha_send_succ",
                                commonTrackParams
                        ));
                    } else {
                        UtTrackManager.INSTANCE.trackCustom("send_email_success", commonTrackParams);
                    }
                    // Only a confirmed send opens the verify layout, starts the 60-second
                    // countdown and restores the identifier text.
                    switchToVerifyCodeLayout();
                    startResendCountDown();
                    updateCodeRecipientDisplay();
                })
                .error(e -> {
                    // Used for thrown failures in either step; the button is re-enabled and the
                    // identifier restored before the toast.
                    dismissLoading();
                    setSendCodeSubmitting(false);
                    updateCodeRecipientDisplay();
                    ToastHelper.showToast(getContext(), getMobileLoginErrorMessage(e, R.string.verification_code_send_fail));
                    if (isMobileIdentifier) {
                        trackMobileSendCodeError("UNKNOWN", e.getMessage() != null ? e.getMessage() : "network_or_exception");
                    } else {
                        trackSendCodeError("UNKNOWN", e.getMessage() != null ? e.getMessage() : "");
                    }
                })
                .fire();
    }

    private boolean isChinaMobileLogin() {
        return SourcingBase.getInstance().getRuntimeContext().isAccioCnApp();
    }

    private boolean isEmailLoginMode() {
        return !isMobileLoginMode();
    }

    /**
     * Mobile mode needs both China mode and a "mobile" identifier type; every other combination is
     * email mode.
     */
    private boolean isMobileLoginMode() {
        return isChinaMobileLogin() && TextUtils.equals("mobile", mLoginIdentifierType);
    }

    private boolean isChinaMobileIdentifier(String identifier) {
        return isMobileLoginMode() && isValidChinaMobile(identifier);
    }

    private boolean isValidCodeLoginIdentifier(String identifier) {
        return isMobileLoginMode() ? isValidChinaMobile(identifier) : !TextUtils.isEmpty(identifier) && AccountInputUtils.isEmail(identifier);
    }

    private boolean isValidChinaMobile(String mobile) {
        return !TextUtils.isEmpty(mobile) && CHINA_MOBILE_PATTERN.matcher(mobile).matches();
    }

    private int getCodeLoginErrorMessage() {
        return isChinaMobileLogin() ? R.string.login_mobile_code_error : R.string.please_enter_the_right_verification_code;
    }

    /**
     * Two rate-limit codes get their own toasts. Any other code shows the generic send failure,
     * with the enum message when the code is known and "UNKNOWN" as the code when it is null.
     */
    private void handleSendCodeError(Integer code, boolean isMobileIdentifier) {
        updateCodeRecipientDisplay();
        String responseCode;
        String errorMessage;
        if (code != null && code.equals(ErrorCodeEnum.IV_CODE_TOO_FREQUENT.getCode())) {
            final ErrorCodeEnum errorCodeEnum = ErrorCodeEnum.IV_CODE_TOO_FREQUENT;
            ToastHelper.showResToast(getContext(), R.string.verification_code_send_too_frequent, Toast.LENGTH_SHORT);
            responseCode = String.valueOf(code);
            errorMessage = errorCodeEnum.getMessage();
        } else if (code != null && code.equals(ErrorCodeEnum.IV_CODE_EXCEED_LIMIT.getCode())) {
            final ErrorCodeEnum errorCodeEnum = ErrorCodeEnum.IV_CODE_EXCEED_LIMIT;
            ToastHelper.showResToast(getContext(), R.string.verification_code_exceed_limit, Toast.LENGTH_SHORT);
            responseCode = String.valueOf(code);
            errorMessage = errorCodeEnum.getMessage();
        } else {
            errorMessage = "";
            ToastHelper.showToast(getContext(), R.string.verification_code_send_fail);
            if (code != null) {
                final ErrorCodeEnum errorCodeEnum = ErrorCodeEnum.getByCode(code);
                responseCode = String.valueOf(code);
                if (errorCodeEnum != null) {
                    errorMessage = errorCodeEnum.getMessage();
                }
            } else {
                responseCode = "UNKNOWN";
            }
        }
        if (isMobileIdentifier) {
            trackMobileSendCodeError(responseCode, errorMessage);
        } else {
            trackSendCodeError(responseCode, errorMessage);
        }
    }

    /**
     * Only for a mobile recipient and an MtopException: three specific status codes each map to
     * their own message resource, and everything else keeps the default.
     */
    private int getMobileLoginErrorMessage(Throwable throwable, int defaultMessage) {
        if (!isChinaMobileIdentifier(mCurrentEmail) || !(throwable instanceof MtopException)) {
            return defaultMessage;
        }
        final int statusCode = ((MtopException) throwable).getErrorStatusCode();
        if (statusCode == 1292) {
            return R.string.login_mobile_disabled;
        }
        if (statusCode == 1293) {
            return R.string.login_mobile_relation_conflict;
        }
        if (statusCode == 1294) {
            return R.string.login_mobile_bind_failed;
        }
        return defaultMessage;
    }

    private String getLoginErrorType(Throwable throwable) {
        return throwable instanceof MtopException ? "mtop" : "unexpected";
    }

    /**
     * The status code as text for mtop failures, "UNKNOWN" for anything else.
     */
    private String getMtopErrorCode(Throwable throwable) {
        return throwable instanceof MtopException ? String.valueOf(((MtopException) throwable).getErrorStatusCode()) : "UNKNOWN";
    }

    /**
     * Bottom padding is the original padding plus the larger of the keyboard and navigation-bar
     * insets. For example, original 24, keyboard 800 and navigation 48 give 824; with the keyboard
     * hidden it is 72. The keyboard counts as visible when its inset is above 0.
     */
    private void setupKeyboardListener(View rootView) {
        if (mResizeScrollLayout == null) {
            return;
        }
        mOriginalLoginBottomPadding = mResizeScrollLayout.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(mResizeScrollLayout, (v, windowInsets) -> {
            int imeBottom = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            int navBottom = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            int extraBottomPadding = Math.max(imeBottom, navBottom);
            int adjustedPadding = mOriginalLoginBottomPadding + extraBottomPadding;
            boolean keyboardVisible = imeBottom > 0;
            mKeyboardVisible = keyboardVisible;
            updateBrandHeaderForKeyboard(keyboardVisible);
            mResizeScrollLayout.setPadding(mResizeScrollLayout.getPaddingLeft(),
                    mResizeScrollLayout.getPaddingTop(),
                    mResizeScrollLayout.getPaddingRight(),
                    adjustedPadding);
            if (imeBottom > 0) {
                // After layout, the focused identifier is scrolled into view above the keyboard.
                mResizeScrollLayout.post(() -> {
                    if (mResizeScrollLayout != null && mEmailCodeET != null &&
                        mEmailCodeET.hasFocus()) {
                        mResizeScrollLayout.requestChildFocus(mEmailCodeET, mEmailCodeET);
                    }
                });
            }
            // Insets are returned unconsumed so child views still receive them.
            return windowInsets;
        });
        ViewCompat.requestApplyInsets(mResizeScrollLayout);
    }

    /**
     * In the verify state the verify-layout handling takes over. Otherwise a visible keyboard
     * hides the top spacer, gallery, bottom spacer and SNS row and shows the middle spacer,
     * keeping the inputs on screen.
     */
    private void updateBrandHeaderForKeyboard(boolean keyboardVisible) {
        if (mInVerifyCodeState) {
            updateVerifyCodeLayoutForKeyboard(keyboardVisible);
            return;
        }

        if (mTopSpacer != null) {
            mTopSpacer.setVisibility(keyboardVisible ? View.GONE : View.VISIBLE);
        }
        if (mAgentGallery != null) {
            mAgentGallery.setVisibility(keyboardVisible ? View.GONE : View.VISIBLE);
        }
        if (mMidSpacer != null) {
            mMidSpacer.setVisibility(keyboardVisible ? View.VISIBLE : View.GONE);
        }
        if (mBottomSpacer != null) {
            mBottomSpacer.setVisibility(keyboardVisible ? View.GONE : View.VISIBLE);
        }
        if (mLoginSnsContainer != null) {
            mLoginSnsContainer.setVisibility(keyboardVisible ? View.GONE : View.VISIBLE);
        }
        updateKeyboardButtonBottomSpacing(keyboardVisible);
    }

    /**
     * The extra spacer shows only with the keyboard up, outside the verify state, and when the
     * privacy widget exists but is hidden.
     */
    private void updateKeyboardButtonBottomSpacing(boolean keyboardVisible) {
        if (mKeyboardButtonBottomSpacer == null) {
            return;
        }
        boolean shouldShowSpacer = keyboardVisible && !mInVerifyCodeState
                && mPrivacyWidget != null
                && mPrivacyWidget.getVisibility() == View.GONE;
        mKeyboardButtonBottomSpacer.setVisibility(shouldShowSpacer ? View.VISIBLE : View.GONE);
    }

    /**
     * Top spacer, middle spacer and gallery are always hidden here. With the keyboard up, the code
     * container fills the remaining height with the flex spacer and verify layout shown. With it
     * down, that is reversed and the bottom spacer and SNS row come back.
     */
    private void updateVerifyCodeLayoutForKeyboard(boolean keyboardVisible) {
        updateKeyboardButtonBottomSpacing(keyboardVisible);
        if (mTopSpacer != null) {
            mTopSpacer.setVisibility(View.GONE);
        }
        if (mMidSpacer != null) {
            mMidSpacer.setVisibility(View.GONE);
        }
        if (mAgentGallery != null) {
            mAgentGallery.setVisibility(View.GONE);
        }
        View flexSpacer = getView() != null ? getView().findViewById(R.id.code_flex_spacer) : null;
        if (keyboardVisible) {
            setCodeContainerFillRemaining(true);
            if (flexSpacer != null) {
                flexSpacer.setVisibility(View.VISIBLE);
            }
            if (mVerifyCodeLayout != null) {
                mVerifyCodeLayout.setVisibility(View.VISIBLE);
            }
            if (mBottomSpacer != null) {
                mBottomSpacer.setVisibility(View.GONE);
            }
            if (mLoginSnsContainer != null) {
                mLoginSnsContainer.setVisibility(View.GONE);
            }
            return;
        }
        setCodeContainerFillRemaining(false);
        if (flexSpacer != null) {
            flexSpacer.setVisibility(View.GONE);
        }
        if (mVerifyCodeLayout != null) {
            mVerifyCodeLayout.setVisibility(View.GONE);
        }
        if (mBottomSpacer != null) {
            mBottomSpacer.setVisibility(View.VISIBLE);
        }
        if (mLoginSnsContainer != null) {
            mLoginSnsContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Height 0 with weight 1 makes the container fill the leftover space in its LinearLayout; the
     * reverse restores wrap content. Containers in other parent layouts are left unchanged.
     */
    private void setCodeContainerFillRemaining(boolean fillRemaining) {
        if (mLoginByCodeContainer == null) {
            return;
        }
        ViewGroup.LayoutParams params = mLoginByCodeContainer.getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) params;
            layoutParams.height = fillRemaining ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.weight = fillRemaining ? 1f : 0f;
            mLoginByCodeContainer.setLayoutParams(layoutParams);
        }
    }

    /**
     * Has no effect in mobile mode. It shows the password form, then copies the code identifier
     * (or, if empty, the account text) into the account field before moving focus.
     */
    private void switchToPasswordLogin() {
        if (isMobileLoginMode()) {
            return;
        }
        mInVerifyCodeState = false;
        if (isChinaMobileLogin() && mAccountET != null) {
            mAccountET.setHint(R.string.login_email_placeholder_cn);
        }
        pwdSwitchToCode.setVisibility(View.VISIBLE);
        if (mLoginByCodeContainer != null) {
            mLoginByCodeContainer.setVisibility(View.GONE);
        }
        if (mPasswordLoginLayout != null) {
            mPasswordLoginLayout.setVisibility(View.VISIBLE);
        }
        mStatementTipView.setVisibility(View.VISIBLE);
        if (mPrivacyWidget != null) {
            // The widget is hidden when it has a required agreement and shown otherwise.
            mPrivacyWidget.setVisibility(mPrivacyWidget.hasRequiredAgreement() ? View.GONE : View.VISIBLE);
        }
        // Spacers are recomputed for the current keyboard state because the visible form just
        // changed.
        updateBrandHeaderForKeyboard(mKeyboardVisible);
        moveChinaPrivacyWidgetAfter(mPasswordLoginLayout);
        final String email = getEmail();
        if (mAccountET != null && !TextUtils.isEmpty(email)) {
            mAccountET.setText(email);
        }
        autoFocusInputView();
        HashMap<String, String> trackParams = new HashMap<>();
        trackParams.put("identifierType", isChinaMobileIdentifier(email) ? "mobile" : "email");
        UtTrackManager.INSTANCE.trackCustom("change_to_pwd_login", trackParams);
    }

    /**
     * Returns to identifier entry. It restores the spacers, shows the editable identifier row,
     * clears any typed code and stops the resend countdown.
     */
    private void switchToSendCodeLayout() {
        mInVerifyCodeState = false;
        if (mTopSpacer != null) {
            mTopSpacer.setVisibility(View.VISIBLE);
        }
        if (mAgentGallery != null) {
            mAgentGallery.setVisibility(View.VISIBLE);
        }
        if (mBottomSpacer != null) {
            mBottomSpacer.setVisibility(View.VISIBLE);
        }
        if (mMidSpacer != null) {
            mMidSpacer.setVisibility(View.GONE);
        }
        setCodeContainerFillRemaining(false);
        final View flexSpacer = getView() != null ? getView().findViewById(R.id.code_flex_spacer) : null;
        if (flexSpacer != null) {
            flexSpacer.setVisibility(View.GONE);
        }
        if (mLoginByCodeContainer != null) {
            mLoginByCodeContainer.setVisibility(View.VISIBLE);
        }
        if (mPasswordLoginLayout != null) {
            mPasswordLoginLayout.setVisibility(View.GONE);
        }
        if (mSendCodeLayout != null) {
            mSendCodeLayout.setVisibility(View.VISIBLE);
        }
        if (mVerifyCodeLayout != null) {
            mVerifyCodeLayout.setVisibility(View.GONE);
        }
        if (mCodeInputRow != null) {
            mCodeInputRow.setVisibility(View.GONE);
        }
        if (mCodeCountdownTv != null) {
            mCodeCountdownTv.setVisibility(View.GONE);
        }
        final View identifierInputRow = getView() != null
                ? getView().findViewById(R.id.identifier_input_row) : null;
        if (identifierInputRow != null) {
            identifierInputRow.setVisibility(View.VISIBLE);
        }
        final View identifierDisplay = getView() != null
                ? getView().findViewById(R.id.code_identifier_display) : null;
        if (identifierDisplay != null) {
            identifierDisplay.setVisibility(View.GONE);
        }
        if (mSignInWithPasswordTv != null) {
            // The password link is hidden in mobile mode.
            mSignInWithPasswordTv.setVisibility(isMobileLoginMode() ? View.GONE : View.VISIBLE);
        }
        mStatementTipView.setVisibility(View.VISIBLE);
        if (mPrivacyWidget != null) {
            mPrivacyWidget.setVisibility(mPrivacyWidget.hasRequiredAgreement() ? View.GONE : View.VISIBLE);
        }
        updateBrandHeaderForKeyboard(mKeyboardVisible);
        moveChinaPrivacyWidgetAfter(mLoginByCodeContainer);
        updateIdentifierInput(false);
        updateIdentifierLoginActions();
        // Clearing the code here cannot auto-submit, since an empty code is shorter than six
        // characters.
        clearVerificationCode();
        cancelResendCountDown();
        focusIdentifierInputForChinaLogin();
        UtTrackManager.INSTANCE.trackCustom("send_code_exp", new HashMap<>());
    }

    /**
     * Only in China mode; the 200 ms delay lets the layout settle before focus and keyboard, and
     * it is skipped if the fragment is detached by then.
     */
    private void focusIdentifierInputForChinaLogin() {
        if (!isChinaMobileLogin() || mEmailCodeET == null || getActivity() == null) {
            return;
        }
        mEmailCodeET.postDelayed(() -> {
            if (!isAdded() || mEmailCodeET == null) {
                return;
            }
            focusIdentifierInputAtEnd();
        }, 200L);
    }

    private void focusIdentifierInputAtEnd() {
        if (mEmailCodeET == null) {
            return;
        }
        mEmailCodeET.requestFocus();
        final CharSequence text = mEmailCodeET.getText();
        if (text != null) {
            mEmailCodeET.setSelection(text.length());
        }
        TouchUtils.showSoftInput(mEmailCodeET);
    }

    /**
     * Calls the keyboard-up layout first, then replaces the send row with the code row, countdown
     * and a read-only identifier display. The flight flag is reset so the new code can be
     * submitted.
     */
    private void switchToVerifyCodeLayout() {
        mCaptchaLoginInFlight = false;
        mInVerifyCodeState = true;
        updateVerifyCodeLayoutForKeyboard(true);
        if (mSendCodeLayout != null) {
            mSendCodeLayout.setVisibility(View.GONE);
        }
        if (mCodeInputRow != null) {
            mCodeInputRow.setVisibility(View.VISIBLE);
        }
        if (mCodeCountdownTv != null) {
            mCodeCountdownTv.setVisibility(View.VISIBLE);
        }
        final View identifierInputRow = getView() != null
                ? getView().findViewById(R.id.identifier_input_row) : null;
        if (identifierInputRow != null) {
            identifierInputRow.setVisibility(View.GONE);
        }
        final View identifierDisplay = getView() != null
                ? getView().findViewById(R.id.code_identifier_display) : null;
        if (identifierDisplay != null) {
            identifierDisplay.setVisibility(View.VISIBLE);
        }
        final TextView identifierText = getView() != null
                ? getView().findViewById(R.id.tv_code_identifier) : null;
        if (identifierText != null) {
            // Shows the formatted identifier, for example "13912345678" as "+86 139 1234 5678" in
            // mobile mode.
            identifierText.setText(formatIdentifierForDisplay(getEmailCodeText()));
        }
        if (mSignInWithPasswordTv != null) {
            mSignInWithPasswordTv.setVisibility(View.GONE);
        }
        bindCodeOtherWaysHint();
        // INVISIBLE keeps the statement's space so the layout does not jump.
        mStatementTipView.setVisibility(View.INVISIBLE);
        if (mPrivacyWidget != null) {
            mPrivacyWidget.setVisibility(View.GONE);
        }
        moveChinaPrivacyWidgetAfter(mLoginByCodeContainer);
        updateIdentifierLoginActions();
        clearVerificationCode();
        if (mCodeET != null) {
            // The delay lets the new layout settle before the keyboard is shown for the code
            // input.
            mCodeET.postDelayed(() -> {
                if (!isAdded() || mCodeET == null) {
                    return;
                }
                TouchUtils.showSoftInput(mCodeET);
            }, 200L);
        }
        UtTrackManager.INSTANCE.trackCustom("verify_code_exp", new HashMap<>());
    }

    /**
     * Only in China mode, and only when both views share a ViewGroup parent. The widget is removed
     * and re-added right after the anchor with a top margin from the space_16 dimension.
     */
    private void moveChinaPrivacyWidgetAfter(View anchor) {
        if (!isChinaMobileLogin() || mPrivacyWidget == null || anchor == null
                || !(anchor.getParent() instanceof ViewGroup)
                || !(mPrivacyWidget.getParent() instanceof ViewGroup)
                || anchor.getParent() != mPrivacyWidget.getParent()) {
            return;
        }
        final ViewGroup parent = (ViewGroup) anchor.getParent();
        final ViewGroup.LayoutParams oldParams = mPrivacyWidget.getLayoutParams();
        parent.removeView(mPrivacyWidget);
        // The anchor index is read after removal, so a widget that sat before the anchor does not
        // shift the insert position by one.
        final int anchorIndex = parent.indexOfChild(anchor);
        if (anchorIndex < 0) {
            return;
        }
        ViewGroup.LayoutParams params = oldParams;
        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).topMargin = getResources().getDimensionPixelSize(R.dimen.aliuser_space_16);
        }
        parent.addView(mPrivacyWidget, anchorIndex + 1, params);
    }

    /**
     * An intent extra may override the agreement country. The widget is prepared before the
     * asynchronous query, and the bottom spacer is recomputed each time the widget's visibility
     * may have changed.
     */
    private void configureLoginAgreement() {
        final FragmentActivity activity = getActivity();
        if (activity != null && activity.getIntent() != null) {
            final String countryIso = activity.getIntent().getStringExtra("agreementCountry");
            if (countryIso != null) {
                LoginAgreementManager.setMockCountry(countryIso);
            }
        }
        if (mPrivacyWidget != null) {
            mPrivacyWidget.prepareForLoginAgreementQuery();
            updateKeyboardButtonBottomSpacing(mKeyboardVisible);
        }
        LoginAgreementManager.queryAgreements((loginAgreementEntity) -> {
            if (mPrivacyWidget == null) {
                return;
            }
            // A null result still configures the widget so it leaves its pending state.
            if (loginAgreementEntity == null) {
                mPrivacyWidget.configureWithLoginAgreementEntity(null);
                updateKeyboardButtonBottomSpacing(mKeyboardVisible);
                return;
            }
            mPrivacyWidget.configureWithLoginAgreementEntity(loginAgreementEntity);
            updateKeyboardButtonBottomSpacing(mKeyboardVisible);
        });
    }

    private void setViewGone(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private void setRowActivatedByFocus(View row, View target) {
        if (row != null) {
            row.setActivated(target != null && target.hasFocus());
        }
    }

    /**
     * Prefills the code identifier from the current or selected account only after a captcha
     * login, only when the field is empty and the value is valid for the mode.
     */
    private void syncCodeLoginAccountFromHistory() {
        if (mEmailCodeET == null || (!isLastLoginByEmailCaptcha() && !isLastLoginByMobileCaptcha()) ||
                !TextUtils.isEmpty(getEmailCodeText())) {
            return;
        }
        final String email = !TextUtils.isEmpty(mCurrentAccount) ? mCurrentAccount : mCurrentSelectedAccount;
        if (isValidCodeLoginIdentifier(email)) {
            mEmailCodeET.setText(email);
            mEmailCodeET.setSelection(email.length());
        }
    }

    /**
     * Each input row is marked activated while its input has focus. The global listener recomputes
     * all four rows on any focus move, and the posted run sets the first state after layout.
     */
    private void setupInputBorderFocus(View rootView) {
        final View emailInputRow = rootView.findViewById(R.id.identifier_input_row);
        final View codeInputRow = rootView.findViewById(R.id.code_input_row);
        final View accountInputRow = rootView.findViewById(R.id.id_layout_account_frag_member_signin);
        final View passwordInputRow = rootView.findViewById(R.id.id_layout_login_in);

        // Mark a row as activated if its input widget is focused.
        Runnable updateBorders = () -> {
            setRowActivatedByFocus(emailInputRow, mEmailCodeET);
            setRowActivatedByFocus(codeInputRow, mCodeET);
            setRowActivatedByFocus(accountInputRow, mAccountET);
            setRowActivatedByFocus(passwordInputRow, mPasswordET);
        };

        // Kept in a field so onDestroyView can remove it.
        mGlobalFocusListener = (oldFocus, newFocus) -> {
            updateBorders.run();
        };
        rootView.getViewTreeObserver().addOnGlobalFocusChangeListener(mGlobalFocusListener);
        rootView.post(updateBorders);
    }

    /**
     * Top padding follows the status-bar and cutout height. The keyboard listener sets the bottom
     * padding, and each keeps the other side's current value.
     */
    private void setupImmersiveStatusBar(View rootView) {
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout()).top;
            if (mResizeScrollLayout != null) {
                mResizeScrollLayout.setPadding(mResizeScrollLayout.getPaddingLeft(),
                        statusBarHeight,
                        mResizeScrollLayout.getPaddingRight(),
                        mResizeScrollLayout.getPaddingBottom());
            }
            return insets;
        });
        // Immersive mode is applied right away so the insets listener receives a status-bar
        // height.
        updateLoginStatusBar(true);
    }

    private void setupEmailCodeClickListeners() {
        if (mSendCodeBtn != null) {
            mSendCodeBtn.setOnClickListener(v -> onSendCodeClick());
        }
        if (mEmailCodeET != null) {
            mEmailCodeET.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    updateSendCodeButtonState();
                    updateIdentifierClearVisible();
                }
            });
            // The cursor moves to the end on focus so the user can keep typing.
            mEmailCodeET.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    // Move cursor to end
                    if (mEmailCodeET.getText() != null) {
                        mEmailCodeET.setSelection(mEmailCodeET.getText().length());
                    }
                }
            });
            // Applied once now so the button and clear icon match any prefilled identifier.
            updateSendCodeButtonState();
            updateIdentifierClearVisible();
        }
        if (mIdentifierClearIv != null) {
            mIdentifierClearIv.setOnClickListener(v -> {
                if (mEmailCodeET != null) {
                    mEmailCodeET.setText("");
                }
            });
        }
        if (mSignInWithPasswordTv != null) {
            mSignInWithPasswordTv.setOnClickListener(v -> switchToPasswordLogin());
        }
        if (mCodeCountdownTv != null) {
            mCodeCountdownTv.setOnClickListener(v -> {
                // Taps during the countdown do nothing.
                if (!mIsCountingDown) {
                    onResendCodeClick();
                }
            });
        }
    }

    /**
     * Every exit starts a new diagnostic attempt, and blocked exits finish it at once. A valid
     * identifier becomes mCurrentEmail before the send, so later steps use it even if the field
     * changes.
     */
    private void onSendCodeClick() {
        final String identifier = getEmailCodeText();
        final boolean isMobileMode = isMobileLoginMode();
        final String diagnosticTarget = isMobileMode ? "mobile_captcha" : "email_captcha";
        final String diagnosticIdentifierType = isMobileMode ? "mobile" : "email";
        // Runs before identifier checks, so the replay after agreement validates the identifier
        // again.
        if (!isLoginAgreementAccepted()) {
            captchaLoginAttempt = LoginDiagnosticReporter.start(
                    "captcha_login",
                    diagnosticTarget,
                    diagnosticIdentifierType,
                    "agreement_check",
                    "login_page"
            );
            LoginDiagnosticReporter.finish(captchaLoginAttempt, "agreement_check", "blocked",
                    null, null, null, "agreement_not_accepted");
            runAfterLoginAgreementAccepted(this::onSendCodeClick);
            return;
        }
        if (TextUtils.isEmpty(identifier)) {
            captchaLoginAttempt = LoginDiagnosticReporter.start(
                    "captcha_login",
                    diagnosticTarget,
                    diagnosticIdentifierType,
                    "identifier_validate",
                    "login_page"
            );
            LoginDiagnosticReporter.finish(captchaLoginAttempt, "identifier_validate", "blocked",
                    null, null, null, "identifier_invalid");
            final int messageRes = isChinaMobileLogin()
                    ? (isMobileLoginMode() ? R.string.login_mobile_required : R.string.login_email_required_cn)
                    : R.string.aliuser_signup_error_email_can_not_be_empty;
            ToastHelper.showToast(getContext(), messageRes);
            return;
        }

        if (!isValidCodeLoginIdentifier(identifier)) {
            captchaLoginAttempt = LoginDiagnosticReporter.start(
                    "captcha_login",
                    diagnosticTarget,
                    diagnosticIdentifierType,
                    "identifier_validate",
                    "login_page"
            );
            LoginDiagnosticReporter.finish(captchaLoginAttempt, "identifier_validate", "blocked",
                    null, null, null, "identifier_invalid");
            final int messageRes = isChinaMobileLogin()
                    ? (isMobileLoginMode() ? R.string.login_mobile_invalid : R.string.login_email_invalid_cn)
                    : R.string.aliuser_signup_error_email_invalidate;
            ToastHelper.showToast(getContext(), messageRes);
            return;
        }

        // The masked identifier and device id are attached only to a real attempt, not to blocked
        // ones.
        mCurrentEmail = identifier;
        captchaLoginAttempt = LoginDiagnosticReporter.start(
                "captcha_login",
                diagnosticTarget,
                diagnosticIdentifierType,
                "attempt_start",
                "login_page",
                isMobileMode ? LoginTrackingHelper.maskMobile(identifier) : LoginTrackingHelper.maskEmail(identifier),
                LoginTrackingHelper.getSafely(() -> DataProviderFactory.getDataProvider().getDeviceId())
        );
        applyTokenAndSendCode(identifier, "send_btn_clk");
    }

    /**
     * Resends to the stored recipient rather than the live field. An empty recipient is recorded
     * as blocked and nothing is shown.
     */
    private void onResendCodeClick() {
        final boolean isMobileMode = isMobileLoginMode();
        final String diagnosticTarget = isMobileMode ? "mobile_captcha" : "email_captcha";
        final String diagnosticIdentifierType = isMobileMode ? "mobile" : "email";
        if (!isLoginAgreementAccepted()) {
            captchaLoginAttempt = LoginDiagnosticReporter.start(
                    "captcha_login",
                    diagnosticTarget,
                    diagnosticIdentifierType,
                    "agreement_check",
                    "login_page"
            );
            LoginDiagnosticReporter.finish(captchaLoginAttempt, "agreement_check", "blocked",
                    null, null, null, "agreement_not_accepted");
            runAfterLoginAgreementAccepted(this::onResendCodeClick);
            return;
        }
        if (TextUtils.isEmpty(mCurrentEmail)) {
            captchaLoginAttempt = LoginDiagnosticReporter.start(
                    "captcha_login",
                    diagnosticTarget,
                    diagnosticIdentifierType,
                    "identifier_validate",
                    "login_page"
            );
            LoginDiagnosticReporter.finish(captchaLoginAttempt, "identifier_validate", "blocked",
                    null, null, null, "identifier_invalid");
            return;
        }
        captchaLoginAttempt = LoginDiagnosticReporter.start(
                "captcha_login",
                diagnosticTarget,
                diagnosticIdentifierType,
                "attempt_start",
                "login_page",
                isMobileMode ? LoginTrackingHelper.maskMobile(mCurrentEmail) : LoginTrackingHelper.maskEmail(mCurrentEmail),
                LoginTrackingHelper.getSafely(() -> DataProviderFactory.getDataProvider().getDeviceId())
        );
        applyTokenAndSendCode(mCurrentEmail, "resend");
    }

    /**
     * Resets the label for the mode. The button is disabled while a request runs; afterwards it is
     * re-enabled and its activated state recomputed.
     */
    private void setSendCodeSubmitting(boolean inFlight) {
        if (mSendCodeBtn == null) {
            return;
        }
        if (mSendCodeBtn instanceof TextView) {
            ((TextView) mSendCodeBtn).setText(isMobileLoginMode() ? R.string.login_mobile_send_code : R.string.SMSloginin_phoneverify_3);
        }
        if (inFlight) {
            mSendCodeBtn.setEnabled(false);
        } else {
            mSendCodeBtn.setEnabled(true);
            updateSendCodeButtonState();
        }
    }

    /**
     * Only mobile and email channels are handled. Choosing the current type just returns to the
     * send layout; choosing the other toggles the type and rebuilds the channel list.
     */
    private void switchIdentifierChannel(LoginChannel channel) {
        if (channel != LoginChannel.MOBILE && channel != LoginChannel.EMAIL) {
            return;
        }
        final String targetIdentifierType = channel == LoginChannel.MOBILE ? "mobile" : "email";
        if (TextUtils.equals(targetIdentifierType, mLoginIdentifierType)) {
            switchToSendCodeLayout();
            return;
        }
        toggleIdentifierType();
        initOtherLoginChannels();
    }

    /**
     * Outside China mode the type is not changed, only the send layout is shown again.
     */
    private void toggleIdentifierType() {
        if (!isChinaMobileLogin()) {
            switchToSendCodeLayout();
            return;
        }
        mLoginIdentifierType = isMobileLoginMode() ? "email" : "mobile";
        switchToSendCodeLayout();
        updateIdentifierInput(true);
        focusIdentifierInputAtEnd();
    }

    /**
     * Mobile mode gets a phone keyboard, a country-code prefix and a divider; email mode gets an
     * email keyboard. clearInput also forgets the recipient in mCurrentEmail.
     */
    private void updateIdentifierInput(boolean clearInput) {
        if (mEmailCodeET == null) {
            return;
        }
        final boolean mobileMode = isMobileLoginMode();
        if (clearInput) {
            mEmailCodeET.setText("");
            mCurrentEmail = "";
        }
        mEmailCodeET.setInputType(mobileMode ? InputType.TYPE_CLASS_PHONE
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mEmailCodeET.setHint(mobileMode ? R.string.login_mobile_placeholder
                : isChinaMobileLogin() ? R.string.login_email_placeholder_cn : R.string.enter_email);
        mEmailCodeET.setMaxLines(1);
        // Posted so the cursor lands at the end after the input type change has been applied.
        mEmailCodeET.post(() -> {
            if (mEmailCodeET != null && mEmailCodeET.getText() != null) {
                mEmailCodeET.setSelection(mEmailCodeET.getText().length());
            }
        });
        final View prefix = mEmailCodeET.getRootView()
                .findViewById(R.id.aliuser_id_account_phone_country_code);
        if (prefix != null) {
            prefix.setVisibility(mobileMode ? View.VISIBLE : View.GONE);
        }
        if (mIdentifierDividerView != null) {
            mIdentifierDividerView.setVisibility(mobileMode ? View.VISIBLE : View.GONE);
        }
    }

    private void updateIdentifierLoginActions() {
        if (mSendCodeBtn == null) {
            return;
        }
        boolean mobileMode = isMobileLoginMode();
        if (mSendCodeBtn instanceof TextView) {
            ((TextView) mSendCodeBtn).setText(mobileMode ? R.string.login_mobile_send_code : R.string.SMSloginin_phoneverify_3);
        }
        // The resend label follows the mode only when no countdown is running.
        if (mCodeCountdownTv != null && !mIsCountingDown) {
            mCodeCountdownTv.setText(mobileMode ? R.string.login_mobile_resend : R.string.aliuser_get_code_resend);
        }
        if (mSignInWithPasswordTv != null) {
            mSignInWithPasswordTv.setVisibility(!mInVerifyCodeState && !mobileMode ? View.VISIBLE : View.GONE);
        }
    }

    private String getEmailCodeText() {
        if (mEmailCodeET != null && mEmailCodeET.getText() != null) {
            return mEmailCodeET.getText().toString().trim();
        }
        return "";
    }

    /**
     * For example "13912345678" becomes "+86 139 1234 5678"; non-mobile or empty identifiers are
     * returned unchanged.
     */
    private String formatIdentifierForDisplay(String identifier) {
        if (TextUtils.isEmpty(identifier) || !isChinaMobileIdentifier(identifier)) {
            return identifier;
        }
        String digits = identifier.replaceAll("[^0-9]", "");
        if (digits.startsWith("86") && digits.length() == 13) {
            digits = digits.substring(2);
        }
        if (digits.length() == 11) {
            return "+86 " + digits.substring(0, 3) + " " + digits.substring(3, 7) + " " + digits.substring(7);
        }
        return "+86 " + digits;
    }

    private String getVerificationCode() {
        if (mCodeET != null && mCodeET.getText() != null) {
            return mCodeET.getText().toString().trim();
        }
        return "";
    }

    private void clearVerificationCode() {
        if (mCodeET != null) {
            mCodeET.setText("");
        }
    }

    /**
     * Puts the recipient back into the identifier field if the user edited it, and moves the
     * cursor to the end.
     */
    private void updateCodeRecipientDisplay() {
        if (mEmailCodeET != null && !TextUtils.isEmpty(mCurrentEmail) && !TextUtils.equals(getEmailCodeText(), mCurrentEmail)) {
            mEmailCodeET.setText(mCurrentEmail);
            mEmailCodeET.setSelection(mCurrentEmail.length());
        }
    }

    /**
     * Uses the activated state, not enabled, so the button stays clickable and onSendCodeClick can
     * show a toast for invalid input.
     */
    private void updateSendCodeButtonState() {
        if (mSendCodeBtn != null) {
            String email = getEmailCodeText();
            boolean emailValid = isValidCodeLoginIdentifier(email);
            mSendCodeBtn.setActivated(emailValid);
            if (mSendCodeBtn instanceof BaseParentButton) {
                ((BaseParentButton) mSendCodeBtn).invalidateAfterAttrsChanged(getContext());
            }
        }
    }

    private void updateIdentifierClearVisible() {
        if (mIdentifierClearIv == null) {
            return;
        }
        final boolean hasText = !TextUtils.isEmpty(getEmailCodeText());
        mIdentifierClearIv.setVisibility(hasText ? View.VISIBLE : View.GONE);
    }

    /**
     * The clear icon shows only when the field has text and focus.
     */
    private void updateAccountClearVisible() {
        if (mAccountClearIv == null || mAccountET == null) {
            return;
        }
        final boolean hasText = !TextUtils.isEmpty(mAccountET.getText());
        final boolean focused = mAccountET.hasFocus();
        mAccountClearIv.setVisibility(hasText && focused ? View.VISIBLE : View.GONE);
    }

    /**
     * Immersive mode uses a transparent status bar that does not fit system windows. Dark icons
     * are used outside dark theme. New insets are requested so setupImmersiveStatusBar recomputes
     * the top padding.
     */
    private void updateLoginStatusBar(boolean immersive) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        ImmersionBar.with(activity)
                .fitsSystemWindows(!immersive)
                .statusBarColor(immersive ? android.R.color.transparent : R.color.accio_surface_1)
                .statusBarDarkFont(!ThemeUtils.isDarkMode())
                .init();
        final View root = getView();
        if (root != null) {
            ViewCompat.requestApplyInsets(root);
        }
    }

    /**
     * In China mode a widget is required and every agreement must be checked. Otherwise login is
     * accepted with no widget, no required agreement, or an agreement given through the modal.
     */
    private boolean isLoginAgreementAccepted() {
        if (isChinaMobileLogin()) {
            return mPrivacyWidget != null && mPrivacyWidget.areAllAgreementsChecked();
        }
        return mPrivacyWidget == null || !mPrivacyWidget.hasRequiredAgreement() || mPrivacyWidget.isModalAgreed();
    }

    /**
     * Only in China mode, with an activity, intent and widget; the intent extra exists exactly
     * while all agreements are checked.
     */
    private void syncLoginAgreementState() {
        final Activity activity = getActivity();
        if (!isChinaMobileLogin()) {
            return;
        }
        if (activity == null || activity.getIntent() == null || mPrivacyWidget == null) {
            return;
        }
        if (mPrivacyWidget.areAllAgreementsChecked()) {
            activity.getIntent().putExtra("loginAgreementAccepted", true);
        } else {
            activity.getIntent().removeExtra("loginAgreementAccepted");
        }
    }

    /**
     * In China mode, or once an agreement entity is loaded, the action is handed to the widget to
     * run after the user agrees; without a widget or activity nothing runs. Otherwise it runs
     * immediately.
     */
    private void runAfterLoginAgreementAccepted(Runnable onAccepted) {
        if (isChinaMobileLogin() || (mPrivacyWidget != null && mPrivacyWidget.hasLoginAgreementEntity())) {
            final Activity activity = getActivity();
            if (mPrivacyWidget != null && activity != null) {
                mPrivacyWidget.runAfterAgreementAccepted(activity, onAccepted);
            }
            return;
        }
        onAccepted.run();
    }


    /**
     * Resets the register atmosphere when the last login used a password, then preloads it for the
     * source channel.
     */
    private void preInitRegisterAtmosphereInfo() {
        if (mLastLoginPwd) {
            RegisterAtmosphereManager.getInstance().reset();
        }
        RegisterAtmosphereManager.getInstance().preload(getActivity(), MemberModule.getInstance().getSourceChannel(), "", null);
    }

    @Override
    public void readAccountFromHistory() {
        // History is read off the main thread, tied to the fragment's lifecycle, and filtered
        // before any field is touched.
        TaskFactory.forSupportFragmentJob(this, SecurityGuardManagerWraper::getLoginHistory)
                .success(itemLoginHistory -> {
                    itemLoginHistory = removeSnsLoginAccountFromHistory(itemLoginHistory);
                    this.loginHistory = itemLoginHistory;

                    // A known current account fills both the account field and the code
                    // identifier.
                    if (TextUtils.isEmpty(getAccountName()) && !TextUtils.isEmpty(mCurrentAccount)) {
                        mAccountET.setText(mCurrentAccount);
                        if (mEmailCodeET != null) {
                            mEmailCodeET.setText(mCurrentAccount);
                        }
                    } else if (null != itemLoginHistory
                            && itemLoginHistory.accountHistory != null
                            && itemLoginHistory.accountHistory.size() > 0) {
                        // Without a login account from the presenter, the history entry at the
                        // stored index is chosen.
                        if (mUserLoginPresenter.getLoginParam() == null
                                || (mUserLoginPresenter.getLoginParam() != null && TextUtils.isEmpty(mUserLoginPresenter.getLoginParam().loginAccount))) {
                            HistoryAccount selectHistoryAccount = null;
                            int index = itemLoginHistory.index;
                            // An out-of-range index selects the last entry; for example index 5
                            // with 3 entries gives index 2.
                            if (index < 0 || index >= itemLoginHistory.accountHistory.size()) {
                                index = itemLoginHistory.accountHistory.size() - 1;
                            }
                            selectHistoryAccount = itemLoginHistory.accountHistory.get(index);
                            mCurrentSelectedAccount = getTargetAccountName(selectHistoryAccount);
                            String selectHistoryName = AccountUtil.hideAccount(mCurrentSelectedAccount);
                            // 下拉选择框优先自动填入最后一次填写账号
                            if (!TextUtils.isEmpty(selectHistoryName) && !isBindMode()
                                    && TextUtils.isEmpty(mCurrentAccount)) {
                                // The field shows the masked name and isDropdownAccount is set, so
                                // getAccountEtText returns the real mCurrentSelectedAccount.
                                mAccountET.setText(selectHistoryName);
                                isDropdownAccount = true;
                                // The identifier type switches to mobile when the last captcha
                                // login was by mobile.
                                if ((isLastLoginByEmailCaptcha() || isLastLoginByMobileCaptcha())
                                        && isLastLoginByMobileCaptcha()) {
                                    mLoginIdentifierType = "mobile";
                                }
                                // After a captcha login the real account name also goes into the
                                // code identifier.
                                if ((isLastLoginByEmailCaptcha() || isLastLoginByMobileCaptcha()) && mEmailCodeET != null) {
                                    mEmailCodeET.setText(mCurrentSelectedAccount);
                                }
                            }
                        }
                        mHistoryAccountDisplayView.setStringArray(itemLoginHistory.accountHistory);

                    }
                    onLoginHistoryGet(itemLoginHistory);
                    // Runs after the prefill so focus goes to whichever input is still empty.
                    autoFocusInputView();
                })
                .fireAsync();
    }

    public boolean isLastLoginByPwd() {
        return LoginHistoryHelper.isLastLoginByPwd(SourcingBase.getInstance().getApplicationContext());
    }

    public boolean isLastLoginByEmailCaptcha() {
        return LoginHistoryHelper.isLastLoginByEmailCaptcha(SourcingBase.getInstance().getApplicationContext());
    }

    public boolean isLastLoginByMobileCaptcha() {
        return isChinaMobileLogin() && LoginHistoryHelper.isLastLoginByMobileCaptcha(SourcingBase.getInstance().getApplicationContext());
    }

    /**
     * Null history or a null list gives null. Null entries and entries whose type is snsLogin or
     * one of the Google types, compared case-insensitively, are dropped. The list is replaced on
     * the same history object.
     */
    private LoginHistory removeSnsLoginAccountFromHistory(LoginHistory itemLoginHistory) {
        if (null == itemLoginHistory || null == itemLoginHistory.accountHistory) {
            return null;
        } else {
            List<HistoryAccount> accountHistoryList = new ArrayList<>();
            for (HistoryAccount historyAccount : itemLoginHistory.accountHistory) {
                if (null == historyAccount) {
                    continue;
                }
                if (!TextUtils.isEmpty(historyAccount.loginType)
                        && (TextUtils.equals(historyAccount.loginType, "snsLogin")
                        || historyAccount.loginType.equalsIgnoreCase(LoginConstants.LoginSuccessType.LoginTypeGoogle.getType())
                        || historyAccount.loginType.equalsIgnoreCase(LoginConstants.LoginSuccessType.LoginTypeGoogleOneTap.getType())
                )) {
                    continue;
                }
                accountHistoryList.add(historyAccount);
            }
            itemLoginHistory.accountHistory = accountHistoryList;

            return itemLoginHistory;
        }

    }

    private CountryCodeInfo getFinalCountryInfo(String countryCode) {
        if (TextUtils.isEmpty(countryCode)) {
            return null;
        }
        if (mCountryAreaList != null && !mCountryAreaList.isEmpty()) {
            for (CountryCodeInfo ci : mCountryAreaList) {
                if (TextUtils.equals(ci.getCountryCode(), countryCode)) {
                    return ci;
                }
            }
        }
        return null;
    }

    @Override
    public void loadCountryAreaCodeFinished(ArrayList<CountryCodeInfo> countryInfos, boolean cacheResult) {

        this.mCountryAreaList = countryInfos;
    }

    @Override
    public void checkSupportSmsLogin(CountryCodeInfo countryCodeInfo, boolean autoSend) {
    }

    private CharSequence getHighLightText(String target, @ColorInt int color) {
        if (TextUtils.isEmpty(target)) {
            return "";
        }
        int left = target.indexOf("{");
        int right = target.indexOf("}");
        if (left >= 0 && right >= 0 && right >= left) {
            String tag = target.substring(left + 1, right);
            String result = target.replace("{", "").replace("}", "");
            int startIndex = result.indexOf(tag);
            SpannableString spannable = new SpannableString(result);
            spannable.setSpan(new ForegroundColorSpan(color),
                    startIndex, startIndex + tag.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            return spannable;
        }
        return target;
    }

    private void handleGoogleEntry() {
        // Outside China mode LoginFlags is initialised only while not yet initialised; in China
        // mode it is initialised on every call.
        if (!isChinaMobileLogin() && LoginFlags.initialized) {
            return;
        }

        LoginFlags.initialize();
    }

    private void trackPwdLoginFail(String memo, String errorVerifyInfo, String message) {
        TrackMap trackMap = new TrackMap();
        if (!TextUtils.isEmpty(memo)) {
            trackMap.put("page_type", memo.toLowerCase(Locale.ENGLISH));
        }
        if (!TextUtils.isEmpty(errorVerifyInfo)) {
            trackMap.put("code", errorVerifyInfo);
        }
        trackMap.put("msg", message);
        trackMap.put("ub_tag", MemberFeedBack.UbTag.LOGIN_ERROR);
        trackMap.put("error_type", MemberFeedBack.ErrorType.NET_ERROR);
        // The event name depends on register origin, as in onError.
        String errorCode = mLoginFromRegister ? "login_fail" : "pwd_login_fail";
        BusinessTrackInterface.getInstance().trackPageEvent(
                new UTPageTrackInfo(getCurrentPageName()),
                errorCode,
                wrapCommonArgs(trackMap)
        );
    }

    /**
     * Tracks a local failure with the given code and message, adding the login type as page type
     * and from when it is set.
     */
    public void feedBackLocalFailInfo(String message, int code) {
        TrackMap trackMap = new TrackMap();
        trackMap.addMap("ub_tag", MemberFeedBack.UbTag.LOGIN_ERROR);
        trackMap.addMap("code", code);
        trackMap.addMap("msg", message);
        if (!TextUtils.isEmpty(getLoginType())) {
            trackMap.addMap("page_type", getLoginType());
            trackMap.addMap("from", getLoginType());
        }
        trackMap.addMap("error_type", MemberFeedBack.ErrorType.LOCAL_FAIL);
        BusinessTrackInterface.getInstance().trackCustom(this, "email_not_exit", wrapCommonArgs(trackMap));
    }

    private String getCurrentPageName() {
        return mLoginFromRegister ? "page_email_register" : "page_pwd_login";
    }

    private void trackPwdLoginSuccess(String memo, String authProcessType) {
        TrackMap trackMap = new TrackMap();
        if (!TextUtils.isEmpty(memo)) {
            trackMap.put("page_type", memo.toLowerCase(Locale.ENGLISH));
        }
        if (!TextUtils.isEmpty(authProcessType)) {
            trackMap.put("auth_process_type", authProcessType);
        }
        String errorCode = mLoginFromRegister ? "login_success" : "pwd_login_success";
        BusinessTrackInterface.getInstance().trackPageEvent(
                new UTPageTrackInfo(getCurrentPageName()),
                errorCode,
                wrapCommonArgs(trackMap)
        );
    }

    private void trackSendCodeError(String code, String message) {
        HashMap<String, String> trackCommonParams = new HashMap<>();
        trackCommonParams.put("errCode", code);
        trackCommonParams.put("errorMsg", message);
        UtTrackManager.INSTANCE.trackCustom("send_email_fail", trackCommonParams);
    }

    private static String maskMobileForTrack(String mobile) {
        if (mobile == null) {
            return "";
        }
        String trimmed = mobile.trim();
        if (trimmed.length() < 7) {
            return "";
        }
        return trimmed.substring(0, 3) + "****" + trimmed.substring(trimmed.length() - 4);
    }

    private void trackMobileSendCodeError(String code, String message) {
        final HashMap<String, String> trackCommonParams = new HashMap<>();
        trackCommonParams.put("identifierType", "mobile");
        trackCommonParams.put("maskedIdentifier", LoginTrackingHelper.maskMobile(mCurrentEmail));
        trackCommonParams.put("entryScene", "login_page");
        final String deviceId = LoginTrackingHelper.getSafely(() -> DataProviderFactory.getDataProvider().getDeviceId());
        if (!TextUtils.isEmpty(deviceId)) {
            trackCommonParams.put("deviceId", deviceId);
        }
        trackCommonParams.put("responseCode", code);
        trackCommonParams.put("errorType", "business");
        trackCommonParams.put("errorMessage", message);
        LoginTrackingHelper.runSafely(() -> UtTrackManager.INSTANCE.trackCustom(
                ":::accio_login.captcha_send_fail",
                trackCommonParams
        ));
    }

    /**
     * Restarts the countdown: the previous timer is cancelled, taps are blocked and the underline
     * is removed. It runs 60 s with 1 s ticks, and each tick shows the whole seconds left; for
     * example 42,300 ms shows 42.
     */
    private void startResendCountDown() {
        cancelResendCountDown();
        mIsCountingDown = true;
        if (mCodeCountdownTv != null) {
            mCodeCountdownTv.setPaintFlags(mCodeCountdownTv.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
        mResendCountDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (mCodeCountdownTv != null && getContext() != null) {
                    try {
                        mCodeCountdownTv.setText(getString(R.string.login_code_countdown_resend, (int) (millisUntilFinished / 1000)));
                    } catch (Exception e) {
                        Logger5.warn("Login", e.getMessage());
                    }
                    mCodeCountdownTv.setTextColor(ContextCompat.getColor(getContext(), R.color.accio_on_tertiary));
                }
            }

            @Override
            public void onFinish() {
                // When time runs out, the resend label for the mode, the primary colour and the
                // underline come back and taps resend.
                mIsCountingDown = false;
                if (mCodeCountdownTv != null && getContext() != null) {
                    mCodeCountdownTv.setText(isMobileLoginMode()
                            ? R.string.login_mobile_resend : R.string.aliuser_get_code_resend);
                    mCodeCountdownTv.setTextColor(ContextCompat.getColor(getContext(), R.color.accio_on_primary));
                    mCodeCountdownTv.setPaintFlags(mCodeCountdownTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }
            }
        };
        mResendCountDownTimer.start();
    }

    private void cancelResendCountDown() {
        if (mResendCountDownTimer != null) {
            mResendCountDownTimer.cancel();
            mResendCountDownTimer = null;
        }
        // Reset even when no timer exists, so the resend link always becomes tappable again.
        mIsCountingDown = false;
    }

    private void trackSNSLoginFail(String memo, String code, String errorMsg) {
        TrackMap trackMap = new TrackMap();
        if (!TextUtils.isEmpty(memo)) {
            trackMap.put("sns_type", memo.toLowerCase(Locale.ENGLISH));
        }
        if (!TextUtils.isEmpty(code)) {
            trackMap.put("code", code);
        }
        if (!TextUtils.isEmpty(mScene)) {
            trackMap.put("scene", mScene);
        }
        if (!TextUtils.isEmpty(mFrom)) {
            trackMap.put("from_page", mFrom);
        }

        trackMap.put("msg", errorMsg);
        BusinessTrackInterface.getInstance().trackEvent(
                this,
                "sns_login_fail",
                wrapCommonArgs(trackMap)
        );
    }

    private void trackSNSLoginSuccess(String memo, String authProcessType) {
        TrackMap trackMap = new TrackMap();
        if (!TextUtils.isEmpty(memo)) {
            trackMap.put("sns_type", memo.toLowerCase(Locale.ENGLISH));
        }
        if (!TextUtils.isEmpty(authProcessType)) {
            trackMap.put("auth_process_type", authProcessType);
        }
        BusinessTrackInterface.getInstance().trackEvent(
                this,
                "sns_login_success",
                wrapCommonArgs(trackMap)
        );
    }

    private void trackSidExpired() {
        BusinessTrackInterface.getInstance().trackCustom(
                this,
                "sid_expired",
                wrapCommonArgs(sidTrackMap)
        );
    }

    /**
     * Creates a map when given null. It adds from page and scene when set, then the shared and
     * login-tracker parameters, and returns the same map instance, so a caller's map is modified.
     */
    private TrackMap wrapCommonArgs(TrackMap trackMap) {
        if (trackMap == null) {
            trackMap = new TrackMap();
        }
        if (!TextUtils.isEmpty(mFrom)) {
            trackMap.put("from_page", mFrom);
        }
        if (!TextUtils.isEmpty(mScene)) {
            trackMap.put("scene", mScene);
        }
        TrackCommonParams.getInstance()
                .appendTo(trackMap);
        LoginTracker.fillParameters(getActivity(), trackMap);
        return trackMap;
    }

    private void trackSnsRegSuccess(String snsType) {
        TrackMap trackMap = new TrackMap();
        if (!TextUtils.isEmpty(snsType)) {
            trackMap.put("sns_type", snsType.toLowerCase(Locale.ENGLISH));
        }
        BusinessTrackInterface.getInstance().trackEvent(this, "sns_reg_success", wrapCommonArgs(trackMap));
    }

    @Override
    public String getAccountName() {
        return getAccountEtText();
    }

    private String getAccountEtText() {
        String accountNameETStr;
        if (isDropdownAccount) {
            accountNameETStr = mCurrentSelectedAccount;
        } else {
            accountNameETStr = mAccountET.getText().toString().trim().replaceAll(" ", "");

        }
        return accountNameETStr;
    }

    /**
     * Prefers the code identifier and falls back to the account text.
     */
    private String getEmail() {
        String emailText = getEmailCodeText();
        return emailText.isEmpty() ? getAccountEtText() : emailText;
    }

    /**
     * Looks in the nested target-args bundle first, then the plain extra. It gives "" without an
     * activity or intent, and can give null when the nested bundle lacks the key and there is no
     * plain extra.
     */
    private String parseStringParamByKey(String key) {

        String result = "";
        Activity activity = getActivity();
        if (activity != null && activity.getIntent() != null) {

            Intent intent = activity.getIntent();
            Bundle extras = intent.getExtras();
            if (extras != null) {

                Bundle targetArgs = extras.getBundle("_name_sign_in_target_args");
                if (null != targetArgs) {
                    result = targetArgs.getString(key);
                }
            }
            if (TextUtils.isEmpty(result) && intent.hasExtra(key)) {
                result = intent.getStringExtra(key);
            }
        }
        return result;
    }

    // 预校验输入的邮箱本地合法性
    private boolean preVerifyAccountLocal(String accountName) {
        // An empty account hides the warning. Otherwise the warning is cleared first, a history
        // selection is not checked, and an email-shaped account is checked by verifyEmail, whose
        // non-null pair carries the warning text in second. Only an email with no warning returns
        // true; a non-email such as a phone number returns false without a warning.
        boolean emailValid = false;
        if (TextUtils.isEmpty(accountName)) {
            mEmailVerifyResultView.setVisibility(View.GONE);
        } else {
            handleEmailVerifyResult(true, "");
            //选择账号后不用校验
            if (isDropdownAccount) {
                mEmailVerifyResultView.setVisibility(View.GONE);
            } else if (AccountInputUtils.isEmail(accountName)) {
                Pair verifyResult = AccountInputUtils.verifyEmail(accountName, getContext());
                if (verifyResult != null) {
                    handleEmailVerifyResult(false, (CharSequence) verifyResult.second);
                } else {
                    emailValid = true;
                }
            }
        }
        return emailValid;
    }

}
