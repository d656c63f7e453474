/*
 * Runs social (SNS) sign-in for Google, Google One Tap, Alibaba and Microsoft. init creates one
 * platform helper per call and wires it to the shared SNSListenerImpl. signIn, bind and auth hand
 * the host Fragment or Activity to that helper, and onActivityResult forwards platform results
 * back to it. When a helper reports success, the listener trades the SNS token for a login session
 * through SnsLoginRpc on a background task, reshapes the answer, and routes it to success
 * handling, to handleSNSFailCase for register or bind follow-ups, or to generic failure reporting.
 * All state is static and shared across flows: the host, the login-page and bind flags, agreement
 * ids, the diagnostic attempt, and the callback and handler lists. A platform's sign-in reaches no
 * helper until init has run for that platform, and clean drops the helpers, hosts and receiver
 * registration.
 */
package com.taobao.android.sns4android;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ali.user.mobile.app.LoginContext;
import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.base.helper.BroadCastHelper;
import com.ali.user.mobile.coordinator.CoordinatorWrapper;
import com.ali.user.mobile.helper.ActivityUIHelper;
import com.ali.user.mobile.icbu.login.diagnostic.LoginDiagnosticReporter;
import com.ali.user.mobile.icbu.login.policy.LoginErrorPolicy;
import com.ali.user.mobile.log.AppMonitorAdapter;
import com.ali.user.mobile.log.UserTrackAdapter;
import com.ali.user.mobile.model.AlertModel;
import com.ali.user.mobile.model.SNSSignInAccount;
import com.ali.user.mobile.rpc.RpcResponse;
import com.ali.user.mobile.rpc.login.model.AliUserResponseData;
import com.ali.user.mobile.rpc.login.model.LoginReturnData;
import com.ali.user.mobile.rpc.login.model.SNSReturnData;
import com.ali.user.mobile.service.SNSService;
import com.ali.user.mobile.service.ServiceFactory;
import com.ali.user.mobile.utils.AlertUtil;
import com.ali.user.mobile.utils.MainThreadExecutor;
import com.ali.user.mobile.utils.ResourceUtil;
import com.alibaba.fastjson.JSON;
import com.taobao.android.sns4android.alibaba.AlibabaSignInHelper;
import com.taobao.android.sns4android.google.OnSignInWayListener;
import com.taobao.login4android.broadcast.LoginAction;
import com.taobao.login4android.log.LoginTLogAdapter;
import com.ut.mini.UTAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import unnamed.EmailResolver;
import unnamed.GoogleAppChecker;
import unnamed.GoogleOneTapSignHelper;
import unnamed.SnsLoginRpc;

/**
 * Every field and the nested listener are static, so there is one shared flow state: a new signIn
 * overwrites the host, flags and diagnostic attempt left by the previous one.
 */
public class SNSAuth {
    /**
     * SNS callback
     */
    private static List<SNSSignResultCallback> mSnsSignResultCallbacks = new ArrayList<>();

    /**
     * Set by onSucceed before the login RPC starts, so getSnsSignAccount returns it even when that
     * RPC later fails; clean does not clear it.
     */
    private static SNSSignInAccount mSnsSignInAccount;

    /**
     * Created by the first init and given to every helper that init creates, so all platforms
     * report into one listener; clean nulls it and the next init builds a new one.
     */
    public static SNSListenerImpl mListener;
    /**
     * Host fragment of the current flow; every UI call (loading, toasts, bind or success screens)
     * prefers it over mActivity when both are set.
     */
    private static Fragment mFragment;
    
    /**
     * Fallback host for UI calls when mFragment is null; fragment-based entry points and
     * resetFragment derive it from the fragment, and clearFragment drops it only if it belongs to
     * the fragment being cleared.
     */
    private static Activity mActivity; // Host Activity

    /**
     * OnSignInWayListener
     */
    private static OnSignInWayListener mOnSignWayListener;

    /**
     * Custom error handling
     */
    private static List<SNSResultCustomHandler> mSNSResultCustomHandlers = new ArrayList<>();

    /**
     * redirect url
     */
    private static String mRedirectUrl;
    /**
     * Called on the main thread with the account when the server answers LOGIN_BIND; cleared by
     * clean.
     */
    private static SNSConflictListener mConflictListener;
    /**
     * Stored by the fragment signIn and used by the one-argument onSucceed, that is, for
     * helper-reported successes and invokeTokenLogin; handleCredentialManagerSignIn passes its own
     * list instead.
     */
    private static List<String> mAgreementIds;

    /**
     * appid & appSecret
     */
    private static String mAppID;
    private static String mAppSecret;

    /**
     * Listens on LocalBroadcastManager for NOTIFY_LOGIN_STATUS_RESET; registerSNSCleanReceiver
     * registers it at most once until clean resets the guard flag.
     */
    private static SNSCleanReceiver receiver = new SNSCleanReceiver();
    /**
     * Becomes true only after registerReceiver returns without throwing, and is reset by clean, so
     * an init after clean registers the receiver again.
     */
    private static boolean broadcastRegistered = false;
    /**
     * Distinguish between binding and login
     */
    private static boolean isBind = false;

    /**
     * Distinguish whether the current SNS login behavior is inside the login page.
     */
    private static boolean sIsInLoginPage = false;

    /**
     * Opened only by the fragment signIn. Whichever of cancel, error or success arrives first
     * closes or advances it and sets it to null, so later events of the same flow report nothing
     * to diagnostics.
     */
    private static LoginDiagnosticReporter.Attempt sCurrentSnsAttempt;

    /**
     * Each helper is set by init for its own platform and nulled by clean; every entry method
     * returns silently when the requested platform's helper is null.
     */
    private static GoogleAppChecker mGoogleSignInHelper;
    private static GoogleOneTapSignHelper mGoogleOneTapSignInHelper;
    private static MicroSoftSignInHelper mMicroSoftSignInHelper;
    private static AlibabaSignInHelper mAlibabaSignInHelper;

    /**
     * Add SNS-related result callback functions
     * @param callback Callback functions triggered on SNS login results
     */
    public static  void addSNSSignResultCallback(SNSSignResultCallback callback) {
        // Null and already-present callbacks are ignored (contains uses equals), so each distinct
        // callback is held once and dispatch follows registration order.
        if (callback != null && mSnsSignResultCallbacks != null && !mSnsSignResultCallbacks.contains(callback)) {
            mSnsSignResultCallbacks.add(callback);
        }
    }

    /**
     * Add handling for SNS single login exceptions
     * @param handler Exception handling
     */
    public static void addResultCustomHandle(SNSResultCustomHandler handler) {
        // Same de-duplication rule as the callback list; the list is handed to
        // SnsLoginFailureDispatcher when a login RPC fails without an SNS follow-up code.
        if (mSNSResultCustomHandlers != null && handler != null && !mSNSResultCustomHandlers.contains(handler)) {
            mSNSResultCustomHandlers.add(handler);
        }
    }

    /**
     * Authorize and fetch information only
     * @param platformEnum Authorization platform
     * @param activity Host Activity
     * @param listener SNS login callback
     */
    public static void auth(SNSPlatform platformEnum, Activity activity, SNSSignInListener listener) {
        // Handles only Google and One Tap; for any other platform it still stores the activity and
        // clears isBind, then does nothing. Unlike signIn, it leaves sIsInLoginPage and the
        // diagnostic attempt untouched, and passes the caller's listener to the helper's auth call
        // instead of mListener.
        if (activity == null) {
            return;
        }
        mActivity = activity;

        isBind = false;
        if (isGoogle(platformEnum)) {
            if (mGoogleSignInHelper == null) {
                return;
            }
            mGoogleSignInHelper.auth(activity, listener);
        } else if (isGoogleOneTap(platformEnum)) {
            if (mGoogleOneTapSignInHelper == null) {
                return;
            }
            mGoogleOneTapSignInHelper.auth(activity, listener);
        }
    }

