/*
 * Debounces edits in a chat input box, translates the latest text on the network queue and pushes
 * the result to the input view. translateInputText drops any pending request message and posts a
 * new TranslateJob after a delay taken from ImAbUtils. TranslateHandler runs doTranslateText when
 * that message fires. The success or error callback stores results in mDataWrapper, which is
 * shared state the handler reads when it gets WHAT_SHOW_TRANSLATED_TEXT. mCurrentInputText holds
 * the newest text, so late results for stale input are kept off the screen, while slow requests,
 * failures and suspicious results are reported to tracking.
 */
package com.alibaba.hermes.im.presenter;

import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.nirvana.core.async.TaskFactory;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.im.control.InputView3;
import com.alibaba.hermes.im.control.translate.TranslateManagerFactory;
import com.alibaba.hermes.im.control.translate.model.TranslateDataWrapper;
import com.alibaba.hermes.im.sdk.biz.BizTranslation;
import com.alibaba.hermes.im.sdk.pojo.translate.TranslateData;
import com.alibaba.im.common.model.translate.TranslateDetectData;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.openatm.util.ImAbUtils;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import java.lang.ref.WeakReference;

import unnamed.ExecutorRegistry;
import unnamed.ToastHelper;

/**
 * 输入框翻译, 实现 {@link InputTranslatePresenter}
 */

public class InputTranslatePresenterImpl extends BaseTranslatePresenter implements InputTranslatePresenter {

    private static final String TAG = "InputTranslatePresenter";

    /**
     * 自动翻译的延时
     */
    private static final int TRANSLATE_DELAY_TIME = 200;

    /**
     * Message code that starts a network translation for the TranslateJob carried in msg.obj.
     */
    private static final int WHAT_TRANSLATE_INPUT_TEXT = 101;

    /**
     * Message code that shows whatever translated text mDataWrapper holds at that moment; it
     * carries no payload.
     */
    private static final int WHAT_SHOW_TRANSLATED_TEXT = 202;

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that builds the presenter, and both message kinds run on that thread.
     */
    private final TranslateHandler mHandler;

    /**
     * Holds the last successful result (text, languages, source and trace id); getTranslateResult
     * hands out this same instance, and a failure for non-empty input leaves it unchanged.
     */
    private final TranslateDataWrapper mDataWrapper;
    private final InputViewer mInputViewer;

    /**
     * 当前输入框里的文字
     */
    private String mCurrentInputText = "";

    public InputTranslatePresenterImpl(InputViewer viewer) {
        mInputViewer = viewer;
        mHandler = new TranslateHandler(this);
        mDataWrapper = new TranslateDataWrapper();
    }

    /**
     * Calls onStartTranslate before the request and onEndTranslate in both callbacks, so the view
     * sees one pair per request. A null result, which translate returns for an empty job, or a
     * result whose success flag is false, is treated as a failure with code "UNKNOWN".
     */
    private void doTranslateText(final TranslateJob job) {
        mInputViewer.onStartTranslate();
        // Taken before the job is queued, so the reported time includes waiting on the network
        // queue as well as the request itself.
        final long startTime = SystemClock.elapsedRealtime();
        TaskFactory.forJob(() -> {
            return translate(job);
        }).success(result -> {
            mInputViewer.onEndTranslate();
            if (result != null && result.result != null && result.result.success) {
                onTranslateSuccess(job, result.result);
                // Runs after onTranslateSuccess, so the trace id it reports is the one just
                // stored.
                reportTranslateRT(startTime, job, result);
            } else {
                onTranslateFailed(startTime, job, "UNKNOWN", "ResultError");
            }

        }).error(error -> {
            // Logs only in debug builds; the view's translating state is still ended on this path.
            if (ImLog.debug()) {
                ImLog.eMsg(TAG, "doTranslateText error=" + error.getMessage());
            }
            mInputViewer.onEndTranslate();
            onTranslateFailed(startTime, job, error);
        }).fireOn(ExecutorRegistry.getNetworkQueue());
    }

