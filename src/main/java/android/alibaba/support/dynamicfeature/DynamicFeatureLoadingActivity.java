/*
 * Screen that installs an on-demand feature module before it moves on to a target page or returns
 * a result. Intent extras supply the feature name, target schema and arguments, and a finish type;
 * initParams resolves the module through DynamicFeatureManager, and onResume calls startLoading.
 * startLoading fills in the title and description and starts a 60-second timeout. Unless the
 * module is already installed, it also submits an async request whose listener turns Play Core
 * session status codes into status text, progress and the retry button. The manager's
 * block-installing flag is raised while the screen loads and lowered on install success and in
 * onDestroy. The confirmation dialog answers through onActivityResult, which records the choice in
 * the request's load config.
 */
package android.alibaba.support.dynamicfeature;

import android.alibaba.support.base.activity.ParentSecondaryActivity;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnetra.android.app.R;
import com.alibaba.android.intl.hybrid.hybridreallog.HybridRealTimeLog;
import com.alibaba.android.intl.hybrid.hybridreallog.HybridRealTimeLogLevel;
import com.alibaba.android.sourcingbase.SourcingBase;

import unnamed.Logger5;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import unnamed.ToastHelper;

/**
 * Implements Runnable so the activity itself is the timeout callback posted to timerHandler.
 */
public class DynamicFeatureLoadingActivity extends ParentSecondaryActivity implements Runnable {

    public static final String INTENT_FEATURE_NAME = "INTENT_FEATURE_NAME";
    public static final String INTENT_TARGET_SCHEMA = "INTENT_TARGET_SCHEMA";
    public static final String INTENT_TARGET_ARGS = "INTENT_TARGET_ARGS";
    public static final String INTENT_FINISH_TYPE = "INTENT_FINISH_TYPE";
    public static final int REQUEST_CODE_START_DYNAMIC_FEATURE_LOADING = 0x1009;
    private final String TAG = "DynamicFeatureLoadingActivity";
    /**
     * Request code 256, passed to startConfirmationDialog and matched in onActivityResult; results
     * with any other code go to the superclass.
     */
    private final int REQUEST_CODE = 1 << 8;
    private TextView tv_feature_title;
    private TextView tv_feature_desc;
    private TextView tv_feature_status;
    private ProgressBar progress_bar;
    private Button btn_retry;

    private DynamicFeatureRequest dynamicFeatureRequest;

    private DynamicFeatureModule dynamicFeatureModule;
    private String featureName;
    private String targetSchema;
    private Bundle targetArgs;

    private FinishType finishType;

    /**
     * Guards startLoading against a second request while one is in flight. It is set just before
     * requestFeature and cleared by each failure path and by showRetryBtn.
     */
    private volatile boolean isInstalling = false;

    /**
     * Set when the user declines the confirmation dialog so that onResume stops restarting the
     * load; only the retry button clears it.
     */
    private boolean confirmationDeclined = false;

    /**
     * Null while no timeout is pending; startTimer creates it on the main looper, and pauseTimer
     * and stopTimer drop it again.
     */
    private Handler timerHandler = null;

    /**
     * JUMP_TO_TARGET_PAGE navigates on success and finishes; ON_ACTIVITY_RESULT hands a result
     * intent back to the caller and finishes.
     */
    public enum FinishType {

        JUMP_TO_TARGET_PAGE("jumpToTargetPage"),
        ON_ACTIVITY_RESULT("onActivityResult");
        ;

        private final String value;

        FinishType(String value) {
            this.value = value;
        }

        /**
         * Matching uses exact, case-sensitive equals, so "onActivityResult" gives
         * ON_ACTIVITY_RESULT while "onactivityresult", null or "" all give JUMP_TO_TARGET_PAGE.
         */
        public static FinishType parse(String value) {
            if (TextUtils.isEmpty(value)) return JUMP_TO_TARGET_PAGE;
            for (FinishType type : FinishType.values()) {
                if (type.getValue().equals(value)) return type;
            }
            return JUMP_TO_TARGET_PAGE;
        }

        public String getValue() {
            return value;
        }
    }


