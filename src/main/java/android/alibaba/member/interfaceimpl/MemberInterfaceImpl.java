/*
 * Exposes member, session, subscription, commerce-preference and Gmail-authorization operations by
 * delegating to the login SDK, the member business singleton, the subscription repository, a
 * commerce manager and a Gmail helper. Most sign-in entry points go through startLogin. startLogin
 * warms the agreement manager, installs the shared login appearance and passes a tagged bundle to
 * the login SDK. init registers the Google platform and an auth lifecycle listener. That listener
 * resets commerce state on login and logout, and refreshes or evicts the cached account profile.
 * Profile reads go through a cache keyed by aliId and are refreshed by a blocking server call,
 * with the cache as fallback when that call fails.
 */
package android.alibaba.member.interfaceimpl;

import android.alibaba.member.MemberManager;
import android.alibaba.member.activity.ActivityMemberSignIn;
import android.alibaba.member.authlife.AuthLifecycleListener;
import android.alibaba.member.authlife.EmailVerifyListener;
import android.alibaba.member.authlife.LoginCancelListener;
import android.alibaba.member.authlife.LoginPageOpenListener;
import android.alibaba.member.base.AccioAccountInfoCallback;
import android.alibaba.member.base.BindAccountCallback;
import android.alibaba.member.base.CommercePreferencesCallback;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.base.models.LoginInfo;
import android.alibaba.member.fragment.CnOneKeyLoginFragment;
import android.alibaba.member.fragment.CustomOneTapLoginFragment;
import android.alibaba.member.fragment.CustomRegForeignFragment;
import android.alibaba.member.fragment.FragmentCustomLogin;
import android.alibaba.member.fragment.SnsGuideLoginNewFragment;
import android.alibaba.member.inquiry.gmail.GmailAuthHelper;
import android.alibaba.member.login.agreement.LoginAgreementManager;
import android.alibaba.member.sdk.biz.BizMember;
import android.alibaba.member.sdk.pojo.AccioAccountInfo;
import android.alibaba.member.sdk.pojo.AccountInfo;
import android.alibaba.member.sdk.pojo.BuyerInfoPojo;
import android.alibaba.member.sdk.pojo.ContactInfo;
import android.alibaba.member.sdk.pojo.CountryInfo;
import android.alibaba.member.sdk.pojo.ShippingAddressInfo;
import android.alibaba.member.subscription.data.repository.SubscriptionRepository;
import android.alibaba.member.subscription.data.repository.DefaultSubscriptionRepository;
import android.alibaba.member.subscription.facade.SourceGate;
import android.alibaba.member.subscription.facade.SubscriptionEntryHelper;
import android.alibaba.member.subscription.ui.UsagePlanDialogFragment;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ali.user.mobile.common.api.AliUserLogin;
import com.ali.user.mobile.common.api.LoginApprearanceExtensions;
import com.ali.user.mobile.icbu.common.api.LoginApprearanceExtensionsForICBU;
import com.ali.user.mobile.icbu.navigation.NavigatorManager;
import com.ali.user.mobile.log.TLogAdapter;
import com.ali.user.mobile.rpc.register.model.RegisterCountryModel;
import com.ali.user.mobile.rpc.safe.RSAKey;
import com.ali.user.mobile.rpc.safe.Rsa;
import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.exception.InvokeException;
import com.galnetra.android.app.R;
import com.taobao.android.sns4android.SNSPlatform;
import com.taobao.login4android.Login;
import com.taobao.login4android.constants.LoginStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import unnamed.SubscriptionConfigHelper;
import unnamed.CreditCalculator;
import unnamed.AccountBindingCall;
import unnamed.DialogHelperImpl;
import unnamed.CommerceManager;
import unnamed.MailOAuthApi;
import unnamed.AuthListenerRegistry;
import unnamed.SmartLockState;
import unnamed.LoginFlags;
import unnamed.AccountPreferences;
import unnamed.LanguageParamUtil;
import unnamed.SignInRouter;
import unnamed.InAppReviewHelper;
import unnamed.MembershipInfo;
import unnamed.AccioAccountCache;
import unnamed.Subscription;
import unnamed.Logger5;
import unnamed.AddressTagService;

/**
 * Several overrides throw UnsupportedOperationException instead of answering, so callers of the
 * shared interface must not rely on them here.
 */
public class MemberInterfaceImpl extends MemberInterface {
    public static final int TYPE_SIGN_IN = 1;
    public static final int TYPE_SIGN_UP = 2;
    /**
     * Static, so one appearance object is shared by every instance. It is built lazily by
     * initLoginAppearance.
     */
    public static LoginApprearanceExtensions loginAppearance;
    /**
     * Prepended to the login SDK nick by getPrefixedNick.
     */
    public final static String nickPrefix = "enaliint";
    /**
     * Held only in memory on this instance. It is written by setToken and read by getToken, and
     * nothing else in this class touches it.
     */
    public String token;
    /**
     * Null until registerAuthListener runs. Every user of this field checks for null first, so
     * profile caching is skipped before init.
     */
    public AccioAccountCache accountCache;
    /**
     * Non-null after the first registerAuthListener call, which keeps the same listener from being
     * added to the registry twice.
     */
    public AuthLifecycleListener authListener;
    /**
     * Set by startGmailOAuth, and lazily re-obtained in handleGmailAuthResult if a result arrives
     * while it is still null.
     */
    public GmailAuthHelper gmailAuthHelper;
    /**
     * Pending caller for the current Gmail flow. Each terminal listener clears it after one call,
     * so the caller hears at most one of success, error or cancel.
     */
    public GmailAuthorizationCallback gmailCallback;
    public final String logTag = "MemberInterfaceImpl";


    public MemberInterfaceImpl() {
    }