    /**
     * Bind account
     * @param platformEnum Authorization platform
     * @param activity Host Activity
     */
    public static void bind(SNSPlatform platformEnum, Activity activity) {
        if (activity == null) {
            return;
        }

        // Set before the helper lookup. While it is true, SNSListenerImpl.onCancel and onError
        // skip broadcasts, toasts and result callbacks, but onSucceed still runs the login RPC.
        // mActivity changes only once a helper is found, unlike in auth.
        isBind = true;
        if (isGoogle(platformEnum)) {
            if (mGoogleSignInHelper == null) {
                return;
            }

            mActivity = activity;
            mGoogleSignInHelper.signIn(activity);
        } else if (isGoogleOneTap(platformEnum)) {
            if (mGoogleOneTapSignInHelper == null) {
                return;
            }
            mActivity = activity;
            mGoogleOneTapSignInHelper.signIn(activity);
        }
    }

    /**
     * Callback SNS-related results
     * @param rpcResponse Data model for interaction with SignIn Center
     * @param snsPlatform Authorization platform
     */
    private static void callbackSignResult(RpcResponse<LoginReturnData> rpcResponse, String snsPlatform) {
        // Delivers a login failure to each registered callback's onError in registration order;
        // null entries are skipped, and an empty list means no one is told.
        if (mSnsSignResultCallbacks != null && !mSnsSignResultCallbacks.isEmpty()) {
            for (SNSSignResultCallback callback : mSnsSignResultCallbacks) {
                if (callback != null) {
                    callback.onError(rpcResponse, snsPlatform);
                }
            }
        }
    }

    /**
     * Callback SNS-related Alert results
     * @param code Exception error code
     * @param message Exception message
     * @param snsPlatform Authorization platform
     */
    private static void callbackSignResult(int code, String message, String snsPlatform) {
        // Wraps a local code and message, such as 705 with the empty-return text, in a new
        // RpcResponse, so callbacks get the same type as for server failures; only code and
        // message are filled in.
        RpcResponse<LoginReturnData> response = new RpcResponse<>();
        response.code = code;
        response.message = message;
        callbackSignResult(response, snsPlatform);
    }

    /**
     * Clear data on exit
     */
    public static void clean() {
        // After this, signIn, bind, auth and onActivityResult do nothing until init runs again.
        // The callback and handler lists, redirect url, agreement ids, page and bind flags, last
        // account and diagnostic attempt are kept.
        mGoogleSignInHelper = null;
        mGoogleOneTapSignInHelper = null;
        mAlibabaSignInHelper = null;
        mMicroSoftSignInHelper = null;
        mListener = null;
        
        mFragment = null;
        mActivity = null;

        mConflictListener = null;

        mAppID = null;
        mAppSecret = null;

        // Unregistering is attempted whether or not registration ever succeeded; resetting the
        // flag afterwards lets the next init register again.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(DataProviderFactory.getApplicationContext()).unregisterReceiver(receiver);
        }

