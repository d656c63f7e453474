/*
 * Routed activity that shows a full-screen country chooser set up from launch URI query
 * parameters. It returns the chosen country as RESULT_OK extras: code, name, icon and phone code,
 * plus currency details when the item carries them. onCreate parses the URI before it builds the
 * chooser, so the scene and preselected code reach the builder. Closing the chooser finishes the
 * activity. getPageInfo lazily creates a tracking page named "CountryList".
 */
package com.alibaba.intl.android.i18n.country.activity;

import android.alibaba.support.analytics.PageTrackInfo;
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
import com.alibaba.intl.android.i18n.country.model.BottomChooserModelItem;

@RouteScheme(scheme_host = "country_select_v2")
public class CountryChooserActivityV2 extends ParentSecondaryActivity
        implements DialogInterface.OnDismissListener {

    private static final String SCENE = "scene";
    private static final String SELECTED_COUNTRY_CODE = "selectedCountryCode";
    private static final String SELECTED_COUNTRY_NAME = "selectedCountryName";

    private String mScene;
    private String mSelectedCountryCode;
    private String mSelectedCountryName;

    /**
     * Code, name, icon and phoneCode are put on every call, even when phoneCode is null. Each
     * currency extra is added only when it is non-empty, so callers must treat a missing currency
     * key as absent data. For example, an item with no currency data yields exactly the four base
     * extras.
     */
    private void onCountryItemSelect(
            String code, String name, String icon, String phoneCode,
            String currencyCode, String currencyIcon, String currencyName) {
        Intent extra = new Intent()
                .putExtra("code", code)
                .putExtra("name", name)
                .putExtra("icon", icon)
                .putExtra("phoneCode", phoneCode);

        if (!TextUtils.isEmpty(currencyCode)) {
            extra.putExtra("currencyCode", currencyCode);
        }
        if (!TextUtils.isEmpty(currencyIcon)) {
            extra.putExtra("currencyIcon", currencyIcon);
        }
        if (!TextUtils.isEmpty(currencyName)) {
            extra.putExtra("currencyName", currencyName);
        }
        setResult(RESULT_OK, extra);
        finishActivity();
    }

    private ICountryChooser mICountryChooser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: mScene and mSelectedCountryCode must be parsed before onShowChooseCountry
        // hands them to the builder.
        parseIntentData();
        onShowChooseCountry();
    }

    private void onShowChooseCountry() {
        // The scene comes from the URI and is null when that parameter is missing. Depth COUNTRY
        // and this activity as dismiss listener mean closing the sheet finishes the activity.
        mICountryChooser = CountryChooserInterface.getInstance().getCountryChooserBuilder(
                        this, mScene)
                .setShowLBSLocation(true)
                .setFullScreen(true)
                .setDisplayDeepth(CountryChooserBuilder.Type.COUNTRY)
                .setOnDismissListener(this)
                .setSelectedCountry(mSelectedCountryCode)
                .setOnItemSelectedListener(items -> {
                    // Only the first item counts, and it needs a non-empty code, name and icon;
                    // phoneCode is not checked. If any check fails, no result is set.
                    if (items != null && items.length > 0) {
                        CountryChooserItem country = items[0];
                        if (country != null && !TextUtils.isEmpty(country.code) && !TextUtils.isEmpty(country.name) && !TextUtils.isEmpty(country.icon)) {
                            String currencyName = null;
                            String currencyIcon = null;
                            String currencyCode = null;

                            // Currency fields exist only on BottomChooserModelItem. For any other
                            // CountryChooserItem they stay null, and onCountryItemSelect leaves
                            // those extras out.
                            if (country instanceof BottomChooserModelItem) {
                                BottomChooserModelItem bottomChooserModelItem = (BottomChooserModelItem) country;
                                currencyCode = bottomChooserModelItem.currencyCode;
                                currencyIcon = bottomChooserModelItem.currencyIcon;
                                currencyName = bottomChooserModelItem.currencyName;
                            }

                            onCountryItemSelect(country.code, country.name, country.icon,
                                    country.phoneCode, currencyCode, currencyIcon, currencyName);
                        }
                    }
                })
                .build();
        mICountryChooser.show(getSupportFragmentManager());
    }

    private void parseIntentData() {
        // Each field stays null when the intent, its data URI or that parameter is missing.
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
        // Finishes the activity whenever the chooser closes, whether or not a country was chosen.
        finishActivity();
    }

    @Override
    public String getActivityNavTitle() {
        return getResources().getString(R.string.signup_account_region);
    }

    @Override
    public boolean enableFacebookLifecycleCallback() {
        return false;
    }

    @Override
    public PageTrackInfo getPageInfo() {
        // Created on the first call and cached in the inherited mPageTrackInfo field, so later
        // calls return the same instance.
        if (this.mPageTrackInfo == null) {
            this.mPageTrackInfo = new PageTrackInfo("CountryList");
        }
        return this.mPageTrackInfo;
    }
}
