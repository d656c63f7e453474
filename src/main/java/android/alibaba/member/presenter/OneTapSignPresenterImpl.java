/*
 * Runs Google one-tap sign-in through CredentialManagerHelper for a fragment host or an activity
 * host and turns the outcome into login broadcasts. Each start creates a fresh token object and
 * records the current agreement generation. Every callback checks isSignInValid first, so replies
 * from an older attempt, from a changed agreement generation, or for a finished host are ignored.
 * A successful credential waits for the view to confirm the login agreement before SNSAuth
 * completes the sign-in. The presenter observes the view's lifecycle: onCreate registers the error
 * handler with SNSAuth, and onDestroy removes it and releases the helper and host references.
 */
package android.alibaba.member.presenter;

import android.alibaba.member.MemberManager;
import android.alibaba.member.contract.OneTapSignContract;
import android.alibaba.member.login.agreement.LoginAgreementManager;
import android.alibaba.member.options.SNSSignInOption;
import android.alibaba.member.sdk.biz.BizMember;
import android.app.Activity;
import android.content.Intent;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.bus.route.RouteConfig;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.galnetra.android.app.R;
import com.ali.user.mobile.base.helper.BroadCastHelper;
import com.ali.user.mobile.icbu.login.policy.LoginErrorPolicy;
import com.ali.user.mobile.model.LoginParam;
import com.ali.user.mobile.model.SNSSignInAccount;
import com.ali.user.mobile.rpc.RpcResponse;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.taobao.android.sns4android.SNSAuth;
import com.taobao.android.sns4android.SNSPlatform;
import com.taobao.android.sns4android.SNSResultCustomHandler;
import com.taobao.android.sns4android.util.CredentialManagerHelper;
import com.taobao.login4android.broadcast.LoginAction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Logger5;
import unnamed.PlayServicesChecker;
import unnamed.ToastHelper;

public class OneTapSignPresenterImpl implements OneTapSignContract.OneTapSignPresenter, DefaultLifecycleObserver {

    public static final String TAG = "OneTapSignPresenterImpl";
    public final OneTapSignContract.OneTapSignView view;
    public final SNSResultCustomHandler resultHandler;
    public Fragment fragment;

    public Activity activity;

    public CredentialManagerHelper credentialHelper;
    /**
     * Identifies the current attempt by reference: only the object created by the latest
     * startOneTapSignIn passes the == check. Setting it to null invalidates every callback still
     * outstanding.
     */
    public Object pendingToken;
    /**
     * signInHandled keeps the agreement callback from starting SNSAuth twice. signInInProgress
     * keeps a second credential for the same attempt from opening another agreement prompt. Both
     * are cleared at each new start.
     */
    public boolean signInHandled;
    public boolean signInInProgress;

    public OneTapSignPresenterImpl(OneTapSignContract.OneTapSignView view) {
        this.view = view;
        // Shows the help-center dialog only for codes that LoginErrorPolicy treats as a disabled
        // account; any other error code does nothing in this handler.
        this.resultHandler = (errorCode, errorMessage) -> {
            if (LoginErrorPolicy.isDisabledAccount(errorCode) && view != null) {
                RpcResponse response = new RpcResponse();
                response.code = errorCode;
                response.message = errorMessage;
                view.showHelpCenterDialog(response);
            }
        };
        // Observing the view's lifecycle is what makes initSns and cleanup run automatically; a
        // view without a lifecycle gets neither.
        if (view != null && view.getLifecycle() != null) {
            view.getLifecycle().addObserver(this);
        }
    }

    @Override
    public void initSns() {
        SNSAuth.addResultCustomHandle(resultHandler);
    }

    public final Activity resolveActivity() {
        // With a fragment host, its activity is used; that activity is null once the fragment is
        // detached, and isSignInValid then rejects the attempt.
        if (fragment != null) {
            return fragment.getActivity();
        }
        return activity;
    }