    /**
     * Null for any viewer that is not an InputView3; the language-reset path needs both ids and
     * skips the config update otherwise.
     */
    @Nullable
    private String getInputSelfAliId() {
        if (mInputViewer instanceof InputView3) {
            InputView3 view3 = (InputView3) mInputViewer;
            return view3.getSelfAliId();
        }
        return null;
    }

    @Nullable
    private String getInputTargetAliId() {
        if (mInputViewer instanceof InputView3) {
            InputView3 view3 = (InputView3) mInputViewer;
            return view3.getTargetAliId();
        }
        return null;
    }

    /**
     * Null unless the viewer is an InputView3, in which case it is that view's default edit text.
     */
    @Nullable
    private EditText getSourceInputEdit() {
        if (mInputViewer instanceof InputView3) {
            InputView3 view3 = (InputView3) mInputViewer;
            return view3.getDefaultEditText();
        }
        return null;
    }

    @Override
    public TranslateDataWrapper getTranslateResult() {
        return mDataWrapper;
    }

    @Override
    public void translateInputText(Editable editable, final String sourceLangCode, final String targetLangCode,
                                   final String targetAliId) {
        // Updated before the debounce so that results already in flight can be compared with the
        // newest text.
        mCurrentInputText = editable.toString();
        // Dropping the pending request makes this a debounce: typing "a", "ab" and "abc" within
        // the delay sends only "abc". Requests already on the network are not cancelled;
        // onTranslateSuccess filters their results instead.
        mHandler.removeMessages(WHAT_TRANSLATE_INPUT_TEXT);
        // Empty input clears the stored translation and shows the empty text at once, without a
        // request.
        if (TextUtils.isEmpty(mCurrentInputText)) {
            mDataWrapper.setTranslatedText("");
            mHandler.sendEmptyMessage(WHAT_SHOW_TRANSLATED_TEXT);
            return;
        }
        Message message = mHandler.obtainMessage(WHAT_TRANSLATE_INPUT_TEXT);
        // The job keeps a copy of the Editable taken now. Each later toString() reads the text as
        // it was when this request was made.
        message.obj = new TranslateJob(new SpannableStringBuilder(editable), sourceLangCode, targetLangCode, targetAliId);
        // The same delay value is attached to every tracking event below, so reports can be
        // grouped by it.
        long delay = ImAbUtils.getTranslateDelay();
        mHandler.sendMessageDelayed(message, delay);
    }

    /**
     * Takes the code and message from an MtopException. Any other exception gives a null code and
     * its getMessage, which is also the fallback when the Mtop message is empty.
     */
    private void onTranslateFailed(long startTime, TranslateJob job, Exception exception) {
        String errorCode = null;
        String errorInfo = null;
        if (exception instanceof MtopException) {
            MtopException e = (MtopException) exception;
            errorCode = e.getErrorCode();
            errorInfo = e.getErrorMsg();
        }
        if (TextUtils.isEmpty(errorInfo) && exception != null) {
            errorInfo = exception.getMessage();
        }
        onTranslateFailed(startTime, job, errorCode, errorInfo);
    }

    private void onTranslateFailed(long start, TranslateJob job, @Nullable String errorCode,
                                   @Nullable String errorInfo) {
        // Clears the display only when the box is now empty; for non-empty input the translation
        // already shown stays.
        if (TextUtils.isEmpty(mCurrentInputText)) {
            mDataWrapper.setTranslatedText(mCurrentInputText);
            mHandler.sendEmptyMessage(WHAT_SHOW_TRANSLATED_TEXT);
        }
        // The failure toast appears only in debug builds.
        if (ImLog.debug()) {
            ToastHelper.showToastById(
                SourcingBase.getInstance().getApplicationContext(),
                R.string.tips_failed_to_translate);
        }

        // Passes null data, so a slow failure is reported with an empty result code.
        reportTranslateRT(start, job, null);
        reportTranslateFailed(job, errorCode, errorInfo);
    }

