/*
 * Runs the email verification step that is opened through the "nativeVerifyEmail" route. The route
 * URI supplies the email, the send-code token, a target URL and an action type. Setting up the
 * body sends the first code at once. Each successful send starts a 60-second countdown, and while
 * it runs isTimerRunning blocks further sends and the resend link is disabled. Continue sends the
 * typed code with the same token. On success the screen jumps to the target URL, with the returned
 * token added as sessionId when an action type is present, and then finishes.
 */
package android.alibaba.member.activity;

import android.alibaba.member.sdk.biz.BizMember;
import android.alibaba.member.sdk.enums.ErrorCodeEnum;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.analytics.UTPageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.bus.route.annotation.RouteScheme;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galnetra.android.activities.BaseParentSecondaryActivity;
import com.galnetra.android.app.R;

import java.util.HashMap;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

@RouteScheme(scheme_host = "nativeVerifyEmail")
public class EmailVerifyActivity extends BaseParentSecondaryActivity {
    
    /**
     * Total countdown in milliseconds. onTick floors the remaining time to whole seconds, so 59400
     * ms left shows as 59.
     */
    private static final long COUNTDOWN_TIME = 60 * 1000; // 60 seconds
    private static final long COUNTDOWN_INTERVAL = 1000; // 1 second
    
    private EditText mEtCode;
    private TextView mTvResend;
    private Button mBtnContinue;
    
    /**
     * These four values come only from the launch URI's query. All of them stay null when the
     * intent has no data URI.
     */
    private String mEmail;
    private String mToken;
    private String mTargetUrl;
    private String mActionType;
    
