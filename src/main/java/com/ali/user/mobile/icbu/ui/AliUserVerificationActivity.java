/*
 * Hosts the slider verification screen. The caller's session id, passed as the "sid" extra by
 * startVerifyActivity, is read before the base onCreate runs and handed to a NoCaptchaFragment
 * placed in the content frame. Back presses log a tracking event and close the screen. Page
 * tracking is reported by hand in onResume and onPause instead of automatically.
 */
package com.ali.user.mobile.icbu.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galnetra.android.app.R;
import com.ali.user.mobile.icbu.base.ui.IcbuBaseActivity;
import com.ali.user.mobile.log.UserTrackAdapter;
import com.ut.mini.UTAnalytics;

public class AliUserVerificationActivity extends IcbuBaseActivity {

    private String sdkSessionId;

    /**
     * 添加滑块验证Fragment
     *
     */
    private boolean changeFragmentByCountry() {
        // The result stays true whether or not the transaction succeeds, since any exception is
        // caught and dropped.
        boolean isExecuted = true;

        try {
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            Fragment fragment = new NoCaptchaFragment();
            Bundle bundle = new Bundle();
            bundle.putString("sessionId", sdkSessionId);
            fragment.setArguments(bundle);
            transaction.add(R.id.aliuser_content_frame, fragment);
            // Committing with state loss avoids the exception a plain commit throws once instance
            // state is saved.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
        }
        return isExecuted;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Parameters are read before super.onCreate so sdkSessionId is already set when the base
        // activity's creation work begins.
        isLoginObserver = true;
        initParam(getIntent());

        super.onCreate(savedInstanceState);

        // Bound to this activity's lifecycle, the callback replaces default back handling: it logs
        // Btn_Back, then finishes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                UserTrackAdapter.sendControlUT("ICBU_Page_Machine_Check", "Btn_Back");
                AliUserVerificationActivity.this.finish();
            }
        });

        // 跳过自动页面埋点，在onResume中手动上报
        UTAnalytics.getInstance().getDefaultTracker().skipPage(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    @Override
    public int getLayoutContent() {
        return R.layout.aliuser_activity_frame_content;
    }

    @Override
    public void initViews() {
        try {
            // Wrapped because getSupportActionBar can return null.
            getSupportActionBar().setTitle(R.string.aliuser_signup_page_title);
        } catch (Exception e) {
        }

        // The fragment is added only when the frame is empty, so one restored after recreation is
        // not added twice.
        if (getSupportFragmentManager().findFragmentById(R.id.aliuser_content_frame) == null) {
            changeFragmentByCountry();
        }
    }

    @Override
    public void onPause() {
        // 页面埋点，页面消失
        UTAnalytics.getInstance().getDefaultTracker().pageDisAppear(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        // 页面埋点，页面出现
        UTAnalytics.getInstance().getDefaultTracker().pageAppearDonotSkip(this, "ICBU_Page_Machine_Check");
        super.onResume();
    }

    /**
     * A null intent leaves sdkSessionId null, and that null is then passed to the fragment.
     */
    private void initParam(Intent intent) {
        if(intent != null){
            this.sdkSessionId = intent.getStringExtra("sid");
        }
    }

    /**
     * The result comes back to the fragment's onActivityResult under requestCode; the fragment
     * must be attached for getContext to be non-null.
     */
    public static void startVerifyActivity(Fragment fragment, String sid, int requestCode) {
        Intent intent = new Intent(fragment.getContext(), AliUserVerificationActivity.class);
        intent.putExtra("sid", sid);
        fragment.startActivityForResult(intent, requestCode);
    }
}
