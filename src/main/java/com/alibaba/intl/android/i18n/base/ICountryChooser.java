package com.alibaba.intl.android.i18n.base;

import androidx.fragment.app.FragmentManager;

import com.alibaba.intl.android.i18n.CountryChooserBuilder;
import com.alibaba.intl.android.i18n.CountryChooserItem;

/**
 * A country (and optionally state and city) chooser that can be shown over a screen.
 */
public interface ICountryChooser {

    /** The picked items, country first, then state and city where those were chosen. */
    interface OnItemSelectListener {
        void onItemSelect(CountryChooserItem... items);
    }

    ICountryChooser setDisplayDeepth(CountryChooserBuilder.Type type);

    ICountryChooser setIsFullScreen(boolean isFullScreen);

    ICountryChooser setSelectPage(CountryChooserBuilder.Type type);

    ICountryChooser setSelectedCountry(String countryId);

    ICountryChooser setSelectedState(String stateId);

    ICountryChooser setSelectedCity(String cityId);

    ICountryChooser setShowLBSLocation(boolean showLBSLocation);

    void show(FragmentManager manager);

    void show(FragmentManager manager, String tag);
}
