/*
 * Signs users in with a Microsoft account through the MSAL single-account client and reports the
 * outcome to the inherited snsSignInListener as an SNSSignInAccount, an error, or a cancel.
 * create() builds the singleton, and its constructor starts creating the MSAL client
 * asynchronously, so mSingleAccountApp stays null until MSAL calls back. Each signIn first signs
 * out any cached account and only then runs performSignIn, which checks the activity, the network
 * and the client before launching the interactive flow. The three result handlers send UT events
 * and read LoginContext.sSSOAuthCodeStartTime, set when sign-in starts, to compute a duration
 * before resetting it. On API 29 and above, a lifecycle hook also puts a span-context extra on
 * MSAL's authorization activity.
 */
package com.taobao.android.sns4android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galnetra.android.app.R;
import com.ali.user.mobile.app.LoginContext;
import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.log.TLogAdapter;
import com.ali.user.mobile.log.UserTrackAdapter;
import com.ali.user.mobile.model.SNSSignInAccount;
import com.ali.user.mobile.utils.NetworkUtil;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.SignInParameters;
import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalServiceException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import unnamed.ToastHelper;
import unnamed.UtTrackManager;
import unnamed.AppLog;

/**
 * Microsoft Sign-In Helper based on MSAL (Microsoft Authentication Library).
 */

public class MicroSoftSignInHelper extends SNSSignInAbstractHelper {
    private static final String TAG = "MicroSoftSignInHelper";
    /**
     * Passed as the type argument in every listener callback and stored as snsType on the returned
     * account.
     */
    public static final String SNS_TYPE = "microsoft";

    /**
     * Set once by create(); getInstance() returns null until then.
     */
    private static MicroSoftSignInHelper instance;

    /**
     * Assigned only in the onCreated callback of initMsalApp, so it is null before MSAL finishes
     * or if creation fails; every entry point checks it for null.
     */
    private ISingleAccountPublicClientApplication mSingleAccountApp;

    // Scopes required for Microsoft sign-in
    private static final String[] SCOPES = {"openid", "profile", "email", "User.Read"};
    /**
     * Matched exactly against the created activity's class name in the lifecycle hook; any other
     * class name means the hook leaves the activity alone.
     */
    private static final String MSAL_AUTH_ACTIVITY_CLASS =
        "com.microsoft.identity.common.internal.providers.oauth2.AuthorizationActivity";
    /**
     * Intent extra that the lifecycle hook fills with "{}" when the authorization activity's
     * extras lack a string under this key.
     */
    private static final String MSAL_SPAN_CONTEXT_KEY = "serializable_span_context";
    /**
     * Private constructor for singleton.
     */
    private MicroSoftSignInHelper(Context context) {
        // The instance exists as soon as this returns, but the MSAL client is not ready until the
        // asynchronous callback fires.
        initMsalApp(context);
    }

    private boolean isBindMode = false;

    /**
     * Create the singleton instance if needed and return it.
     */
    public static synchronized MicroSoftSignInHelper create(Context context) {
        // Because the method is synchronized, concurrent first calls still build one instance;
        // later calls ignore their context, so the client keeps the first caller's application
        // context.
        if (instance == null) {
            instance = new MicroSoftSignInHelper(context);
        }
        return instance;
    }

    /**
     * Not synchronized and never creates; callers that run before create() get null.
     */
    public static MicroSoftSignInHelper getInstance() {
        return instance;
    }