    public final String getServerClientId() {
        // Prefers the one-tap platform's app id and falls back to the plain Google platform's id.
        // Empty ids count as missing, so null is returned when neither is set or the option itself
        // is absent.
        SNSSignInOption snsSignInOption = MemberManager.getSnsSignInOption();
        if (snsSignInOption == null) {
            return null;
        }
        SNSSignInOption.PlatformConfig config = snsSignInOption.getSnsPlatform(SNSPlatform.PLATFORM_GOOGLE_ONE_TAP);
        if (config != null && !TextUtils.isEmpty(config.getAppId())) {
            return config.getAppId();
        }
        config = snsSignInOption.getSnsPlatform(SNSPlatform.PLATFORM_GOOGLE);
        if (config != null && !TextUtils.isEmpty(config.getAppId())) {
            return config.getAppId();
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SNSAuth.onActivityResult(SNSPlatform.PLATFORM_GOOGLE_ONE_TAP, requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        initSns();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // Cleans up and then stops observing, so the owner's lifecycle keeps no reference to this
        // presenter.
        onDestroy();
        owner.getLifecycle().removeObserver(this);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
    }

    public final void notifyUserCancelled() {
        BroadCastHelper.sendBroadcast(LoginAction.NOTIFY_SNS_ACTION, false, 712, "用户取消", null);
    }

    public final void notifyAuthFailed(int errorCode, String errorMessage) {
        // The code is always sent as a string and the message only when it is non-empty. For
        // example, -1 with "x" gives {sns_code: "-1", sns_msg: "x"}, while -1 with "" gives only
        // {sns_code: "-1"}.
        Map<String, Object> data = new HashMap<>();
        data.put("sns_code", String.valueOf(errorCode));
        if (!TextUtils.isEmpty(errorMessage)) {
            data.put("sns_msg", errorMessage);
        }
        BroadCastHelper.sendBroadcast(LoginAction.NOTIFY_SNS_AUTH_FAIL, false, 711, "唤起失败", data);
    }

    /**
     * The agreement prompt is awaited before signing in. The token and generation are checked
     * again inside its callbacks because, while the user decides, a new attempt may start or the
     * host may close.
     */
    public final void handleCredential(SNSSignInAccount account, Object token, long generation) {
        if (account == null) {
            return;
        }
        if (!isSignInValid(token, generation) || signInInProgress) {
            return;
        }
        // Set before the broadcast and the prompt, so a repeated success callback for this attempt
        // stops at the check above.
        signInInProgress = true;
        BroadCastHelper.sendBroadcast(
                LoginAction.NOTIFY_SNS_ACTION,
                false,
                713,
                "一键登录继续",
                null
        );
        view.runAfterAgreementAccepted(new OneTapSignContract.AgreementCallback() {
            @Override
            public void onAccepted(List<String> agreeProtocolIds) {
                if (!isSignInValid(token, generation) || signInHandled) {
                    return;
                }
                signInHandled = true;
                // Passes the fragment when the host is a fragment, and the resolved activity
                // otherwise.
                if (fragment != null) {
                    SNSAuth.handleCredentialManagerSignIn(account, fragment, true, agreeProtocolIds);
                } else {
                    SNSAuth.handleCredentialManagerSignIn(account, resolveActivity(), true, agreeProtocolIds);
                }
            }

            @Override
            public void onCancelled() {
                if (!isSignInValid(token, generation)) {
                    return;
                }
                // Clearing the token ends this attempt, so any later callback that carries it is
                // ignored.
                pendingToken = null;
                notifyUserCancelled();
            }
        });
    }

    public final boolean isSignInValid(Object token, long generation) {
        // Every condition must hold: the same token, an unchanged agreement generation, a live
        // activity, and, for a fragment host, a fragment that is added, not being removed and not
        // hidden.
        Activity currentActivity = resolveActivity();
        return pendingToken == token
                && generation == LoginAgreementManager.getGeneration()
                && currentActivity != null
                && !currentActivity.isFinishing()
                && !currentActivity.isDestroyed()
                && (fragment == null || (fragment.isAdded() && !fragment.isRemoving() && !fragment.isHidden()));
    }

    @Override
    public void resetFragment(Fragment fragment) {
        this.fragment = fragment;
        SNSAuth.resetFragment(fragment);
    }

    @Override
    public void signIn(SNSPlatform platform, Fragment fragment) {
        try {
            // The fragment is stored before starting because resolveActivity and isSignInValid
            // read it when the callbacks arrive.
            this.fragment = fragment;
            FragmentActivity activity = fragment.getActivity();
            if (activity == null) {
                return;
            }
            startOneTapSignIn(activity);
        } catch (Exception e) {
            // Exceptions are only logged; no failure broadcast is sent from here.
            Logger5.logError(TAG, e.getMessage());
        }
    }

    @Override
    public void signIn(SNSPlatform platform, Activity activity) {
        try {
            // Clears any earlier fragment so an activity-hosted attempt isn't validated against a
            // stale fragment.
            this.fragment = null;
            startOneTapSignIn(activity);
        } catch (Exception e) {
            Logger5.logError(TAG, e.getMessage());
        }
    }

    public final void startOneTapSignIn(Activity activity) {
        this.activity = activity;
        // The new token and the generation snapshot are captured by the listener below. Callbacks
        // from earlier helpers carry older tokens and fail the == check. Both flags are reset so
        // this attempt can sign in once.
        Object token = new Object();
        long generation = LoginAgreementManager.getGeneration();
        pendingToken = token;
        signInInProgress = false;
        signInHandled = false;
        String clientId = getServerClientId();
        // Both precondition failures broadcast an auth failure with code -1 and return before any
        // helper is built.
        if (TextUtils.isEmpty(clientId)) {
            Logger5.logError(TAG, "serverClientId is empty");
            notifyAuthFailed(-1, "serverClientId is empty");
            return;
        }
        if (!PlayServicesChecker.getInstance().isPlayServicesAvailable(activity)) {
            Logger5.logError(TAG, "Google service not available");
            notifyAuthFailed(-1, "Google service not available");
            return;
        }

        // The builder gets the server client id, the hosting activity and the Google ID token
        // credential type; the listener routes each outcome back through the token check.
        credentialHelper = new CredentialManagerHelper.CredentialConfig(clientId)
                .setContext(activity)
                .addCredentialType("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL")
                .setSnsType("GoogleOneTapSign")
                .setListener(new CredentialManagerHelper.OnGetCredentialListener() {
                    @Override
                    public void onGetCancel(String snsType) {
                        // A cancel from a stale attempt is dropped. The live attempt clears its
                        // token first, so later callbacks for it are ignored.
                        if (isSignInValid(token, generation)) {
                            pendingToken = null;
                            notifyUserCancelled();
                        }
                    }

                    @Override
                    public void onGetError(String snsType, int errorCode, String errorMessage) {
                        // Errors follow the same rule as cancels, but broadcast the provider's own
                        // code and message.
                        if (isSignInValid(token, generation)) {
                            pendingToken = null;
                            notifyAuthFailed(errorCode, errorMessage);
                        }
                    }

                    @Override
                    public void onGetSucceed(SNSSignInAccount account) {
                        handleCredential(account, token, generation);
                    }
                })
                .build();

        credentialHelper.signInOneTap(activity);
    }

    /**
     * Signs in through SNSAuth's one-tap platform rather than the helper and needs a fragment
     * host; without one it broadcasts a failure with code -1.
     */
    public final void launchOneTapSignIn() {
        Fragment currentFragment = this.fragment;
        if (currentFragment != null) {
            SNSAuth.signIn(SNSPlatform.PLATFORM_GOOGLE_ONE_TAP, currentFragment, true, null);
        } else {
            notifyAuthFailed(-1, "Fragment is null");
        }
    }

    @Override
    public void verifyAccountStatus(LoginParam loginParam) {
        // Runs as a TaskFactory job, passing the login account for both account arguments and the
        // one_tap_google source. A null result, an empty url, or any error shows the server-error
        // toast; otherwise the returned url is opened with the application context.
        TaskFactory.forJob(() -> BizMember.getInstance().verifyAccountStatus(loginParam.loginAccount,
                        loginParam.loginAccount, "one_tap_google"))
                .onSuccess(accountVerifyResult -> {
                    if (accountVerifyResult == null) {
                        ToastHelper.show(SourcingBase.getInstance().getApplicationContext(), R.string.severerror);
                        return;
                    }
                    String url = accountVerifyResult.getUrl();
                    if (TextUtils.isEmpty(url)) {
                        ToastHelper.show(SourcingBase.getInstance().getApplicationContext(), R.string.severerror);
                        return;
                    }
                    RouteConfig.getInstance().getRouter().jumpPage(SourcingBase.getInstance().getApplicationContext(), url);
                })
                .onError(throwable -> ToastHelper.show(SourcingBase.getInstance().getApplicationContext(), R.string.severerror))
                .execute();
    }

    @Override
    public void onDestroy() {
        // Nulling the token makes every pending callback fail isSignInValid. The helper is reset
        // before the reference is dropped.
        pendingToken = null;
        activity = null;
        SNSAuth.removeResultCustomHandle(resultHandler);
        if (credentialHelper != null) {
            credentialHelper.reset();
            credentialHelper = null;
        }
        fragment = null;
    }
}
