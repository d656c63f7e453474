/*
 * Runs a slider challenge inside the verification activity and turns its outcome into tracking
 * events and an activity result. The session id comes from the "sessionId" argument. The slider
 * view group is bound in initViews and reset on every resume and after each failure. On success,
 * the slider's token, signature and session id are packed with the host session id into an
 * OceanRegisterParam. That object is returned as RESULT_OK under "registerParam", and the host
 * activity is finished.
 */
package com.ali.user.mobile.icbu.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.galnetra.android.app.R;
import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.icbu.base.ui.BaseFragmentMaterial;
import com.ali.user.mobile.icbu.ui.widget.NoCaptchaView;
import com.ali.user.mobile.icbu.ui.widget.NoCaptchaViewGroup;
import com.ali.user.mobile.log.UserTrackAdapter;
import com.ali.user.mobile.model.OceanRegisterParam;

import java.util.Locale;
import java.util.Properties;

public class NoCaptchaFragment extends BaseFragmentMaterial implements NoCaptchaView.OnVerifyListener {

    /**
     * Bound in initViews; it must be set before onResume calls initVerify.
     */
    protected NoCaptchaViewGroup mNoCaptchaViewGroup;
    protected String mSessionId;

    public void initVerify() {
        mNoCaptchaViewGroup.initVerify();
    }

    public ActionBar getActionBar() {
        return getSupportActionBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSessionId = getArguments().getString("sessionId");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initVerify();
    }

    @Override
    public int getLayoutContent() {
        return R.layout.aliuser_fragment_no_captcha;
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);
        mNoCaptchaViewGroup = view.findViewById(R.id.aliuser_no_captcha_view_group);
        mNoCaptchaViewGroup.setOnVerifyListener(this);
    }

    @Override
    public void onVerifyStart() {

    }

    @Override
    public void onVerifyFailed(int failedCode, int failedCount) {
        // Returns early when isActivityAvaiable reports false, so no event is sent and the slider
        // is not reset.
        if (!isActivityAvaiable()) {
            return;
        }

        Properties properties = new Properties();
        properties.setProperty("result", "F");
        // failedCount is sent as text, so 3 becomes "3".
        UserTrackAdapter.sendUT("ICBU_Page_Machine_Check", "Check_Slider_Result", failedCount + "", properties);

        // 验证失败后重置滑块
        mNoCaptchaViewGroup.initVerify();
    }

    /**
     * 滑块验证重试
     */
    @Override
    public void onVerifyRetry() {
        Properties properties = new Properties();
        properties.setProperty("result", "F");
        // A retry is logged as a failed result with "retry" in place of the count, and the slider
        // is not reset here.
        UserTrackAdapter.sendUT("ICBU_Page_Machine_Check", "Check_Slider_Result", "retry", properties);
    }

    @Override
    public void onVerifySuccess(String token, String sig, String sessionId) {
        if (!isActivityAvaiable()) {
            return;
        }

        Properties properties = new Properties();
        properties.setProperty("result", "T");
        // The language is attached only when the provider returns a locale; a UK English locale,
        // for example, becomes "en_GB".
        Locale locale = DataProviderFactory.getDataProvider().getCurrentLanguage();
        if (locale != null) {
            properties.setProperty("app_language", locale.toString());
        }
        UserTrackAdapter.sendUT("ICBU_Page_Machine_Check", "Check_Slider_Result", properties);

        Properties pro = new Properties();
        pro.setProperty("result", "T");
        if (locale != null) {
            pro.setProperty("app_language", locale.toString());
        }
        UserTrackAdapter.sendUT("ICBU_Page_Machine_Check", "Check_Info_Result", pro);

        OceanRegisterParam oceanRegisterParam = new OceanRegisterParam();
        oceanRegisterParam.ncSessionId = sessionId;
        oceanRegisterParam.ncSignature = sig;
        oceanRegisterParam.ncToken = token;
        // Both sessions are kept: sessionId is the slider's own, while mSessionId is the one
        // passed in by the host activity.
        oceanRegisterParam.sessionId = mSessionId;

        Intent intent = new Intent();
        intent.putExtra("registerParam", oceanRegisterParam);

        // A result is set only while the host is alive and not finishing; otherwise the success is
        // logged but no result reaches the caller.
        if (mAttachedActivity != null && !mAttachedActivity.isFinishing()) {
            mAttachedActivity.setResult(Activity.RESULT_OK, intent);
            mAttachedActivity.finish();
        }
    }

}