    /**
     * In result mode this sends back the feature name, the schema and the target args, with
     * RESULT_OK or RESULT_CANCELED, and finishes. In jump mode only success navigates, and a
     * failure leaves the screen open for the retry button.
     */
    private void dynamicLoadingComplete(boolean successful) {
        // Does nothing once the activity is finishing, so a result or a navigation is not issued
        // again after finish was requested.
        if (isFinishing()) return;
        if (finishType == FinishType.ON_ACTIVITY_RESULT) {
            Intent data = new Intent();
            data.putExtra(INTENT_FEATURE_NAME, featureName);
            data.putExtra(INTENT_TARGET_SCHEMA, targetSchema);
            // putExtras copies the target args' keys into the top level of the result, so an arg
            // with the same key as INTENT_FEATURE_NAME or INTENT_TARGET_SCHEMA overwrites that
            // value.
            if (targetArgs != null) data.putExtras(targetArgs);
            if (successful) {
                setResult(RESULT_OK, data);
            } else {
                setResult(RESULT_CANCELED, data);
            }
            finish();
        } else if (successful) {
            jumpToTargetPage();
        }
    }


    /**
     * Reads the launch extras and looks up the module. With an empty feature name it shows a toast
     * and leaves the module null, so startLoading later stops at its registration toast.
     */
    private void initParams() {
        Intent paramIntent = getIntent();
        if (paramIntent == null) return;
        featureName = paramIntent.getStringExtra(INTENT_FEATURE_NAME);
        targetSchema = paramIntent.getStringExtra(INTENT_TARGET_SCHEMA);
        targetArgs = paramIntent.getBundleExtra(INTENT_TARGET_ARGS);
        finishType = FinishType.parse(paramIntent.getStringExtra(INTENT_FINISH_TYPE));
        // Presets a canceled result carrying the same data, so leaving the screen before the
        // install completes, such as by pressing back, reports RESULT_CANCELED to the caller.
        if (finishType == FinishType.ON_ACTIVITY_RESULT) {
            Intent data = new Intent();
            data.putExtra(INTENT_FEATURE_NAME, featureName);
            data.putExtra(INTENT_TARGET_SCHEMA, targetSchema);
            if (targetArgs != null) data.putExtras(targetArgs);
            setResult(RESULT_CANCELED, data);
        }

        if (!TextUtils.isEmpty(featureName)) {
            dynamicFeatureModule = DynamicFeatureManager.getInstance().getModule(featureName);
        } else {
            ToastHelper.show(this, "the feature name is empty");
        }
    }