    /**
     * Left empty because results arrive through the AuthenticationCallback set in performSignIn,
     * not through the activity result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void setBindMode(boolean isBind) {
        this.isBindMode = isBind;
    }

    @Override
    public void signIn(Activity activity) {
        // A plain Activity is only logged; the listener gets no callback in this case, so the
        // caller sees neither success nor failure.
        if (!(activity instanceof FragmentActivity)) {
            TLogAdapter.e(TAG, "Activity must be FragmentActivity");
            return;
        }
        // Sign out first, then sign in
        signOutAndSignIn((FragmentActivity) activity);
    }

    /**
     * Clears any cached account on the single-account client before the interactive flow starts,
     * so each sign-in begins with no account signed in.
     */
    private void signOutAndSignIn(final FragmentActivity activity) {
        // With no client yet, the listener gets the generic Microsoft login failure with code -1
        // and no sign-out is tried.
        if (mSingleAccountApp == null) {
            if (snsSignInListener != null) {
                snsSignInListener.onError(SNS_TYPE, -1,
                    DataProviderFactory.getApplicationContext().getString(R.string.aliuser_SNS_microsoft_login_fail));
            }
            return;
        }

        // Sign out any existing account
        mSingleAccountApp.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
            @Override
            public void onSignOut() {
                TLogAdapter.i(TAG, "Sign out completed, now signing in");
                // This runs inside an asynchronous MSAL callback, possibly after the activity has
                // gone away, which is why performSignIn re-checks the activity.
                performSignIn(activity);
            }

            @Override
            public void onError(@NonNull MsalException exception) {
                // A sign-out error does not stop the flow; it continues exactly like a successful
                // sign-out.
                TLogAdapter.w(TAG, "Sign out error (may be no account): " + exception.getMessage());
                // Sign out failed (possibly no account to sign out), continue to sign in
                performSignIn(activity);
            }
        });
    }

    @Override
    public void signOut(Activity activity) {
        // Both signOut overloads ignore their argument and do the same client-level sign-out.
        signOutInternal();
    }

    @Override
    public void signOut(androidx.fragment.app.Fragment fragment) {
        signOutInternal();
    }

    @Override
    public void signIn(androidx.fragment.app.Fragment fragment) {
        // A null fragment, or one not attached to an activity, makes this a silent no-op with no
        // listener callback.
        if (fragment != null && fragment.getActivity() != null) {
            signIn(fragment.getActivity());
        }
    }

    /**
     * Common sign-in logic, called from signOutAndSignIn after sign out completes.
     */
    private void performSignIn(final FragmentActivity activity) {
        // The activity may have finished or been destroyed while the sign-out was running;
        // launching MSAL on it is skipped and failure is reported instead.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            TLogAdapter.e(TAG, "Activity is invalid, skip sign in");
            if (snsSignInListener != null) {
                snsSignInListener.onError(SNS_TYPE, -1,
                    DataProviderFactory.getApplicationContext().getString(R.string.aliuser_SNS_microsoft_login_fail));
            }
            return;
        }

        // UT: 提交第三方SNS授权申请
        Properties properties = new Properties();
        // The commit event is sent before the network and client checks, so attempts that fail
        // those checks are still counted.
        properties.setProperty("monitor", "T");
        UserTrackAdapter.sendUT("Page_Account_Extend", "snsAuthCode_commit",
                "", SNSPlatform.PLATFORM_MICROSOFT.getUtLoginType(), properties);

        // Shared start time read by all three result handlers to compute duration; early returns
        // below leave it set until the next attempt overwrites it.
        LoginContext.sSSOAuthCodeStartTime = System.currentTimeMillis();

        // 检查网络
        if (!NetworkUtil.isNetworkConnected()) {
            if (snsSignInListener != null) {
                snsSignInListener.onError(SNS_TYPE, -1,
                    DataProviderFactory.getApplicationContext().getString(R.string.aliuser_network_error));
            }
            return;
        }

        // Checked again because this method is reached asynchronously and the field is not final.
        if (mSingleAccountApp == null) {
            if (snsSignInListener != null) {
                snsSignInListener.onError(SNS_TYPE, -1,
                    DataProviderFactory.getApplicationContext().getString(R.string.aliuser_SNS_microsoft_login_fail));
            }
            return;
        }

        try {
            // Add ICBU Control UT: Btn_Login
            UserTrackAdapter.sendControlUT("ICBU_Page_Extent_Microsoft", "Btn_Login");

            // The callback sends success, error and cancel to the three handle methods, which are
            // the only paths that report an outcome once the flow has started.
            SignInParameters parameters = SignInParameters.builder()
                    .withActivity(activity)
                    .withScopes(Arrays.asList(SCOPES))
                    .withCallback(new AuthenticationCallback() {
                        @Override
                        public void onSuccess(IAuthenticationResult authenticationResult) {
                            handleSignInSuccess(authenticationResult);
                        }

                        @Override
                        public void onError(MsalException exception) {
                            handleSignInError(exception);
                        }

                        @Override
                        public void onCancel() {
                            handleSignInCancel();
                        }
                    })
                    .build();

            // Only starts the flow; the outcome comes later through the callback, so the log below
            // means "started", not "succeeded".
            mSingleAccountApp.signIn(parameters);

            TLogAdapter.i(TAG, "Microsoft sign in started");
        } catch (Exception e) {
            TLogAdapter.e(TAG, "Microsoft sign in error: " + e.getMessage());
            if (snsSignInListener != null) {
                snsSignInListener.onError(SNS_TYPE, -1,
                    DataProviderFactory.getApplicationContext().getString(R.string.aliuser_SNS_microsoft_login_fail));
            }
        }
    }

    /**
     * Internal sign-out without account switching (for explicit logout).
     */
    private void signOutInternal() {
        // With no client this does nothing, and both callbacks only log, so callers get no notice
        // of the sign-out result.
        if (mSingleAccountApp != null) {
            try {
                mSingleAccountApp.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
                    @Override
                    public void onSignOut() {
                        TLogAdapter.i(TAG, "Microsoft sign out success");
                    }

                    @Override
                    public void onError(@NonNull MsalException exception) {
                        TLogAdapter.e(TAG, "Microsoft sign out error: " + exception.getMessage());
                    }
                });
            } catch (Exception e) {
                TLogAdapter.e(TAG, "Microsoft sign out exception: " + e.getMessage());
            }
        }
    }

    /**
     * Handle sign-in success callback.
     */
    private void handleSignInSuccess(IAuthenticationResult authenticationResult) {
        TLogAdapter.i(TAG, "Microsoft sign in success");

        // UT: 用于监控微软账户授权登录成功率
        Properties properties = new Properties();
        properties.setProperty("result", "T");
        // The app_language property is added only when a current language is available; otherwise
        // the event carries only result.
        Locale currentLanguage = DataProviderFactory.getDataProvider().getCurrentLanguage();
        if (null != currentLanguage) {
            properties.setProperty("app_language", currentLanguage.toString());
        }
        UserTrackAdapter.sendUT("ICBU_Page_Extent_Microsoft", "GetAuthKey_Result", properties);

        // UT: 第三方SNS认证成功
        Properties properties2 = new Properties();
        properties2.setProperty("monitor", "T");
        // Elapsed milliseconds since performSignIn stamped the start time, as text; for example,
        // start 1000 and now 4500 give "3500".
        properties2.setProperty("duration", "" + (System.currentTimeMillis() - LoginContext.sSSOAuthCodeStartTime));
        // Reset to 0 so a later attempt measures from its own start.
        LoginContext.sSSOAuthCodeStartTime = 0;
        UserTrackAdapter.sendUT("Page_Account_Extend", "snsAuthCode_success",
                "", SNSPlatform.PLATFORM_MICROSOFT.getUtLoginType(), properties2);

        // Get account information from IAuthenticationResult directly
        SNSSignInAccount account = new SNSSignInAccount();
        account.snsType = SNS_TYPE;
        // The access token from the MSAL result is what the listener receives as the account
        // token.
        account.token = authenticationResult.getAccessToken();

        // Extract user info from account object
        IAccount iAccount = authenticationResult.getAccount();
        if (iAccount != null) {
            account.userId = iAccount.getId();
            // Claims come as a map; a missing "email" or "name" entry leaves that field at its
            // default.
            if (iAccount.getClaims() != null) {
                Object emailClaim = iAccount.getClaims().get("email");
                if (emailClaim != null) {
                    account.email = emailClaim.toString();
                }
                Object nameClaim = iAccount.getClaims().get("name");
                if (nameClaim != null) {
                    // The whole "name" claim goes into firstName; no other name field is filled
                    // here.
                    account.firstName = nameClaim.toString();
                }
            }
        }

        TLogAdapter.i(TAG, "Microsoft account: userId=" + account.userId + ", email=" + account.email);

        if (snsSignInListener != null) {
            snsSignInListener.onSucceed(account);
        }
    }

    /**
     * Handle sign-in error callback.
     */
    private void handleSignInError(MsalException exception) {
        TLogAdapter.e(TAG, "Microsoft sign in error: " + exception.getMessage());

        // UT: 第三方SNS认证失败
        Properties properties = new Properties();
        properties.setProperty("monitor", "T");
        properties.setProperty("duration", "" + (System.currentTimeMillis() - LoginContext.sSSOAuthCodeStartTime));
        LoginContext.sSSOAuthCodeStartTime = 0;

        // The failure label is the error code for client exceptions and the HTTP status as text
        // for service exceptions (for example 400 becomes "400"); it stays empty for any other
        // MsalException.
        String exceptionName = "";
        if (exception instanceof MsalClientException) {
            exceptionName = ((MsalClientException) exception).getErrorCode();
        } else if (exception instanceof MsalServiceException) {
            exceptionName = String.valueOf(((MsalServiceException) exception).getHttpStatusCode());
        }

        UserTrackAdapter.sendUT("Page_Account_Extend", "snsAuthCode_failure", exceptionName,
                SNSPlatform.PLATFORM_MICROSOFT.getUtLoginType(), properties);

        // UT: 用于监控微软账户授权获取authcode失败
        Properties propertiesFail = new Properties();
        propertiesFail.setProperty("result", "F");
        Locale currentLanguage = DataProviderFactory.getDataProvider().getCurrentLanguage();
        if (null != currentLanguage) {
            propertiesFail.setProperty("app_language", currentLanguage.toString());
        }
        // A null message is sent as an empty string.
        propertiesFail.setProperty("errorMessage", exception.getMessage() != null ? exception.getMessage() : "");
        // This property holds exception.toString(), which is distinct from the exceptionName
        // variable sent as the event argument.
        propertiesFail.setProperty("exceptionName", exception.toString());
        UserTrackAdapter.sendUT("ICBU_Page_Extent_Microsoft", "GetAuthKey_Result", exceptionName, propertiesFail);

        if (snsSignInListener != null) {
            // The listener always gets the same localized failure text and code -1, whatever the
            // exception type.
            snsSignInListener.onError(SNS_TYPE, -1,
                DataProviderFactory.getApplicationContext().getString(R.string.aliuser_SNS_microsoft_login_fail));
        }
    }

    /**
     * Handle sign-in cancelled callback.
     */
    private void handleSignInCancel() {
        TLogAdapter.i(TAG, "Microsoft sign in cancelled");

        // UT: 第三方SNS认证失败（取消登录）
        Properties properties = new Properties();
        properties.setProperty("monitor", "T");
        properties.setProperty("duration", "" + (System.currentTimeMillis() - LoginContext.sSSOAuthCodeStartTime));
        LoginContext.sSSOAuthCodeStartTime = 0;
        // Logged as a failure with the label "user_cancel", but the listener gets onCancel rather
        // than onError.
        UserTrackAdapter.sendUT("Page_Account_Extend", "snsAuthCode_failure",
                "user_cancel", SNSPlatform.PLATFORM_MICROSOFT.getUtLoginType(), properties);

        if (snsSignInListener != null) {
            snsSignInListener.onCancel(SNS_TYPE);
        }
    }

    /**
     * Registers the lifecycle hook first, then starts creating the client; the result lands in
     * mSingleAccountApp only through onCreated.
     */
    private void initMsalApp(final Context context) {
        registerMsalCrashProtection(context);
        try {
            // A debug runtime context switches to the debug raw config; otherwise the release
            // config is used.
            int configRes = R.raw.msal_config_release;
            if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
                configRes = R.raw.msal_config_debug;
            }

            // Uses the application context, so the client does not hold the activity or fragment
            // that triggered create().
            PublicClientApplication.createSingleAccountPublicClientApplication(
                context.getApplicationContext(),
                configRes,
                new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
                    @Override
                    public void onCreated(ISingleAccountPublicClientApplication application) {
                        mSingleAccountApp = application;
                        TLogAdapter.i(TAG, "MSAL app created successfully");
                    }

                    @Override
                    public void onError(MsalException exception) {
                        // On failure mSingleAccountApp stays null, so every later sign-in reports
                        // the generic failure and getCurrentAccount returns null.
                        AppLog.log(TAG, "MSAL app creation failed: " + exception.getMessage());
                        ToastHelper.show(context, "MSAL app creation failed: " + exception.getMessage());
                        HashMap<String, String> map =new HashMap<>();
                        map.put("errorMsg", exception.getMessage());
                        UtTrackManager.INSTANCE.trackCustom("test_microsoft", map);
                    }
                }
            );
        } catch (Exception e) {
            // Catches exceptions thrown synchronously while starting creation, as opposed to
            // failures reported to onError.
            TLogAdapter.e(TAG, "Failed to initialize MSAL: " + e.getMessage());
            ToastHelper.show(context, "MSAL app creation failed e: " + e.getMessage());
            HashMap<String, String> map =new HashMap<>();
            map.put("errorMsg", e.getMessage());
            UtTrackManager.INSTANCE.trackCustom("test_microsoft", map);
        }
    }

    /**
     * Mirrors MSAL's current-account callback with default no-ops, so callers only have to
     * implement onAccountLoaded.
     */
    public interface CurrentAccountCallback {

        /**
         * Called when the active account is changed. Either of parameters can be {@code null}.
         * @param priorAccount  {@link IAccount} containing the account that was logged in before the change
         * @param currentAccount {@link IAccount} containing the account that is logged in after the change
         */
        default void onAccountChanged(@Nullable IAccount priorAccount, @Nullable IAccount currentAccount){}

        /**
         * Called when an error occurs while loading the current account.
         * @param exception {@link MsalException} with details of the error.
         */
        default void onError(MsalException exception){}

        /**
         * Receives null when no account is signed in, and also when the client has not been
         * created.
         */
        void onAccountLoaded(@Nullable IAccount activeAccount);
    }

    /**
     * If the client is not ready, onAccountLoaded(null) is called at once on the caller's thread
     * instead of asynchronously.
     */
    public void getCurrentAccount(CurrentAccountCallback callback){
        if(mSingleAccountApp==null){
            if(callback!=null){
                callback.onAccountLoaded(null);
            }
            return;
        }

        // Each MSAL callback is forwarded unchanged; a null callback is allowed and just drops the
        // results.
        mSingleAccountApp.getCurrentAccountAsync(new ISingleAccountPublicClientApplication.CurrentAccountCallback() {
            @Override
            public void onAccountLoaded(@Nullable IAccount activeAccount) {
                if(callback!=null){
                    callback.onAccountLoaded(activeAccount);
                }
            }

            @Override
            public void onAccountChanged(@Nullable IAccount priorAccount, @Nullable IAccount currentAccount) {
                if(callback!=null){
                    callback.onAccountChanged(priorAccount,currentAccount);
                }
            }

            @Override
            public void onError(@NonNull MsalException exception) {
                // Errors are logged here before being forwarded, so they are recorded even when
                // the callback is null.
                TLogAdapter.e(TAG, "Get current account error: " + exception.getMessage());
                if(callback!=null){
                    callback.onError(exception);
                }
            }
        });
    }


    /**
     * The hook is registered only from API 29 because onActivityPreCreated exists only from that
     * level; on older devices nothing is registered.
     */
    private void registerMsalCrashProtection(Context context){
        Application application = (Application) context.getApplicationContext();
        if(Build.VERSION.SDK_INT>=29){
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityPreCreated(@NonNull Activity activity,
                        @Nullable Bundle savedInstanceState) {
                    // Runs before the activity's onCreate, so an extra added here is already
                    // present when the activity reads its intent.
                    try {
                        // Supply an empty span context to the MSAL authorization activity when its intent lacks one
                        String className = activity.getClass().getName();
                        // Every activity in the app passes through this callback, so anything that
                        // is not MSAL's authorization activity returns right away.
                        if (!MSAL_AUTH_ACTIVITY_CLASS.equals(className)) return;

                        Intent intent = activity.getIntent();
                        if (intent == null) return;
                        Bundle extras = intent.getExtras();
                        // Intents with no extras at all are left untouched; only a bundle that
                        // exists but lacks a string under the key is patched.
                        if (extras == null) return;
                        if (extras.getString(MSAL_SPAN_CONTEXT_KEY) != null) return;

                        // An empty JSON object fills the missing span context, and a custom event
                        // counts how often this patch is applied.
                        intent.putExtra(MSAL_SPAN_CONTEXT_KEY, "{}");
                        UtTrackManager.INSTANCE.trackCustom("accio_micro_data_invalid", new HashMap<>());
                    } catch (Exception ignored) {
                        // The workaround must never break activity creation.
                    }
                }

                // The remaining lifecycle callbacks are required by the interface and do nothing.
                @Override public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {}
                @Override public void onActivityStarted(@NonNull Activity activity) {}
                @Override public void onActivityResumed(@NonNull Activity activity) {}
                @Override public void onActivityPaused(@NonNull Activity activity) {}
                @Override public void onActivityStopped(@NonNull Activity activity) {}
                @Override public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}
                @Override public void onActivityDestroyed(@NonNull Activity activity) {}
            });
        }
    }


}
