/*
 * Installs Play feature modules and language splits on demand and reports how each request went.
 * requestFeature sends each request down one of three paths: a deferred install, an async install
 * queued in waitingRequests or immediateRequests, or a block install that opens
 * DynamicFeatureLoadingActivity. Async installs run one session at a time. scheduleAsyncInstall
 * posts a delayed main-thread run that hands the head of one queue to startAsyncInstall, which
 * starts a session and records it in sessionRequests. The state listener registered in the
 * constructor forwards session updates to request listeners, reports them, and on an outcome it
 * acts on frees the slot and schedules the next request. Activity lifecycle callbacks keep the
 * foreground flag that gates every async run, and getInstance creates the single shared manager.
 */
package android.alibaba.support.dynamicfeature;

import android.alibaba.member.base.MemberInterface;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.android.intl.hybrid.hybridreallog.HybridRealTimeLog;
import com.alibaba.android.intl.hybrid.hybridreallog.HybridRealTimeLogLevel;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.splitinstall.SplitInstallException;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;

import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import unnamed.AlarmReporter;
import unnamed.Logger5;
import unnamed.WebViewDataSetup;
import unnamed.SplitInstallManagerProvider;
import com.google.android.play.core.splitinstall.SplitInstallRequest;

/**
 * Shared install coordinator; its constructor needs SourcingBase to already hold an application
 * context, because it builds the SplitInstallManager and registers its callbacks from that
 * context.
 */
public class DynamicFeatureManager {
    public static final String TAG = "DynamicFeatureManager";

    /**
     * Created lazily by getInstance and kept for the life of the process; the constructor
     * registers listeners that are never removed.
     */
    public static DynamicFeatureManager instance;
    /**
     * Set true on every activity resume and false on a stop when activityCount is zero; both
     * checkAndInstall and startAsyncInstall return early while it is false.
     */
    public static boolean foreground;
    /**
     * Raised on resume and lowered on pause, so it counts resumed activities rather than started
     * ones; onActivityStopped reads it to decide whether the app went to the background.
     */
    public static int activityCount;
    /**
     * Taken when the class is initialised; reportInstallStatusByBusiness reports the time elapsed
     * since then as its "time" measure.
     */
    public static long appStartTime = SystemClock.elapsedRealtime();

    /**
     * Maps the session ID returned by startInstall to the request that started it; the state
     * listener drops updates whose ID is missing here, and resetSession removes the entry.
     */
    public HashMap<Integer, DynamicFeatureRequest> sessionRequests =
            new HashMap<>();
    /**
     * Filled by registerModule; the listener calls init on the entry for the first requested
     * module once an auto-init request is installed.
     */
    public HashMap<String, DynamicFeatureModule> registeredModules = new HashMap<>();
    public SplitInstallStateUpdatedListener stateUpdateListener = null;
    public SplitInstallManager splitInstallManager = null;
    /**
     * True from the moment startAsyncInstall calls startInstall until a reset, a finish or a start
     * failure; together with hasActiveSession it stops a second async session from starting.
     */
    public volatile boolean asyncInstalling = false;
    /**
     * Holds the last session ID accepted by startInstall and is cleared to zero on reset, finish
     * and the installed update.
     */
    public volatile int installState = 0;

    /**
     * Chooses which queue a scheduled run drains: immediateRequests while true, waitingRequests
     * while false.
     */
    public volatile boolean blockInstalling = false;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * LinkedHashMap keyed by requestKey, so iteration follows insertion order and
     * resumeWaitingRequest picks the oldest waiting request; a second request with the same key is
     * refused.
     */
    public HashMap<String, DynamicFeatureRequest> waitingRequests =
            new LinkedHashMap<>();
    /**
     * Concurrent deque with new entries pushed on the front, so the newest immediate request runs
     * first; the same key may appear more than once and all copies leave together.
     */
    public Deque<DynamicFeatureRequest> immediateRequests =
            new ConcurrentLinkedDeque<>();
    /**
     * Counts reports per sub-business name for the life of the process; the count is sent as
     * "isFirstInAppSession".
     */
    public HashMap<String, Integer> appSessionCounts = new HashMap<>();
    /**
     * -1 means not looked up yet; the first call to the matching getter stores the result and
     * later calls return the cached value.
     */
    public int playServicesStatus = -1;
    public int playStoreStatus = -1;