        broadcastRegistered = false;
    }

    /**
     * Clear Fragment reference
     * @param fragment Current Fragment
     */
    public static void clearFragment(Fragment fragment) {
        // Compares by identity with the stored fragment, so clearing an older fragment cannot wipe
        // a newer flow's host; the activity is dropped only when it is that fragment's activity.
        if (fragment != null && mFragment != null && mFragment == fragment) {
            mFragment = null;
            if (mActivity != null && fragment.getActivity() == mActivity) {
                mActivity = null;
            }
        }
    }

    /**
     * Get listener
     * @return SNS login callback
     */
    public static SNSListenerImpl getListener() {
        return mListener;
    }

    /**
     * Get callback url
     * @return redirect url
     */
    public static String getRedirectUrl() {
        return mRedirectUrl;
    }

    /**
     * Returns account information from successful SNS login
     * @return SNSSignInAccount object
     */
    public static SNSSignInAccount getSnsSignAccount() {
        return mSnsSignInAccount;
    }

    /**
     * Handle a sign-in result from the credential manager
     * @param signInAccount SNS callback login result data
     * @param fragment Host Fragment
     * @param isInLoginPage Whether the sign-in happens on the login page
     * @param agreementIds Agreement ids
     */
    public static void handleCredentialManagerSignIn(SNSSignInAccount signInAccount,
                                                     Fragment fragment,
                                                     boolean isInLoginPage,
                                                     List<String> agreementIds) {
        // Skips the platform helpers: it stores the host and page flag, then runs the same token
        // exchange as a helper success, using the given agreement ids. A null fragment sets
        // mFragment to null but leaves mActivity as it was. isBind is not reset.
        if (signInAccount == null) {
            return;
        }

        mFragment = fragment;
        if (mFragment != null) {
            mActivity = mFragment.getActivity();
        }
        sIsInLoginPage = isInLoginPage;

        // A fresh listener is enough because SNSListenerImpl keeps no fields of its own; the
        // two-argument onSucceed is private but reachable from the enclosing class.
        SNSListenerImpl listener = new SNSListenerImpl();
        listener.onSucceed(signInAccount, agreementIds);
    }

    /**
     * Handle a sign-in result from the credential manager
     * @param signInAccount SNS callback login result data
     * @param activity Host Activity
     * @param isInLoginPage Whether the sign-in happens on the login page
     * @param agreementIds Agreement ids
     */
    public static void handleCredentialManagerSignIn(SNSSignInAccount signInAccount,
                                                     Activity activity,
                                                     boolean isInLoginPage,
                                                     List<String> agreementIds) {
        if (signInAccount == null) {
            return;
        }

        // mFragment is left as it was, so a fragment stored by an earlier flow still takes
        // precedence over this activity for every UI call.
        mActivity = activity;
        sIsInLoginPage = isInLoginPage;

        SNSListenerImpl listener = new SNSListenerImpl();
        listener.onSucceed(signInAccount, agreementIds);
    }

    /**
     * Handle SNS login exception scenarios
     * @param rpcResult Data model for interaction with SignIn Center
     * @param signInAccount SNS login result data
     * @param snsKeyType UT page name of the SNS platform
     */
    private static void handleSNSFailCase(final RpcResponse<LoginReturnData> rpcResult, final SNSSignInAccount signInAccount, String snsKeyType) {
        // Routes a non-successful login answer by the snsResultCode in extMap. The register-bind
        // codes open registration, LOGIN_BIND opens login binding, UNBIND_AND_REBIND opens
        // rebinding, USER_CHOOSE_REG_OR_LOGIN offers both, ALERT_CONFIRM shows a dialog, and any
        // other code fails with 705. onPostExecute calls this only when extMap holds both
        // snsResultCode and snsUserInfo.
        LoginReturnData returnValue = rpcResult.returnValue;
        if (returnValue != null && returnValue.extMap != null) {

            String snsUserInfo = returnValue.extMap.get("snsUserInfo");
            String snsResultCode = returnValue.extMap.get("snsResultCode");
            String snsToken = returnValue.extMap.get("snsToken");
            String token = returnValue.extMap.get("token");
            // Written onto the account before branching, so the serialized account given to
            // onRegBind carries it; a missing key parses as false.
            signInAccount.isEU = Boolean.parseBoolean(returnValue.extMap.get("isEuropeanUnionCountry"));

            if(snsResultCode != null && snsUserInfo != null) {
                // Needs Completion For Register Bind
                // No Email Need Register Bind
                // Conflict For Register Bind
                if ("NEED_COMPLETION_FOR_REGISTER_BIND".equals(snsResultCode) ||
                        "NO_EMAIL_NEED_REGISTER_BIND".equals(snsResultCode) ||
                        "CONFLICT_FOR_REGISTER_BIND".equals(snsResultCode)
                ) {
                    // snsUserInfo is JSON whose firstName, lastName, email and openId overwrite
                    // the account's fields, with openId becoming userId.
                    SNSReturnData snsReturnData = JSON.parseObject(snsUserInfo, SNSReturnData.class);
                    if (snsReturnData != null) {
                        signInAccount.firstName = snsReturnData.firstName;
                        signInAccount.lastName = snsReturnData.lastName;
                        signInAccount.email = snsReturnData.email;
                        signInAccount.userId = snsReturnData.openId;
                        // One Tap accounts are renamed to Google before serialization, matching
                        // the platform name that doInBackground sent for One Tap tokens.
                        if ("GoogleOneTapSign".equals(signInAccount.snsType)) {
                            signInAccount.snsType = "Google";
                        }
                        // The fragment wins over the activity; with neither host set, no
                        // registration screen opens, but the broadcasts below are still sent.
                        if (mFragment != null) {
                            ServiceFactory.getService(SNSService.class).onRegBind(mFragment, JSON.toJSONString(signInAccount));
                        } else if (mActivity != null) {
                            ServiceFactory.getService(SNSService.class).onRegBind(mActivity, JSON.toJSONString(signInAccount));
                        }
                        // 706 is the code used for all three hand-off outcomes (register-bind,
                        // login-bind and rebind). Inside the login page it is sent as
                        // NOTIFY_SNS_AUTH_FAIL, elsewhere as a generic login-fail broadcast, with
                        // the result code as the message.
                        if (sIsInLoginPage) {
                            BroadCastHelper.sendBroadcast(LoginAction.NOTIFY_SNS_AUTH_FAIL, false,
                                    706,
                                    snsResultCode,
                                    null);
                        } else {
                            BroadCastHelper.sendLoginFailBroadcast(String.valueOf(706), snsResultCode);
                        }
                    } else {
                        // When the user info does not parse, the network-error text is toasted,
                        // 703 is broadcast, 704 goes to the result callbacks, and a single-login
                        // failure is recorded.
                        if (mFragment != null) {
                            ServiceFactory.getService(SNSService.class).toast(mFragment, ResourceUtil.getStringById("aliuser_network_error"));
                        } else if (mActivity != null) {
                            ServiceFactory.getService(SNSService.class).toast(mActivity, ResourceUtil.getStringById("aliuser_network_error"));
                        }
                        if (sIsInLoginPage) {
                            BroadCastHelper.sendBroadcast(LoginAction.NOTIFY_SNS_AUTH_FAIL, false, 703,
                                    snsResultCode, null);
                        } else {
                            BroadCastHelper.sendLoginFailBroadcast(String.valueOf(703), snsResultCode);
                        }
                        callbackSignResult(704, "aliuser_network_error", signInAccount.snsType);
                        singleFail(signInAccount);
                    }
                    // UT and AppMonitor record RegisterToBind whether or not the user info parsed.
                    snsTokenUT(rpcResult, snsKeyType, "RegisterToBind");
                    AppMonitorAdapter.commitFail("Page_Member_Login", "Login_SNS",
                            "0", "RegisterToBind");
                } else if ("LOGIN_BIND".equals(snsResultCode)) {

                    // Only name and email are copied here; userId keeps the value the platform
                    // helper supplied.
                    SNSReturnData snsReturnData = JSON.parseObject(snsUserInfo, SNSReturnData.class);
                    if (snsReturnData != null) {
                        signInAccount.firstName = snsReturnData.firstName;
                        signInAccount.lastName = snsReturnData.lastName;
                        signInAccount.email = snsReturnData.email;
                        if (mFragment != null) {
                            ServiceFactory.getService(SNSService.class).onLoginBind(mFragment, snsToken, snsReturnData.email, snsReturnData.headUrl, signInAccount.snsType);
                        } else if (mActivity != null) {
                            ServiceFactory.getService(SNSService.class).onLoginBind(mActivity, snsToken, snsReturnData.email, snsReturnData.headUrl, signInAccount.snsType);
                        }
                        
                        // Runs on the main thread after onLoginBind has been requested;
                        // mConflictListener is read when the task runs, so a listener set or
                        // cleared in between is the one that counts.
                        MainThreadExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (mConflictListener != null) {
                                    mConflictListener.onEmailLocked(signInAccount);
                                }
                            }
                        });
                    }

                    // Sent even when snsUserInfo did not parse, unlike the register-bind branch,
                    // which then switches to the network-error path.
                    if (sIsInLoginPage) {
                        BroadCastHelper.sendBroadcast(LoginAction.NOTIFY_SNS_AUTH_FAIL, false, 706, "LoginToBind", null);
                    } else {
                        BroadCastHelper.sendLoginFailBroadcast(String.valueOf(706), "LoginToBind");
                    }
                    snsTokenUT(rpcResult, snsKeyType, "LoginToBind");
                    AppMonitorAdapter.commitFail("Page_Member_Login", "Login_SNS",
                            "0", "LoginToBind");
                } else if ("UNBIND_AND_REBIND".equals(snsResultCode)) {
                    // The raw snsUserInfo string goes to onRebind unparsed, together with the SNS
                    // token and the result code.
                    if (mFragment != null) {
                        ServiceFactory.getService(SNSService.class).onRebind(mFragment, snsUserInfo, snsToken, snsResultCode);
                    } else if (mActivity != null) {
                        ServiceFactory.getService(SNSService.class).onRebind(mActivity, snsUserInfo, snsToken, snsResultCode);
                    }
                    snsTokenUT(rpcResult, snsKeyType, "ChangeBind");
                    AppMonitorAdapter.commitFail("Page_Member_Login", "Login_SNS",
                            "0", "ChangeBind");
                    if (sIsInLoginPage) {
                        BroadCastHelper.sendBroadcast(LoginAction.NOTIFY_SNS_AUTH_FAIL, false, 706, "unbind_and_rebind", null);
                    } else {
                        BroadCastHelper.sendLoginFailBroadcast(String.valueOf(706), "unbind_and_rebind");
                    }
                    
                } else if ("USER_CHOOSE_REG_OR_LOGIN".equals(snsResultCode)) {
                    // User Choose Reg Or Login
                    snsTokenUT(rpcResult, snsKeyType, snsResultCode);

                    // The UT result above is the raw code rather than a fixed label. This outcome
                    // goes to the fragment host only, and sends no broadcast, monitor failure or
                    // result callback.
                    SNSReturnData snsReturnData = JSON.parseObject(snsUserInfo, SNSReturnData.class);
                    // fast login or fast reg
                    ServiceFactory.getService(SNSService.class).onFastRegOrLoginBind(mFragment, snsToken,
                            snsReturnData.email, signInAccount.snsType);
                } else if ("ALERT_CONFIRM".equals(snsResultCode)) {
                    // dialogContent is parsed as an AlertModel; dialogTitle is read but not passed
                    // on.
                    String dialogTitle = returnValue.extMap.get("dialogTitle");
                    String dialogContent = returnValue.extMap.get("dialogContent");
                    AlertModel alertModel = JSON.parseObject(dialogContent, AlertModel.class);

                    // The UI helper is built on mActivity even when the alert's context comes from
                    // the fragment.
                    ActivityUIHelper helper = new ActivityUIHelper(mActivity);
                    // A null AlertModel falls back to toasting dialogContent as plain text on
                    // whichever host is set.
                    if (alertModel != null) {
                        //Alert
                        AlertUtil.alertConfirm(mFragment != null ? mFragment.getContext() : mActivity, alertModel, helper);
                    } else if (mFragment != null) {
                        ServiceFactory.getService(SNSService.class).toast(mFragment, dialogContent);
                    } else if (mActivity != null) {
                        ServiceFactory.getService(SNSService.class).toast(mActivity, dialogContent);
                    }
                    // Here the server's own RpcResponse reaches the callbacks, and no broadcast or
                    // AppMonitor failure is sent.
                    callbackSignResult(rpcResult, signInAccount.snsType);
                    singleFail(signInAccount);
                } else {
                    // An unrecognised result code is handled like an empty answer: code 705 goes
                    // to the broadcast and the callbacks, and UT and AppMonitor record Other.
                    ServiceFactory.getService(SNSService.class).toast(mFragment, ResourceUtil.getStringById("aliuser_network_error"));
                    if (sIsInLoginPage) {
                        BroadCastHelper.sendBroadcast(LoginAction.NOTIFY_SNS_AUTH_FAIL, false, 705,
                                "sns auth code login with empty return value", null);
                    } else {
                        BroadCastHelper.sendLoginFailBroadcast(String.valueOf(705),
                                "sns auth code login with empty return value");
                    }
                    singleFail(signInAccount);
                    snsTokenUT(rpcResult, snsKeyType, "Other");
                    AppMonitorAdapter.commitFail("Page_Member_Login", "Login_SNS",
                            "0", "Other");
                    callbackSignResult(705, "sns auth code login with empty return value", signInAccount.snsType);
                }
            } else {
                // snsResultCode or snsUserInfo is missing: the same 705 path as an unrecognised
                // code.
                ServiceFactory.getService(SNSService.class).toast(mFragment, ResourceUtil.getStringById("aliuser_network_error"));
                if (sIsInLoginPage) {
                    BroadCastHelper.sendBroadcast(LoginAction.NOTIFY_SNS_AUTH_FAIL, false, 705,
                            "sns auth code login with empty return value", null);
                } else {
                    BroadCastHelper.sendLoginFailBroadcast(String.valueOf(705), "sns auth code login with empty return value");
                }
                callbackSignResult(705, "sns auth code login with empty return value", signInAccount.snsType);
                singleFail(signInAccount);
                snsTokenUT(rpcResult, snsKeyType, "Other");
                AppMonitorAdapter.commitFail("Page_Member_Login", "Login_SNS",
                        "0", "Other");
            }
        } else {
            // No returnValue or no extMap: the same 705 path as an unrecognised code.
            ServiceFactory.getService(SNSService.class).toast(mFragment, ResourceUtil.getStringById("aliuser_network_error"));
            if (sIsInLoginPage) {
                BroadCastHelper.sendBroadcast(LoginAction.NOTIFY_SNS_AUTH_FAIL, false, 705,
                        "sns auth code login with empty return value", null);
            } else {
                BroadCastHelper.sendLoginFailBroadcast(String.valueOf(705), "sns auth code login with empty return value");
            }
            callbackSignResult(705, "sns auth code login with empty return value", signInAccount.snsType);
            singleFail(signInAccount);
            snsTokenUT(rpcResult, snsKeyType, "Other");
            AppMonitorAdapter.commitFail("Page_Member_Login", "Login_SNS",
                    "0", "Other");
        }

    }

    /**
     * SNS login initialization
     * @param config SNS configuration file
     */
    public static void init(SNSConfig config) {
        // A null config is ignored; otherwise the config fields are passed to the three-argument
        // init.
        if (config == null) {
            return;
        }
        init(config.platform, config.app_id, config.callback);
    }

    /**
     * Invoke SNS login callback
     * @param snsTypeKey SNS authorization platform key
     */
    public static void invokeCancel(String snsTypeKey) {
        // Lets outside code push events into the shared listener; this and the other invoke
        // methods do nothing before init creates mListener or after clean.
        if (mListener != null) {
            mListener.onCancel(snsTypeKey);
        }
    }

    /**
     * Invoke SNS login callback
     * @param snsTypeKey SNS authorization platform key
     * @param errorCode Exception error code
     * @param message Exception message
     */
    public static void invokeError(String snsTypeKey, int errorCode, String message) {
        if (mListener != null) {
            mListener.onError(snsTypeKey, errorCode, message);
        }
    }

    /**
     * Invoke SNS login callback
     * @param signInAccount SNS login result data
     */
    public static void invokeTokenLogin(SNSSignInAccount signInAccount) {
        if (mListener != null) {
            // Uses the one-argument onSucceed, so the agreement ids from the last fragment signIn
            // are sent with the token.
            mListener.onSucceed(signInAccount);
        }
    }

    /**
     * Determine whether login platform is Google
     * @param platform Login platform
     * @return Is Google platform or not
     */
    public static boolean isGoogle(SNSPlatform platform) {
        // Compares platform name strings rather than enum identity; platform must not be null,
        // because getPlatform is called on it.
        return TextUtils.equals(platform.getPlatform(), SNSPlatform.PLATFORM_GOOGLE.getPlatform());
    }

    /**
     * Determine whether login platform is GoogleOneTap
     * @param platform Login platform
     * @return Is GoogleOneTap platform or not
     */
    public static boolean isGoogleOneTap(SNSPlatform platform) {
        return TextUtils.equals(platform.getPlatform(), SNSPlatform.PLATFORM_GOOGLE_ONE_TAP.getPlatform());
    }

    /**
     * Determine whether login platform is Microsoft
     * @param platform Login platform
     * @return Is Microsoft platform or not
     */
    public static boolean isMicroSoft(SNSPlatform platform) {
        return TextUtils.equals(platform.getPlatform(), SNSPlatform.PLATFORM_MICROSOFT.getPlatform());
    }

    /**
     * Forward an activity result to the helper of the login platform
     * @param platformEnum Login platform
     * @param requestCode Request code
     * @param resultCode Result code
     * @param data Result data
     */
    public static void onActivityResult(SNSPlatform platformEnum, int requestCode, int resultCode, Intent data) {
        // Alibaba is matched by reference while the other platforms compare names; a result for a
        // platform whose helper was never created, or was cleared, is dropped.
        if (isGoogle(platformEnum)) {
            if (mGoogleSignInHelper == null) {
                return;
            }
            mGoogleSignInHelper.onActivityResult(requestCode, resultCode, data);
        } else if (isGoogleOneTap(platformEnum)) {
            if (mGoogleOneTapSignInHelper == null) {
                return;
            }
            mGoogleOneTapSignInHelper.onActivityResult(requestCode, resultCode, data);
        } else if (platformEnum == SNSPlatform.PLATFORM_ALIBABA) {
            if (mAlibabaSignInHelper == null) {
                return;
            }
            mAlibabaSignInHelper.onActivityResult(requestCode, resultCode, data);
        } else if (isMicroSoft(platformEnum)) {
            if (mMicroSoftSignInHelper == null) {
                return;
            }
            mMicroSoftSignInHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * SNS login failed callback
     * @param snsPlatform Authorization platform
     * @param errorCode Exception error code
     * @param errorMessage Exception message
     */
    private static void onAuthFail(String snsPlatform, int errorCode, String errorMessage) {
        // Reports a failure that happened before or instead of the login RPC, for example 701 on
        // cancel, to each registered callback's onAuthFail.
        if (mSnsSignResultCallbacks != null && !mSnsSignResultCallbacks.isEmpty()) {
            for (SNSSignResultCallback callback : mSnsSignResultCallbacks) {
                if (callback != null) {
                    callback.onAuthFail(snsPlatform, errorCode, errorMessage);
                }
            }
        }
    }

    /**
     * SNS login successful callback
     * @param signInAccount SNS login result model
     */
    private static void onAuthSuccess(SNSSignInAccount signInAccount) {
        if (mSnsSignResultCallbacks != null && !mSnsSignResultCallbacks.isEmpty()) {
            for (SNSSignResultCallback callback : mSnsSignResultCallbacks) {
                if (callback != null) {
                    // A null account still notifies every callback, with an empty platform string.
                    callback.onAuthSuccess(signInAccount == null ? "" : signInAccount.snsType);
                }
            }
        }
    }

    /**
     * Register the receiver for the login status reset broadcast
     */
    private static void registerSNSCleanReceiver() {
        // The filter priority is 1000. Any exception during registration is swallowed and leaves
        // the flag false, so a later init tries again.
        if (!broadcastRegistered) {
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction("NOTIFY_LOGIN_STATUS_RESET");
                filter.setPriority(1000);
                LocalBroadcastManager.getInstance(DataProviderFactory.getApplicationContext()).registerReceiver(receiver, filter);
                LoginTLogAdapter.d("AliuserActionReceiver", "register receiver");
                broadcastRegistered = true;
            } catch (Throwable throwable) {
            }
        }
    }

    /**
     * Remove specified exception handler
     * @param handler Exception handler
     */
    public static void removeResultCustomHandle(SNSResultCustomHandler handler) {
        // Removes the first equal entry; removing a handler that was never added changes nothing.
        if (mSNSResultCustomHandlers != null && handler != null) {
            mSNSResultCustomHandlers.remove(handler);
        }
    }

    /**
     * Remove specified result callback
     * @param callback SNS result callback
     */
    public static void removeSNSSignResultCallback(SNSSignResultCallback callback) {
        // Removes the first equal entry; removing a callback that was never added changes nothing.
        if (mSnsSignResultCallbacks != null && callback != null) {
            mSnsSignResultCallbacks.remove(callback);
        }
    }

    /**
     * Reset the Fragment reference and its Activity
     * @param fragment Carrier Fragment of SNS login result
     */
    public static void resetFragment(Fragment fragment) {
        // A null fragment clears mFragment but keeps mActivity, so UI calls fall back to the last
        // activity.
        mFragment = fragment;
        if (mFragment != null) {
            mActivity = mFragment.getActivity();
        }
    }

    /**
     * Set SNS login conflict callback
     * @param listener Account conflict listener
     */
    public static void setConflictListener(SNSConflictListener listener) {
        mConflictListener = listener;
    }

    /**
     * Set SNS result callback as unique value
     * @param callback SNS login callback
     */
    public static void setOnSNSSignResultCallback(SNSSignResultCallback callback) {
        if (mSnsSignResultCallbacks != null) {
            // Drops every registered callback first; passing null therefore leaves the list empty,
            // because add ignores null.
            mSnsSignResultCallbacks.clear();
        }
        addSNSSignResultCallback(callback);
    }

    /**
     * Set way listener
     * @param onSignInWayListener Account password and other listening methods
     */
    public static void setOnSignInWayListener(OnSignInWayListener onSignInWayListener) {
        mOnSignWayListener = onSignInWayListener;
    }

    /**
     * Set redirect url
     * @param redirectUrl URL of authorization callback
     */
    public static void setRedirectUrl(String redirectUrl) {
        mRedirectUrl = redirectUrl;
    }

    /**
     * Set specified exception handler
     * @param handler SNS single login exception handling
     */
    public static void setResultCustomHandle(SNSResultCustomHandler handler) {
        // Drops every registered handler first; passing null leaves the list empty.
        if (mSNSResultCustomHandlers != null) {
            mSNSResultCustomHandlers.clear();
        }
        addResultCustomHandle(handler);
    }

    /**
     * SNS login entry
     * @param platformEnum Login platform
     * @param fragment Carrier Fragment of SNS login result
     */
    public static void signIn(SNSPlatform platformEnum, Fragment fragment) {
        // Defaults to outside the login page with null agreement ids, and that null replaces any
        // previously stored mAgreementIds.
        signIn(platformEnum, fragment, false, null);
    }

    /**
     * Exit method
     * @param platformEnum Login platform
     */
    public static void signOut(SNSPlatform platformEnum) {
        // Hands a null fragment to the platform helper's signOut.
        signOut(platformEnum, null);
    }

    /**
     * UT tracking for a failed single sign-in
     * @param signInAccount SNS login result data
     */
    private static void singleFail(SNSSignInAccount signInAccount) {
        // Duration is now minus the start time set in doInBackground, for example a start of 1000
        // and a now of 3500 gives "2500". The start time is then zeroed.
        Properties properties = new Properties();
        properties.setProperty("monitor", "T");
        properties.setProperty("duration", "" + (System.currentTimeMillis() - LoginContext.sSingleLoginStartTime));
        LoginContext.sSingleLoginStartTime = 0;
        UserTrackAdapter.sendUT("Page_Account_Extend", "single_login_failure", "", SNSPlatform.getUtType(signInAccount.snsType), properties);
    }

    /**
     * UT tracking for SNS login results
     * @param rpcResult Data model for SignIn Center
     * @param snsKeyType SNS platform key
     * @param result SNS result
     */
    private static void snsTokenUT(final RpcResponse<LoginReturnData> rpcResult, String snsKeyType, String result) {
        // The UT argument is the RPC code, or -1 when no response is given, as in the One Tap
        // report from doInBackground.
        Properties properties = new Properties();
        properties.setProperty("result", result);
        UserTrackAdapter.sendUT(snsKeyType, "SNS_LoginResult", String.valueOf(rpcResult != null ? rpcResult.code : -1), properties);
    }


    /**
     * Receives the outcome from every platform helper. It holds no fields, so all instances behave
     * the same and act on SNSAuth's static state.
     */
    public static class SNSListenerImpl implements SNSSignInListener {
        @Override
        public void onCancel(String snsPlatform) {
            // The diagnostic attempt is closed even in bind mode; only the broadcasts and
            // callbacks below are skipped while binding.
            if (sCurrentSnsAttempt != null) {
                LoginDiagnosticReporter.finish(sCurrentSnsAttempt, "attempt_cancel", "cancelled", null, "cancelled", null, "cancelled");
                sCurrentSnsAttempt = null;
            }
            if (!isBind) {
                if (sIsInLoginPage) {
                    // Code 701 is used for both the cancel broadcast and onAuthFail; the page flag
                    // picks the login-page cancel action or the generic cancel broadcast.
                    BroadCastHelper.sendBroadcast(LoginAction.NOTIFY_SNS_AUTH_CANCEL, false, 701, "用户取消", null);
                } else {
                    BroadCastHelper.sendCancelBroadcast(String.valueOf(701), "用户取消");
                }
                onAuthFail(snsPlatform, 701, "用户取消");
            }
        }

        @Override
        public void onError(String snsPlatform, int errorCode, String message) {
            // The helper's error code is recorded as a login_rpc business failure, and the attempt
            // is cleared so later events do not report it again.
            if (sCurrentSnsAttempt != null) {
                LoginDiagnosticReporter.failure(sCurrentSnsAttempt, "login_rpc", String.valueOf(errorCode), "business", "business");
                sCurrentSnsAttempt = null;
            }
            if (!isBind) {
                // Outside bind mode, an error is reported only while the fragment's activity, or
                // the host activity when no fragment is set, is alive and not finishing.
                // Otherwise the method returns without notifying anyone.
                if (mFragment != null ? mFragment.getActivity() != null && !mFragment.getActivity().isFinishing()
                        : mActivity != null && !mActivity.isFinishing()) {
                    // Callbacks are told first, then the toast goes to the fragment if set,
                    // otherwise to the activity the condition above found alive.
                    onAuthFail(snsPlatform, errorCode, message);
                    if (mFragment != null) {
                        ServiceFactory.getService(SNSService.class).toast(mFragment, message);
                    } else {
                        ServiceFactory.getService(SNSService.class).toast(mActivity, message);
                    }
                    if (sIsInLoginPage) {
                        BroadCastHelper.sendBroadcast(LoginAction.NOTIFY_SNS_AUTH_FAIL, false, errorCode, message, null);
                    } else {
                        BroadCastHelper.sendLoginFailBroadcast(String.valueOf(errorCode), message);
                    }
                } else {
                    return;
                }
            }

            RpcResponse<LoginReturnData> rpcResponse = new RpcResponse<>();
        }

        @Override
        public void onSucceed(SNSSignInAccount snsSignInAccount) {
            // Helper successes and invokeTokenLogin use the agreement ids stored by the last
            // fragment signIn.
            onSucceed(snsSignInAccount, mAgreementIds);
        }

        private void gotoSignInByPwd(String account, String password) {
            // Does nothing when no sign-in-way listener has been set.
            if (mOnSignWayListener != null) {
                mOnSignWayListener.onSignInByPwd(account, password);
            }
        }

        private void handleSNSResultCustomerHandler(List<SNSResultCustomHandler> snsResultCustomHandlers,
                                                    final int errorCode,
                                                    final String message) {
            // Calls each non-null handler's onErrorHandler with the same code and message, in list
            // order; a null or empty list does nothing.
            if (snsResultCustomHandlers != null && !snsResultCustomHandlers.isEmpty()) {
                for (SNSResultCustomHandler customHandler : snsResultCustomHandlers) {
                    if (customHandler != null) {
                        customHandler.onErrorHandler(errorCode, message);
                    }
                }
            }
        }

        /**
         * Records the account, tells callbacks that authorization succeeded, then trades the SNS
         * token for a login session on a background task. onPreExecute shows loading,
         * doInBackground calls SnsLoginRpc, and onPostExecute chooses between success, an SNS
         * follow-up and failure.
         */
        private void onSucceed(final SNSSignInAccount snsSignInAccount, List<String> agreementIds) {

            List<String> agreementIdsCopy;
            // The copy shields the background task from later changes to the caller's list; a null
            // list stays null.
            if (agreementIds == null) {
                agreementIdsCopy = null;
            } else {
                // Unmodifiable copy for the background task
                List<String> temp = new ArrayList<>(agreementIds);
                agreementIdsCopy = Collections.unmodifiableList(temp);
            }
            // The id is captured before the static attempt is cleared, so the background task can
            // look the attempt up again and tag the response with it.
            final String attemptId = sCurrentSnsAttempt != null ? sCurrentSnsAttempt.getAttemptId() : null;
            if (sCurrentSnsAttempt != null) {
                LoginDiagnosticReporter.progress(sCurrentSnsAttempt, "apply_token", "success", null, null, null);
                sCurrentSnsAttempt = null;
            }

            mSnsSignInAccount = snsSignInAccount;

            // Authorization success is reported before the RPC runs; a later RPC failure reaches
            // the same callbacks separately, through onError.
            onAuthSuccess(snsSignInAccount);

            final List<String> finalAgreementIdsCopy = agreementIdsCopy;
            AsyncTask<Object, Void, RpcResponse<LoginReturnData>> asyncTask =
                    new AsyncTask<Object, Void, RpcResponse<LoginReturnData>>() {

                        @Override
                        public void onPreExecute(){
                            // Loading is shown on the fragment if set, otherwise on the activity,
                            // otherwise nowhere.
                            if (mFragment != null) {
                                ServiceFactory.getService(SNSService.class).showLoading(mFragment);
                            } else if (mActivity != null) {
                                ServiceFactory.getService(SNSService.class).showLoading(mActivity);
                            }
                        }

                        @Override
                        public RpcResponse<LoginReturnData> doInBackground(Object... params) {
                            // Any exception from the RPC leaves rpcResponse null, which
                            // onPostExecute handles as an empty response with code 704.
                            RpcResponse<LoginReturnData> rpcResponse = null;
                            try {
                                // Set on the background thread; singleFail or the success reports
                                // later subtract it to get the login duration.
                                LoginContext.sSingleLoginStartTime = System.currentTimeMillis();
                                Properties properties = new Properties();
                                properties.setProperty("monitor", "T");
                                UserTrackAdapter.sendUT("Page_Account_Extend", "single_login_commit", "", SNSPlatform.getUtType(snsSignInAccount.snsType), properties);

                                // One Tap tokens are sent under the platform name Google; other
                                // types are sent under their own snsType.
                                if ("GoogleOneTapSign".equals(snsSignInAccount.snsType)) {
                                    rpcResponse = new SnsLoginRpc().loginWithSns(snsSignInAccount.token, "Google", finalAgreementIdsCopy);
                                    snsTokenUT(null, "Accio_Page_Extent_GoogleOneTapSign",
                                            "OneTapSignByGoogle");
                                } else {
                                    rpcResponse = new SnsLoginRpc().loginWithSns(snsSignInAccount.token, snsSignInAccount.snsType, finalAgreementIdsCopy);
                                }
                            } catch (Exception e) {
                            }
                            convertLoginReturnData(rpcResponse);
                            return rpcResponse;
                        }

                        // Normalises the response, marks responseCode 200 as SUCCESS, and copies
                        // SNS fields into the generic ones: aliId becomes accountId and userId,
                        // sid becomes token, nickName becomes nick and displayNick. The assembled
                        // AliUserResponseData is stored as JSON in returnValue.data. A null
                        // response is left unchanged.
                        private void convertLoginReturnData(RpcResponse<LoginReturnData> rpcResponse) {
                            if (rpcResponse != null) {
                                LoginErrorPolicy.normalize(rpcResponse);
                                if (rpcResponse.responseCode == 200) {//200=>Success
                                    rpcResponse.actionType = "SUCCESS";
                                }
                            } else {
                                return;
                            }
                            // codeGroup becomes other for every non-null response, including
                            // successful ones.
                            rpcResponse.codeGroup = "other";

                            // A missing returnValue is replaced by an empty one, so the copies
                            // below and the success path can read it; its copied fields are then
                            // null.
                            if (rpcResponse.returnValue == null) {
                                rpcResponse.returnValue = new LoginReturnData();
                            }
                            LoginReturnData returnValue = rpcResponse.returnValue;
                            // The attempt id is added to extMap, which is created first if absent;
                            // with no attempt, extMap is left as the server sent it.
                            if (attemptId != null) {
                                if (returnValue.extMap == null) {
                                    returnValue.extMap = new HashMap<>();
                                }
                                returnValue.extMap.put("accio_attempt_id", attemptId);
                            }
                            returnValue.site = 29;
                            returnValue.accountId = returnValue.aliId;
                            returnValue.token = returnValue.sid;
                            returnValue.displayNick = returnValue.nickName;
                            AliUserResponseData aliUserResponseData = new AliUserResponseData();
                            aliUserResponseData.loginTime = returnValue.loginTime;
                            aliUserResponseData.autoLoginToken = returnValue.autoLoginToken;
                            aliUserResponseData.cookies = returnValue.cookies;
                            aliUserResponseData.expires = returnValue.expires;
                            aliUserResponseData.nick = returnValue.nickName;
                            aliUserResponseData.sid = returnValue.sid;
                            aliUserResponseData.uidDigest = returnValue.uidDigest;
                            aliUserResponseData.userId = returnValue.aliId;
                            // EmailResolver receives both the encrypted and the plain email
                            // fields.
                            aliUserResponseData.email = EmailResolver.resolve(returnValue.emailEncrypt, returnValue.email);
                            returnValue.data = JSON.toJSONString(aliUserResponseData);
                            rpcResponse.returnValue = returnValue;
                        }

                        @Override
                        public void onPostExecute(RpcResponse<LoginReturnData> rpcResponse) {
                            // Loading is dismissed with the same fragment-then-activity preference
                            // used to show it, based on the hosts set now.
                            if (mFragment != null) {
                                ServiceFactory.getService(SNSService.class).dismissLoading(mFragment);
                            } else if (mActivity != null) {
                                ServiceFactory.getService(SNSService.class).dismissLoading(mActivity);
                            }
                            try {
                                // Maps snsType to a UT page name. facebook, twitter, linkedin and
                                // line match as case-insensitive substrings in that order, and the
                                // rest must match exactly. For example "LINE" maps to the Line
                                // key, while "google" in lower case matches nothing and keeps the
                                // _No key.
                                String snsKeyType = "Accio_Page_Extent_No";
                                if (snsSignInAccount.snsType != null
                                        && snsSignInAccount.snsType.toLowerCase().contains("facebook")) {
                                    snsKeyType = "Accio_Page_Extent_Facebook";
                                } else if (snsSignInAccount.snsType != null
                                        && snsSignInAccount.snsType.toLowerCase().contains("twitter")) {
                                    snsKeyType = "Accio_Page_Extent_Twitter";
                                } else if (snsSignInAccount.snsType != null
                                        && snsSignInAccount.snsType.toLowerCase().contains("linkedin")) {
                                    snsKeyType = "Accio_Page_Extent_LinkedIn";
                                } else if (snsSignInAccount.snsType != null
                                        && snsSignInAccount.snsType.toLowerCase().contains("line")) {
                                    snsKeyType = "Accio_Page_Extent_Line";
                                } else if (snsSignInAccount.snsType != null
                                        && "Google".equals(snsSignInAccount.snsType)) {
                                    snsKeyType = "Accio_Page_Extent_Google";
                                } else if (snsSignInAccount.snsType != null
                                        && "GoogleOneTapSign".equals(snsSignInAccount.snsType)) {
                                    snsKeyType = "Accio_Page_Extent_GoogleOneTapSign";
                                } else if (snsSignInAccount.snsType != null
                                        && "alibaba".equals(snsSignInAccount.snsType)) {
                                    snsKeyType = "Accio_Page_Extent_Alibaba";
                                } else if (snsSignInAccount.snsType != null
                                        && "microsoft".equals(snsSignInAccount.snsType)) {
                                    snsKeyType = "Accio_Page_Extent_Microsoft";
                                }

                                if (rpcResponse != null) {
                                    String result = rpcResponse.message;
                                    // An empty server message is replaced by the localized
                                    // network-error text before any failure path uses it.
                                    if (TextUtils.isEmpty(result)) {
                                        result = ResourceUtil.getStringById("aliuser_network_error");
                                    }

                                    // 200 marks success, as convertLoginReturnData also assumes
                                    // when it sets actionType.
                                    if (rpcResponse.responseCode == 200) {
                                        try {
                                            // The attempt is looked up by id inside a guarded
                                            // block, so a diagnostics error cannot stop the
                                            // success path.
                                            LoginDiagnosticReporter.Attempt attempt = LoginDiagnosticReporter.getActiveAttempt(attemptId);
                                            if (attempt != null) {
                                                LoginDiagnosticReporter.progress(attempt, "login_rpc", "success", String.valueOf(rpcResponse.code), null, null);
                                            }
                                        } catch (Throwable ignore) {
                                        }
                                        // The success screen opens on the fragment, otherwise on
                                        // the activity; with neither host set, only the reports
                                        // below run.
                                        if (mFragment != null) {
                                            ServiceFactory.getService(SNSService.class).onLoginSuccess(mFragment, snsSignInAccount, rpcResponse);
                                        } else if (mActivity != null) {
                                            ServiceFactory.getService(SNSService.class).onLoginSuccess(mActivity, snsSignInAccount, rpcResponse);
                                        }
                                        
                                        try {
                                            // All reports share one try, so an exception in any of
                                            // them skips the rest but cannot undo onLoginSuccess
                                            // above.
                                            UTAnalytics.getInstance().updateUserAccount(rpcResponse.returnValue.nickName, rpcResponse.returnValue.aliId + "");
                                            Properties properties = new Properties();
                                            properties.setProperty("result", "T");
                                            Locale locale = DataProviderFactory.getDataProvider().getCurrentLanguage();
                                            if (locale != null) {
                                                properties.setProperty("app_language", locale.toString());
                                            }
                                            UserTrackAdapter.sendUT(snsKeyType, "SNS_LoginResult", properties);

                                            properties = new Properties();
                                            properties.setProperty("is_success", "T");
                                            properties.setProperty("type", "ContinueLoginSuccess");
                                            if (locale != null) {
                                                properties.setProperty("app_language", locale.toString());
                                            }
                                            UserTrackAdapter.sendUT("Page_Extend", "LoginResult", null, "type=SNS", properties);
                                            AppMonitorAdapter.commitSuccess("Page_Member_Login", "Login_SNS");
                                            
                                            properties = new Properties();
                                            properties.setProperty("monitor", "T");
                                            // Same duration rule as singleFail; the start time is
                                            // zeroed after the success is reported.
                                            properties.setProperty("duration", "" + (System.currentTimeMillis() - LoginContext.sSingleLoginStartTime));
                                            LoginContext.sSingleLoginStartTime = 0;
                                            UserTrackAdapter.sendUT("Page_Account_Extend", "single_login_success", "", SNSPlatform.getUtType(snsSignInAccount.snsType), properties);
                                        } catch (Throwable throwable) {
                                        }
                                        return;
                                    }
                                    try {
                                        // The RPC code is recorded as a business failure for the
                                        // attempt, with errors from the reporter ignored.
                                        LoginDiagnosticReporter.Attempt attempt = LoginDiagnosticReporter.getActiveAttempt(attemptId);
                                        if (attempt != null) {
                                            LoginDiagnosticReporter.failure(attempt, "login_rpc", String.valueOf(rpcResponse.code), "business", "business");
                                        }
                                    } catch (Throwable ignore) {
                                    }
                                    // An answer naming the SNS account's next step (register,
                                    // bind, rebind ...) goes to handleSNSFailCase, which opens it.
                                    if (rpcResponse.returnValue != null && rpcResponse.returnValue.extMap != null
                                            && rpcResponse.returnValue.extMap.get("snsResultCode") != null
                                            && rpcResponse.returnValue.extMap.get("snsUserInfo") != null) {
                                        // The follow-up handler does its own reporting and
                                        // broadcasting, so this path returns before the generic
                                        // failure steps.
                                        handleSNSFailCase(rpcResponse, snsSignInAccount, snsKeyType);
                                        return;
                                    }
                                    // Generic failure: UT and AppMonitor record the server code
                                    // with the label Other.
                                    SNSAuth.snsTokenUT(rpcResponse, snsKeyType, "Other");
                                    AppMonitorAdapter.commitFail("Page_Member_Login", "Login_SNS",
                                            String.valueOf(rpcResponse.code), "Other");
                                    
                                    // akunkuncitext is the Accountlock_popup_1 string resource. It
                                    // goes to the dispatcher together with the response, the
                                    // handler list and the message text; any text the dispatcher
                                    // passes back to the lambda is toasted on the fragment,
                                    // otherwise on the activity, otherwise nowhere.
                                    String akunkuncitext = ResourceUtil.getStringById("Accountlock_popup_1");

                                    SnsLoginFailureDispatcher.dispatch(
                                            rpcResponse,
                                            mSNSResultCustomHandlers,
                                            result,
                                            akunkuncitext,
                                            toast -> {
                                        if (mFragment != null) {
                                            ServiceFactory.getService(SNSService.class).toast(mFragment, toast);
                                        } else if (mActivity != null) {
                                            ServiceFactory.getService(SNSService.class).toast(mActivity, toast);

                                        }
                                    });

                                    // The broadcast carries the raw server message, not the
                                    // substituted network-error text.
                                    if (sIsInLoginPage) {
                                        BroadCastHelper.sendBroadcast(LoginAction.NOTIFY_SNS_AUTH_FAIL, false, rpcResponse.code, rpcResponse.message, null);
                                    } else {
                                        BroadCastHelper.sendLoginFailBroadcast(String.valueOf(rpcResponse.code), rpcResponse.message);
                                    }

                                    // The callbacks get the server response itself, followed by a
                                    // single-login failure record.
                                    callbackSignResult(rpcResponse, snsSignInAccount.snsType);
                                    singleFail(snsSignInAccount);
                                    return;
                                }
                                try {
                                    // Reached only when rpcResponse is null, because the RPC threw
                                    // or returned nothing; the attempt is marked invalid_response
                                    // with no code.
                                    LoginDiagnosticReporter.Attempt attempt = LoginDiagnosticReporter.getActiveAttempt(attemptId);
                                    if (attempt != null) {
                                        LoginDiagnosticReporter.failure(attempt, "login_rpc", null, "invalid_response", "invalid_response");
                                    }
                                } catch (Throwable ignore) {
                                }

                                // With a null response, the UT argument becomes -1.
                                SNSAuth.snsTokenUT(rpcResponse, snsKeyType, "Other");

                                if (sIsInLoginPage) {
                                    // Code 704 with the empty-response text marks a missing
                                    // response, as opposed to 703 for an exception below.
                                    BroadCastHelper.sendBroadcast(LoginAction.NOTIFY_SNS_AUTH_FAIL, false, 704, "sns auth code login with empty response", null);
                                } else {
                                    BroadCastHelper.sendLoginFailBroadcast(String.valueOf(704), "sns auth code login with empty response");
                                }

                                if (mFragment != null) {
                                    ServiceFactory.getService(SNSService.class).toast(mFragment, ResourceUtil.getStringById("aliuser_network_error"));
                                } else if (mActivity != null) {
                                    ServiceFactory.getService(SNSService.class).toast(mActivity, ResourceUtil.getStringById("aliuser_network_error"));
                                }
                                // Returning here keeps this path from also running the 703
                                // fallback below.
                                return;
                            } catch (Throwable e) {
                            }
                            // Reached only when the try block above throws. It toasts the network
                            // error, broadcasts 703 with the text exception, and passes
                            // rpcResponse, which may be null, to the callbacks.
                            if (mFragment != null) {
                                ServiceFactory.getService(SNSService.class).toast(mFragment, ResourceUtil.getStringById("aliuser_network_error"));
                            } else if (mActivity != null) {
                                ServiceFactory.getService(SNSService.class).toast(mActivity, ResourceUtil.getStringById("aliuser_network_error"));
                            }
                            if (sIsInLoginPage) {
                                BroadCastHelper.sendBroadcast(LoginAction.NOTIFY_SNS_AUTH_FAIL, false, 703, "exception", null);
                            } else {
                                BroadCastHelper.sendLoginFailBroadcast(String.valueOf(703), "exception");
                            }
                            callbackSignResult(rpcResponse, snsSignInAccount.snsType);
                            singleFail(snsSignInAccount);
                        }
                    };

            // The task is started through CoordinatorWrapper rather than by calling execute on the
            // AsyncTask directly.
            new CoordinatorWrapper<>().execute(asyncTask);
        }
    }

    /**
     * SNS login initialization(SNSPlatform.enumPlatform, SNS appid, SNS appSecret)
     * @param platformEnum Login platform
     * @param appID SNS appid
     * @param appSecret SNS appSecret
     */
    public static void init(SNSPlatform platformEnum, String appID, String appSecret) {
        // Passes an empty string as the callback.
        init(platformEnum, appID, appSecret, "");
    }

    /**
     * SNS login initialization(SNSPlatform.enumPlatform, SNS appid, SNS appSecret, SNS Callback)
     * @param platformEnum Login platform
     * @param appID SNS appid
     * @param appSecret SNS appSecret
     * @param callback SNS callback
     */
    public static void init(SNSPlatform platformEnum, String appID, String appSecret, String callback) {
        // Each call sets up only its own platform's helper, so calling init for Google and then
        // for Microsoft keeps both; the app id and secret are overwritten by every call.
        mAppID = appID;
        mAppSecret = appSecret;
        // The listener is created only once, so helpers set up by separate init calls share it;
        // after clean a new listener is created, and the helpers are rebuilt too.
        if (mListener == null) {
            mListener = new SNSListenerImpl();
        }
        if (isGoogle(platformEnum)) {
            mGoogleSignInHelper = GoogleAppChecker.getInstance(appID);
            mGoogleSignInHelper.setSNSSignInListener(mListener);
        } else if (isGoogleOneTap(platformEnum)) {
            mGoogleOneTapSignInHelper = GoogleOneTapSignHelper.getInstance(appID);
            mGoogleOneTapSignInHelper.setSNSSignInListener(mListener);
        } else if (platformEnum == SNSPlatform.PLATFORM_ALIBABA) {
            mAlibabaSignInHelper = AlibabaSignInHelper.getInstance();
            mAlibabaSignInHelper.setSNSSignInListener(mListener);
        } else if (isMicroSoft(platformEnum)) {
            // The Microsoft helper is built from the application context; appID is not passed to
            // it.
            mMicroSoftSignInHelper = MicroSoftSignInHelper.create(DataProviderFactory.getApplicationContext());
            mMicroSoftSignInHelper.setSNSSignInListener(mListener);
        }

        // Runs on every init, but the guard flag makes repeated calls a no-op once registration
        // has succeeded.
        registerSNSCleanReceiver();
    }

    /**
     * SNS public login entry(SNSPlatform.enumPlatform, SNS Fragment, is login page or not)
     * @param platformEnum Login platform
     * @param fragment Carrier Fragment of SNS login result
     * @param isInLoginPage is login page or not
     */
    public static void signIn(SNSPlatform platformEnum, Fragment fragment, boolean isInLoginPage, List<String> agreementIds) {
        // The only entry point that stores agreement ids and starts a diagnostic attempt, and it
        // overwrites both even if an earlier flow is still pending.
        if (fragment == null) {
            return;
        }

        mAgreementIds = agreementIds;
        isBind = false;

        sIsInLoginPage = isInLoginPage;

        // Platform label for diagnostics; any platform not listed below reports unknown.
        String platformName = "unknown";
        if (isGoogle(platformEnum)) {
            platformName = "google";
        } else if (isGoogleOneTap(platformEnum)) {
            platformName = "google_one_tap";
        } else if (platformEnum == SNSPlatform.PLATFORM_ALIBABA) {
            platformName = "alibaba";
        } else if (isMicroSoft(platformEnum)) {
            platformName = "microsoft";
        }

        // For example, Google on the login page gives login_page; One Tap, or any fragment whose
        // class simple name contains OneTap, gives one_tap regardless of the page flag.
        String entry = sIsInLoginPage ? "login_page" : "unknown";
        if (isGoogleOneTap(platformEnum) || fragment.getClass().getSimpleName().contains("OneTap")) {
            entry = "one_tap";
        }

        // Started before the helper check, so with no helper the attempt stays open until a later
        // cancel, error or success consumes it.
        sCurrentSnsAttempt = LoginDiagnosticReporter.start("sns_login", platformName, "federated", "attempt_start", entry);

        mFragment = fragment;
        // Follows the fragment and is null if the fragment is not attached to an activity.
        mActivity = mFragment.getActivity();

        if (isGoogle(platformEnum)) {
            if (mGoogleSignInHelper == null) {
                return;
            }
            mGoogleSignInHelper.signIn(fragment);
        } else if (isGoogleOneTap(platformEnum)) {
            if (mGoogleOneTapSignInHelper == null) {
                return;
            }
            mGoogleOneTapSignInHelper.signIn(fragment);
        } else if (platformEnum == SNSPlatform.PLATFORM_ALIBABA) {
            if (mAlibabaSignInHelper == null) {
                return;
            }
            mAlibabaSignInHelper.signIn(fragment);
        } else if (isMicroSoft(platformEnum)) {
            if (mMicroSoftSignInHelper == null) {
                return;
            }
            mMicroSoftSignInHelper.signIn(fragment);
        }
    }

    /**
     * SNS public login entry(SNSPlatform.enumPlatform, Host Activity)
     * @param platformEnum Login platform
     * @param activity Host Activity
     */
    public static void signIn(SNSPlatform platformEnum, Activity activity) {
        // Defaults isInLoginPage to true, unlike the fragment overload, which defaults to false.
        signIn(platformEnum, activity, true);
    }

    /**
     * SNS login entry(SNSPlatform.enumPlatform, Host Activity, is in login page or not)
     * @param platformEnum Login platform
     * @param activity Host Activity
     * @param isInLoginPage Is SNS login in Login page or not
     */
    public static void signIn(SNSPlatform platformEnum, Activity activity, boolean isInLoginPage) {

        // Handles only Google and One Tap. It leaves mFragment as it was, so an earlier fragment
        // still receives UI calls, and it neither stores agreement ids nor starts a diagnostic
        // attempt.
        if (activity == null) {
            return;
        }

        mActivity = activity;
        sIsInLoginPage = isInLoginPage;

        isBind = false;

        if (isGoogle(platformEnum)) {
            if (mGoogleSignInHelper == null) {
                return;
            }
            mGoogleSignInHelper.signIn(activity);
        } else if (isGoogleOneTap(platformEnum)) {
            if (mGoogleOneTapSignInHelper == null) {
                return;
            }
            mGoogleOneTapSignInHelper.signIn(activity);
        }
    }

    /**
     * Exit(SNSPlatform.enumPlatform, SNS Fragment)
     * @param platformEnum Login platform
     * @param fragment SNS Fragment
     */
    public static void signOut(SNSPlatform platformEnum, Fragment fragment) {
        // Alibaba has no sign-out branch here; platforms whose helper is missing are ignored.
        if (isGoogle(platformEnum)) {
            if (mGoogleSignInHelper == null) {
                return;
            }
            mGoogleSignInHelper.signOut(fragment);
        } else if (isGoogleOneTap(platformEnum)) {
            if (mGoogleOneTapSignInHelper == null) {
                return;
            }
            mGoogleOneTapSignInHelper.signOut(fragment);
        } else if (isMicroSoft(platformEnum)) {
            if (mMicroSoftSignInHelper == null) {
                return;
            }
            mMicroSoftSignInHelper.signOut(fragment);
        }
    }
}
