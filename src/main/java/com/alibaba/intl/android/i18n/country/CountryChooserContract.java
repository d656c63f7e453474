package com.alibaba.intl.android.i18n.country;

import com.alibaba.intl.android.i18n.CountryChooserBuilder;
import com.alibaba.intl.android.i18n.base.ICountryChooser;
import com.alibaba.intl.android.i18n.country.model.BottomChooserModel;

/**
 * The country chooser's view and the presenter that loads its lists.
 */
public interface CountryChooserContract {

    interface ICountryChooserViewer {
        void onRequestListSuccess(CountryChooserBuilder.Type type, BottomChooserModel model, String selectedCode);

        void onRequestListFailed(CountryChooserBuilder.Type type, String code, String errorMsg);

        void setOnItemSelectListener(ICountryChooser.OnItemSelectListener onItemSelectListener);
    }

    interface ICountryChooserPresenter {
        void setViewer(ICountryChooserViewer viewer);

        /**
         * Loads the list of one level: countries, or the states of countryCode, or the cities of
         * stateCode. selectedCode is the item to mark as chosen.
         */
        void requestList(String scene, CountryChooserBuilder.Type type, String selectedCode, String countryCode,
                         String stateCode, String pageId);

        void onDestroy();
    }
}
