package android.alibaba.member.base;

import android.alibaba.member.authlife.AuthLifecycleListener;
import android.alibaba.member.authlife.EmailVerifyListener;
import android.alibaba.member.authlife.LoginCancelListener;
import android.alibaba.member.authlife.LoginPageOpenListener;
import android.alibaba.member.sdk.pojo.AccioAccountInfo;
import android.alibaba.member.sdk.pojo.AccountInfo;
import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.alibaba.android.sourcingbase.SourcingBase;
import android.content.Intent;
import android.os.Bundle;

import unnamed.AccountPreferences;
import unnamed.MembershipInfo;

/**
 * Who is signed in, and the ways to sign in and out. The abstract methods are done by the member
 * module's implementation (android.alibaba.member.interfaceimpl); the others are the call forms
 * used across the app. Without that module nobody is signed in and sign-in pages don't open.
 */
public abstract class MemberInterface {

    private static final String DEFAULT_IMPL = "android.alibaba.member.interfaceimpl.MemberInterfaceImpl";

    private static volatile MemberInterface sInstance;
    private static volatile java.util.function.Supplier<String> sTeamIdProvider;

    /** The same instance as {@link #getInstance()} (the short call form). */
    public static MemberInterface get() {
        return getInstance();
    }

    public static MemberInterface getInstance() {
        if (sInstance == null) {
            synchronized (MemberInterface.class) {
                if (sInstance == null) {
                    MemberInterface instance;
                    try {
                        instance = (MemberInterface) Class.forName(DEFAULT_IMPL).getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException | LinkageError e) {
                        instance = new SignedOut();
                    }
                    sInstance = instance;
                }
            }
        }
        return sInstance;
    }

    // ---- the implementation's work ----

    public abstract void init(Application application);

    /**
     * The traffic center got the install's activation attribution (its source is in
     * AttrSrcStore). The member module may act on it; by default nothing happens.
     */
    public void onActivateAttributed() {
    }

    /**
     * The traffic center handled the attribution answer of a launch. The member module may act on
     * it; by default nothing happens.
     */
    public void onAttrResponseHandled() {
    }

    public abstract boolean isLoggedIn();

    public abstract boolean isLoggedInForAccount(String accId);

    public abstract String getAliId();

    public abstract String getLoginId();

    public abstract String getMemberId();

    public abstract String getSid();

    public abstract String getAccessToken();

    public abstract String getEmail();

    public abstract String getLoginIdByAliId(String aliId);

    public abstract String getAliIdByLoginId(String loginId);

    public abstract void startMemberSignInPage(Context context);

    public abstract void startMemberSignInPageWithBundle(Bundle options);

    public abstract void invokeMemberSignIn(Intent intent);

    public abstract void logout(Context context);

    // ---- call forms ----

    public boolean hasLogin() {
        return isLoggedIn();
    }

    /** Whether the signed-in account's session still holds (an account is signed in). */
    public boolean checkLoginSessionValid() {
        return hasAccountLogin();
    }

    public boolean hasAccountLogin() {
        return isLoggedIn();
    }

    /** Whether an account is signed in (the conversation list shows its chats, else the sign-in view). */
    public boolean cloudAccountExist() {
        return isLoggedIn();
    }

    public boolean hasAccountLogin(String aliId) {
        return isLoggedInForAccount(aliId);
    }

    public boolean isAccountLoginValid(String aliId) {
        return isLoggedInForAccount(aliId);
    }

    public boolean isAccountLogin(String aliId) {
        return isLoggedInForAccount(aliId);
    }

    public String getCurrentAccountAliId() {
        return getAliId();
    }

    public String getCurrentAliId() {
        return getAliId();
    }

    /** The member's sequence number: the number the IM names the account by (its ali id). */
    public String getMemberSeq() {
        return getAliId();
    }

    public String getLoginAliId() {
        return getAliId();
    }

    public String getCurrentAccountLoginId() {
        return getLoginId();
    }

    /** The account (user) id the app keys account state by (e.g. the work spaces and links): the ali id. */
    public String getCurrentAccountId() {
        return getAliId();
    }