    private void onTranslateSuccess(final TranslateJob job, final TranslateData.Result result) {
        // 更新,触发展示
        mDataWrapper.setTraceId(result.logId);
        // The wrapper is updated even for stale jobs, so getTranslateResult can return a result
        // that was never shown.
        mDataWrapper.setTranslatedText(result.translateText);
        // The source is the job's snapshot, not the text currently in the box.
        mDataWrapper.setSource(job.mEditable.toString());
        mDataWrapper.setSourceLang(result.sourceLanguage);
        mDataWrapper.setTargetLang(result.targetLanguage);
        // Shows the result only if the current text still starts with the job's text: for job
        // "hel", current text "hello" displays it and "he" does not.
        if (mCurrentInputText.startsWith(job.mEditable.toString())) {
            mHandler.sendEmptyMessage(WHAT_SHOW_TRANSLATED_TEXT);

            //跟踪监控: 翻译结果错误
            trackResultModelError(job, result);

            if (ImLog.debug()) {
                ImLog.dMsg(TAG, "onTranslateSuccess. traceId=" + result.logId
                    + ",engine=" + result.translationEngine);
            }
        }
    }

    private void reportTranslateFailed(TranslateJob job, @Nullable String errorCode, @Nullable String errorInfo) {
        // One map is sent both as a Chat page event and to the UT monitor.
        TrackMap trackmap = new TrackMap("scene", "Input")
            .addMap("content", job.mEditable.toString())
            .addMap("srcLang", job.mFromCode)
            .addMap("dstLang", job.mToCode)
            .addMap("result", "failed")
            .addMap("errorCode", errorCode)
            .addMap("errorInfo", errorInfo)
            .addMap("translateDelay", ImAbUtils.getTranslateDelay());
        BusinessTrackInterface.getInstance().trackPageEvent("Chat", "ATMTranslateFailed", trackmap);
        ImUtils.monitorUT("ATMTranslateResult", trackmap);
    }

    /**
     * Reports only when a request takes more than 1000 ms. For failures, the trace id is the one
     * left by the last success.
     */
    private void reportTranslateRT(long start, TranslateJob job, TranslateData data) {
        long rt = SystemClock.elapsedRealtime() - start;
        if (rt > 1000) {
            String resultCode = "";
            if (data != null && data.result != null && data.result.resultCode != null) {
                resultCode = data.result.resultCode.code;
            }
            BusinessTrackInterface.getInstance()
                .trackCustomEvent("ATMTranslateRT",
                    new TrackMap("content", job.mEditable.toString())
                        .addMap("resultCode", resultCode)
                        .addMap("srcLang", job.mFromCode)
                        .addMap("dstLang", job.mToCode)
                        .addMap("scene", "Input")
                        .addMap("time", rt)
                        .addMap("traceId", mDataWrapper.getTraceId())
                        .addMap("translateDelay", ImAbUtils.getTranslateDelay())

                );
        }
    }

