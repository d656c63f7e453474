/*
 * Runs Google One Tap sign-in through the Play services Identity API and reports the outcome to
 * the inherited snsSignInListener, to tracking events and to login broadcasts. signIn stamps
 * LoginContext.sSSOAuthCodeStartTime. startOneTapSignIn then creates the SignInClient, calls
 * beginSignIn and launches the returned pending intent with ONE_TAP_REQUEST_CODE. The host must
 * forward onActivityResult, which reads the credential through that same client and sends it to
 * onSignInSuccess or onSignInFailure. Those two methods turn the stamped start time into a
 * duration and reset it to 0. Separately, trackSignInResult records whether the One Tap UI could
 * be shown at all.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galnetra.android.app.R;
import com.ali.user.mobile.app.LoginContext;
import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.base.helper.BroadCastHelper;
import com.ali.user.mobile.log.UserTrackAdapter;
import com.ali.user.mobile.model.SNSSignInAccount;
import com.ali.user.mobile.utils.NetworkUtil;
import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.taobao.android.sns4android.SNSPlatform;
import com.taobao.android.sns4android.SNSSignInAbstractHelper;
import com.taobao.login4android.broadcast.LoginAction;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Lazily created shared helper. The request is built once in the constructor, while the client is
 * rebuilt on every sign-in attempt.
 */
public class GoogleOneTapSignHelper extends SNSSignInAbstractHelper {

    /**
     * Must match the code checked in onActivityResult; results carrying any other code are
     * ignored.
     */
    public static final int ONE_TAP_REQUEST_CODE = 10001;
    /**
     * Tags both the account passed to onSucceed and the no-network error.
     */
    public static final String GOOGLE_ONE_TAP_SNS_TYPE = "GoogleOneTapSign";

    /**
     * Stays null until startOneTapSignIn gets past its checks, so signOut and onActivityResult do
     * nothing before then.
     */
    public SignInClient signInClient;
    public BeginSignInRequest signInRequest;
    public final String serverClientId;