    public String getAccountId() {
        return getAliId();
    }

    public String getUserId() {
        return getAliId();
    }

    public String getCurrentUserId() {
        return getAliId();
    }

    public String getSessionId() {
        return getSid();
    }

    public String getUserEmail() {
        return getEmail();
    }

    /** Readies the sign-in pages before startLogin; the member module sets up their look. */
    public void prepareLogin(Context context) {
    }

    public void startLogin(Context context) {
        startMemberSignInPage(context);
    }

    public void startLogin(Bundle options) {
        startMemberSignInPageWithBundle(options);
    }

    /**
     * Opens sign-in for a result, then the page targetScheme names with targetArgs. The member
     * module builds the sign-in bundle; here there is nothing more to do.
     */
    public void startMemberSignInPageWithTarget(Context context, String targetScheme, Bundle targetArgs, int requestCode) {
    }

    /** Opens sign-in from a fragment's page; the result comes back through the page's activity. */
    public void startSignInForResult(androidx.fragment.app.Fragment fragment, int requestCode) {
        if (fragment != null && fragment.getActivity() != null) {
            startMemberSignInPageWithTarget(fragment.getActivity(), null, null, requestCode);
        }
    }

    /** Opens the page where the user verifies the account's email; the member module builds it. */
    public void openEmailVerifyPage(Context context) {
    }

    /** Opens sign-in for a result with the given request code, no page to open afterwards. */
    public void startMemberSignInPage(Activity activity, int requestCode) {
        startMemberSignInPageWithTarget(activity, null, null, requestCode);
    }

    /** Opens sign-in for a result with the given request code. */
    public void startLogin(Activity activity, int requestCode) {
        startMemberSignInPage(activity, requestCode);
    }

    public void startLoginForResult(Activity activity, String targetScheme, Bundle targetArgs, int requestCode) {
        startMemberSignInPageWithTarget(activity, targetScheme, targetArgs, requestCode);
    }

    public void showLogin(Context context) {
        startMemberSignInPage(context);
    }

    public void signIn(Bundle options) {
        startMemberSignInPageWithBundle(options);
    }

    public void startSignIn(Intent intent) {
        invokeMemberSignIn(intent);
    }

    public void signOut(Context context) {
        logout(context);
    }

    /** Drops the session the server no longer accepts (a failed login check). */
    public void resetLoginState(Context context) {
        logout(context);
    }

    /** Asks the user to sign in again. */
    public void showLoginDialog(Context context) {
        startMemberSignInPage(context);
    }

    /**
     * Used when the member module's implementation is absent: nobody counts as signed in, and
     * sign-in opens the login SDK's own pages (Login.login) with the appearance the implementation
     * would install, limited to the pages that are in (the SDK's password login fragment, the app's
     * dialog helper, no toolbar), unless an appearance is already installed.
     */
    private static final class SignedOut extends MemberInterface {
        @Override
        public void init(Application application) {
        }

        @Override
        public boolean isLoggedIn() {
            return false;
        }

        @Override
        public boolean isLoggedInForAccount(String accId) {
            return false;
        }

        @Override
        public String getAliId() {
            return null;
        }

        @Override
        public String getLoginId() {
            return null;
        }

        @Override
        public String getMemberId() {
            return null;
        }

        @Override
        public String getSid() {
            return null;
        }

        @Override
        public String getAccessToken() {
            return null;
        }

        @Override
        public String getEmail() {
            return null;
        }

        @Override
        public String getLoginIdByAliId(String aliId) {
            return null;
        }

        @Override
        public String getAliIdByLoginId(String loginId) {
            return null;
        }

        @Override
        public void startMemberSignInPage(Context context) {
            openLoginPages(new Bundle());
        }

        @Override
        public void startMemberSignInPageWithBundle(Bundle options) {
            openLoginPages(options != null ? options : new Bundle());
        }

        @Override
        public void invokeMemberSignIn(Intent intent) {
            openLoginPages(intent.getExtras() != null ? intent.getExtras() : new Bundle());
        }