    /**
     * Builds the split install manager, then registers the session listener and the lifecycle
     * callbacks, so updates and foreground changes drive the queues from then on.
     */
    public DynamicFeatureManager() {
        this.splitInstallManager = SplitInstallManagerProvider.getSplitInstallManager(SourcingBase.getInstance().getApplicationContext());
        this.stateUpdateListener = new SplitInstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(@NonNull SplitInstallSessionState state) {
                // Only sessions started through startAsyncInstall are in sessionRequests, so
                // updates for deferred installs or sessions begun elsewhere stop at the null check
                // below.
                final int sessionId = state.sessionId();
                final DynamicFeatureRequest request = sessionRequests.get(sessionId);
                if (request == null) return;

                // The key comes from the session state rather than the request, so the log shows
                // what Play reports for the session, for example "[feature_a]" or "[fr]".
                final String requestKey = request.hasLanguages() ? state.languages().toString() : state.moduleNames().toString();
                // Stays true only for outcomes the manager acts on; those reset the session and
                // advance the queue after listeners have been told.
                boolean isInterestSession = true;

                switch (state.status()) {
                    case 1: // pending
                        logInfo("PENDING:" + requestKey);
                        isInterestSession = false;
                        break;

                    case 2: // downloading

                        final long totalBytesToDownload = state.totalBytesToDownload();
                        final long bytesDownloaded = state.bytesDownloaded();
                        logInfo(requestKey + " totalBytesToDownload:" + totalBytesToDownload + ",bytesDownloaded:" + bytesDownloaded);
                        // Used only for logging; for example 5,000,000 of 20,000,000 bytes logs
                        // 0.25.
                        double progress = (double) bytesDownloaded / totalBytesToDownload;
                        logInfo("DOWNLOADING PROGRESS:" + progress);

                        // The size is kept so that the later reportRequest for this request sends
                        // it as "moduleSize".
                        request.getLoadConfig().moduleSize = totalBytesToDownload;
                        request.getLoadConfig().status = DynamicFeatureRequestStatus.DOWNLOADING_REQUEST;

                        isInterestSession = false;

                        break;

                    case 3: // downloaded
                        logInfo("DOWNLOADED: " + requestKey);
                        isInterestSession = false;
                        break;

                    case 4: // installing
                        logInfo("INSTALLING: " + requestKey);
                        isInterestSession = false;
                        break;

                    // Without ignoreUserConfirmation the session stays open and occupies the async
                    // slot, and the listener gets the state through notifyStateUpdate so it can
                    // call startConfirmationDialog.
                    case 8: // requires user confirmation
                        logDebug("REQUIRES_USER_CONFIRMATION");

                        request.getLoadConfig().status = DynamicFeatureRequestStatus.REQUIRE_USER_CONFIRMATION;
                        request.getLoadConfig().requireConfirm = true;

                        if (request.isIgnoreUserConfirmation()) {

                            logInfo("IGNORE REQUIRES_USER_CONFIRMATION, so auto cancel task");

                            // With ignoreUserConfirmation set, the session is cancelled and
                            // reported right away with handleConfirm false; isInterestSession
                            // stays true, so resetSession frees the slot after the listeners are
                            // told.
                            splitInstallManager.cancelInstall(sessionId);
                            request.getLoadConfig().handleConfirm = false;

                            reportRequest(request.getLoadConfig());

                            // Falls back to a deferred install only for non-immediate requests
                            // that enable it; the new request carries just the modules or
                            // languages and the mode, so no listener or other settings are copied.
                            if (request.isAutoFallbackDeferredInstall() && !request.isImmediatelyRequest()) {
                                if (request.hasLanguages()) {
                                    DynamicFeatureManager.this.requestFeature(
                                            DynamicFeatureRequest.newBuilder()
                                                    .setLanguages(request.getLanguages())
                                                    .setRequestMode(DynamicFeatureRequest.DynamicRequestMode.DEFERRED_REQUEST)
                                                    .build()
                                    );
                                } else {
                                    DynamicFeatureManager.this.requestFeature(
                                            DynamicFeatureRequest.newBuilder()
                                                    .setRequestModules(request.getRequestModuleNames())
                                                    .setRequestMode(DynamicFeatureRequest.DynamicRequestMode.DEFERRED_REQUEST)
                                                    .build()
                                    );
                                }
                            }
                        } else {
                            isInterestSession = false;
                        }
                        break;

                    case 5: // installed
                        logInfo("INSTALLED: " + requestKey);
                        // Cleared here as well as in resetSession because the retry branch below
                        // returns before any reset runs.
                        installState = 0;

                        // For single-item requests the install is checked against the manager's
                        // own installed set. On a first mismatch the request is marked silentMode,
                        // the async flag is cleared and a new run is scheduled. The return skips
                        // notifying and resetting, so the sessionRequests entry and the queued
                        // request both stay and the same request is started again. On a second
                        // mismatch silentMode is already set, so the request falls through as
                        // installed.
                        if (!request.hasMultipleItems()) {
                            boolean realInstalled = false;
                            if (request.hasLanguages()) {
                                realInstalled = isLanguageInstalled(request.getLanguages().get(0));
                            } else {
                                realInstalled = isModuleInstalled(request.getRequestModuleNames().get(0));
                            }

                            logInfo("isRealInstalled:" + realInstalled);

                            if (!realInstalled && !request.silentMode) {
                                request.silentMode = true;
                                logInfo("repeatRequest:" + requestKey);
                                asyncInstalling = false;
                                DynamicFeatureManager.this.scheduleAsyncInstall();
                                return;
                            }
                        }

                        // Auto-init applies only to module requests. It creates a fresh package
                        // context for the app's own package and passes it to WebViewDataSetup,
                        // then calls init on the module registered for the first requested name
                        // only. Any exception is logged and the update still goes on to report
                        // INSTALLED.
                        if (request.isAutoInitWhenSuccess()
                                && !request.hasLanguages()
                                && request.getRequestModuleNames().size() > 0) {
                            try {
                                Context context = SourcingBase.getInstance()
                                        .getApplicationContext();
                                try {
                                    Context packageContext = context.createPackageContext(
                                            context.getPackageName(),
                                            0
                                    );

                                    if (packageContext != null) {
                                        WebViewDataSetup.setup(packageContext);
                                    }
                                } catch (Exception e) {
                                    logInfo(e.toString());
                                }

                                final String moduleName = request.getRequestModuleNames().get(
                                        0);
                                logInfo("AUTO INIT " + moduleName);

                                // Modules must be registered through registerModule before the
                                // install finishes, otherwise only a log line is written and
                                // nothing is initialised.
                                if (registeredModules.containsKey(moduleName)) {
                                    registeredModules.get(moduleName)
                                            .init();
                                } else {
                                    logInfo("please register dynamicfeatureinfo first, if you enable autoinit!");
                                }
                            } catch (Exception e) {
                                logInfo(e.toString());
                            }
                        }

                        // The status is set after auto-init, so the reported time, which
                        // reportRequest stamps at its end, includes the init call.
                        request.getLoadConfig().status = DynamicFeatureRequestStatus.INSTALLED;
                        reportRequest(request.getLoadConfig());

                        break;

                    case 6: // failed
                        logInfo("FAILED: " + requestKey);
                        logInfo("FAILED ERROR CODES: " + state.errorCode());

                        // Error code and FAILED status are reported before the fallback, so the
                        // report describes the failed session rather than the deferred retry that
                        // follows.
                        request.getLoadConfig().status = DynamicFeatureRequestStatus.FAILED;
                        request.getLoadConfig().errorCode = state.errorCode();
                        reportRequest(request.getLoadConfig());

                        // Same fallback rule as in the confirmation case: only for non-immediate
                        // requests with auto fallback enabled.
                        if (request.isAutoFallbackDeferredInstall() && !request.isImmediatelyRequest()) {
                            if (request.hasLanguages()) {
                                DynamicFeatureManager.this.requestFeature(
                                        DynamicFeatureRequest.newBuilder()
                                                .setLanguages(request.getLanguages())
                                                .setRequestMode(DynamicFeatureRequest.DynamicRequestMode.DEFERRED_REQUEST)
                                                .build()
                                );
                            } else {
                                DynamicFeatureManager.this.requestFeature(
                                        DynamicFeatureRequest.newBuilder()
                                                .setRequestModules(request.getRequestModuleNames())
                                                .setRequestMode(DynamicFeatureRequest.DynamicRequestMode.DEFERRED_REQUEST)
                                                .build()
                                );
                            }
                        }

                        break;

                    case 7: // canceled
                        logInfo("CANCELED: " + requestKey);
                        // Cancelled sessions are reported and then reset, which frees the slot for
                        // the next queued request.
                        request.getLoadConfig().status = DynamicFeatureRequestStatus.CANCELED_REQUEST;
                        reportRequest(request.getLoadConfig());
                        break;

                    default:
                        // Any other status is neither reported nor reset; the listeners still
                        // receive it below.
                        isInterestSession = false;
                        break;
                }

                // Every update that reaches here is forwarded, intermediate ones included, to the
                // request's own listener and to the listeners of any other immediate requests with
                // the same key.
                notifyStateUpdate(request, state);

                // The reset runs after notification so listeners see the final state before the
                // queue moves on.
                if (isInterestSession) {
                    resetSession(sessionId, request.isImmediatelyRequest());
                }
            }
        };

