/*
 * Wraps Android Credential Manager to fetch a Google ID token or a saved password, to save a
 * password, and to clear credential state, and reports each get outcome to a listener on the main
 * thread. A caller fills a CredentialConfig (a weakly held context, server client id, nonce,
 * credential types and listener) and calls build, then calls signInOneTap or signOut. Either call
 * runs startCredentialRequest, then requestCredential and buildGetRequest, then
 * getCredentialAsync. The callbacks of that call run on a shared executor and lead to handleSignIn
 * or handleGetFailure, and from there to the notify methods. Each outcome is also sent to user
 * tracking through traceGoogleLoginSupport, and the cancellationSignal field is shared between a
 * get request and its callbacks.
 */
package com.taobao.android.sns4android.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePasswordRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPasswordOption;
import androidx.credentials.PasswordCredential;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;

import com.ali.user.mobile.app.LoginContext;
import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.log.TLogAdapter;
import com.ali.user.mobile.log.UserTrackAdapter;
import com.ali.user.mobile.model.SNSSignInAccount;
import com.google.android.gms.common.GoogleApiAvailability;
import com.taobao.android.sns4android.SNSPlatform;
import com.taobao.android.sns4android.util.Constants.ErrorCodes;
import com.taobao.android.sns4android.util.Constants.ResultKeys;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import unnamed.PlayServicesChecker;

public class CredentialManagerHelper {

    private static final String TAG = "CredentialManagerHelper";

    /**
     * handleSignIn uses this type to recognise a CustomCredential that carries a Google ID token,
     * and buildGetRequest matches config entries against it to pick a Google option.
     */
    private static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";

    /**
     * buildGetRequest turns a config entry of this type into a GetPasswordOption, and password
     * results carry it as their credentialType.
     */
    private static final String TYPE_PASSWORD_CREDENTIAL = "android.credentials.TYPE_PASSWORD_CREDENTIAL";

    private final CredentialConfig config;

    /**
     * One single-thread executor is shared by every helper instance, so callbacks from get, create
     * and clear calls run one at a time off the main thread. This is why the notify methods post
     * to the main looper.
     */
    private final static Executor executor = Executors.newSingleThreadExecutor();

    public static Boolean supportState = null;

    /**
     * Created lazily by getOrCreateCredentialManager and cleared by reset, so the next request
     * builds a new one.
     */
    private CredentialManager credentialManager;

    // Cancellation signal for cancelling Credential Manager operations
    private CancellationSignal cancellationSignal;

    /**
     * Instances come only from CredentialConfig.build, so config is the builder object itself, and
     * later setContext or addCredentialType calls on it affect this helper.
     */
    private CredentialManagerHelper(CredentialConfig config) {
        this.config = config;
    }

    /**
     * Cancels the signal of the latest get request. The field is cleared only when the signal was
     * still live; a signal that is already cancelled stays in the field until requestCredential
     * replaces it.
     */
    public void cancelPendingRequest() {
        if (cancellationSignal != null) {
            if (!cancellationSignal.isCanceled()) {
                cancellationSignal.cancel();
                cancellationSignal = null;
            }
        }
    }

    /**
     * Callbacks use this after handling a result, and the setup catch uses it on failure. Any
     * error from cancel is logged rather than rethrown, so a callback cannot fail after it has
     * delivered its result.
     */
    private void cancelCredentialSignal(CancellationSignal signal) {
        try {
            if (signal != null) {
                if (!signal.isCanceled()) {
                    signal.cancel();
                }
            }
        } catch (Throwable e) {
            TLogAdapter.e(TAG, "cancelCredentialSignal error: " + e.getMessage());
        }
    }

    /**
     * Returns the cached manager, or creates one from the application context so the manager does
     * not hold an Activity. It returns null when config or context is missing or creation throws.
     * requestCredential treats null as an error, while createPassword and clearCredentialState
     * just return.
     */
    private CredentialManager getOrCreateCredentialManager() {
        if (config != null && credentialManager == null && config.getContext() != null) {
            try {
                credentialManager = CredentialManager.create(config.getContext().getApplicationContext());
            }
            catch (Throwable e) {
                TLogAdapter.e(TAG, "CredentialManager create error");
            }
        }
        return credentialManager;
    }