        private static void openLoginPages(Bundle bundle) {
            if (com.ali.user.mobile.common.api.AliUserLogin.mAppreanceExtentions == null) {
                com.ali.user.mobile.common.api.LoginApprearanceExtensions appearance =
                        new com.ali.user.mobile.icbu.common.api.LoginApprearanceExtensionsForICBU.Builder()
                                .customLoginFragment(com.ali.user.mobile.icbu.login.ui.AliUserLoginFragment.class)
                                .dialogHelper(unnamed.DialogHelperImpl.class)
                                .build();
                appearance.setNeedToolbar(false);
                com.ali.user.mobile.common.api.AliUserLogin.setLoginAppreanceExtions(appearance);
            }
            bundle.putString("com.alibaba.intl.LOGIN_SOURCE", "loginUI");
            com.taobao.login4android.Login.login(true, bundle);
        }

        @Override
        public void logout(Context context) {
        }
    }

    /** Opens the login page with these arguments (e.g. a social token to bind after register). */
    public void launchLogin(Bundle args) {
        startMemberSignInPageWithBundle(args);
    }

    public void startSignIn(Bundle options) {
        startMemberSignInPageWithBundle(options);
    }

    /**
     * Starts intent now when someone is signed in, otherwise after sign-in.
     */
    public void startIntentAfterLogin(Intent intent) {
        if (isLoggedIn()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            com.alibaba.android.sourcingbase.SourcingBase.getInstance().getApplicationContext().startActivity(intent);
        } else {
            invokeMemberSignIn(intent);
        }
    }

    // ---- account, subscription and listeners: the member module overrides these; without it
    // nobody is signed in, so there is no account and no subscription to load ----

    /** Told how a subscription purchase ended. */
    public interface SubscriptionResultCallback {
        void onSubscriptionSuccess();

        void onSubscriptionFailed(String errorMessage);

        void onSubscriptionCancel();
    }

    /** Answer of a subscription (membership) info request. */
    public interface SubscriptionInfoCallback {
        void onSubscriptionInfoLoaded(MembershipInfo info);

        void onSubscriptionInfoError(String error);
    }

    /** The nick of the signed-in session (the login SDK keeps it), null when signed out. */
    public String getUserNick() {
        return com.taobao.login4android.Login.getNick();
    }

    public String getCurrentUserNick() {
        return getUserNick();
    }

    public AccountInfo getCurrentAccountInfo() {
        return null;
    }

    /** The accounts signed in on this device: the current one, when there is one. */
    public java.util.List<AccountInfo> getAccountInfoList() {
        java.util.List<AccountInfo> list = new java.util.ArrayList<>();
        AccountInfo current = getCurrentAccountInfo();
        if (current != null) {
            list.add(current);
        }
        return list;
    }

    public AccountInfo getCurrentAccount() {
        return getCurrentAccountInfo();
    }

    public AccountInfo getAccountInfo() {
        return getCurrentAccountInfo();
    }

    public AccioAccountInfo getAccioAccountInfo(boolean isForceRefresh) {
        return null;
    }

    public void getAccioAccountInfoAsync(boolean isForceRefresh, AccioAccountInfoCallback callback) {
        if (callback != null) {
            callback.onError("USER_NOT_LOGGED_IN", "User is not logged in");
        }
    }

    public void requestAccioAccountInfo(boolean isForceRefresh, AccioAccountInfoCallback callback) {
        getAccioAccountInfoAsync(isForceRefresh, callback);
    }

    public void getSubscriptionInfo(boolean forceRefresh, SubscriptionInfoCallback callback) {
        if (callback != null) {
            callback.onSubscriptionInfoError("User is not logged in");
        }
    }

    public void getSubscriptionInfoForSource(String source, boolean forceRefresh, SubscriptionInfoCallback callback) {
        getSubscriptionInfo(forceRefresh, callback);
    }

    public void fetchSubscriptionInfo(boolean forceRefresh, SubscriptionInfoCallback callback) {
        getSubscriptionInfo(forceRefresh, callback);
    }

    /** Answer of a membership request (the work sidebar's plan card). */
    public interface MembershipInfoCallback {
        void onSuccess(MembershipInfo payload);

        void onError(String errorCode, String errorMsg);
    }