    /**
     * Runs on every sign-in through startLogin. The security-control value and the server guide
     * query are reset on each call, but the appearance is built only the first time.
     */
    public static void initLoginAppearance() {
        MemberManager.secCtl = "";
        LoginStatus.askServerForGuide = false;
        if (loginAppearance == null) {
            LoginApprearanceExtensionsForICBU.Builder builder = new LoginApprearanceExtensionsForICBU.Builder()
                    .customLoginFragment(FragmentCustomLogin.class)
                    .customRegisterForeignFragment(CustomRegForeignFragment.class)
                    .dialogHelper(DialogHelperImpl.class);

            // The guide fragment depends on the app variant: the CN variant gets the one-key
            // fragment, and every other variant gets the SNS guide fragment.
            RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
            if (runtimeContext.isAccioCnApp()) {
                builder.customGuideFragment(CnOneKeyLoginFragment.class);
            } else {
                builder.customGuideFragment(SnsGuideLoginNewFragment.class);
            }
            builder.customOneTapLoginFragment(CustomOneTapLoginFragment.class);
            loginAppearance = builder.build();
            // The login flags are turned off for the CN variant, or when the application context
            // reports them unsupported. Otherwise they are left as they are.
            if (runtimeContext.isAccioCnApp() || !LoginFlags.isSupported(SourcingBase.getInstance().getApplicationContext())) {
                LoginFlags.disable();
            }
            loginAppearance.setNeedToolbar(false);
        }
        // Installed on every call, not only when built, so the login SDK always holds the shared
        // instance.
        AliUserLogin.setLoginAppreanceExtions(loginAppearance);
    }

    @Override
    public String getAliId() {
        // Like the other account getters, this reads the session-backed account from the member
        // singleton and returns null when there is none.
        AccountInfo accountInfoWithSid = BizMember.getInstance().getAccountInfoWithSid();
        if (accountInfoWithSid == null) return null;
        return accountInfoWithSid.aliId;
    }

    @Override
    public String getCountry() {
        AccountInfo accountInfoWithSid = BizMember.getInstance().getAccountInfoWithSid();
        if (accountInfoWithSid == null) return null;
        return accountInfoWithSid.country;
    }

    @Override
    public AccountInfo getCurrentAccountInfo() {
        // Returns the session-backed account as is, null when logged out.
        AccountInfo accountInfoWithSid = BizMember.getInstance().getAccountInfoWithSid();
        return accountInfoWithSid == null ? null : accountInfoWithSid;
    }

    @Override
    public String getEmail() {
        AccountInfo accountInfoWithSid = BizMember.getInstance().getAccountInfoWithSid();
        if (accountInfoWithSid == null) return null;
        return accountInfoWithSid.email;
    }

    @Override
    public boolean isIfmSellerByCache() {
        // Seller checks are not available in this implementation; any call throws.
        throw new UnsupportedOperationException("isIfmSellerByCache not support");
    }

    @Override
    public boolean requestIfmSellerSync() {
        throw new UnsupportedOperationException("requestIfmSellerSync not support");
    }

    @Override
    public boolean isUsageCreditEnabled() {
        return SubscriptionConfigHelper.isUsageCreditEnabled();
    }

    @Override
    public void getSubscriptionInfo(boolean forceRefresh, @Nullable SubscriptionInfoCallback callback) {
        // Without a callback there is nowhere to deliver a result, so no lookup is made.
        if (callback == null) return;
        // Logged-out users get a synthetic FREE plan at once, with no repository call.
        if (!isLoggedIn()) {
            callback.onSubscriptionInfoLoaded(createFreeSubscriptionInfo());
            return;
        }

        // A new repository is built per call from the application context. Whether a non-forced
        // call hits the network is decided inside the repository.
        DefaultSubscriptionRepository repository =
                new DefaultSubscriptionRepository(SourcingBase.getInstance().getApplicationContext());
        repository.getCurrentStatus(forceRefresh, new SubscriptionRepository.Callback<MembershipInfo>() {
            @Override
            public void onSuccess(MembershipInfo data) {
                callback.onSubscriptionInfoLoaded(data);
            }

            @Override
            public void onError(@Nullable String message) {
                callback.onSubscriptionInfoError(message);
            }
        });
    }

    @Override
    public void getSubscriptionInfoForSource(
            @Nullable String source,
            boolean forceRefresh,
            @Nullable SubscriptionInfoCallback callback
    ) {
        if (callback == null) return;
        // A null or empty source falls back to the source-less lookup, which applies the same
        // null-callback and logged-out rules.
        if (TextUtils.isEmpty(source)) {
            getSubscriptionInfo(forceRefresh, callback);
            return;
        }
        if (!isLoggedIn()) {
            callback.onSubscriptionInfoLoaded(createFreeSubscriptionInfo());
            return;
        }

        DefaultSubscriptionRepository repository =
                new DefaultSubscriptionRepository(SourcingBase.getInstance().getApplicationContext());
        repository.getCurrentStatus(source, forceRefresh, new SubscriptionRepository.Callback<MembershipInfo>() {
            @Override
            public void onSuccess(MembershipInfo data) {
                callback.onSubscriptionInfoLoaded(data);
            }

            @Override
            public void onError(@Nullable String message) {
                callback.onSubscriptionInfoError(message);
            }
        });
    }

    @Override
    public int getRemainingCredits(MembershipInfo data) {
        // Credit arithmetic is delegated entirely to the calculator, so the result depends only on
        // the given membership data.
        return CreditCalculator.remainingCredits(data);
    }

    /**
     * Only the subscription's plan name ("FREE") and status ("active") are filled; every other
     * field keeps its default value.
     */
    public final MembershipInfo createFreeSubscriptionInfo() {
        MembershipInfo membershipInfo = new MembershipInfo();
        Subscription subscription = new Subscription();
        subscription.planName = "FREE";
        subscription.status = "active";
        membershipInfo.subscription = subscription;
        return membershipInfo;
    }

    @Override
    public boolean isLoggedIn() {
        return BizMember.getInstance().isLoggedIn();
    }

    @Override
    public void registerSubscriptionResultCallback(SubscriptionResultCallback callback) {
        SubscriptionEntryHelper.registerResultCallback(callback);
    }

    @Override
    public void unregisterSubscriptionResultCallback(SubscriptionResultCallback callback) {
        SubscriptionEntryHelper.unregisterResultCallback(callback);
    }


    @Override
    public String getToken() {
        return this.token;
    }

    @Override
    public String getHavanaSsoToken(String userId) {
        // Each of the three SSO token methods throws, so callers must use getToken or
        // getAccessToken here.
        throw new UnsupportedOperationException("getHavanaSsoToken(String accessToken) is not supported");
    }

    @Override
    public void getHavanaSsoTokenAsync(TokenCallback callback) {
        throw new UnsupportedOperationException("getHavanaSsoTokenAsync(TokenCallback callback");
    }