    private CountDownTimer countDownTimer;
    /**
     * Set to true only after a successful send and cleared in onFinish, so every sendCode call in
     * between returns early.
     */
    private boolean isTimerRunning = false;
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(android.R.id.content).setBackgroundColor(getColor(R.color.accio_surface_1));
    }
    
    @Override
    public boolean needFitsSystemWindows() {
        return true;
    }
    
    @Override
    public int getLayoutContent() {
        return 0;
    }
    
    @Override
    public int getEntireLayout() {
        return R.layout.activity_email_verify;
    }
    
    @Override
    public void initHeadControl() {
        findViewById(R.id.aliuser_custom_sign_back).setOnClickListener(v -> finish());
        TextView titleView = findViewById(R.id.aliuser_custom_sign_title);
        titleView.setText(R.string.sign_up);
    }
    
    @Override
    public void initRuntimeEnv() {
        Intent intent = getIntent();
        Uri data = intent.getData();
        // With no data URI, mToken stays null, so the automatic first send is skipped. The email
        // view also shows no text, because setText(null) displays nothing.
        if (data != null) {
            mEmail = data.getQueryParameter("email");
            mToken = data.getQueryParameter("sendCodeToken");
            mTargetUrl = data.getQueryParameter("targetUrl");
            mActionType = data.getQueryParameter("actionType");
        }
    }
    
    @Override
    public void initBodyControl() {
        TextView tvEmail = findViewById(R.id.tvEmail);
        tvEmail.setPaintFlags(tvEmail.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvEmail.setText(mEmail);
        
        mEtCode = findViewById(R.id.etCode);
        // The watcher reads mBtnContinue only when the text changes. Assigning the field a few
        // lines later works as long as no text is entered before that point.
        mEtCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Counts untrimmed characters, so "12345 " (six characters) enables Continue even
                // though only five digits are sent after trimming.
                mBtnContinue.setEnabled(s.length() >= 6);
            }
        });
        
        mTvResend = findViewById(R.id.btnResend);
        mTvResend.setPaintFlags(mTvResend.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Manual resends pass false so tracking can tell them apart from the automatic first send.
        mTvResend.setOnClickListener(v -> {
            sendCode(false);
        });
        
        mBtnContinue = findViewById(R.id.btnContinue);
        mBtnContinue.setEnabled(false);
        mBtnContinue.setOnClickListener(v -> {
            // Input made only of spaces trims to empty. It returns here without tracking a click
            // or calling verifyCode.
            String code = mEtCode.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                return;
            }
            BusinessTrackInterface.getInstance().trackClick(getPageInfo(), "next", null, null, true);
            verifyCode();
        });
        
        findViewById(R.id.btnBack).setOnClickListener(v -> {
            finish();
        });


        // The automatic first send runs once per setup with isFirst true. It needs mToken from
        // initRuntimeEnv, which must already have run.
        sendCode(true);
    }
    
    @Override
    public PageTrackInfo getPageInfo() {
        return new UTPageTrackInfo("email_verify");
    }
    
    private void sendCode(boolean isFirst) {
        // Skips the send while a countdown is running or when there is no token, so the request is
        // not made and no loading dialog appears.
        if (isTimerRunning || TextUtils.isEmpty(mToken)) {
            return;
        }


        // Every success and error branch below dismisses this dialog before it does anything else.
        showDialogLoading();

        TaskFactory.forJob(() -> BizMember.getInstance().sendEmailCode(mToken)).success(integer -> {
            dismissDialogLoading();
            // Objects.equals copes with a null result code, which falls through to the final else
            // branch and is tracked as "UNKNOWN". Only the OK code starts the countdown, so after
            // any failure the resend link stays usable.
            if (Objects.equals(integer, ErrorCodeEnum.OK.getCode())) {
                trackSendCodeSuccess(isFirst);
                startCountdownTimer();
            } else if (Objects.equals(integer, ErrorCodeEnum.IV_CODE_TOO_FREQUENT.getCode())) {
                showToastMessage(R.string.verification_code_send_too_frequent, Toast.LENGTH_SHORT);
                trackSendCodeError(String.valueOf(integer), ErrorCodeEnum.IV_CODE_TOO_FREQUENT.getMessage(), isFirst);
            } else if (Objects.equals(integer, ErrorCodeEnum.IV_CODE_EXCEED_LIMIT.getCode())) {
                showToastMessage(R.string.verification_code_exceed_limit, Toast.LENGTH_SHORT);
                trackSendCodeError(String.valueOf(integer), ErrorCodeEnum.IV_CODE_EXCEED_LIMIT.getMessage(), isFirst);
            } else {
                showToastMessage(R.string.verification_code_send_fail, Toast.LENGTH_SHORT);
                if (integer != null) {
                    // The message text is looked up from the returned code, so unlisted codes
                    // still report whatever message getByCode maps them to.
                    trackSendCodeError(String.valueOf(integer), ErrorCodeEnum.getByCode(integer).getMessage(), isFirst);
                } else {
                    trackSendCodeError("UNKNOWN", "", isFirst);
                }
            }
        }).error(e -> {
            dismissDialogLoading();
            showToastMessage(R.string.verification_code_send_fail, Toast.LENGTH_SHORT);
            trackSendCodeError("UNKNOWN", e.getMessage(), isFirst);
        }).fire();
    }
    
    private void startCountdownTimer() {
        // Cancelling the old timer keeps two timers from updating the same view at once.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        
        mTvResend.setEnabled(false);
        isTimerRunning = true;
        // The underline is removed while the link is disabled, and onFinish puts it back.
        mTvResend.setPaintFlags(mTvResend.getPaintFlags() & ~android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        
        countDownTimer = new CountDownTimer(COUNTDOWN_TIME, COUNTDOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                String text = getString(R.string.resend_after_s, seconds);
                // Finds the first place the seconds number appears in the formatted text so that
                // only that number is bold. For "… 45 …", start is the index of "4" and end is
                // start + 2.
                int start = text.indexOf(String.valueOf(seconds));
                int end = start + String.valueOf(seconds).length();
                // If the number is missing from the text, start is -1 and end is still at least 0.
                // The start check alone picks the plain-text branch, which shows the text unstyled
                // and reports a monitor event.
                if(start >= 0 && end >= 0) {
                    SpannableString spannableString = new SpannableString(text);
                    spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mTvResend.setText(spannableString);
                }else{
                    mTvResend.setText(text);
                    MonitorTrackInterface.getInstance().reportMonitor(
                            "resendAfterSError",
                            new TrackMap().addMap("text", text).
                                    addMap("secondsRemaining", String.valueOf(seconds))
                    );
                }
            }
            
            @Override
            public void onFinish() {
                mTvResend.setEnabled(true);
                // When the countdown ends, the link becomes active again: bold label, underline
                // restored and the send guard cleared.
                SpannableString spannableString = new SpannableString(getString(R.string.aliuser_get_code_resend));
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mTvResend.setText(spannableString);
                mTvResend.setPaintFlags(mTvResend.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
                isTimerRunning = false;
            }
        }.start();
    }


    /**
     * isFirst separates the automatic first send from manual resends in the tracked event.
     */
    private void trackSendCodeError(String errorCode, String errorMsg, boolean isFirst) {
        HashMap<String, String> params = new HashMap<>();

        params.put("isFirst", String.valueOf(isFirst));
        params.put("errorCode", errorCode);
        params.put("errorMsg", errorMsg);
        BusinessTrackInterface.getInstance().trackCustomEvent(getPageInfo(), "sendCodeError", params);
    }

    private void trackSendCodeSuccess(boolean isFirst) {
        HashMap<String, String> params = new HashMap<>();
        params.put("isFirst", String.valueOf(isFirst));
        BusinessTrackInterface.getInstance().trackCustomEvent(getPageInfo(), "sendCodeSuccess", params);
    }

    private void trackVerifyCodeError(String errorCode, String errorMsg) {
        HashMap<String, String> params = new HashMap<>();
        params.put("errorCode", errorCode);
        params.put("errorMsg", errorMsg);
        BusinessTrackInterface.getInstance().trackCustomEvent(getPageInfo(), "verifyCodeError", params);
    }

    private void trackVerifyCodeSuccess() {
        BusinessTrackInterface.getInstance().trackCustomEvent(getPageInfo(), "verifyCodeSuccess", null);
    }
    
    private void verifyCode() {


        // Reads and trims the code again at call time rather than taking it from the click
        // handler.
        String code = mEtCode.getText().toString().trim();
        showDialogLoading();
        
        TaskFactory.forJob(() -> BizMember.getInstance().verifyEmailCode(mToken, code)).success(result -> {
            dismissDialogLoading();
            // A null response is tracked as "emptyResponse" and shows the generic failure toast.
            if (result == null) {
                showToastMessage(R.string.common_failed, Toast.LENGTH_SHORT);
                trackVerifyCodeError("emptyResponse", "emptyResponse");
                return;
            }
            if (result.responseCode == ErrorCodeEnum.OK.getCode()) {
                // Success
                trackVerifyCodeSuccess();
                // jump
                RouteConfig.getInstance().getRouter().jumpPage(this, generateTargetUrl(result.token));
                finishActivity();
            } else if (result.responseCode == ErrorCodeEnum.IV_CODE_ERROR.getCode()) {
                showToastMessage(R.string.verification_code_error, Toast.LENGTH_SHORT);
                // A wrong code and any other failing code show the same toast. They differ only in
                // the tracked code and message.
                trackVerifyCodeError(String.valueOf(result.responseCode), ErrorCodeEnum.IV_CODE_ERROR.getMessage());
            } else {
                showToastMessage(R.string.verification_code_error, Toast.LENGTH_SHORT);
                trackVerifyCodeError(String.valueOf(result.responseCode), ErrorCodeEnum.getByCode(result.responseCode).getMessage());
            }
        }).error(e -> {
            dismissDialogLoading();
            showToastMessage(R.string.common_failed, Toast.LENGTH_SHORT);
            trackVerifyCodeError("UNKNOWN", e.getMessage());
        }).fire();
    }
    
    private String generateTargetUrl(String token) {
        // With no target URL, an empty string is handed to the router.
        if (TextUtils.isEmpty(mTargetUrl)) {
            return "";
        }
        Uri.Builder builder = Uri.parse(mTargetUrl).buildUpon();
        if(mActionType != null) {
            builder.appendQueryParameter("actionType", mActionType);
            builder.appendQueryParameter("email", mEmail);
            builder.appendQueryParameter("sessionId", token);
        }
        return builder.build().toString();
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer here stops onTick and onFinish from touching views after the
        // activity is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }
}