    /** The signed-in account's own membership, through {@link #getSubscriptionInfo}. */
    public void getMembershipInfo(boolean forceRefresh, MembershipInfoCallback callback) {
        getSubscriptionInfo(forceRefresh, toSubscriptionInfoCallback(callback));
    }

    /** A team space's membership, through {@link #getSpaceSubscriptionInfo}. */
    public void getTeamMembershipInfo(String teamId, boolean forceRefresh, MembershipInfoCallback callback) {
        getSpaceSubscriptionInfo(teamId, forceRefresh, toSubscriptionInfoCallback(callback));
    }

    private static SubscriptionInfoCallback toSubscriptionInfoCallback(MembershipInfoCallback callback) {
        return new SubscriptionInfoCallback() {
            @Override
            public void onSubscriptionInfoLoaded(MembershipInfo info) {
                if (callback != null) callback.onSuccess(info);
            }

            @Override
            public void onSubscriptionInfoError(String error) {
                if (callback != null) callback.onError(null, error);
            }
        };
    }

    public int getRemainingCredits(MembershipInfo data) {
        return 0;
    }

    public void registerSubscriptionResultCallback(SubscriptionResultCallback callback) {
    }

    public void unregisterSubscriptionResultCallback(SubscriptionResultCallback callback) {
    }

    public void addSubscriptionResultCallback(SubscriptionResultCallback callback) {
        registerSubscriptionResultCallback(callback);
    }

    public void removeSubscriptionResultCallback(SubscriptionResultCallback callback) {
        unregisterSubscriptionResultCallback(callback);
    }

    // ---- settings sheet: subscription card and pages. The member module writes the paywall's
    // entry as openSourceGateWithSource; without it there is no space plan: a space's info is the
    // account's own ----

    public void openSubscriptionPage(Activity activity, String source) {
        openSourceGateWithSource(activity, source);
    }

    public void openSubscriptionManagement(Context context) {
    }

    public void openCurrentPlan(Activity activity, String source) {
        openSubscriptionPage(activity, source);
    }

    public void getSpaceSubscriptionInfo(String spaceId, boolean forceRefresh, SubscriptionInfoCallback callback) {
        getSubscriptionInfo(forceRefresh, callback);
    }

    /** Whether the work runtime may use the PC link besides the VPS one; the base member turns it on. */
    public boolean isPcLinkEnabled() {
        return true;
    }

    public boolean isAccioCreditsEnabled() {
        return false;
    }

    public int getAvailableCredits(MembershipInfo data) {
        return getRemainingCredits(data);
    }

    /** Registers where the current team id is read from (the work runtime hands it in when it starts). */
    public static void setTeamIdProvider(java.util.function.Supplier<String> teamIdProvider) {
        sTeamIdProvider = teamIdProvider;
    }

    /**
     * The team space the signed-in account works in ("team:..." under active_space_&lt;account&gt; in
     * accio_work_app_space), or null in the personal space or when nobody is signed in.
     */
    public static String getActiveSpaceId() {
        String accountId = getInstance().getAccountId();
        Context context = SourcingBase.getInstance().getApplicationContext();
        if (accountId == null || accountId.isEmpty() || context == null) {
            return null;
        }
        String spaceId = context.getSharedPreferences("accio_work_app_space", Context.MODE_PRIVATE)
                .getString("active_space_" + accountId, null);
        return spaceId != null && spaceId.startsWith("team:") ? spaceId : null;
    }

    // ---- commerce preferences (currency, deliver-to): without the member module nobody is signed
    // in, so nothing is cached and queries and saves answer NOT_LOGGED_IN ----

    public AccountPreferences getCommercePreferences() {
        return null;
    }

    public AccountPreferences getCachedCommercePreferences() {
        return getCommercePreferences();
    }

    public void fetchCommercePreferences(CommercePreferencesCallback callback) {
        if (callback != null) {
            callback.onError("NOT_LOGGED_IN", null);
        }
    }

    public void queryCommercePreferences(CommercePreferencesCallback callback) {
        fetchCommercePreferences(callback);
    }

