/*
 * Hosts the registration country list screen as a single fragment in the content frame. onCreate
 * reads the exclude-China flag from the launch intent and registers a back handler. initViews sets
 * the title and calls openFragment, which creates either the custom fragment from the appearance
 * extensions or the default one and passes the flag on in its arguments. onPause and onResume
 * report page visibility to the tracker.
 */
package com.ali.user.mobile.icbu.register.ui.countrylist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galnetra.android.app.R;
import com.ali.user.mobile.common.api.AliUserLogin;
import com.ali.user.mobile.icbu.base.ui.IcbuBaseActivity;
import com.ali.user.mobile.icbu.common.api.LoginApprearanceExtensionsForICBU;
import com.ali.user.mobile.log.UserTrackAdapter;
import com.ut.mini.UTAnalytics;

public class AliUserRegisterCountryListActivity extends IcbuBaseActivity {

    /**
     * Copied from the launch intent and forwarded unchanged to the fragment arguments under the
     * same key.
     */
    private boolean isExcludeChina = false;


    /**
     * Builds the launch intent; its extra key must match the one read in onCreate and passed to
     * the fragment.
     */
    public static Intent getCallingIntent(Activity activity, boolean isExcludeChina) {
        Intent intent = new Intent(activity, AliUserRegisterCountryListActivity.class);
        intent.putExtra("PARAM_EXCLUDE_CHINA", isExcludeChina);
        return intent;
    }

    @Override
    public int getLayoutContent() {
        return R.layout.aliuser_activity_frame_content;
    }

    private void openFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A fragment already in the frame, such as one the FragmentManager restored after
        // recreation, is kept, so no second copy is added.
        RegisterCountryListFragment contentFragment = (RegisterCountryListFragment) fragmentManager
            .findFragmentById(R.id.aliuser_content_frame);
        if (contentFragment == null) {
            // An exception anywhere in this block is swallowed, and no fragment is added.
            try {
                // A custom fragment from the appearance extensions wins over the default; the
                // extensions object is cast to the ICBU type, and the new instance must be a
                // RegisterCountryListFragment.
                if (AliUserLogin.mAppreanceExtentions != null
                    && AliUserLogin.mAppreanceExtentions
                        .getCustomRegisterCountryListFragment() != null) {

                    contentFragment = (RegisterCountryListFragment) ((LoginApprearanceExtensionsForICBU)
                            AliUserLogin.mAppreanceExtentions)
                            .getCustomRegisterCountryListFragment().newInstance();
                } else {
                    contentFragment = (RegisterCountryListFragment) RegisterCountryListFragment.newInstance();
                }

                Bundle bundle = new Bundle();
                bundle.putBoolean("PARAM_EXCLUDE_CHINA", isExcludeChina);
                contentFragment.setArguments(bundle);

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.aliuser_content_frame, contentFragment);
                // commitAllowingStateLoss lets the add go through even after the activity state
                // has been saved.
                fragmentTransaction.commitAllowingStateLoss();
            } catch (Exception e) {
                //ignore
            }

        }
    }

    @Override
    public void initViews() {
        super.initViews();
        getSupportActionBar().setTitle(getString(R.string.aliuser_signup_account_region));
        openFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        isLoginObserver = true;
        // The flag is read before super.onCreate, so any view setup run from it already sees the
        // value; with no intent it stays false.
        if (getIntent() != null) {
            isExcludeChina = getIntent().getBooleanExtra("PARAM_EXCLUDE_CHINA", false);
        }
        super.onCreate(savedInstanceState);

        getOnBackPressedDispatcher().addCallback(
            this,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    UserTrackAdapter.sendControlUT("ICBU_Page_Reg_CountryList", "Btn_Back");
                    // The callback disables itself before re-dispatching, so the dispatcher falls
                    // through to the default back handling instead of calling it again; it then
                    // re-enables itself for the next press.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        );
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onPause() {
        UTAnalytics.getInstance().getDefaultTracker().pageDisAppear(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Reports this screen under the page name Page_Reg; onPause marks the page as gone.
        UTAnalytics.getInstance().getDefaultTracker().updatePageName(this, "Page_Reg");
        super.onResume();
    }

}
