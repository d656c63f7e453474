package com.alibaba.intl.android.i18n.country;

import com.alibaba.intl.android.i18n.StateChooserBuilder;
import com.alibaba.intl.android.i18n.base.IStateChooser;
import com.alibaba.intl.android.i18n.country.model.StateBottomChooserModel;

/**
 * The state/city chooser's view and the presenter that loads its lists.
 */
public interface StateChooserContract {

    interface IStateChooserViewer {
        void onRequestListSuccess(StateChooserBuilder.Type type, StateBottomChooserModel model, String initialData);

        void onRequestListFailed(StateChooserBuilder.Type type, String initialData);

        void setOnItemSelectListener(IStateChooser.OnItemSelectListener onItemSelectListener);
    }

    interface IStateChooserPresenter {
        void setViewer(IStateChooserViewer viewer);

        /**
         * Loads the states of countryCode or the cities of stateCode; keyWord is the entry to
         * mark as chosen.
         */
        void requestList(String scene, StateChooserBuilder.Type type, String keyWord, String countryCode,
                         String stateCode, String pageId);

        void onDestroy();
    }
}