    /** Saves currency and country over preferences; a null value leaves that field as it is. */
    public void updateCommercePreferences(AccountPreferences preferences, String currency, String country,
                                          CommercePreferencesCallback callback) {
        if (callback != null) {
            callback.onError("NOT_LOGGED_IN", preferences);
        }
    }

    public void saveCommercePreferences(AccountPreferences preferences, String currency, String country,
                                        CommercePreferencesCallback callback) {
        updateCommercePreferences(preferences, currency, country, callback);
    }

    public boolean checkSessionValid() {
        return isLoggedIn();
    }

    public void login(boolean showUI) {
    }

    public void showUsagePlan(Activity activity, String source) {
    }

    public void openVerifyEmail(Context context) {
    }

    public void addAuthLifecycleListener(AuthLifecycleListener listener) {
    }

    public void removeAuthLifecycleListener(AuthLifecycleListener listener) {
    }

    public void addLoginCancelListener(LoginCancelListener listener) {
    }

    public void removeLoginCancelListener(LoginCancelListener listener) {
    }

    public void addLoginPageOpenListener(LoginPageOpenListener listener) {
    }

    public void removeLoginPageOpenListener(LoginPageOpenListener listener) {
    }

    public void addEmailVerifyListener(EmailVerifyListener listener) {
    }

    public void removeEmailVerifyListener(EmailVerifyListener listener) {
    }

    // the register/unregister call forms of the listener methods above

    public void registerAccountListener(AuthLifecycleListener listener) {
        addAuthLifecycleListener(listener);
    }

    public void unregisterAccountListener(AuthLifecycleListener listener) {
        removeAuthLifecycleListener(listener);
    }

    public void addAccountListener(AuthLifecycleListener listener) {
        addAuthLifecycleListener(listener);
    }

    public void removeAccountListener(AuthLifecycleListener listener) {
        removeAuthLifecycleListener(listener);
    }

    public void registerLoginCancelListener(LoginCancelListener listener) {
        addLoginCancelListener(listener);
    }

    public void unregisterLoginCancelListener(LoginCancelListener listener) {
        removeLoginCancelListener(listener);
    }

    /** Told how a Gmail authorization ended (GmailAuthActivity, the inquiry settings). */
    public interface GmailAuthorizationCallback {
        void onSuccess(String email, boolean isAllAuthorized);

        void onError(String errorCode, String errorMessage);

        void onCancel();

        void onSkip();
    }

    /** Without the member module nobody is signed in, so there is no account to link Gmail to. */
    public void requestGmailAuthorization(Activity activity, boolean isForceRefresh, GmailAuthorizationCallback callback) {
        if (callback != null) {
            callback.onError("USER_NOT_LOGGED_IN", "User is not logged in");
        }
    }

    /** Results of the pages the member module opens (Google sign-in) come back through here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        handleGmailAuthResult(requestCode, resultCode, data);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        handleGmailAuthResult(requestCode, resultCode, data);
    }

    /** Whether the result was the member module's Gmail sign-in (request 1001) and handled. */
    public boolean handleGmailAuthResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    // ---- the rest of the member module's work: without it there is no session, so no token,
    // no account and no pages to open (the sign-in forms fall back to the ones above) ----

    /** Answer of an SSO token request. */
    public interface TokenCallback {
        void onSuccess(String token);

        void onError(String errorCode, String errorMessage);
    }

    /** Told when the in-app review flow has ended (whatever its outcome). */
    public interface ReviewCompleteCallback {
        void onReviewComplete();
    }

    /** Answer of a deliver-to country update. */
    public interface DeliverToCallback {
        void onSuccess();

        void onError(String errorMessage);
    }

    public String getCountry() {
        return null;
    }

    /**
     * Shows the member guide due after the user's action on this page (e.g. to complete his
     * profile after a first inquiry); this app has no such guides.
     */
    public void showGuideIfNeeded(android.app.Activity activity, Object extra) {
    }

    /** Whether the chat checks if its partner is an IFM account (no IFM service here: off). */
    public boolean isIfmCheckEnabled() {
        return false;
    }

    public boolean isIfmSellerByCache() {
        return false;
    }