    /**
     * Looks for a fixed marker phrase in the translated text and, when it is found, reports the
     * result. It then detects the language of the source text on a background job. If detection
     * succeeds with a language that differs from the reported source (ignoring case), it saves an
     * input translation config with the detected source and the original target, clears the input
     * box and asks the user to retry.
     */
    private void trackResultModelError(final TranslateJob job, final TranslateData.Result result) {
        if (result.translateText != null && result.translateText.contains("系统自动填充内容")) {
            if (ImLog.debug()) {
                ImLog.eMsg(TAG, "onTranslateSuccess Error=" + result.translateText);
            }
            ImUtils.monitorUT("ImTranslateMonitor",
                new TrackMap("case", "InputTranslateErrResult")
                    .addMap("logId", result.logId)
                    .addMap("resultText", result.translateText)
                    .addMap("fromLang", result.sourceLanguage)
                    .addMap("toLang", result.targetLanguage)
                    .addMap("translateDelay", ImAbUtils.getTranslateDelay())
            );
            //跟踪监控: 判断错误的翻译语言
            TaskFactory.forJob(() -> BizTranslation.getInstance().translateDetect(job.mEditable.toString()))
                .success(userTranslateDetectDTO -> {
                if (userTranslateDetectDTO != null && userTranslateDetectDTO.result != null &&
                userTranslateDetectDTO.result.success()) {
                    if (ImLog.debug()) {
                        ImLog.eMsg(TAG, "translateDetect lang=" + userTranslateDetectDTO.result.recognizedLanguage);
                    }
                    if (!TextUtils.isEmpty(userTranslateDetectDTO.result.recognizedLanguage) && !userTranslateDetectDTO.result.recognizedLanguage.equalsIgnoreCase(result.sourceLanguage)) {
                        String fromCode = userTranslateDetectDTO.result.recognizedLanguage;
                        String toCode = result.targetLanguage;

                        String selfAliId = getInputSelfAliId();
                        String targetAliId = getInputTargetAliId();
                        // The config is saved only when both ids are present, which requires an
                        // InputView3 viewer.
                        if (!TextUtils.isEmpty(selfAliId) && !TextUtils.isEmpty(targetAliId)) {
                            TranslateManagerFactory.defaultManager(selfAliId)
                                    .getInputTranslateManager()
                                    .setInputTranslationConfig(targetAliId,
                                            mInputViewer.getConversationId(),
                                            fromCode, toCode, true);
                        }

                        TextView editText = getSourceInputEdit();
                        if (editText != null) {
                            editText.getEditableText().clear();
                        }
                        ToastHelper.showToast(SourcingBase.getInstance().getApplicationContext(),
                                "Sorry. translate failed! Choose input language to " + fromCode + ". Please try again");

                        ImUtils.monitorUT("ImTranslateMonitor",
                                new TrackMap("case", "InputTranslateResetFromTo")
                                        .addMap("logId", result.logId)
                                        .addMap("fromLang", result.sourceLanguage)
                                        .addMap("toLang", result.targetLanguage)
                                        .addMap("cId", mInputViewer.getConversationId())
                        );
                    }
                }
            }).fire();
        }
    }

    /**
     * Returns null for a null job or empty text, which doTranslateText treats as a failure;
     * otherwise it delegates to the inherited four-argument translate with the job's copied text.
     */
    @Nullable
    private TranslateData translate(TranslateJob job) throws Exception {
        if (job != null && !TextUtils.isEmpty(job.mEditable.toString())) {
            return translate(job.mFromCode, job.mToCode, job.mEditable, job.mTargetAliId);
        }
        return null;
    }

    /**
     * 输入框翻译任务
     */
    public static class TranslateJob {
        /**
         * Snapshot of the input text, languages and target id for one request; all four fields are
         * set once in the constructor.
         */
        Editable mEditable;
        String mFromCode;
        String mToCode;
        String mTargetAliId;

        public TranslateJob(Editable editable, String fromCode, String toCode, String targetAliId) {
            mEditable = editable;
            mFromCode = fromCode;
            mToCode = toCode;
            mTargetAliId = targetAliId;
        }
    }

    public static class TranslateHandler extends Handler {

        /**
         * A weak reference, so a pending delayed message does not keep the presenter alive; once
         * the presenter is collected, messages are ignored.
         */
        private final WeakReference<InputTranslatePresenterImpl> mRefPresenter;

        private TranslateHandler(InputTranslatePresenterImpl presenter) {
            mRefPresenter = new WeakReference<>(presenter);
        }

        @Override
        public void handleMessage(Message msg) {
            InputTranslatePresenterImpl presenter = mRefPresenter.get();
            if (null != presenter) {
                switch (msg.what) {
                    case WHAT_SHOW_TRANSLATED_TEXT:
                        if (presenter.mInputViewer != null) {
                            presenter.mInputViewer.showTranslateText(presenter.mDataWrapper.getTranslatedText());
                        }
                        break;
                    case WHAT_TRANSLATE_INPUT_TEXT:
                        // The cast holds because translateInputText is the only sender of this
                        // code, and it always puts a TranslateJob in obj.
                        presenter.doTranslateText((TranslateJob) msg.obj);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