    public GoogleOneTapSignHelper(String clientId) {
        serverClientId = clientId;
        // Asks for both saved passwords and Google ID tokens. Auto-select is off, so the user
        // always picks an entry before a credential comes back.
        signInRequest = BeginSignInRequest.builder()
                .setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder()
                        .setSupported(true)
                        .build())
                // Your server's client ID, not your Android client ID.
                .setGoogleIdTokenRequestOptions(
                        BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                                // Required to indicate that your app can perform
                                // account creation and one-tap sign-in.
                                .setSupported(true)
                                .setServerClientId(clientId)
                                // Offer all accounts on the device, not only previously authorized ones.
                                .setFilterByAuthorizedAccounts(false)
                                .build())
                .setAutoSelectEnabled(false)
                .build();
    }


    public static GoogleOneTapSignHelper instance;

    /**
     * Not synchronized. clientId is used only on the first call, so a later call with a different
     * id still gets the first instance.
     */
    public static GoogleOneTapSignHelper getInstance(String clientId) {
        if(instance == null)
            instance = new GoogleOneTapSignHelper(clientId);
        return instance;
    }

    @Override
    public void signIn(Activity activity) {
        // The commit event and the start time are recorded before the type check, so a
        // non-FragmentActivity leaves a start time stamped while no sign-in begins.
        Properties properties = new Properties();
        properties.setProperty("monitor","T");
        UserTrackAdapter.sendUT("Page_Account_Extend", "snsAuthCode_commit", "", SNSPlatform.PLATFORM_GOOGLE_ONE_TAP.getUtLoginType(), properties);
        LoginContext.sSSOAuthCodeStartTime = System.currentTimeMillis();
        if (activity instanceof FragmentActivity) {
            startOneTapSignIn((FragmentActivity) activity);
        }
    }

    @Override
    public void signIn(final Fragment fragment) {
        if (fragment != null) {
            FragmentActivity activity = fragment.getActivity();
            if (activity != null) {
                signIn(activity);
            }
        }
    }

    @Override
    public void setBindMode(boolean bindMode) {

    }

    @Override
    public void signOut(Activity activity) {
        signOutInternal();
    }

    @Override
    public void signOut(Fragment fragment) {
        signOutInternal();
    }

    /**
     * Neither signOut overload uses its argument; both just sign out the last created client, if
     * there is one.
     */
    public final void signOutInternal() {
        if (signInClient != null) {
            signInClient.signOut();
        }
    }


    public final void startOneTapSignIn(final FragmentActivity activity) {
        if(activity == null || signInRequest == null) {
            return;
        }
        // When offline, the listener gets code -1 with the localized network-error text, and no
        // client is created.
        if(!NetworkUtil.isNetworkConnected()) {
            if(snsSignInListener != null) {
                snsSignInListener.onError(
                        GOOGLE_ONE_TAP_SNS_TYPE,
                        -1,
                        DataProviderFactory.getApplicationContext()
                                .getString(R.string.aliuser_network_error)
                        );
            }
            return;
        }

        // Replaces any earlier client, so onActivityResult reads the result through the client
        // from the latest attempt.
        signInClient = Identity.getSignInClient(activity);

        UserTrackAdapter.sendUT("ICBU_Page_Extent_GoogleOneTapSign", "ShowUI", null);

        // Listeners registered with the activity are removed by the Tasks API when that activity
        // stops, so a result that arrives later is not delivered.
        signInClient.beginSignIn(signInRequest)
                .addOnSuccessListener(activity, new OnSuccessListener<BeginSignInResult>() {
                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onSuccess(BeginSignInResult result) {
                        try {
                            activity.startIntentSenderForResult(
                                    result.getPendingIntent().getIntentSender(), ONE_TAP_REQUEST_CODE,
                                    null, 0, 0, 0, null);
                            // Here success means only that the One Tap UI was launched, not that a
                            // credential was obtained.
                            reportSignInResult(GoogleOneTapSignHelper.this,true, null);
                        } catch (IntentSender.SendIntentException e) {
                            reportSignInResult(GoogleOneTapSignHelper.this,false, e);
                        }
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        reportSignInResult(GoogleOneTapSignHelper.this,false, e);
                    }
                });

    }


    /**
     * The tracking block always runs, even for a null exception. For example, a start time of 1000
     * ms and a current time of 4500 ms give a duration of 3500, and the start time is then reset
     * to 0.
     */
    public final void onSignInFailure(final ApiException e) {

        {
            Properties properties = new Properties();
            properties.setProperty("monitor","T");
            long authCodeGetDuration = System.currentTimeMillis() - LoginContext.sSSOAuthCodeStartTime;
            properties.setProperty("duration", authCodeGetDuration +"");
            LoginContext.sSSOAuthCodeStartTime = 0;
            // 耗时
            UserTrackAdapter.sendUT("Page_Account_Extend", "snsAuthCode_failure",e == null ? "" : String.valueOf(e.getStatusCode()),
                    SNSPlatform.PLATFORM_GOOGLE_ONE_TAP.getUtLoginType(), properties);
        }
        if(e == null) return;
        Status status = e.getStatus();
        Properties properties = new Properties();
        properties.setProperty("result", "F");
        Locale locale = DataProviderFactory.getDataProvider().getCurrentLanguage();
        if(locale != null && !TextUtils.isEmpty(locale.toString()))
            properties.setProperty("app_language", locale.toString());
        if(status != null && !TextUtils.isEmpty(status.getStatusMessage()))
            properties.setProperty("statusMessage",status.getStatusMessage()+"");
        UserTrackAdapter.sendUT("ICBU_Page_Extent_GoogleOneTapSign", "GetAuthKey_Result", status !=null ? status.getStatusCode()+"" : "", properties);
        // A user cancel sends 711 and 712 (One Tap closed). Any other status sends 713 (One Tap
        // continue), then an auth failure carrying the status code and its message, or the
        // localized Google failure text when the message is empty.
        if(status != null && status.isCanceled()) {
            BroadCastHelper.sendBroadcast(LoginAction.NOTIFY_SNS_AUTH_FAIL, false, 711, "用户取消", null);
            BroadCastHelper.sendBroadcast(LoginAction.NOTIFY_SNS_ACTION, false, 712, "一键登录关闭", null);
        } else {
            BroadCastHelper.sendBroadcast(LoginAction.NOTIFY_SNS_ACTION, false, 713, "一键登录继续", null);
            String msg = status.getStatusMessage();
            int statusCode = status.getStatusCode();
            BroadCastHelper.sendBroadcast(LoginAction.NOTIFY_SNS_AUTH_FAIL, false, statusCode, TextUtils.isEmpty(msg) ? DataProviderFactory.getApplicationContext().getString(R.string.aliuser_SNS_google_login_fail) : msg, null);
        }
    }

    /**
     * The 713 continue broadcast is sent before the null check, so it goes out even when the
     * credential is null.
     */
    public final void onSignInSuccess(final SignInCredential credential) {

        BroadCastHelper.sendBroadcast(LoginAction.NOTIFY_SNS_ACTION, false, 713, "一键登录继续", null);

        if(credential != null) {
            Properties properties = new Properties();
            properties.setProperty("result", "T");
            Locale locale = DataProviderFactory.getDataProvider().getCurrentLanguage();
            if(locale != null && !TextUtils.isEmpty(locale.toString()))
                properties.setProperty("app_language", locale.toString());
            UserTrackAdapter.sendUT("ICBU_Page_Extent_GoogleOneTapSign", "GetAuthKey_Result", properties);

            SNSSignInAccount signInAccount = new SNSSignInAccount();
            signInAccount.snsType = GOOGLE_ONE_TAP_SNS_TYPE;
            // userId and email both take credential.getId(). Token and password are copied as
            // returned and may be null, depending on the kind of credential the user picked.
            signInAccount.userId = credential.getId();
            signInAccount.token = credential.getGoogleIdToken();
            signInAccount.email = credential.getId();
            signInAccount.userPwd = credential.getPassword();

            // Duration tracking and the reset of the start time happen only when a listener is
            // set; otherwise the start time keeps its stamped value.
            if(snsSignInListener != null) {
                Properties durpro = new Properties();
                durpro.setProperty("monitor", "T");
                long authCodeGetDuration = System.currentTimeMillis() - LoginContext.sSSOAuthCodeStartTime;
                durpro.setProperty("duration", authCodeGetDuration +"");
                LoginContext.sSSOAuthCodeStartTime = 0;
                UserTrackAdapter.sendUT("Page_Account_Extend", "snsAuthCode_success", "", SNSPlatform.PLATFORM_GOOGLE_ONE_TAP.getUtLoginType(), durpro);
                snsSignInListener.onSucceed(signInAccount);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // getSignInCredentialFromIntent throws ApiException when the user cancels or the result
        // fails, and those cases go to onSignInFailure.
        if (requestCode == ONE_TAP_REQUEST_CODE && signInClient != null) {
            try {
                onSignInSuccess(signInClient.getSignInCredentialFromIntent(data));
            } catch (ApiException e) {
                onSignInFailure(e);
            }
        }
    }

    /**
     * Records whether the One Tap UI could be shown. An ApiException is reported with its status
     * code and message. A null or other exception goes to the second branch, marked T or F by
     * isSuccess. A failure in either branch also broadcasts auth failure 711 (launch failed), and
     * only the ApiException branch attaches sns_code and sns_msg.
     */
    public final void trackSignInResult(boolean isSuccess, Exception e) {
        if(e instanceof ApiException) {
            ApiException apiException = (ApiException)e;
            Status status = apiException.getStatus();
            {
                Properties properties = new Properties();
                properties.setProperty("result", "F");
                Locale locale = DataProviderFactory.getDataProvider().getCurrentLanguage();
                if(locale != null && !TextUtils.isEmpty(locale.toString()))
                    properties.setProperty("app_language", locale.toString());
                if(status != null && !TextUtils.isEmpty(status.getStatusMessage()))
                    properties.setProperty("statusMessage",status.getStatusMessage()+"");
                UserTrackAdapter.sendUT("ICBU_Page_Extent_GoogleOneTapSign", "ShowUI", status != null ? status.getStatusCode()+"" : "", properties);
            }
            if(!isSuccess) {
                {
                    Map<String, Object> trackParams = new HashMap<>();
                    if (status != null)
                        trackParams.put("sns_code", String.valueOf(status.getStatusCode()));
                    if (status != null && !TextUtils.isEmpty(status.getStatusMessage()))
                        trackParams.put("sns_msg", status.getStatusMessage());
                    BroadCastHelper.sendBroadcast(LoginAction.NOTIFY_SNS_AUTH_FAIL, false, 711, "唤起失败", trackParams);
                }
            }
        } else {
            {
                Properties properties = new Properties();
                properties.setProperty("result", isSuccess ? "T" : "F");
                Locale locale = DataProviderFactory.getDataProvider().getCurrentLanguage();
                if(locale != null && !TextUtils.isEmpty(locale.toString()))
                    properties.setProperty("app_language", locale.toString());
                if(e != null && !TextUtils.isEmpty(e.getMessage()))
                    properties.setProperty("statusMessage",e.getMessage());
                UserTrackAdapter.sendUT("ICBU_Page_Extent_GoogleOneTapSign", "ShowUI", properties);
            }
            if(!isSuccess) {
                {
                    BroadCastHelper.sendBroadcast(LoginAction.NOTIFY_SNS_AUTH_FAIL, false, 711, "唤起失败", null);
                }
            }
        }
    }

    /**
     * Static entry point used from the anonymous listeners in startOneTapSignIn.
     */
    public static void reportSignInResult(GoogleOneTapSignHelper helper, boolean isSuccess, Exception e) {
        helper.trackSignInResult(isSuccess, e);
    }
}