    public boolean requestIfmSellerSync() {
        return false;
    }

    public boolean isUsageCreditEnabled() {
        return false;
    }

    public String getToken() {
        return null;
    }

    public void setToken(String token) {
    }

    public String getHavanaSsoToken(String userId) {
        return null;
    }

    public void getHavanaSsoTokenAsync(TokenCallback callback) {
        if (callback != null) {
            callback.onError("USER_NOT_LOGGED_IN", "User is not logged in");
        }
    }

    public void clearHavanaSsoToken() {
    }

    public android.alibaba.member.base.models.LoginInfo getLoginInfo() {
        return null;
    }

    public String getPrefixedNick() {
        return null;
    }

    public String getPrefixedNickFor(long memberSeq) {
        return getPrefixedNick();
    }

    public String getDecryptedAliId(Context context) {
        return getAliId();
    }

    public long getVaccountId() {
        return 0;
    }

    public String getServiceType() {
        return null;
    }

    public android.alibaba.member.sdk.pojo.CountryInfo parseCountryInfo(Intent data, int resultCode) {
        return null;
    }

    public boolean isLoggedInForBicUser(String bicUserId) {
        return isLoggedIn();
    }

    public void startMemberSignInPageWithSmartLock(Context context, unnamed.SmartLockState smartLockState) {
        startMemberSignInPage(context);
    }

    public void startMemberSignInPageForResult(Activity activityContext, int requestCode) {
        startMemberSignInPage(activityContext, requestCode);
    }

    public void startMemberSignInPageForResultWithSmartLock(Activity activityContext, int requestCode,
                                                            unnamed.SmartLockState smartLockState) {
        startMemberSignInPageForResult(activityContext, requestCode);
    }

    public void startMemberSignInPageForResultFromFragment(androidx.fragment.app.Fragment fragment, int requestCode) {
        startMemberSignInPageForResultFromFragmentWithSmartLock(fragment, requestCode, null);
    }

    public void startMemberSignInPageForResultFromFragmentWithSmartLock(androidx.fragment.app.Fragment fragment,
                                                                        int requestCode,
                                                                        unnamed.SmartLockState smartLockState) {
        startMemberSignInPage(fragment.getContext());
    }

    public void jumpToPageMemberLogin(Context context, String targetScheme) {
        startMemberSignInPage(context);
    }

    public void navByScene(Context context, String scene) {
    }

    public void openRegisterPage(Activity activity) {
    }

    public void openAccountSecuritySetting(Context context) {
    }

    public void openRetrievePassword(Context context) {
    }

    public void openVerifyEmailWithOption(Context context, boolean option) {
        openVerifyEmail(context);
    }

    public void openSourceGate(Context context) {
    }

    public void openSourceGateWithSource(Activity activity, String source) {
    }

    public void requestInAppReview(Activity activity, ReviewCompleteCallback callback) {
    }

    public void legacyAction() {
    }

    /** No key to encrypt with without the member module. */
    public String encryptPassword(String password) {
        return null;
    }

    public void bindAccount(Context context, BindAccountCallback callback) {
        if (callback != null) {
            callback.onFailed("bindAccount error");
        }
    }

    public void updateDeliverTo(String deliverToCountryCode, String addressId, DeliverToCallback callback) {
        if (callback != null) {
            callback.onError("User is not logged in");
        }
    }

    public java.util.List<android.alibaba.member.sdk.pojo.ShippingAddressInfo> getShippingAddressList() throws Exception {
        return new java.util.ArrayList<>();
    }

    public android.alibaba.member.sdk.pojo.ContactInfo getAccountInfoByRelationAliId(String relationAliId) {
        return null;
    }

    public AccountInfo refreshAccountInfo(String targetAliId) {
        return null;
    }

    public android.alibaba.member.sdk.pojo.ContactInfo getContactInfo(String memberSeq) {
        return null;
    }

    public boolean editAccountInfo(String contactType, String contactValue, String verifyCode) {
        return false;
    }

    public android.alibaba.member.sdk.pojo.BuyerInfoPojo getBuyerInfo() {
        return null;
    }

    public void syncAccountState() {
    }
}