    @Override
    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public void clearHavanaSsoToken() {
        throw new UnsupportedOperationException("clearHavanaSsoToken()");
    }


    @Override
    public LoginInfo getLoginInfo() {
        return BizMember.getInstance().getLoginInfo();
    }

    @Override
    public String getPrefixedNick() {
        // Example: nick "bob" gives nickPrefix + "bob". A null or empty nick gives null rather
        // than the bare prefix.
        String nick = Login.getNick();
        if (TextUtils.isEmpty(nick)) return null;
        return nickPrefix + nick;
    }

    @Override
    public String getPrefixedNickFor(long memberSeq) {
        // memberSeq is ignored; the result is always the current user's prefixed nick.
        return getPrefixedNick();
    }

    @Override
    public String getAccessToken() {
        // Null when there is no login info; otherwise the stored access token, which may itself be
        // null.
        LoginInfo loginInfo = getLoginInfo();
        if (loginInfo == null) {
            return null;
        }
        return loginInfo.accessToken;
    }

    @Override
    public String getLoginId() {
        AccountInfo accountInfoWithSid = BizMember.getInstance().getAccountInfoWithSid();
        if (accountInfoWithSid == null) return null;
        return accountInfoWithSid.loginId;
    }

    @Override
    public String getDecryptedAliId(Context context) {
        return BizMember.getInstance().getDecryptedAliId(context);
    }

    @Override
    public long getVaccountId() {
        AccountInfo accountInfoWithSid = BizMember.getInstance().getAccountInfoWithSid();
        // Returns 0 instead of null when logged out, because the return type is a primitive long.
        if (accountInfoWithSid == null) return 0;
        return accountInfoWithSid.vaccountId;
    }

    @Override
    public String getMemberId() {
        AccountInfo accountInfoWithSid = BizMember.getInstance().getAccountInfoWithSid();
        if (accountInfoWithSid == null) return null;
        return accountInfoWithSid.memberId;
    }

    @Override
    public String getSid() {
        // Read straight from the login SDK rather than from the member singleton's account.
        return Login.getSid();
    }

    @Override
    public String getServiceType() {
        AccountInfo accountInfoWithSid = BizMember.getInstance().getAccountInfoWithSid();
        if (accountInfoWithSid == null) return null;
        return accountInfoWithSid.serviceType;
    }

    @Override
    public boolean checkSessionValid() {
        return Login.checkSessionValid();
    }