        // Registered once for the manager's lifetime; no matching unregister call exists in this
        // class.
        this.splitInstallManager.registerListener(this.stateUpdateListener);


        // Lifecycle callbacks tie install progress to visibility: each resume marks the app
        // foreground and schedules an async run, so queued installs carry on when the user
        // returns.
        SourcingBase.getInstance().getApplicationContext()
                .registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityStarted(@NonNull Activity activity) {}

                    @Override
                    public void onActivityResumed(@NonNull Activity activity) {
                        logInfo("app is foreground");
                        foreground = true;
                        activityCount++;

                        scheduleAsyncInstall();
                    }

                    @Override
                    public void onActivityPaused(@NonNull Activity activity) {
                        // Lowered on pause rather than on stop, so by the time the last activity
                        // stops the count is already zero.
                        activityCount--;
                    }

                    @Override
                    public void onActivityStopped(@NonNull Activity activity) {
                        // Moving from activity A to activity B pauses A (count 0) and resumes B
                        // (count 1) before A stops, so A's stop sees 1 and the app stays
                        // foreground.
                        if (activityCount == 0) {
                            foreground = false;
                            logInfo("app is background");
                        }
                    }

                    @Override
                    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(@NonNull Activity activity) {
                    }

                    @Override
                    public void onActivityPreDestroyed(@NonNull Activity activity) {
                    }
                });
    }

    /**
     * Builds a Locale by reflection from an internal BaseLocale holding the given language,
     * country and variant and no extensions, bypassing the public constructor. If any class,
     * constructor or access step throws, it falls back to new Locale(language, country, variant).
     * The install paths call it with "in" or "iw" to add a second locale beside the one from
     * forLanguageTag.
     */
    public static Locale createLocale(String language, String country, String variant) {
        try {
            Constructor<?> baseLocaleConstructor = Class.forName("sun.util.locale.BaseLocale")
                    .getDeclaredConstructor(String.class, String.class, String.class, String.class, boolean.class);
            baseLocaleConstructor.setAccessible(true);
            Object baseLocale = baseLocaleConstructor.newInstance(language, "", country, variant, false);

            Constructor<Locale> localeConstructor = Locale.class.getDeclaredConstructor(
                    Class.forName("sun.util.locale.BaseLocale"),
                    Class.forName("sun.util.locale.LocaleExtensions")
            );
            localeConstructor.setAccessible(true);
            return localeConstructor.newInstance(
                    baseLocale,
                    null
            );
        } catch (Exception e) {
            return new Locale(language, country, variant);
        }
    }

    /**
     * Synchronized lock to ensure thread safety for singleton.
     */
    public static DynamicFeatureManager getInstance() {
        // The outer check avoids taking the lock once the instance exists; the inner check stops
        // two threads that both passed the first check from each building a manager.
        if (instance == null) {
            synchronized (DynamicFeatureManager.class) {
                if (instance == null) {
                    instance = new DynamicFeatureManager();
                }
            }
        }
        return instance;
    }

    /**
     * Calls the request's own listener, then fans the failure out to other immediate requests with
     * the same key, compared case-insensitively. Those duplicates wait for the same outcome
     * because addImmediateRequest does not deduplicate. The identity check skips the request
     * itself so its listener is not called twice.
     */
    public final void notifyFailure(DynamicFeatureRequest request, Exception e) {
        if (request.getListener() != null) {
            request.getListener().onFailure(e);
        }

        if (request.isImmediatelyRequest() && immediateRequests.size() > 0) {
            String key = this.requestKey(request);
            for (DynamicFeatureRequest currentRequest : immediateRequests) {
                if (request == currentRequest) continue;

                if (key.equalsIgnoreCase(this.requestKey(currentRequest))
                        && currentRequest.getListener() != null) {
                    currentRequest.getListener().onFailure(e);
                }
            }
        }
    }

    /**
     * Same fan-out as notifyFailure: each duplicate immediate request's listener receives that
     * duplicate as the request argument together with the shared session state.
     */
    public final void notifyStateUpdate(DynamicFeatureRequest request, SplitInstallSessionState state) {
        if (request.getListener() != null) {
            request.getListener().onStateUpdate(request, state);
        }

        if (request.isImmediatelyRequest() && immediateRequests.size() > 0) {
            String key = this.requestKey(request);
            for (DynamicFeatureRequest currentRequest : immediateRequests) {
                if (request == currentRequest) continue;

                if (key.equalsIgnoreCase(this.requestKey(currentRequest))
                        && currentRequest.getListener() != null) {
                    currentRequest.getListener().onStateUpdate(currentRequest, state);
                }
            }
        }
    }

    /**
     * Accepts exactly one module and a non-null current activity; otherwise it only logs and
     * returns, and the request's listener is not told. The install itself runs in
     * DynamicFeatureLoadingActivity, which receives the module name.
     */
    public final void startBlockInstall(DynamicFeatureRequest featureRequest) {
        logInfo("blockInstall start");
        if (featureRequest.getRequestModuleNames().size() != 1) {
            logInfo(
                    "requestModules only support single module, if you use block install"
            );
            return;
        }

        Context activity = featureRequest.getCurrentActivity();
        if (activity == null) {
            logInfo("if you use block install, must set current activity");
            return;
        }

        final String moduleName = featureRequest.getRequestModuleNames().get(0);

        DynamicFeatureLoadingActivity.FinishType finishType =
                featureRequest.getBlockInstallFinishType();
        // The ON_ACTIVITY_RESULT finish type casts the context to ComponentActivity and starts the
        // loading activity for a result with request code 4105; a context that is not a
        // ComponentActivity throws on the cast.
        if (DynamicFeatureLoadingActivity.FinishType.ON_ACTIVITY_RESULT.equals(finishType)) {
            ComponentActivity componentActivity = (ComponentActivity) activity;
            Intent intent = new Intent(
                    componentActivity,
                    DynamicFeatureLoadingActivity.class
            );
            intent.putExtra("INTENT_FEATURE_NAME", moduleName);
            intent.putExtra("INTENT_FINISH_TYPE", finishType.getValue());
            componentActivity.startActivityForResult(
                    intent,
                    4105
            );
        } else {
            // Other finish types start the activity normally and pass the target schema and args
            // along with the module name, without a finish type extra.
            Intent intent = new Intent(
                    activity,
                    DynamicFeatureLoadingActivity.class
            );
            intent.putExtra("INTENT_FEATURE_NAME", moduleName);
            intent.putExtra("INTENT_TARGET_SCHEMA", featureRequest.getTargetSchema());
            intent.putExtra("INTENT_TARGET_ARGS", featureRequest.getTargetArgs());
            activity.startActivity(intent);
        }
    }

    /**
     * Asks Play for a background install with no tracked session. Items already installed are
     * removed first, so a request whose items are all present goes to handleRequestFailure. On
     * success the status is ACCEPT_REQUEST and the listener receives onStateUpdate with a null
     * state. On failure the listener is told, the status becomes REJECT_REQUEST and the error code
     * is kept when Play supplies one.
     */
    public final void startDeferredInstall(final DynamicFeatureRequest request) {

        // filter
        this.filterInstalledModules(request);


        if (request.hasAnyItems()) {

            // moduleName and requestMode are set before the call so both outcome reports carry
            // them; the key is built after filtering, so it lists only the missing items.
            request.getLoadConfig().moduleName = this.requestKey(request);
            request.getLoadConfig().requestMode = request.getRequestMode();

            logInfo("create deferredInstall request for" + this.requestKey(request));

            if (request.hasLanguages()) {

                List<Locale> localeList = new ArrayList<>();

                // For example, ["in", "fr"] becomes forLanguageTag("in"), createLocale("in", "",
                // "") and forLanguageTag("fr"), so the two special codes are requested in both
                // locale forms.
                for (String language : request.getLanguages()) {
                    localeList.add(Locale.forLanguageTag(language));

                    if (language.equalsIgnoreCase("in") || language.equalsIgnoreCase("iw")) {
                        localeList.add(createLocale(language, "", ""));
                    }
                }

                this.splitInstallManager.deferredLanguageInstall(localeList)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                logInfo("create deferredInstall success");

                                request.getLoadConfig().status =
                                        DynamicFeatureRequestStatus.ACCEPT_REQUEST;
                                reportRequest(request.getLoadConfig());

                                if (request.getListener() != null) {
                                    request.getListener().onStateUpdate(request, null);
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                logInfo("create deferredInstall fail");
                                logInfo(e.toString());

                                if (request.getListener() != null) {
                                    request.getListener().onFailure(e);
                                }

                                request.getLoadConfig().status =
                                        DynamicFeatureRequestStatus.REJECT_REQUEST;
                                if (e instanceof SplitInstallException) {
                                    SplitInstallException splitInstallException =
                                            (SplitInstallException) e;
                                    request.getLoadConfig().errorCode = splitInstallException.getErrorCode();
                                }

                                reportRequest(request.getLoadConfig());
                            }
                        });
            } else {
                this.splitInstallManager.deferredInstall(request.getRequestModuleNames())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                logInfo("create deferredInstall success");

                                request.getLoadConfig().status =
                                        DynamicFeatureRequestStatus.ACCEPT_REQUEST;
                                reportRequest(request.getLoadConfig());

                                if (request.getListener() != null) {
                                    request.getListener().onStateUpdate(request, null);
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                logInfo("create deferredInstall fail");
                                logInfo(e.toString());

                                if (request.getListener() != null) {
                                    request.getListener().onFailure(e);
                                }

                                request.getLoadConfig().status =
                                        DynamicFeatureRequestStatus.REJECT_REQUEST;
                                if (e instanceof SplitInstallException) {
                                    SplitInstallException splitInstallException =
                                            (SplitInstallException) e;
                                    request.getLoadConfig().errorCode = splitInstallException.getErrorCode();
                                }

                                reportRequest(request.getLoadConfig());
                            }
                        });
            }
        } else {
            this.handleRequestFailure(
                    request,
                    "request modules is empty or your request modules already installed, please" +
                            " check modules install status first!"
            );
        }
    }

    /**
     * Posts the check to the main looper after 100 ms, so every queue scan runs on the main
     * thread. Several calls post several runs; later ones stop at the foreground, active-session
     * or asyncInstalling guards. A RemoteException, or an exception whose simple class name is
     * DeadSystemException, is swallowed; anything else is rethrown on the main thread.
     */
    public final void scheduleAsyncInstall() {
        this.mainHandler.postDelayed(
                new Runnable() {
                    private void checkAndInstall() {
                        if (!foreground) {
                            logInfo("quit doAsyncInstall because isForeground is false");
                            return;
                        }
                        if (blockInstalling) {
                            logInfo("isBlockInstalling is true, just do block installing, notifyImmediatelyRequestList");
                            resumeImmediateRequest();
                        } else {
                            logInfo("isBlockInstalling is false, just do async install, notifyWaitingDynamicRequestList");
                            resumeWaitingRequest();
                        }
                    }

                    @Override
                    public void run() {
                        try {
                            checkAndInstall();
                        } catch (final Throwable exception) {
                            if ((exception instanceof RemoteException) || "DeadSystemException".equals(exception.getClass().getSimpleName())) {
                                // ignore this exception
                            } else {
                                throw exception;
                            }
                        }

                    }
                },
                100L
        );
    }

    /**
     * Wraps the message in a plain Exception and sends it through notifyFailure, so duplicate
     * immediate requests are told too; nothing is reported.
     */
    public final void handleRequestFailure(DynamicFeatureRequest request, String message) {
        logInfo("create feature request fail from doFeatureRequestFailure");
        logInfo(message);
        this.notifyFailure(request, new Exception(message));
    }

    /**
     * Schedules a run only when the request was newly added; a request whose key is already
     * waiting is dropped and its listener is never called.
     */
    public final void queueWaitingInstall(DynamicFeatureRequest request) {
        if (this.addWaitingRequest(request)) {
            this.scheduleAsyncInstall();
        }
    }

    /**
     * addImmediateRequest refuses only null, so a scheduled run follows any non-null request.
     */
    public final void queueImmediateInstall(DynamicFeatureRequest request) {
        logInfo("addImmediatelyRequestList start");

        if (this.addImmediateRequest(request)) {
            logInfo("doAsyncInstall start");
            this.scheduleAsyncInstall();
        } else {
            logInfo("addImmediatelyRequestList fail");
        }
    }

    /**
     * Replaces the request's modules or languages with a new list holding only items not yet
     * installed; a null or empty list is left unchanged. For example [a, b] with a installed
     * becomes [b], and an all-installed list becomes empty.
     */
    public final void filterInstalledModules(DynamicFeatureRequest request) {
        if (request.hasLanguages()) {
            List<String> languages = request.getLanguages();
            if (languages == null || languages.size() == 0) {
                return;
            }

            List<String> newLanguageCodes = new ArrayList<>();

            for (String language : languages) {
                if (!this.isLanguageInstalled(language)) {
                    newLanguageCodes.add(language);
                }
            }

            request.setLanguages(newLanguageCodes);
        } else {
            List<String> requestModules = request.getRequestModuleNames();
            if (requestModules == null || requestModules.size() == 0) {
                return;
            }

            List<String> newRequestModules = new ArrayList<>();

            for (String requestModule : requestModules) {
                if (!this.isModuleInstalled(requestModule)) {
                    newRequestModules.add(requestModule);
                }
            }

            request.setRequestModules(newRequestModules);
        }

    }

    /**
     * Only "zh-Hans", in any letter case, is rewritten (to "zh"); every other code is returned as
     * given.
     */
    public final String normalizeLanguage(String language) {
        if ("zh-Hans".equalsIgnoreCase(language)) {
            return "zh";
        } else {
            return language;
        }
    }

    /**
     * Returns the new count: 1 on the first call for a name in this process, then 2, 3 and so on;
     * a null name is counted as a key too.
     */
    public int incrementSessionCount(final String appName) {
        Integer count = appSessionCounts.get(appName);
        if (count != null) {
            int ret = count + 1;
            appSessionCounts.put(appName, ret);
            return ret;
        } else {
            appSessionCounts.put(appName, 1);
            return 1;
        }
    }

    public DynamicFeatureModule getModule(String moduleName) {
        return this.registeredModules.get(moduleName);
    }

    /**
     * Asks GoogleApiAvailability once and caches its result code; because the cache marker is -1
     * and the library returns non-negative codes, later calls skip the lookup.
     */
    public final int getPlayServicesStatus() {
        if (playServicesStatus == -1) {
            GoogleApiAvailability googleApiAvailability =
                    GoogleApiAvailability.getInstance();
            playServicesStatus = googleApiAvailability.isGooglePlayServicesAvailable(
                    SourcingBase.getInstance().getApplicationContext());
        }
        return playServicesStatus;
    }

    /**
     * Uses List.toString, for example "[feature_a, feature_b]"; the key depends on order, so [a,
     * b] and [b, a] are different keys in the waiting map.
     */
    public final String requestKey(DynamicFeatureRequest request){
        if (request.hasLanguages()) {
            return  request.getLanguages().toString();
        } else {
            return  request.getRequestModuleNames().toString();
        }
    }

    /**
     * Returns 1 when either store package has a launch intent and 0 otherwise; both outcomes are
     * cached, so a store installed later is not seen until the process restarts.
     */
    public final int getPlayStoreStatus() {
        if (playStoreStatus == -1) {
            Context context = SourcingBase.getInstance()
                    .getApplicationContext();
            Intent intent =
                    context.getPackageManager().getLaunchIntentForPackage(
                      "com.google.market"
                    );
            if (intent != null) {
                playStoreStatus = 1;
                return playStoreStatus;
            }
            Intent intent2 =
                    context.getPackageManager().getLaunchIntentForPackage(
                            "com.android.vending"
                    );
            if (intent2 != null) {
                playStoreStatus = 1;
                return playStoreStatus;
            }

            playStoreStatus = 0;
        }
        return playStoreStatus;
    }

    /**
     * Indicates whether all the feature modules are installed.
     *
     * @param moduleNames names of feature modules to check for
     *
     * @return {@code true} if all the feature modules are installed.
     */
    public boolean areAllModulesInstalled(final String[] moduleNames) {
        // Returns false for an empty or missing installed set even when moduleNames is empty; with
        // a non-empty installed set an empty array gives true. Unlike isModuleInstalled, this
        // check catches no exceptions.
        Set<String> installedModules = splitInstallManager.getInstalledModules();
        if (installedModules == null || installedModules.size() == 0) {
            return false;
        }
        for (String moduleName : moduleNames) {
            if (!installedModules.contains(moduleName)) {
                return false;
            }
        }
        return true;
    }

    public boolean isBlockInstalling() {
        return this.blockInstalling;
    }

    /**
     * Indicates if specific module is installed state currently.
     *
     * @param moduleName the name of the feature module to check for
     */
    /** True when every one of the named modules is installed. */
    public boolean areModulesInstalled(String[] moduleNames) {
        // An empty array returns true; each name goes through isModuleInstalled, so a lost service
        // connection counts as not installed.
        for (String moduleName : moduleNames) {
            if (!isModuleInstalled(moduleName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * When the install service is gone, reported as a RemoteException or an exception whose simple
     * name is DeadSystemException, the module is treated as not installed; other errors propagate.
     */
    public boolean isModuleInstalled(String moduleName) {
        try {
            Set<String> installedModules = splitInstallManager.getInstalledModules();
            return installedModules.contains(moduleName);
        } catch (final Throwable exception) {
            if ((exception instanceof RemoteException) || "DeadSystemException".equals(exception.getClass().getSimpleName())) {
                return false;
            }
            throw exception;
        }
    }

    /**
     * The code is normalised before the lookup, so "zh-Hans" is checked as "zh"; service errors
     * are handled as in isModuleInstalled.
     */
    public boolean isLanguageInstalled(String languageCode) {
        String normalizedCode = this.normalizeLanguage(languageCode);
        try {
            Set<String> installedLanguages = this.splitInstallManager.getInstalledLanguages();
            return installedLanguages.contains(normalizedCode);
        } catch (final Throwable exception) {
            if ((exception instanceof RemoteException) || "DeadSystemException".equals(exception.getClass().getSimpleName())) {
                return false;
            }
            throw exception;
        }
    }

    /**
     * Reads the session list synchronously from the task's result. A session counts as active only
     * when its status is 2 (downloading), so pending or installing sessions do not block a new
     * start here. Any exception while reading is logged and the method returns false.
     */
    @SuppressWarnings("unchecked")
    public boolean hasActiveSession(){
        try {
            List<SplitInstallSessionState>
                    moduleStatesList =
                    (List<SplitInstallSessionState>) (List) this.splitInstallManager.getSessionStates().getResult();
            for (SplitInstallSessionState ms : moduleStatesList) {
                Logger5.debug(TAG,String.valueOf(ms.status()));
                if (ms.status() == 2) {
                    String moduleTag =
                            ms.moduleNames().size() > 0 ? ms.moduleNames().toString() :
                                    ms.languages().toString();
                    logInfo("the current feature module: " + moduleTag +"is DOWNLOADING From isHaveActiveSession()");
                    logInfo("sessionId is " + String.valueOf(ms.sessionId()));
                    return true;
                }
            }
        } catch (Exception e) {
            Logger5.error(TAG,e.toString());
        }
        return false;
    }

    /**
     * Shortcut used where the async slot must also be freed, such as a zero session ID or an empty
     * request.
     */
    public final void finishRequestAndReset(DynamicFeatureRequest request) {
        this.finishRequest(request, true);
    }

    /**
     * Finishes a request without a tracked session. It builds a synthetic state with session ID 0,
     * status 5 (the value the listener treats as installed) and no bytes, then tells listeners. It
     * removes the request from its queue and schedules the next run. With reset false the async
     * flags are left as they are, as startAsyncInstall does for items that were already installed.
     */
    public final void finishRequest(DynamicFeatureRequest request, boolean reset) {

        if (reset) {
            this.asyncInstalling = false;
            this.installState = 0;
        }

        this.notifyStateUpdate(
                request,
                SplitInstallSessionState.create(
                        0,
                        5,
                        0,
                        0L,
                        0L,
                        request.getRequestModuleNames(),
                        request.getLanguages()
                )
        );

        if (request.isImmediatelyRequest()) {
            this.removeImmediateRequest(request);
        } else {
            this.removeWaitingRequest(request);
        }

        this.scheduleAsyncInstall();
    }

    /**
     * peekFirst leaves the request in the deque; it leaves only through resetSession,
     * finishRequest or completeRequestState, or on a start failure.
     */
    public final void resumeImmediateRequest() {
        if (immediateRequests.isEmpty()) {
            logInfo("immediatelyRequestList is empty");
            return;
        }

        DynamicFeatureRequest request = immediateRequests.peekFirst();

        logInfo("resume the " + this.requestKey(request) + " in the ImmediatelyRequestList by order");
        this.startAsyncInstall(request);
    }

    /**
     * Starts only the oldest waiting entry; the loop breaks after one, and any exception during
     * the scan is ignored.
     */
    public final void resumeWaitingRequest() {
        if (waitingRequests.isEmpty()) {
            logInfo("waitingDynamicRequestList is empty");
            return;
        }

        try {
            Iterator<Map.Entry<String, DynamicFeatureRequest>> iterator = waitingRequests.entrySet()
                    .iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, DynamicFeatureRequest> entry =
                        iterator.next();
                logInfo("resume the " + entry.getKey() + " in the waiting list");
                this.startAsyncInstall(entry.getValue());
                break;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * logDebug and logInfo write to the hybrid real-time log only when the runtime context reports
     * a debug build.
     */
    public final void logDebug(String message) {
        if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
            HybridRealTimeLog.log(
                    HybridRealTimeLogLevel.Debug,
                    TAG,
                    message
            );
        }
    }

    public final void logInfo(String message) {
        if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
            HybridRealTimeLog.log(
              HybridRealTimeLogLevel.Info,
              TAG,
              message
            );
        }
    }

    public void registerModule(String name, DynamicFeatureModule module) {
        this.registeredModules.put(name, module);
    }

    /**
     * Removes every entry whose key matches case-insensitively, so all duplicates of a finished
     * request leave at once; the concurrent deque allows removal while it is being iterated.
     */
    public final void removeImmediateRequest(DynamicFeatureRequest request) {
        if (request != null) {
            String requestKey = this.requestKey(request);

            for (DynamicFeatureRequest currentRequest : immediateRequests) {
                String key = this.requestKey(currentRequest);

                if (requestKey.equalsIgnoreCase(key)) {
                    immediateRequests.remove(currentRequest);
                    logInfo(key + "remove in the immediatelyRequestList");
                }
            }
        }
    }

    public final void clearImmediateRequests() {
        try {
            logInfo("removeImmediatelyRequestListAll");
            immediateRequests.clear();
        } catch (Exception exception) {
            logInfo(exception.toString());
        }
    }

    /**
     * Matches the key exactly, unlike the case-insensitive match for immediate requests, and
     * removes at most one entry; returns true only if an entry was removed.
     */
    public final boolean removeWaitingRequest(DynamicFeatureRequest request) {
        if (request == null) return false;

        String key = this.requestKey(request);

        try {
            Iterator<Map.Entry<String, DynamicFeatureRequest>> iterator = waitingRequests.entrySet()
                    .iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, DynamicFeatureRequest> entry =
                        iterator.next();
                if (entry.getKey().equals(key)) {
                    iterator.remove();
                    logInfo(key + "remove in the waiting list");
                    return true;
                }
            }
        } catch (Exception ignore) {
        }

        return false;
    }

    /**
     * Uses the module name for the module, business and sub-business fields alike.
     */
    public void reportFeatureInstallStatus(String moduleName) {
        reportInstallStatusByBusiness(moduleName, moduleName, moduleName);
    }

    /**
     * Reports only for app bundle builds and a non-empty module name. It sends whether the module
     * is installed, the time since class load, the per-sub-business call count, login state and
     * both store statuses. For example, the third report for the sub-business "search" sends
     * isFirstInAppSession "3". Any exception is logged and dropped.
     */
    public void reportInstallStatusByBusiness(
            String moduleName, String businessName, String subBusinessName
    ) {
        try {
            if (!SourcingBase.getInstance()
                    .getRuntimeContext().isAAB()) return;
            if (TextUtils.isEmpty(moduleName)) return;

            long loadValue = SystemClock.elapsedRealtime() - appStartTime;
            boolean isInstall = isModuleInstalled(moduleName);

            Map<String, String> dimensionValueMap = new HashMap<>();
            Map<String, String> measureValueMap = new HashMap<>();

            dimensionValueMap.put("moduleName", moduleName);
            dimensionValueMap.put("business", businessName);

            dimensionValueMap.put("subBusiness", subBusinessName);

            measureValueMap.put("time", Long.toString(loadValue));
            measureValueMap.put("isInstall", isInstall ? "1" : "0");

            measureValueMap.put(
                    "isFirstInAppSession",
                    String.valueOf(incrementSessionCount(subBusinessName))
            );
            measureValueMap.put("isLogin", MemberInterface.getInstance().isLoggedIn() ? "1" : "0");
            measureValueMap.put("playStoreStatus", String.valueOf(getPlayStoreStatus()));
            measureValueMap.put("playServicesStatus", String.valueOf(getPlayServicesStatus()));

            AlarmReporter.report(
                    TAG,
                    "InstallStatusByBusiness",
                    dimensionValueMap,
                    measureValueMap
            );
        } catch (Exception exception) {
            Logger5.error(TAG,exception.toString());
        }
    }

    /**
     * Reports for the module named "AiSoModule" under the given business names.
     */
    public void reportAiSoInstallStatus(String businessName, String subBusinessName) {
        reportInstallStatusByBusiness("AiSoModule", businessName, subBusinessName);
    }

    /**
     * Entry point for all modes. It does nothing outside the main process or for a null request,
     * and stamps startTime before dispatch. A mode other than the three handled ones goes to
     * handleRequestFailure.
     */
    public void requestFeature(DynamicFeatureRequest request) {
        logInfo("request start");

        if (!SourcingBase.getInstance().getRuntimeContext().isMainProcess()) {
            logInfo("only support main process,return");
            return;
        }

        if (request == null) {
            logInfo("please build featureRequest first,return");
            return;
        }

        request.getLoadConfig().startTime = SystemClock.elapsedRealtime();

        switch (request.getRequestMode()) {
            case DEFERRED_REQUEST:
                this.startDeferredInstall(request);
                break;
            case ASYNC_REQUEST:
                if (request.isImmediatelyRequest()) {
                    this.queueImmediateInstall(request);
                } else {
                    this.queueWaitingInstall(request);
                }
                break;
            case BLOCK_REQUEST:
                this.startBlockInstall(request);
                break;
            default:
                this.handleRequestFailure(
                        request,
                        "check you request mode,only support DEFERRED_REQUEST,ASYNC_REQUEST," +
                                "BLOCK_REQUEST"
                );
                break;
        }
    }

    /**
     * Frees the async slot, drops the session mapping and, if the session had a request, removes
     * it from the queue its immediate flag names, then schedules the next run.
     */
    public final void resetSession(int sessionId, boolean isImmediately) {
        logInfo("resetActiveSession sessionId is" + String.valueOf(sessionId) + ", isImmediately" +
                " is " + String.valueOf(isImmediately));


        this.asyncInstalling = false;
        this.installState = 0;

        DynamicFeatureRequest request = sessionRequests.remove(sessionId);
        if (request != null) {
            logInfo("resetActiveSession request is not null");

            if (isImmediately) {
                this.removeImmediateRequest(request);
            } else {
                this.removeWaitingRequest(request);
            }
        }

        this.scheduleAsyncInstall();
    }

    /**
     * Stamps endTime, so the reported time is endTime minus startTime; startAsyncInstall stamps
     * startTime again, so async reports measure from the latest start attempt. Reporting the same
     * config twice moves endTime each time, and errors are only logged.
     */
    public final void reportRequest(WidgetSnapshotCapture loadConfig) {
        if (loadConfig != null) {
            loadConfig.endTime = SystemClock.elapsedRealtime();
            try {
                Map<String, String> dimensionValueMap = new HashMap<>();
                Map<String, String> measureValueMap = new HashMap<>();

                dimensionValueMap.put("moduleName", loadConfig.moduleName);
                dimensionValueMap.put("requestMode", loadConfig.getRequestModeName());
                dimensionValueMap.put("status", loadConfig.getStatusName());

                measureValueMap.put("moduleSize", Long.toString(loadConfig.moduleSize));
                measureValueMap.put(
                        "time",
                        Long.toString(loadConfig.endTime - loadConfig.startTime)
                );
                measureValueMap.put("requireConfirm", loadConfig.requireConfirm ? "1" : "0");
                measureValueMap.put("handleConfirm", loadConfig.handleConfirm ? "1" : "0");
                measureValueMap.put("acceptConfirm", loadConfig.acceptConfirm ? "1" : "0");
                measureValueMap.put("errorCode", Integer.toString(loadConfig.errorCode));

                AlarmReporter.report(
                        TAG,
                        "DynamicFeatureRequest",
                        dimensionValueMap,
                        measureValueMap
                );
            } catch (Exception exception) {
                Logger5.error(TAG,exception.toString());
            }
        }
    }

    /**
     * Turning block installing off schedules a run that drains the waiting map; turning it on
     * schedules nothing, so immediate requests wait for the next resume or scheduled run.
     */
    public void setBlockInstalling(boolean isBlockInstalling) {
        logInfo("isBlockInstalling is set to " + String.valueOf(isBlockInstalling));
        this.blockInstalling = isBlockInstalling;

        if (!this.blockInstalling) {
            this.scheduleAsyncInstall();
        }
    }

    public void startConfirmationDialog(
            SplitInstallSessionState moduleState, Activity activity, int requestCode
    ) throws IntentSender.SendIntentException {
        // Meant for a listener that received status 8 (requires user confirmation); the session
        // stays open and holds the async slot until it reaches an outcome.
        this.splitInstallManager.startConfirmationDialogForResult(moduleState, activity, requestCode);
    }

    /**
     * Frees the async slot and dequeues the request. A run is scheduled only for non-immediate
     * requests; for immediate ones the next run comes from some other trigger, such as a resume.
     */
    public void completeRequestState(DynamicFeatureRequest request) {
        this.asyncInstalling = false;
        this.installState = 0;

        if (request != null) {
            if (request.isImmediatelyRequest()) {
                this.removeImmediateRequest(request);
            } else {
                this.removeWaitingRequest(request);

                this.scheduleAsyncInstall();
            }
        }
    }

    public void unregisterModule(String name) {
        this.registeredModules.remove(name);
    }

    /**
     * Adds the request to the front of the immediate request list.
     *
     * @param request request
     */
    public final boolean addImmediateRequest(DynamicFeatureRequest request) {

        if (request == null) return false;

        String key = this.requestKey(request);

        immediateRequests.addFirst(request);
        logInfo("add the " + key + " in the immediatelyRequestList");

        return true;
    }

    /**
     * Returns true only when the key was new; for a duplicate it logs and returns false.
     */
    public final boolean addWaitingRequest(DynamicFeatureRequest request) {
        if (request == null) return false;

        String key = this.requestKey(request);

        boolean hasException = false;

        if (waitingRequests.containsKey(key)) {
            logInfo(key + "already in the waiting list");
        } else {
            logInfo("add the " + key + " in the waiting list");
            waitingRequests.put(key, request);
            return true;
        }

        return hasException;
    }

    /**
     * Synchronized so two posted runs cannot start sessions at the same time. It returns early
     * when in the background, when a download session is active or when asyncInstalling is set.
     * Otherwise it checks for already-installed single items, builds a SplitInstallRequest from
     * the modules or languages and starts the install.
     */
    public final synchronized void startAsyncInstall(DynamicFeatureRequest request) {
        // Stamped before the guards, so even a run that returns early moves the start time used in
        // later reports.
        request.getLoadConfig().startTime = SystemClock.elapsedRealtime();

        if (!foreground) {
            logInfo("isForeground is false in asyncInstall return");
            return;
        }

        if (this.hasActiveSession() || this.asyncInstalling) {
            logInfo("isHaveActiveSession is true");
            return;
        }

        // request already install
        boolean isAlreadyInstalled = false;

        // Only single-item requests are checked; a request for several modules or languages always
        // goes to Play.
        if (!request.hasMultipleItems()) {
            try {
                if (request.hasLanguages()) {
                    String languageCode = request.getLanguages().get(0);
                    isAlreadyInstalled = this.isLanguageInstalled(languageCode);
                } else {
                    String moduleName = request.getRequestModuleNames().get(0);
                    isAlreadyInstalled = this.isModuleInstalled(moduleName);
                }
            } catch (Exception e) {
                logInfo(e.toString());
            }
        }

        // An item already present is finished at once: listeners get the synthetic installed
        // state, the request leaves its queue and the next run is scheduled, while the async flags
        // stay as they are.
        if (isAlreadyInstalled) {
            this.finishRequest(request, false);
            return;
        }

        String requestKey =
                request.hasLanguages() ? request.getLanguages().toString() :
                request.getRequestModuleNames().toString();

        List<String> requestModules = request.getRequestModuleNames();
        List<String> requestModuleCodes = request.getLanguages();

        logInfo("create asyncInstall request for " + requestKey);

        // Goes ahead when either list has items; otherwise the request is finished and the slot
        // reset in the else branch.
        if ((requestModules != null && requestModules.size() > 0) || requestModuleCodes.size() > 0) {
            request.getLoadConfig().moduleName = requestKey;
            // For reporting, immediate requests are recorded as BLOCK_REQUEST and the others as
            // ASYNC_REQUEST.
            request.getLoadConfig().requestMode =
                    request.isImmediatelyRequest() ? DynamicFeatureRequest.DynamicRequestMode.BLOCK_REQUEST : DynamicFeatureRequest.DynamicRequestMode.ASYNC_REQUEST;

            SplitInstallRequest.Builder builder = SplitInstallRequest.newBuilder();

            if (request.hasLanguages()){
                for (String languageCode : requestModuleCodes) {
                    Locale targetLocale = Locale.forLanguageTag(languageCode);
                    logInfo("targetLocale is " + targetLocale.toString());
                    builder.addLanguage(targetLocale);

                    // As in the deferred path, "in" and "iw" also add the locale built by
                    // createLocale, so Play receives both forms.
                    if (languageCode.equalsIgnoreCase("in") || languageCode.equalsIgnoreCase("iw")) {
                        Locale backTargetLocale = createLocale(languageCode, "", "");
                        builder.addLanguage(backTargetLocale);
                        logInfo("add backLocale is " + backTargetLocale.toString());
                    }
                }
            } else {
                for (String moduleName : requestModules) {
                    builder.addModule(moduleName);
                }
            }

            // Set before startInstall returns, so runs posted in the meantime stop at the guard
            // instead of starting a second session.
            this.asyncInstalling = true;
            this.splitInstallManager.startInstall(builder.build())
                    .addOnSuccessListener(new OnSuccessListener<Integer>() {
                        @Override
                        public void onSuccess(Integer sessionId) {
                            // A null ID counts as 0; a zero ID cannot be matched by the listener,
                            // so the request is finished and the slot reset instead of being
                            // tracked.
                            int newSessionId = sessionId != null ? sessionId : 0;

                            installState = newSessionId;

                            if (newSessionId > 0) {
                                logInfo("create asyncInstall success by sessionid:" + sessionId);
                                // The mapping lets the state listener find this request and its
                                // listener for every later update of the session.
                                sessionRequests.put(newSessionId, request);
                            } else {
                                logInfo("sessionid is 0");

                                finishRequestAndReset(request);
                            }

                            request.getLoadConfig().status =
                                    DynamicFeatureRequestStatus.ACCEPT_REQUEST;
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            //notify current request
                            notifyFailure(request, e);

                            if (request.isImmediatelyRequest()) {
                                removeImmediateRequest(request);
                            }

                            asyncInstalling = false;

                            logInfo("create asyncInstall request fail");
                            logInfo(e.toString());

                            request.getLoadConfig().status =
                                    DynamicFeatureRequestStatus.REJECT_REQUEST;
                            if (e instanceof SplitInstallException) {
                                SplitInstallException splitInstallException =
                                        (SplitInstallException) e;
                                request.getLoadConfig().errorCode = splitInstallException.getErrorCode();
                            }

                            reportRequest(request.getLoadConfig());

                            int errorCode = request.getLoadConfig().errorCode;

                            // fall back to a deferred install unless the error code rules it out
                            if (!request.isImmediatelyRequest()
                                    && errorCode != -7
                                    && errorCode != -1
                                    && errorCode != -6
                                    && errorCode != -9
                            ) {

                                if (request.hasLanguages()) {
                                    DynamicFeatureManager.this.requestFeature(
                                            DynamicFeatureRequest.newBuilder()
                                                    .setLanguages(request.getLanguages())
                                                    .setRequestMode(DynamicFeatureRequest.DynamicRequestMode.DEFERRED_REQUEST)
                                                    .build()
                                    );
                                } else {
                                    DynamicFeatureManager.this.requestFeature(
                                            DynamicFeatureRequest.newBuilder()
                                                    .setRequestModules(request.getRequestModuleNames())
                                                    .setRequestMode(DynamicFeatureRequest.DynamicRequestMode.DEFERRED_REQUEST)
                                                    .build()
                                    );
                                }

                                removeWaitingRequest(request);

                                //notify other requests
                                scheduleAsyncInstall();
                            }
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<Integer>() {
                        @Override
                        public void onComplete(@NonNull Task<Integer> task) {
                            logInfo("create asyncInstall onComplete");
                        }
                    });
        } else {
            // Reached when both lists are empty; the request is finished with the synthetic
            // installed state and the slot reset, so the queue keeps moving.
            logInfo(
                    "request modules is empty or your request modules already installed, please" +
                            " check modules install status first!"
            );

            finishRequestAndReset(request);
        }
    }
}