    /**
     * After reset, getContext returns null, so startCredentialRequest does nothing and gives no
     * callback until setContext is called again.
     */
    public void reset() {
        cancelPendingRequest();
        credentialManager = null;
        if (config != null) {
            config.assignListener(null);
            config.assignContext(null);
        }
    }

    /**
     * Replaces the type list with only the Google ID token type and requests with skipPassword
     * false, so buildGetRequest adds a GetSignInWithGoogleOption. A null context keeps the one
     * already stored.
     */
    public void signOut(Context context) {
        if (config != null) {
            if (context != null) {
                config.setContext(context);
            }
            config.getCredentialTypes().clear();
            config.addCredentialType(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL);
        }
        startCredentialRequest(false);
    }

    /**
     * Unlike signOut, this sets the context and resets the type list only when config holds no
     * live context. If a context is still held, the existing types, such as a password entry, are
     * kept. skipPassword true makes buildGetRequest use GetGoogleIdOption.
     */
    public void signInOneTap(Context context) {
        if (config.getContext() == null) {
            if (context != null) {
                config.setContext(context);
            }
            config.getCredentialTypes().clear();
            config.addCredentialType(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL);
        }
        startCredentialRequest(true);
    }

    /**
     * Without a live context nothing happens and no callback fires. With a listener and an empty
     * serverClientId, it reports -1 at once. Without a listener it carries on, and buildGetRequest
     * then adds no Google option.
     */
    private void startCredentialRequest(boolean skipPassword) {
        if (config != null && config.getContext() != null) {
            if (config.listener != null && TextUtils.isEmpty(config.serverClientId)) {
                notifyError(config.snsType, -1, "serverClientId is empty");
                return;
            }

            requestCredential(skipPassword);
        }
    }

