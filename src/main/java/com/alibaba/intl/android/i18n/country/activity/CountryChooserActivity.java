/*
 * Routed activity that reads query parameters from its launch URI, shows a full-screen country
 * chooser made by a shared builder, and returns the chosen country to the caller. onCreate parses
 * the intent before it builds the chooser, so the preselected code reaches the builder. A valid
 * selection sets RESULT_OK with "code" and "name" extras and finishes the activity. Closing the
 * chooser also finishes the activity, and no result is set here when nothing was chosen.
 */
package com.alibaba.intl.android.i18n.country.activity;

import android.alibaba.support.base.activity.ParentSecondaryActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.nirvana.core.bus.route.annotation.RouteScheme;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.i18n.CountryChooserBuilder;
import com.alibaba.intl.android.i18n.CountryChooserItem;
import com.alibaba.intl.android.i18n.base.CountryChooserInterface;
import com.alibaba.intl.android.i18n.base.ICountryChooser;

@RouteScheme(scheme_host = "countrySelect")
public class CountryChooserActivity extends ParentSecondaryActivity
        implements DialogInterface.OnDismissListener {

    /**
     * Query parameter keys that parseIntentData reads from the launch URI.
     */
    private static final String SCENE = "scene";
    private static final String SELECTED_COUNTRY_CODE = "selectedCountryCode";
    private static final String SELECTED_COUNTRY_NAME = "selectedCountryName";

    private String mScene;
    private String mSelectedCountryCode;
    private String mSelectedCountryName;

    /**
     * Called only from the chooser's item listener, after both strings were checked non-empty. It
     * puts them in the result intent under "code" and "name", then closes the activity.
     */
    private void onCountryItemSelect(String code, String name) {
        Intent extra = new Intent().putExtra("code", code).putExtra("name", name);
        setResult(RESULT_OK, extra);
        finishActivity();
    }

    private ICountryChooser mICountryChooser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onShowChooseCountry, so that mSelectedCountryCode is already filled when
        // setSelectedCountry receives it.
        parseIntentData();
        onShowChooseCountry();
    }

    private void onShowChooseCountry() {
        // The builder always gets the fixed scene "shippingAddress". Depth COUNTRY keeps the
        // chooser at the country level, and registering this activity as dismiss listener means
        // closing the sheet ends the activity.
        mICountryChooser = CountryChooserInterface.getInstance().getCountryChooserBuilder(
                        this, "shippingAddress")
                .setShowLBSLocation(true)
                .setFullScreen(true)
                .setDisplayDeepth(CountryChooserBuilder.Type.COUNTRY)
                .setOnDismissListener(this)
                .setSelectedCountry(mSelectedCountryCode)
                .setOnItemSelectedListener(items -> {
                    // Only the first item counts. A null or empty array, a null item, or an empty
                    // code or name sets no result.
                    if (items != null && items.length > 0) {
                        CountryChooserItem country = items[0];
                        if (country != null && !TextUtils.isEmpty(country.code) && !TextUtils.isEmpty(country.name)) {
                            onCountryItemSelect(country.code, country.name);
                        }
                    }
                })
                .build();
        mICountryChooser.show(getSupportFragmentManager());
    }

    private void parseIntentData() {
        // Each field stays null when the intent, its data URI or that parameter is missing. For
        // example, a URI whose query is selectedCountryCode=US sets mSelectedCountryCode to "US".
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                mScene = uri.getQueryParameter(SCENE);
                mSelectedCountryCode = uri.getQueryParameter(SELECTED_COUNTRY_CODE);
                mSelectedCountryName = uri.getQueryParameter(SELECTED_COUNTRY_NAME);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Ends the activity whenever the chooser reports dismissal, with or without a selection.
        finishActivity();
    }

    @Override
    public String getActivityNavTitle() {
        // The navigation title reuses the sign-up region string.
        return getResources().getString(R.string.signup_account_region);
    }

    @Override
    public boolean enableFacebookLifecycleCallback() {
        // Opts this screen out of the base class's lifecycle callback hook.
        return false;
    }

}