    /**
     * Clears all texts and hides the progress bar until startLoading fills them. The retry handler
     * clears confirmationDeclined first, so later resumes load again as well.
     */
    private void initViews() {
        tv_feature_title = findViewById(R.id.tv_feature_title);
        tv_feature_desc = findViewById(R.id.tv_feature_desc);
        tv_feature_status = findViewById(R.id.tv_feature_status);
        progress_bar = findViewById(R.id.progress_bar);
        btn_retry = findViewById(R.id.btn_retry);

        tv_feature_title.setText("");
        tv_feature_desc.setText("");
        tv_feature_status.setText("");

        progress_bar.setVisibility(View.GONE);

        btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                confirmationDeclined = false;
                startLoading();
            }
        });
    }

    /**
     * Routes by schema when one is given; otherwise it falls back to the module's own jump. The
     * screen finishes in both cases, even when the module is null.
     */
    private void jumpToTargetPage() {
        if (isFinishing()) return;
        if (!TextUtils.isEmpty(targetSchema)) {
            RouteConfig.getInstance().getRouter().jumpPage(this, targetSchema, targetArgs);
        } else {
            Logger5.warn(TAG, "the target schema is empty, so we will try to call DynamicFeatureModule.jumpTargetPage() that you register");
            if (dynamicFeatureModule != null) {
                dynamicFeatureModule.jumpTargetPage();
            }
        }
        finish();
    }

    /**
     * Removes only this class's timeout runnable and drops the handler; stopTimer differs in that
     * it removes every callback and message.
     */
    private void pauseTimer() {
        if (timerHandler != null) {
            timerHandler.removeCallbacks(this);
            timerHandler = null;
        }
    }

    /**
     * Real-time logs are sent only when the runtime context is in debug mode.
     */
    private void realTimeLogDebug(String msg) {
        if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
            HybridRealTimeLog.log(HybridRealTimeLogLevel.Debug,
                    TAG, msg);
        }
    }

    private void realTimeLogInfo(String msg) {
        if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
            HybridRealTimeLog.log(HybridRealTimeLogLevel.Info,
                    TAG, msg);
        }
    }

    /**
     * An empty text only logs and keeps whatever status is already shown.
     */
    private void showFeatureStatus(String text) {
        if (isFinishing()) return;
        if (!TextUtils.isEmpty(text)) {
            realTimeLogInfo(text);
            tv_feature_status.setText(text);
            tv_feature_status.setVisibility(View.VISIBLE);
        } else {
            realTimeLogInfo("showFeatureStatus empty status");
        }
    }

    private void showProgress(int progress) {
        if (isFinishing()) return;
        progress_bar.setProgress(progress);
    }

    /**
     * Cancels the timeout, shows and logs any non-empty error, and clears isInstalling so that
     * startLoading can run again. The manager's block-installing flag is left set.
     */
    private void showRetryBtn(String error) {
        if (isFinishing()) return;
        pauseTimer();
        if (!TextUtils.isEmpty(error)) {
            ToastHelper.show(this, error);
            Logger5.error(TAG, error);
        }
        isInstalling = false;
        btn_retry.setVisibility(View.VISIBLE);
    }

    /**
     * Called from each onResume and from the retry button. It raises the manager's
     * block-installing flag even before the module null check.
     */
    private void startLoading() {
        // Returns early while a request is in flight, so the resume after the confirmation dialog
        // does not send a second request.
        if (isInstalling) return;
        DynamicFeatureManager.getInstance().setBlockInstalling(true);
        if (dynamicFeatureModule == null) {
            ToastHelper.show(this, "please register dynamicfeatureinfo first, if you enable blockinstall!");
            return;
        }

        btn_retry.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(dynamicFeatureModule.getFeatureTitle())) {
            tv_feature_title.setText(dynamicFeatureModule.getFeatureTitle());
            tv_feature_title.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(dynamicFeatureModule.getFeatureDesc())) {
            tv_feature_desc.setText(dynamicFeatureModule.getFeatureDesc());
            tv_feature_desc.setVisibility(View.VISIBLE);
        } else {
            tv_feature_desc.setVisibility(View.GONE);
        }

        progress_bar.setProgress(0);
        progress_bar.setVisibility(View.VISIBLE);

        showFeatureStatus("STARTING");

        // The timeout starts before the installed check, so it also runs on the already-installed
        // path until onDestroy stops it.
        startTimer();

        if (!DynamicFeatureManager.getInstance().isModuleInstalled(dynamicFeatureModule.getFeatureName())) {
            isInstalling = true;
            // Async mode with user confirmation not ignored, so status 8 can arrive and open the
            // dialog; the module is initialised automatically on success.
            dynamicFeatureRequest = DynamicFeatureRequest.newBuilder()
                    .addRequestModuleName(dynamicFeatureModule.getFeatureName())
                    .setRequestMode(DynamicFeatureRequest.DynamicRequestMode.ASYNC_REQUEST)
                    .ignoreUserConfirmation(false)
                    .autoInitWhenSuccess(true)
                    .setImmediatelyRequest(true)
                    .setListener(new DynamicFeatureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            isInstalling = false;
                            showFeatureStatus("START FAILED");
                            showRetryBtn(exception.toString());
                        }

                        @Override
                        public void onStateUpdate(DynamicFeatureRequest request, SplitInstallSessionState state) {
                            state.moduleNames().toString();
                            // Any status not listed, such as downloaded or canceling, reaches
                            // default and leaves the screen as it is.
                            switch (state.status()) {
                                case 1: { // pending
                                    showFeatureStatus("PENDING");
                                    // falls through to the downloading state
                                }
                                case 2: { // downloading
                                    showFeatureStatus("DOWNLOADING");
                                    long totalBytes = state.totalBytesToDownload();
                                    long byteDownloaded = state.bytesDownloaded();
                                    // Computed in double, for example 3,000,000 of 12,000,000
                                    // bytes gives 25.0 and then 25; with zero total bytes, 0.0/0
                                    // is NaN and the int cast yields 0 rather than throwing.
                                    double ratio = (double) byteDownloaded / totalBytes * 100;
                                    showProgress((int) ratio);
                                    break;
                                }
                                case 4: { // installing
                                    showFeatureStatus("INSTALLING");
                                    break;
                                }
                                case 5: { // installed
                                    // A finishing screen ignores the installed event without
                                    // touching the timer, the flags or the result.
                                    if (isFinishing()) return;
                                    pauseTimer();
                                    isInstalling = false;
                                    showFeatureStatus("INSTALL SUCCESS");
                                    realTimeLogInfo("INSTALLED callback setBlockInstalling");
                                    // The block flag is lowered before completing, because
                                    // completing may finish the screen or move away from it.
                                    DynamicFeatureManager.getInstance().setBlockInstalling(false);
                                    dynamicLoadingComplete(true);
                                    break;
                                }
                                case 6: { // failed
                                    isInstalling = false;
                                    showFeatureStatus("INSTALL FAILED");
                                    showRetryBtn("FAILED ERROR CODES: " + state.errorCode());
                                    break;
                                }
                                case 7: { // canceled
                                    isInstalling = false;
                                    showFeatureStatus("CANCELED");
                                    showRetryBtn(null);
                                    break;
                                }
                                case 8: { // requires user confirmation
                                    showFeatureStatus("REQUIRES_USER_CONFIRMATION");
                                    try {
                                        // The dialog is opened with this activity and
                                        // REQUEST_CODE, so the user's answer comes back through
                                        // onActivityResult. confirmationRequested is set only when
                                        // opening the dialog did not throw.
                                        DynamicFeatureManager.getInstance().startConfirmationDialog(state, DynamicFeatureLoadingActivity.this, REQUEST_CODE);
                                        request.getLoadConfig().confirmationRequested = true;
                                    } catch (Exception e) {
                                        showRetryBtn(e.toString());
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }

                        @Override
                        public void onSuccess(DynamicFeatureRequest request, SplitInstallSessionState state) {
                            showFeatureStatus("WAITING");
                        }
                    }).build();
            // Marked as started before it is handed to the manager.
            dynamicFeatureRequest.started = true;
            DynamicFeatureManager.getInstance().requestFeature(dynamicFeatureRequest);
        } else {
            // The module is already installed, so completion happens at once; the block flag stays
            // raised until onDestroy lowers it.
            dynamicLoadingComplete(true);
        }
    }

    /**
     * Removing the callback before posting again restarts the 60,000 ms countdown on repeated
     * calls instead of stacking several timeouts.
     */
    private void startTimer() {
        if (timerHandler == null) {
            timerHandler = new Handler(Looper.getMainLooper());
        }
        timerHandler.removeCallbacks(this);
        timerHandler.postDelayed(this, 60 * 1000);
    }

    /**
     * Clears every pending callback and message on the handler, not only the timeout, and is used
     * on destroy.
     */
    private void stopTimer() {
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
            timerHandler = null;
        }
    }


    @Override
    public int getLayoutContent() {
        return R.layout.activity_dynamic_feature_loading;
    }

    @Override
    public void initBodyControl() {
        super.initBodyControl();
        initViews();
    }

    /**
     * Reads the intent parameters during the base class's runtime setup step.
     */
    @Override
    public void initRuntimeEnv() {
        super.initRuntimeEnv();
        initParams();
    }

    /**
     * A decline sets confirmationDeclined so the resume after the dialog does not reload, and it
     * shows the retry button. An accept only records the choice, and the install carries on
     * through the listener. dynamicFeatureRequest is set by then, because only the confirmation
     * path uses REQUEST_CODE.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_CANCELED) {
                isInstalling = false;
                confirmationDeclined = true;
                showRetryBtn("The user has cancelled the download");
                dynamicFeatureRequest.getLoadConfig().confirmationAccepted = false;
            } else {
                dynamicFeatureRequest.getLoadConfig().confirmationAccepted = true;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Stops all pending timer work and lowers the block flag on every path, including the
        // early returns in startLoading.
        super.onDestroy();
        realTimeLogInfo("onDestroy,setBlockInstalling");
        stopTimer();
        DynamicFeatureManager.getInstance().setBlockInstalling(false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        realTimeLogInfo("onResume,setBlockInstalling");
        // This runs on every resume, including the return from the confirmation dialog. The
        // isInstalling check in startLoading stops a duplicate request. After the user declines
        // the confirmation, loading waits for the retry button.
        DynamicFeatureManager.getInstance().setBlockInstalling(true);
        if (!confirmationDeclined) {
            startLoading();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (isFinishing()) {
            dynamicLoadingComplete(false);
        }
    }

    /**
     * Runs on the main thread, since timerHandler is bound to the main looper.
     */
    @Override
    public void run() {
        //安装超时，展示重试按钮
        showRetryBtn(null);
    }
}