    private void requestCredential(boolean skipPassword) {
        if (config != null && config.getContext() != null) {
            // Check if Play Services are available
            if (!PlayServicesChecker.getInstance().isPlayServicesAvailable(config.getContext())) {
                // This is traced before any signal is created, so a Play Services failure leaves
                // cancellationSignal unchanged.
                traceGoogleLoginSupport(ErrorCodes.ERROR_CODE_1001, false);
                notifyError(config.snsType, ErrorCodes.ERROR_CODE_1001, "Google service not available");
                return;
            }

            // Each request overwrites the field with a new signal. An earlier request is not
            // cancelled here; that takes cancelPendingRequest.
            cancellationSignal = new CancellationSignal();

            try {
                CredentialManager manager = getOrCreateCredentialManager();
                if (manager == null) {
                    // The checker is marked disabled, and the error is reported before it is
                    // traced, because no manager means Credential Manager cannot be used on this
                    // device.
                    PlayServicesChecker.getInstance().setEnabled(false);
                    notifyError(config.snsType, -1, "CredentialManager is null");
                    traceGoogleLoginSupport(ErrorCodes.ERROR_CODE_1001, false);
                    return;
                }

                GetCredentialRequest request = buildGetRequest(skipPassword);

                Context context = config.getContext();
                // If the Activity is finishing or destroyed, the method returns with no callback
                // and no trace, and the new signal stays in the field.
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        TLogAdapter.e(TAG, "Activity is not available, skip showing one tap sign in");
                        return;
                    }
                }

                // The caller's context is passed here, not the application context the manager was
                // made with, because the get call launches its UI from it. Both callbacks run on
                // the executor.
                manager.getCredentialAsync(
                        config.getContext(),
                        request,
                        cancellationSignal,
                        executor,

                        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                            @Override
                            public void onResult(GetCredentialResponse response) {
                                // Support is traced before handling, so a success is recorded even
                                // if handleSignIn throws.
                                traceGoogleLoginSupport(-1, true);
                                try {
                                    handleSignIn(response);
                                    // Reached only when handleSignIn returns normally; an
                                    // exception skips the cancel and is only logged.
                                    cancelCredentialSignal(cancellationSignal);
                                } catch (Throwable e) {
                                    TLogAdapter.e(TAG, "handleSignIn: " + e.getMessage());
                                }
                            }

                            @Override
                            public void onError(@NonNull GetCredentialException e) {
                                try {
                                    // snapping true makes handleGetFailure deliver cancel and
                                    // error callbacks to the listener, not just trace them.
                                    handleGetFailure(e, true);
                                    cancelCredentialSignal(cancellationSignal);
                                } catch (Throwable e1) {
                                    TLogAdapter.e(TAG, "handleFailure: " + e1.getMessage());
                                }
                            }
                        }
                );
            } catch (Throwable e) {
                // Catches any exception thrown while building or launching the request: the
                // checker is disabled, this request's signal is cancelled, -1 is reported and 1001
                // is traced as unsupported.
                PlayServicesChecker.getInstance().setEnabled(false);
                cancelCredentialSignal(cancellationSignal);
                notifyError(config.snsType, -1, "Credential Manager error");
                traceGoogleLoginSupport(ErrorCodes.ERROR_CODE_1001, false);
            }
        }
    }


    /**
     * Converts the returned credential into an SNSSignInAccount. A Google ID token custom
     * credential supplies id, token and names, and a PasswordCredential supplies id and password.
     * Any other type is only logged, so the listener gets no callback at all.
     */
    private void handleSignIn(GetCredentialResponse result) {
        Credential credential = result.getCredential();
        if (credential instanceof CustomCredential
                && TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
            CustomCredential customCredential = (CustomCredential) credential;
            // Create Google ID Token
            Bundle googleCredentialBundle = customCredential.getData();
            // If parsing the bundle throws, the exception reaches onResult, which logs it, so no
            // callback is sent.
            GoogleIdTokenCredential googleCredential =
                    GoogleIdTokenCredential.createFrom(googleCredentialBundle);
            // With no listener, the token is parsed but nothing is tracked or delivered.
            if (config.getListener() != null) {
                SNSSignInAccount snsSignInResult = new SNSSignInAccount();
                snsSignInResult.snsType = config.snsType;
                snsSignInResult.userId = googleCredential.getId();
                snsSignInResult.token = googleCredential.getIdToken();
                // The credential id fills both userId and email.
                snsSignInResult.email = googleCredential.getId();
                String firstName = googleCredential.getGivenName();
                snsSignInResult.firstName = firstName;
                String lastName = googleCredential.getFamilyName();
                snsSignInResult.lastName = lastName;
                snsSignInResult.credentialType = TYPE_GOOGLE_ID_TOKEN_CREDENTIAL;

                TLogAdapter.i(TAG, "succeed, snsSignInResult: " +snsSignInResult);

                Properties properties = new Properties();
                properties.setProperty("monitor", "T");
                // Duration is now minus the stored start time. For example, a start of 1000 and a
                // now of 3500 give "2500". The start is then reset to 0 for the next attempt.
                properties.setProperty("duration", System.currentTimeMillis() - LoginContext.sSSOAuthCodeStartTime + "");
                LoginContext.sSSOAuthCodeStartTime = 0;
                UserTrackAdapter.sendUT("Page_Account_Extend", "snsAuthCode_success", "", SNSPlatform.PLATFORM_GOOGLE.getUtLoginType(), properties);

                notifySuccess(snsSignInResult);
            }
        } else if (credential instanceof PasswordCredential) {
            PasswordCredential passwordCredential = (PasswordCredential)credential;
            String userName = passwordCredential.getId();
            String userPassword = passwordCredential.getPassword();

            // Runs before the listener check, so it happens even when no one is listening.
            PlayServicesChecker.getInstance().registerHash(userName, userPassword);

            if (config.getListener() != null) {
                SNSSignInAccount snsSignInResult = new SNSSignInAccount();
                snsSignInResult.snsType = config.snsType;
                snsSignInResult.userId = userName;
                snsSignInResult.userPwd = userPassword;
                snsSignInResult.credentialType = TYPE_PASSWORD_CREDENTIAL;
                notifySuccess(snsSignInResult);
            }

        } else {
            // Catch any unrecognized credential type here.
            TLogAdapter.e(TAG, "Unexpected type of credential");
        }
    }


    /**
     * Maps the exception class to a code. A cancellation gives only a cancel callback (when
     * snapping and a listener exist) and is traced as supported, with no error. A provider
     * configuration error gives 1004 and disables the checker. An unknown error gives 1005. An
     * unsupported error gives 1001 and disables the checker. A missing credential gives 1006. Any
     * other class keeps the default 1005. For example, a NoCredentialException goes to
     * handleFailure with 1006.
     */
    private void handleGetFailure(GetCredentialException e, boolean snapping) {
        int errorCode = ErrorCodes.ERROR_CODE_1005;
        if (e instanceof GetCredentialCancellationException) {
            if (config.getListener() != null) {
                if (snapping) {
                    notifyCancel(config.snsType);
                }
            }

            traceGoogleLoginSupport(-1, true);
            return;
        }

        if (e instanceof GetCredentialProviderConfigurationException) {
            errorCode = ErrorCodes.ERROR_CODE_1004;
            PlayServicesChecker.getInstance().setEnabled(false);
        } else if (e instanceof GetCredentialUnknownException) {
            errorCode = ErrorCodes.ERROR_CODE_1005;
        } else if (e instanceof GetCredentialUnsupportedException) {
            errorCode = ErrorCodes.ERROR_CODE_1001;
            PlayServicesChecker.getInstance().setEnabled(false);
        } else if (e instanceof NoCredentialException) {
            errorCode = ErrorCodes.ERROR_CODE_1006;
        }

        // A null exception would produce an empty message.
        handleFailure(errorCode,  (e != null)? e.getMessage(): "", snapping);
    }

    /**
     * The error callback is sent only when snapping is true. The trace result is the checker's
     * current enabled state, so 1004 and 1001 trace false after setEnabled(false), while 1005 and
     * 1006 trace whatever state came before.
     */
    private void handleFailure(int errorCode, String errorMessage, boolean snapping) {
        if (snapping) {
            notifyError(config.snsType, errorCode, errorMessage);
        }

        traceGoogleLoginSupport(errorCode, PlayServicesChecker.getInstance().isEnabled());
    }

    /**
     * Skips the callback when the context is a finishing or destroyed Activity. A collected
     * context is not an Activity, so the callback still fires. On the main thread it calls the
     * listener directly; otherwise it captures the listener now and posts to the main looper, so a
     * reset before the post runs still reaches it.
     */
    private void notifyCancel(String snsType) {
        if (config != null && config.getListener() != null) {
            Context context = config.getContext();
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    TLogAdapter.d(TAG, "Activity destroyed, skip cancel callback");
                    return;
                }
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                config.getListener().onGetCancel(snsType);
            } else {
                OnGetCredentialListener listener = config.getListener();
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null) {
                        listener.onGetCancel(snsType);
                    }
                });
            }
        }
    }

    /**
     * Follows the same rules as notifyCancel. Calls from executor callbacks take the posting path.
     */
    private void notifyError(String snsType, int errorCode, String errorMessage) {
        if (config != null && config.getListener() != null) {
            Context context = config.getContext();
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    TLogAdapter.d(TAG, "Activity destroyed, skip error callback");
                    return;
                }
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                config.getListener().onGetError(snsType, errorCode, errorMessage);
            } else {
                OnGetCredentialListener listener = config.getListener();
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null) {
                        listener.onGetError(snsType, errorCode, errorMessage);
                    }
                });
            }
        }
    }

    /**
     * Follows the same rules as notifyCancel. The account object is handed to the listener as is.
     */
    private void notifySuccess(SNSSignInAccount snsSignInAccount) {
        if (config != null && config.getListener() != null) {
            Context context = config.getContext();
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    TLogAdapter.d(TAG, "Activity destroyed, skip success callback");
                    return;
                }
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                config.getListener().onGetSucceed(snsSignInAccount);
            } else {
                OnGetCredentialListener listener = config.getListener();
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null) {
                        listener.onGetSucceed(snsSignInAccount);
                    }
                });
            }
        }
    }

    /**
     * Used when skipPassword is true. It returns null without a server client id, so the request
     * gets no Google option. setFilterByAuthorizedAccounts(false) offers every Google account on
     * the device, not only ones that already approved this app.
     */
    private GetGoogleIdOption buildIdTokenOption() {
        if (TextUtils.isEmpty(config.serverClientId)) {
            return null;
        }
        GetGoogleIdOption.Builder builder = new GetGoogleIdOption.Builder();
        if (!TextUtils.isEmpty(config.nonce)) {
            builder.setNonce(config.nonce);
        }

        return builder
                .setServerClientId(config.serverClientId)
                .setFilterByAuthorizedAccounts(false)
                .build();
    }

    /**
     * Used when skipPassword is false, and also returns null without a server client id.
     */
    private GetSignInWithGoogleOption buildGoogleIdOption() {
        if (TextUtils.isEmpty(config.serverClientId)) {
            return null;
        }
        GetSignInWithGoogleOption.Builder builder = new GetSignInWithGoogleOption.Builder(config.serverClientId);
        if (!TextUtils.isEmpty(config.nonce)) {
            builder.setNonce(config.nonce);
        }

        return builder.build();
    }

    /**
     * Adds one option for each recognised entry in the type list and skips unknown types.
     * skipPassword only picks between the two kinds of Google option; a password entry adds a
     * GetPasswordOption either way. For example, types [Google, password] with skipPassword true
     * give GetGoogleIdOption plus GetPasswordOption. If no option is added, the library rejects
     * the request, and requestCredential's catch reports it.
     */
    private GetCredentialRequest buildGetRequest(boolean skipPassword) {
        GetCredentialRequest.Builder builder = new GetCredentialRequest.Builder();
        if (config != null && !config.getCredentialTypes().isEmpty()) {
            for (String type: config.getCredentialTypes()) {
                if (TextUtils.equals(type, TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) && !skipPassword) {
                    GetSignInWithGoogleOption option = buildGoogleIdOption();
                    if (option != null) {
                        builder.addCredentialOption(option);
                    }
                } else if (TextUtils.equals(type, TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) && skipPassword) {
                    GetGoogleIdOption option = buildIdTokenOption();
                    if (option != null) {
                        builder.addCredentialOption(option);
                    }
                } else if (TextUtils.equals(type, TYPE_PASSWORD_CREDENTIAL)) {
                    // For password
                    builder.addCredentialOption(new GetPasswordOption());
                }
            }
        }

        return builder.build();
    }

    /**
     * Saves a name and password pair through Credential Manager. It returns silently when config,
     * context or manager is missing, and the outcome never reaches the listener. On success the
     * same pair is passed to registerHash.
     */
    public void createPassword(String userName, String userPassword) {
        if (config == null || config.getContext() == null) {
            return;
        }

        // Create password save request
        CancellationSignal createSignal = new CancellationSignal();
        try {
            CredentialManager manager = getOrCreateCredentialManager();
            if (manager == null) {
                return;
            }

            CreatePasswordRequest createPasswordRequest = new CreatePasswordRequest(userName, userPassword);
            manager.createCredentialAsync(
                    config.getContext(),
                    createPasswordRequest,
                    null,
                    executor,
                    new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
                        @Override
                        public void onResult(CreateCredentialResponse result) {
                            PlayServicesChecker.getInstance().registerHash(userName, userPassword);
                            createSignal.cancel();
                        }

                        @Override
                        public void onError(@NonNull CreateCredentialException e) {
                            createSignal.cancel();
                        }
                    }
            );
        } catch (Throwable e) {
            createSignal.cancel();
        }
    }

    /**
     * Clears Credential Manager's stored sign-in state. Both callbacks are empty, so the result is
     * not reported. If no manager can be created, it returns without doing anything.
     */
    public void clearCredentialState() {
        CancellationSignal clearSignal = new CancellationSignal();
        try {
            CredentialManager manager = getOrCreateCredentialManager();
            if (manager == null) {
                return;
            }
            manager.clearCredentialStateAsync(
                    new ClearCredentialStateRequest(),
                    clearSignal,
                    executor,
                    new CredentialManagerCallback<Void, ClearCredentialException>() {
                        @Override
                        public void onResult(Void result) {
                        }

                        @Override
                        public void onError(@NonNull ClearCredentialException e) {
                        }
                    }
            );
        } catch (Throwable e) {
            cancelCredentialSignal(clearSignal);
        }
    }

    /**
     * Builds tracking properties: the app language when known, errorCode only when it is above 0
     * (so -1 is left out), the result, and the Play Services APK version when a context is live.
     * For example, (1006, true) sends errorCode "1006" and result "true". Errors are only logged.
     */
    private void traceGoogleLoginSupport(int errorCode, boolean result) {
        try {
            Properties properties = new Properties();

            Locale locale = DataProviderFactory.getDataProvider().getCurrentLanguage();
            if (locale != null && !TextUtils.isEmpty(locale.toString())) {
                properties.setProperty("app_language", locale.toString());
            }
            if (errorCode > 0) {
                properties.setProperty("errorCode", String.valueOf(errorCode));
            }
            properties.setProperty(ResultKeys.RESULT, String.valueOf(result));

            if (config != null && config.getContext() != null) {
                Context appCtx = config.getContext().getApplicationContext();
                // Add Google play services version
                properties.setProperty("googlePlayServicesVersion", String.valueOf(GoogleApiAvailability.getInstance().getApkVersion(appCtx)));
            }
            UserTrackAdapter.sendUT("ICBU_Page_Extent", "new_google_api_support_result", properties);

        } catch (Throwable e) {
            TLogAdapter.e(TAG, "traceNewGoogleLoginSupportResult error:" + e.getMessage());
        }
    }

    /**
     * A mutable builder whose fluent setters return this. The helper keeps this same object as its
     * config. The context is held weakly, so once it is collected, getContext returns null and
     * requests are skipped with no callback.
     */
    public static class CredentialConfig {
        private String snsType;
        /**
         * getCredentialTypes returns this live list, so signOut and signInOneTap clear and refill
         * it in place. Duplicates are kept and add duplicate options.
         */
        private final List<String> credentialTypes = new ArrayList<>();
        private String serverClientId;
        private String nonce;
        private OnGetCredentialListener listener;
        private WeakReference<Context> context;

        public CredentialConfig() {
        }

        public CredentialConfig(String serverClientId) {
            this.serverClientId = serverClientId;
        }

        private OnGetCredentialListener getListener() {
            return listener;
        }

        /**
         * Only reset calls these two private setters, to clear the listener and the context.
         */
        private OnGetCredentialListener assignListener(OnGetCredentialListener listener) {
            return this.listener = listener;
        }

        private WeakReference assignContext(WeakReference<Context> context) {
            return this.context = context;
        }

        /**
         * Returns null when no reference is set or its referent has been collected.
         */
        public Context getContext() {
            return context != null && context.get() != null? this.context.get(): null;
        }

        /**
         * A null context is also wrapped, and getContext then returns null.
         */
        public CredentialConfig setContext(Context context) {
            this.context = new WeakReference<>(context);
            return this;
        }

        public CredentialConfig setSnsType(String snsType) {
            this.snsType = snsType;
            return this;
        }

        public CredentialConfig setNonce(String nonce) {
            this.nonce = nonce;
            return this;
        }

        public CredentialConfig setListener(OnGetCredentialListener listener) {
            this.listener = listener;
            return this;
        }

        public List<String> getCredentialTypes() {
            return credentialTypes;
        }

        public CredentialConfig addCredentialType(String type) {
            this.credentialTypes.add(type);
            return this;
        }

        public String getServerClientId() {
            return serverClientId;
        }


        public CredentialManagerHelper build() {
            return new CredentialManagerHelper(this);
        }
    }

    /**
     * The notify methods always call these on the main thread, posting to it when they run on
     * another thread.
     */
    public interface OnGetCredentialListener {
        void onGetCancel(String snsType);

        void onGetError(String snsType, int errorCode, String errorMessage);

        void onGetSucceed(SNSSignInAccount snsSignInAccount);
    }
}