    @Nullable
    @Override
    public CountryInfo parseCountryInfo(Intent data, int resultCode) {
        // A country is returned only for RESULT_OK with a non-null intent carrying the country
        // extra. Any other combination, or a null parcel, yields null.
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("PARAM_COUNTRY_DATA")) {
            RegisterCountryModel countryModel = data.getParcelableExtra("PARAM_COUNTRY_DATA");
            if (countryModel != null) {
                // Six fields are copied one by one into the member-side model, so a new field on
                // the SDK model is not carried over unless added here.
                CountryInfo countryInfo = new CountryInfo();
                countryInfo.areaCode = countryModel.areaCode;
                countryInfo.checkPattern = countryModel.checkPattern;
                countryInfo.countryCode = countryModel.countryCode;
                countryInfo.countryFlagBaseUrl = countryModel.countryFlagBaseUrl;
                countryInfo.sortLetters = countryModel.sortLetters;
                countryInfo.countryName = countryModel.countryName;
                return countryInfo;
            }
        }
        return null;
    }

    @Override
    public String getLoginIdByAliId(@NonNull String aliId) {
        // Only the currently logged-in account can be resolved. Any other aliId, an empty one, or
        // no login info gives null.
        if (TextUtils.isEmpty(aliId)) {
            return null;
        }
        LoginInfo loginInfo = getLoginInfo();
        if (loginInfo != null && aliId.equals(loginInfo.aliId)) {
            return loginInfo.loginId;
        }
        return null;
    }

    @Override
    public String getAliIdByLoginId(@NonNull String loginId) {
        // Mirror of getLoginIdByAliId: it matches loginId against the current login info only.
        if (TextUtils.isEmpty(loginId)) {
            return null;
        }
        LoginInfo loginInfo = getLoginInfo();
        if (loginInfo != null && loginId.equals(loginInfo.loginId)) {
            return loginInfo.aliId;
        }
        return null;
    }

    @Override
    public boolean isLoggedInForAccount(String accId) {
        // The account id is ignored; the answer is the global login state. The same holds for
        // isLoggedInForBicUser.
        return isLoggedIn();
    }

    @Override
    public boolean isLoggedInForBicUser(String bicUserId) {
        return isLoggedIn();
    }

    @Override
    public void startMemberSignInPage(Context context) {
        // A null smart-lock state means no smart-lock flag is put in the bundle, so the login
        // SDK's own default applies.
        startMemberSignInPageWithSmartLock(context, null);
    }

    /**
     * The bundle passed in is modified in place. The monkey flag and the login source key are
     * written into the caller's own bundle object.
     */
    public final void startLogin(Bundle extras) {
        RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
        // The agreement manager is warmed before the appearance is installed and the login UI is
        // shown.
        LoginAgreementManager.warmUp();
        initLoginAppearance();
        Bundle bundle = extras != null ? extras : new Bundle();
        // Under monkey testing, smart-lock credential saving is forced off, overriding any value
        // the caller set.
        if (runtimeContext.isMonkeyEnable()) {
            bundle.putBoolean("_name_sign_in_need_smartlock_record", false);
        }
        // Always written last, so it replaces any caller-supplied login source under the same key.
        bundle.putString("com.alibaba.intl.LOGIN_SOURCE", "loginUI");
        Login.login(true, bundle);
    }

    public final void invokeSignIn(Intent intent) {
        // getExtras may be null; startLogin then uses a fresh bundle, while the tracker still
        // receives the original null.
        startLogin(intent.getExtras());
        SignInRouter.trackBundle("invokeMemberSingIn", "intent", intent.getExtras());
    }

    @Override
    public void startMemberSignInPageWithSmartLock(Context context, SmartLockState smartLockState) {
        Bundle bundle = new Bundle();
        if (smartLockState != null) {
            // The flag is copied only when a state is given; otherwise the key is absent from the
            // bundle.
            bundle.putBoolean("_name_sign_in_need_smartlock_record", smartLockState.signInNeedSmartLockRecord);
        }

        startLogin(bundle);
        SignInRouter.trackContext("startMemberSignInPage", "context", bundle, context);
    }

    @Override
    public void startMemberSignInPageWithTarget(Context context, String targetScheme, Bundle targetArgs, int requestCode) {
        // The base class runs first, then the target scheme and arguments are packed for the login
        // SDK.
        super.startMemberSignInPageWithTarget(context, targetScheme, targetArgs, requestCode);
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(targetScheme)) {
            bundle.putString("_name_sign_in_target_scheme", targetScheme);
        }
        // The request code travels only inside the bundle. No activity is started for result here,
        // unlike startMemberSignInPageForResultWithSmartLock.
        bundle.putInt("requestCode", requestCode);
        // targetArgs may be null; putBundle then stores a null value under the key.
        bundle.putBundle("_name_sign_in_target_args", targetArgs);

        startLogin(bundle);

        SignInRouter.trackContext("startMemberSignInPage", "context", bundle, context);
    }


    @Override
    public void startMemberSignInPageForResultFromFragmentWithSmartLock(Fragment fragment, int requestCode, SmartLockState smartLockState) {
        // The fragment is used only for tracking. Login is started through startLogin, with the
        // request code carried in the bundle.
        Bundle bundle = new Bundle();
        if (smartLockState != null) {
            bundle.putBoolean("_name_sign_in_need_smartlock_record", smartLockState.signInNeedSmartLockRecord);
        }
        bundle.putInt("requestCode", requestCode);
        startLogin(bundle);
        SignInRouter.trackFragment("startMemberSignInPageForResult", "fragment", fragment, bundle);
    }

    @Override
    public void startMemberSignInPageForResultFromFragment(Fragment fragment, int requestCode) {
        // Same path as the smart-lock variant with no smart-lock preference.
        startMemberSignInPageForResultFromFragmentWithSmartLock(fragment, requestCode, null);
    }

    @Override
    public void invokeMemberSignIn(Intent intent) {
        invokeSignIn(intent);
    }

    @Override
    public void startMemberSignInPageForResult(Activity activityContext, int requestCode) {
        startMemberSignInPageForResultWithSmartLock(activityContext, requestCode, null);
    }

    @Override
    public void startMemberSignInPageWithBundle(Bundle options) {
        // The options bundle, possibly null, goes through startLogin and is then passed to
        // tracking.
        startLogin(options);
        SignInRouter.trackBundle("startMemberSignInPage", "bundle", options);
    }

    @Override
    public void startMemberSignInPageForResultWithSmartLock(Activity activityContext, int requestCode, SmartLockState smartLockState) {
        // This is the only entry point that bypasses startLogin. It starts the sign-in activity
        // for a result instead, so it neither installs the appearance here nor adds the login
        // source tag.
        LoginAgreementManager.warmUp();
        Intent intent = new Intent(activityContext, ActivityMemberSignIn.class);
        if (smartLockState != null) {
            intent.putExtra("_name_sign_in_need_smartlock_record", smartLockState.signInNeedSmartLockRecord);
        }
        // The result comes back to activityContext's onActivityResult under the given requestCode.
        activityContext.startActivityForResult(intent, requestCode);
        SignInRouter.trackForResult("startMemberSignInPageForResult", "activityContext", requestCode, activityContext);
    }

    @Override
    public void jumpToPageMemberLogin(Context context, String targetScheme) {
        // Like startMemberSignInPageWithTarget, but without target arguments or a request code.
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(targetScheme)) {
            bundle.putString("_name_sign_in_target_scheme", targetScheme);
        }
        startLogin(bundle);
        SignInRouter.trackContext("jumpToPageMemberLogin", "context", bundle, context);
    }

    @Override
    public void init(final Application application) {
        // The Google platform is registered with the web client id from resources. The auth
        // listener is set up only after that.
        MemberManager.getSnsSignInOption().registerSnsPlatform(SNSPlatform.PLATFORM_GOOGLE,
                application.getString(R.string.google_web_client_id), null);
        this.registerAuthListener();
    }

    public final void registerAuthListener() {
        // The cache field is set on every call, even when the listener already exists.
        accountCache = AccioAccountCache.getInstance();
        if (this.authListener == null) {
            this.authListener = new AuthLifecycleListener() {
                @Override
                public void onAccountLogin(String aliId, String loginId, boolean isSuccess) {
                    // Commerce state is reset on any successful login, so preferences from a
                    // previous account are not served.
                    if (isSuccess) {
                        CommerceManager.getInstance().reset();
                    }
                    // A forced profile refresh follows each successful login that has an aliId, so
                    // the cache holds the new account's data. The result is only logged.
                    if (isSuccess && !TextUtils.isEmpty(aliId)) {
                        getAccioAccountInfoAsync(true, new AccioAccountInfoCallback() {
                            @Override
                            public void onSuccess(AccioAccountInfo data) {
                                Logger5.debug(logTag, "AccioAccountInfo synced successfully after login for aliId=" + aliId);
                            }

                            @Override
                            public void onError(String errorCode, String errorMessage) {
                                Logger5.warn(logTag, "AccioAccountInfo sync failed after login for aliId=" + aliId + ", error=" + errorMessage);
                            }
                        });
                    }
                }

                @Override
                public void onRefreshAccessToken(String aliId, String loginId, String accessToken, boolean isSuccess) {
                }

                @Override
                public void onPostAccountLoadFinished(boolean isSuccess) {
                }

                @Override
                public void onAccountLogout(String aliId, String loginId) {
                    // The reset happens on every logout. The cache entry is dropped only when the
                    // logout event carries an aliId.
                    CommerceManager.getInstance().reset();
                    if (!TextUtils.isEmpty(aliId)) {
                        if (accountCache != null) {
                            accountCache.remove(aliId);
                        }
                        Logger5.debug(logTag, "AccioAccountInfo cache cleared after logout for aliId=" + aliId);
                    }
                }
            };
            // Goes through the shared registry, the same path external listeners use.
            this.addAuthLifecycleListener(this.authListener);
        }
    }


    @Override
    public void login(boolean showUI) {
        // With UI, it takes the full startLogin path. Without UI, it calls the SDK's silent login
        // with no bundle and no appearance setup.
        if (showUI) {
            startLogin(new Bundle());
            SignInRouter.track("login", "showLoginUI");
        } else {
            Login.login(false);
        }
    }


    @Override
    public void logout(Context context) {
        // The current account, possibly null when already logged out, is handed to the member
        // singleton.
        AccountInfo accountInfo = getCurrentAccountInfo();
        BizMember.getInstance().logout(accountInfo);
    }

    @Override
    public void navByScene(Context context, String scene) {
        Login.navByScene(context, scene);
    }

    @Override
    public void openRegisterPage(Activity activity) {
        NavigatorManager.getInstance().navToRegisterPage(activity, null);
    }

    @Override
    public void openAccountSecuritySetting(Context context) {
        // The page language comes from the given context, and a buyer flag is appended.
        String language = LanguageParamUtil.getLanguage(context);
        RouteConfig.getInstance().getRouter()
                .jumpPage(context,
                        "https://account.example/app/sc-assets/account_security_setting/index.html?lang=" + language + "&fromApp=buyer");
    }

    @Override
    public void openRetrievePassword(Context context) {
        // This page takes its language from the runtime context instead of the passed context.
        RouteConfig.getInstance().getRouter()
                .jumpPage(context,
                        "https://www.shop.example/account/retrievePassword?language="
                                + SourcingBase.getInstance().getRuntimeContext().getCurrentLanguage());
    }

    @Override
    public void openVerifyEmail(Context context) {
        openVerifyEmailWithOption(context, false);
    }

    @Override
    public void openVerifyEmailWithOption(Context context, boolean option) {
        // The option flag is ignored, so both verify-email methods open the same route.
        RouteConfig.getInstance().getRouter().jumpPage(context, "enexample://verifyEmail");
    }

    @Override
    public void openSourceGate(Context context) {
        // A null context is ignored silently, without opening anything.
        if (context == null) {
            return;
        }
        SourceGate.openGoogleSubscription(context);
    }

    @Override
    public void openSourceGateWithSource(Activity activity, String source) {
        if (activity != null && !activity.isFinishing()) {
            // Each call creates a new random UUID to pass with the entry. Finishing or null
            // activities are skipped.
            SourceGate.openSubscriptionEntry(activity, source, UUID.randomUUID().toString());
        }
    }

    @Override
    public void showUsagePlan(Activity activity, String source) {
        super.showUsagePlan(activity, source);
        // The dialog is shown only for FragmentActivity hosts, because it needs a support fragment
        // manager. Other activities get only the base-class behaviour.
        if (activity instanceof FragmentActivity) {
            UsagePlanDialogFragment.newInstance().showOnce(((FragmentActivity) activity).getSupportFragmentManager());
        }
    }

    @Override
    public void requestInAppReview(Activity activity, ReviewCompleteCallback callback) {
        // Delegated entirely, including how and when the callback is completed.
        InAppReviewHelper.requestReview(activity, callback);
    }

    @Override
    public void legacyAction() {
        // Always throws; the interface method has no working implementation here.
        throw new UnsupportedOperationException("\u8be5\u63a5\u53e3\u5df2\u5e9f\u5f03\uff0c\u8bf7\u4f7f\u7528");
    }

    @Override
    public String encryptPassword(String password) {
        // Null or empty passwords return null without touching the key.
        if (TextUtils.isEmpty(password)) {
            return null;
        }
        try {
            String rsaPubkey = RSAKey.getRsaPubkey();
            // A missing public key returns null and does not fall back to the base class.
            if (TextUtils.isEmpty(rsaPubkey)) {
                TLogAdapter.e("MemberInterfaceImpl", "RSAKey == null");
                return null;
            }
            return Rsa.encrypt(password, rsaPubkey);
        } catch (Throwable e) {
            Logger5.error(logTag, "encryptPassword error", e);
            return super.encryptPassword(password);
        }
    }

    @Override
    public void bindAccount(Context context, BindAccountCallback callback) {
        // Success requires four things: a successful call, a result JSON, a "data" object, and
        // "success" set to true inside it. For example, {"data":{"success":false}} ends in
        // onFailed. Every failure reports the same message.
        new AccountBindingCall().onMethodCall(context, "accountBinding", new JSONObject(), result -> {
            if (!result.isSuccess()) {
                callback.onFailed("bindAccount error");
                return;
            }
            JSONObject resultJSONObject = result.getResultJSONObject();
            if (resultJSONObject == null) {
                callback.onFailed("bindAccount error");
                return;
            }
            JSONObject data = resultJSONObject.getJSONObject("data");
            if (data == null) {
                callback.onFailed("bindAccount error");
                return;
            }
            if (data.getBooleanValue("success")) {
                callback.onSuccess();
                return;
            }
            callback.onFailed("bindAccount error");
        });
    }

    @Override
    public AccountPreferences getCommercePreferences() {
        // Served from the commerce manager, whose state the auth listener resets on login and
        // logout.
        return CommerceManager.getInstance().getPreferences();
    }

    @Override
    public void fetchCommercePreferences(CommercePreferencesCallback callback) {
        // Fetching and the callback's timing are handled by the commerce manager.
        CommerceManager.getInstance().fetchPreferences(callback);
    }

    @Override
    public void updateCommercePreferences(AccountPreferences preferences, String first, String second, CommercePreferencesCallback callback) {
        CommerceManager.getInstance().updatePreferences(preferences, first, second, callback);
    }

    @Override
    public void addLoginCancelListener(LoginCancelListener listener) {
        // All add and remove calls below forward to the singleton registry. The listener created
        // in registerAuthListener is held there too.
        AuthListenerRegistry.getInstance().addLoginCancelListener(listener);
    }

    @Override
    public void addLoginPageOpenListener(LoginPageOpenListener listener) {
        AuthListenerRegistry.getInstance().addLoginPageOpenListener(listener);
    }

    @Override
    public void addAuthLifecycleListener(AuthLifecycleListener listener) {
        AuthListenerRegistry.getInstance().addAuthLifecycleListener(listener);
    }

    @Override
    public void addEmailVerifyListener(EmailVerifyListener listener) {
        AuthListenerRegistry.getInstance().addEmailVerifyListener(listener);
    }

    @Override
    public void removeAuthLifecycleListener(AuthLifecycleListener listener) {
        AuthListenerRegistry.getInstance().removeAuthLifecycleListener(listener);
    }

    @Override
    public void removeEmailVerifyListener(EmailVerifyListener listener) {
        AuthListenerRegistry.getInstance().removeEmailVerifyListener(listener);
    }

    @Override
    public void removeLoginCancelListener(LoginCancelListener listener) {
        AuthListenerRegistry.getInstance().removeLoginCancelListener(listener);
    }

    @Override
    public void removeLoginPageOpenListener(LoginPageOpenListener loginPageOpenListener) {
        AuthListenerRegistry.getInstance().removeLoginPageOpenListener(loginPageOpenListener);
    }

    @Override
    public void updateDeliverTo(String deliverToCountryCode, String addressId, DeliverToCallback callback) {
        // With no callback, nothing is done, not even the address update.
        if (callback == null) return;
        // An empty country code is rejected before any background work starts.
        if (TextUtils.isEmpty(deliverToCountryCode)) {
            callback.onError("Country code is required");
            return;
        }
        // Runs on a network background task. It updates the default address, then refreshes the
        // profile and caches it under the current aliId.
        TaskFactory.forJob(() -> {
            boolean success = BizMember.getInstance().addDefaultAddress(deliverToCountryCode, addressId);
            if (success) {
                AccioAccountInfo accountInfo = fetchAccioAccountInfoFromServer();
                if (accountInfo != null && accountCache != null) {
                    String aliId = getAliId();
                    if (!TextUtils.isEmpty(aliId)) {
                        accountCache.put(aliId, accountInfo);
                    }
                }
                // True reflects only the address update. A failed profile refresh still counts as
                // success and leaves the cache untouched.
                return true;
            } else {
                return false;
            }
        }).success(success -> {
            if (success) {
                callback.onSuccess();
            } else {
                callback.onError("Failed to update deliver to address");
            }
        }).error(throwable -> {
            // Exceptions without a message are reported with a generic text, so onError never gets
            // null.
            String errorMessage = throwable.getMessage();
            if (errorMessage == null) {
                errorMessage = "Unknown error occurred";
            }
            callback.onError(errorMessage);
        }).fireNetworkAsync();
    }

    @Override
    public List<ShippingAddressInfo> getShippingAddressList() throws Exception {
        // The empty string is passed through as the address service's argument. Any exception
        // propagates to the caller.
        return AddressTagService.getInstance().getShippingAddresses("");
    }

    @Override
    public ContactInfo getAccountInfoByRelationAliId(String relationAliId) {
        // Always throws in this implementation.
        throw new UnsupportedOperationException("getAccountInfoByRelationAliId(String targetAliId)");
    }

    @Override
    public AccountInfo refreshAccountInfo(String targetAliId) {
        try {
            // Only MtopException is turned into null; any other exception propagates.
            return BizMember.getInstance().refreshAccountInfo(targetAliId);
        } catch (MtopException e) {
            return null;
        }
    }

    @Override
    public List<AccountInfo> getAccountInfoList() {
        // Holds at most one element, the session-backed account, and is empty when logged out.
        List<AccountInfo> accountInfoList = new ArrayList<>();
        AccountInfo accountInfo = BizMember.getInstance().getAccountInfoWithSid();
        if (accountInfo != null) {
            accountInfoList.add(accountInfo);
        }
        return accountInfoList;
    }

    @Override
    public ContactInfo getContactInfo(String memberSeq) {
        try {
            // Both server and invocation failures give null, which callers cannot tell apart from
            // missing data.
            return BizMember.getInstance().fetchContactInfo(memberSeq);
        } catch (MtopException | InvokeException e) {
            return null;
        }
    }

    @Override
    public boolean editAccountInfo(String contactType, String contactValue, String verifyCode) {
        try {
            // A thrown MtopException gives false, the same as a server refusal.
            return BizMember.getInstance().editAccountInfo(contactType, contactValue, verifyCode);
        } catch (MtopException e) {
            return false;
        }
    }

    @Override
    public BuyerInfoPojo getBuyerInfo() {
        try {
            // Catches every Exception, so callers see only null on failure.
            return BizMember.getInstance().getBuyerInfo();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public AccioAccountInfo getAccioAccountInfo(boolean isForceRefresh) {
        // With no aliId, meaning logged out, the method returns null before touching the cache or
        // the network.
        String aliId = getAliId();
        if (TextUtils.isEmpty(aliId)) {
            return null;
        }
        try {
            // A non-forced read is cache-only through the cache singleton and never calls the
            // server. It may return null on a cache miss.
            if (!isForceRefresh) {
                return AccioAccountCache.getInstance().get(aliId);
            }
            // Blocking server call. When it returns data and the cache field is set, the data is
            // stored and returned.
            AccioAccountInfo serverAccountInfo = fetchAccioAccountInfoFromServer();
            if (serverAccountInfo != null && accountCache != null) {
                accountCache.put(aliId, serverAccountInfo);
                return serverAccountInfo;
            }

            // On server failure, an older cached entry is returned, so callers may get data that
            // is not fresh.
            if (accountCache != null) {
                AccioAccountInfo cachedAccountInfo = accountCache.get(aliId);
                if (cachedAccountInfo != null) {
                    Logger5.warn(logTag, "getAccioAccountInfo: server failed, using cached fallback for aliId=" + aliId);
                    return cachedAccountInfo;
                }
            }
            // 都失败了，返回null
            return null;
        } catch (Exception e) {
            // Exceptions are not propagated: the cache is tried once more, and null is the last
            // resort.
            Logger5.error(logTag, "getAccioAccountInfo: error getting account info for aliId=" + aliId, e);

            // 异常情况下也尝试从缓存获取作为兜底
            if (accountCache != null) {
                try {
                    AccioAccountInfo fallbackAccountInfo = accountCache.get(aliId);
                    if (fallbackAccountInfo != null) {
                        Logger5.warn(logTag, "getAccioAccountInfo: exception occurred, using cached fallback for aliId=" + aliId);
                        return fallbackAccountInfo;
                    }
                } catch (Exception fallbackException) {
                    Logger5.error(logTag, "getAccioAccountInfo: cache fallback also failed", fallbackException);
                }
            }

            return null;
        }
    }

    @Override
    public void getAccioAccountInfoAsync(boolean isForceRefresh, @Nullable AccioAccountInfoCallback callback) {
        // A null callback is only logged; no fetch starts.
        if (callback == null) {
            Logger5.warn(logTag, "getAccioAccountInfoAsync: callback is null");
            return;
        }

        String aliId = getAliId();
        if (TextUtils.isEmpty(aliId)) {
            Logger5.debug(logTag, "getAccioAccountInfoAsync: user not logged in");
            // The error code lets callers tell a logged-out state apart from a fetch failure.
            callback.onError("USER_NOT_LOGGED_IN", "User is not logged in");
            return;
        }

        // Background order: cache (only when not forced), then server, then a cached fallback,
        // then null. For example, a forced refresh with a failed server call and an existing entry
        // delivers the cached entry through onSuccess.
        TaskFactory.forJob(() -> {
            try {
                if (!isForceRefresh && accountCache != null) {
                    AccioAccountInfo cachedInfo = accountCache.get(aliId);
                    if (cachedInfo != null) {
                        Logger5.debug(logTag, "getAccioAccountInfoAsync: found cached data for aliId=" + aliId);
                        return cachedInfo;
                    }
                }

                AccioAccountInfo serverAccountInfo = fetchAccioAccountInfoFromServer();
                if (serverAccountInfo != null) {
                    if (accountCache != null) {
                        accountCache.put(aliId, serverAccountInfo);
                    }
                    Logger5.debug(logTag, "getAccioAccountInfoAsync: fetched and cached server data for aliId=" + aliId);
                    return serverAccountInfo;
                }

                if (accountCache != null) {
                    AccioAccountInfo cachedAccountInfo = accountCache.get(aliId);
                    if (cachedAccountInfo != null) {
                        Logger5.warn(logTag, "getAccioAccountInfoAsync: server failed, using cached fallback for aliId=" + aliId);
                        return cachedAccountInfo;
                    }
                }


                return null;

            } catch (Exception e) {
                Logger5.error(logTag, "getAccioAccountInfoAsync: error getting account info for aliId=" + aliId, e);


                if (accountCache != null) {
                    try {
                        AccioAccountInfo fallbackInfo = accountCache.get(aliId);
                        if (fallbackInfo != null) {
                            Logger5.warn(logTag, "getAccioAccountInfoAsync: exception occurred, using cached fallback for aliId=" + aliId);
                            return fallbackInfo;
                        }
                    } catch (Exception fallbackException) {
                        Logger5.error(logTag, "getAccioAccountInfoAsync: cache fallback also failed", fallbackException);
                    }
                }

                // Rethrown only when no cached entry could rescue it, so the error handler reports
                // ASYNC_ERROR.
                throw e;
            }
        }).success(accountInfo -> {
            // A null result from every source becomes NO_DATA_AVAILABLE instead of
            // onSuccess(null).
            if (accountInfo != null) {
                callback.onSuccess(accountInfo);
            } else {
                callback.onError("NO_DATA_AVAILABLE", "No account info available from server or cache");
            }
        }).error(throwable -> {
            // Exceptions without a message get a generic text, so onError always receives a
            // message.
            Logger5.error(logTag, "getAccioAccountInfoAsync: async operation failed", throwable);
            String errorMessage = throwable.getMessage();
            if (errorMessage == null) {
                errorMessage = "Unknown error occurred";
            }
            callback.onError("ASYNC_ERROR", errorMessage);
        }).fireNetworkAsync();
    }
    /**
     * Blocking server request that merges the response's "data" payload with the local session
     * account. Any failure is logged and returns null, so callers treat null as "server
     * unavailable".
     */
    public final AccioAccountInfo fetchAccioAccountInfoFromServer() {
        try {
            Logger5.debug(logTag, "fetchAccioAccountInfoFromServer: calling real MTOP interface");
            MtopResponseWrapper mtopResult = BizMember.getInstance().getApiMember().getAccountInfo();
            // A null response or a non-success result is logged with its return code and message,
            // or "null" when there is no response.
            if (mtopResult != null && mtopResult.isApiSuccess()) {
                // 提取响应数据
                String jsonData = mtopResult.getDataAsJsonStringByDataKey("data");
                // Parses only the "data" entry of the response. A parse result of null takes the
                // warn-and-null branch.
                AccioAccountResponseDto responseDto = JSON.parseObject(jsonData, AccioAccountResponseDto.class);
                if (responseDto != null) {
                    // 获取当前登录用户信息来填充基本字段
                    AccountInfo currentAccountInfo = getCurrentAccountInfo();
                    // The identity fields come from the local session, so without a session the
                    // server data is discarded.
                    if (currentAccountInfo != null) {
                        // 转换后端响应为AccioAccountInfo
                        AccioAccountInfo accountInfo = new AccioAccountInfo(
                                currentAccountInfo.aliId != null ? Long.valueOf(Long.parseLong(currentAccountInfo.aliId)) : null,
                                !TextUtils.isEmpty(responseDto.nickName) ? responseDto.nickName : currentAccountInfo.firstName + " " + currentAccountInfo.lastName, // nickname
                                currentAccountInfo.portraitPath, // avatarUrl
                                currentAccountInfo.email, // email
                                responseDto.userType != null ? responseDto.userType : "FREE", // userType
                                responseDto.isAddWaitList,
                                responseDto.remainingMultiStepPoints,
                                responseDto.trialMaxAgentMultiStepPoints,
                                responseDto.deliverTo,
                                responseDto.recentRegisterUser
                        );
                        // maskedMobile is not a constructor argument, so it is set separately.
                        accountInfo.maskedMobile = responseDto.maskedMobile;
                        Logger5.debug(logTag, "fetchAccioAccountInfoFromServer: successfully created AccioAccountInfo from server data - " +
                                "userType=" + responseDto.userType +
                                ", isOnWaitlist=" + responseDto.isAddWaitList +
                                ", remainingQuota=" + responseDto.remainingMultiStepPoints +
                                ", deliverTo=" + (responseDto.deliverTo != null ? responseDto.deliverTo.countryCode : "null") +
                                ", recentRegisterUser=" + responseDto.recentRegisterUser);
                        return accountInfo;
                    } else {
                        Logger5.warn(logTag, "fetchAccioAccountInfoFromServer: current account info is null");
                        return null;
                    }
                } else {
                    Logger5.warn(logTag, "fetchAccioAccountInfoFromServer: failed to parse server response");
                    return null;
                }
            } else {
                String errorInfo = "null";
                if (mtopResult != null) {
                    errorInfo = mtopResult.getRetCode() + ":" + mtopResult.getRetMsg();
                }
                Logger5.warn(logTag, "fetchAccioAccountInfoFromServer: MTOP call failed, response=" + errorInfo);
                return null;
            }
        } catch (Exception e) {
            Logger5.error(logTag, "fetchAccioAccountInfoFromServer: error fetching from server", e);
            return null;
        }
    }

    @Override
    public void requestGmailAuthorization(Activity activity, boolean isForceRefresh, GmailAuthorizationCallback callback) {
        // An unusable activity is rejected before any server query, with INVALID_CONTEXT when a
        // callback exists.
        if (activity == null || activity.isFinishing()) {
            if (callback != null) {
                callback.onError("INVALID_CONTEXT", "Activity is null or finishing");
            }
            return;
        }
        checkGmailAuthStatus(activity, callback);
    }


    /**
     * An existing server-side authorization ends the flow with onSuccess(email, true) and no
     * OAuth. A negative answer, or a failed query while the activity is alive, starts OAuth.
     */
    public final void checkGmailAuthStatus(Activity activity, GmailAuthorizationCallback callback) {
        Logger5.debug(logTag, "checkGmailAuthStatusFromServer: querying server for Gmail auth status");
        // 查询服务器授权状态（查询是否已存在账户）
        TaskFactory.forJob(() -> {
            return MailOAuthApi.getInstance().queryAuthStatus("google", "mail");
        }).success(queryResult -> {
            // If the activity is finishing when the query returns, the callback is not called at
            // all.
            if (activity.isFinishing()) {
                Logger5.warn(logTag, "checkGmailAuthStatusFromServer: activity is finishing, skip callback");
                return;
            }
            if (queryResult != null && queryResult.isSuccessValue() && queryResult.isGmailAuthorizedValue()) {
                String emailAddress = queryResult.getGmailEmailAddress();
                Logger5.debug(logTag, "checkGmailAuthStatusFromServer: already authorized, email=" + emailAddress);
                if (callback != null) {
                    callback.onSuccess(emailAddress, true);
                }
            } else {
                Logger5.debug(logTag, "checkGmailAuthStatusFromServer: not authorized, starting OAuth flow");
                startGmailOAuth(activity, callback);
            }
        }).error(throwable -> {
            Logger5.error(logTag, "checkGmailAuthStatusFromServer: query failed, proceeding with OAuth as fallback", throwable);
            // 查询失败，做为兜底也继续执行 OAuth 流程
            if (!activity.isFinishing()) {
                startGmailOAuth(activity, callback);
            } else if (callback != null) {
                // Only this failure path reports an error for a finishing activity; the success
                // path stays silent.
                callback.onError("ACTIVITY_FINISHED", "Activity is finishing after server check");
            }
        }).fireAsync();
    }

    public final void startGmailOAuth(Activity activity, GmailAuthorizationCallback callback) {
        try {
            // Stored before the listeners are set; a new flow replaces any callback still pending
            // from an earlier one.
            this.gmailCallback = callback;

            // The helper is obtained with the current activity, and the listeners are replaced on
            // every flow.
            this.gmailAuthHelper = GmailAuthHelper.getInstance(activity);

            // Each listener returns Kotlin's Unit because the helper takes Kotlin function types.
            // Each one clears the stored callback after use.
            this.gmailAuthHelper.setOnTokenListener(model -> {
                Logger5.debug(logTag, "Gmail auth success: " + model.getEmailAddress());
                if (gmailCallback != null) {
                    gmailCallback.onSuccess(model.getEmailAddress(), true);
                    gmailCallback = null;
                }
                return kotlin.Unit.INSTANCE;
            });

            this.gmailAuthHelper.setOnErrorListener(exception -> {
                Logger5.error(logTag, "Gmail auth failed", exception);
                if (gmailCallback != null) {
                    gmailCallback.onError("AUTH_FAILED", exception.getMessage());
                    gmailCallback = null;
                }
                return kotlin.Unit.INSTANCE;
            });

            this.gmailAuthHelper.setOnCancelListener(() -> {
                Logger5.debug(logTag, "Gmail auth cancelled");
                if (gmailCallback != null) {
                    gmailCallback.onCancel();
                    gmailCallback = null;
                }
                return kotlin.Unit.INSTANCE;
            });

            // 启动 OAuth 流程
            this.gmailAuthHelper.signInWithGoogle(activity);


        } catch (Exception e) {
            // Start-up failures report OAUTH_ERROR to the callback given to this call and clear
            // the stored callback.
            Logger5.error(logTag, "Failed to start Gmail OAuth", e);
            if (callback != null) {
                callback.onError("OAUTH_ERROR", e.getMessage());
            }
            gmailCallback = null;
        }
    }

    @Override
    public boolean handleGmailAuthResult(int requestCode, int resultCode, Intent data) {
        // 检查是否是 Gmail OAuth 的回调（请求码为 1001）
        if (requestCode == 1001) {
            // 将回调转发给 GmailAuthHelper 继续处理
            Logger5.debug(logTag, "handleGmailAuthResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
            // The helper is null when no flow was started on this instance. It is then fetched
            // with the application context instead of an activity.
            if (gmailAuthHelper == null) {
                Logger5.warn(logTag, "GmailAuthHelper is null, trying to get instance");
                try {
                    // 尝试重新获取实例，这可能不会成功
                    gmailAuthHelper = GmailAuthHelper.getInstance(SourcingBase.getInstance().getApplicationContext());
                } catch (Exception e) {
                    Logger5.error(logTag, "Failed to get GmailAuthHelper instance", e);
                    if (gmailCallback != null) {
                        gmailCallback.onError("INIT_ERROR", "GmailAuthHelper not initialized");
                        gmailCallback = null;
                    }
                    // True is returned even on failure, meaning this request code was consumed
                    // here.
                    return true;
                }
            }
            // The completion lambda does nothing. In this class the caller's callback is reached
            // only through the listeners set in startGmailOAuth, or through the INIT_ERROR path
            // above.
            gmailAuthHelper.handleSignInResult(data, account -> {
                return kotlin.Unit.INSTANCE;
            });
            return true;
        }
        // Other request codes return false so the host can pass them to other handlers.
        return false;
    }

    @Override
    public void syncAccountState() {
    }


}
