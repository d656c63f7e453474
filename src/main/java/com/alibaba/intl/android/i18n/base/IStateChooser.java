package com.alibaba.intl.android.i18n.base;

import androidx.fragment.app.FragmentManager;

import com.alibaba.intl.android.i18n.StateChooserBuilder;
import com.alibaba.intl.android.i18n.StateChooserItem;

/**
 * A chooser of a country's state and city that can be shown over a screen.
 */
public interface IStateChooser {

    /** The picked items: the state, then the city where one was chosen. */
    interface OnItemSelectListener {
        void onItemSelect(StateChooserItem... items);
    }

    IStateChooser setDisplayDeepth(StateChooserBuilder.Type type);

    IStateChooser setIsCloseMultiLangInputCountry(boolean isCloseMultiLangInputCountry);

    IStateChooser setIsFullScreen(boolean isFullScreen);

    IStateChooser setSelectPage(StateChooserBuilder.Type type);

    IStateChooser setSelectedCountry(String countryId);

    IStateChooser setSelectedState(String stateId);

    IStateChooser setSelectedCity(String cityId);

    IStateChooser setShowLBSLocation(boolean showLBSLocation);

    void show(FragmentManager manager);

    void show(FragmentManager manager, String tag);
}
