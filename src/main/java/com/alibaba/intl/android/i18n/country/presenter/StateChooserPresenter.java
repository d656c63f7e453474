/*
 * Fetches the states of a country or the cities of a state in a TaskFactory job, builds a sorted
 * model with section headers, and passes the model or the failure to the viewer. The viewer field
 * is read only at delivery, and whenShown waits for the viewer's view to attach before delivering.
 * The keyword given to requestList is handed back untouched with the result or the failure.
 */
package com.alibaba.intl.android.i18n.country.presenter;

import android.nirvana.core.async.TaskFactory;
import android.text.TextUtils;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.alibaba.intl.android.i18n.StateChooserBuilder;
import com.alibaba.intl.android.i18n.country.StateChooserContract;
import com.alibaba.intl.android.i18n.country.model.StateBottomChooserModel;
import com.alibaba.intl.android.i18n.country.model.StateBottomChooserModelItem;
import com.alibaba.intl.android.i18n.country.sdk.biz.BizStateChooser;
import com.alibaba.intl.android.i18n.country.sdk.pojo.BottomChooserPojo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Loads the states of a country or the cities of a state in the background and hands the list,
 * sorted by name under first letters, to the viewer once its view is on screen.
 */
public class StateChooserPresenter implements StateChooserContract.IStateChooserPresenter {

    private StateChooserContract.IStateChooserViewer mViewer;

    public StateChooserPresenter(StateChooserContract.IStateChooserViewer viewer) {
        mViewer = viewer;
    }

    @Override
    public void setViewer(StateChooserContract.IStateChooserViewer viewer) {
        mViewer = viewer;
    }

    @Override
    public void requestList(String scene, StateChooserBuilder.Type type, String keyWord, String countryCode,
                            String stateCode, String pageId) {
        // Any type other than CITY asks under the country, so STATE with countryCode "CN" lists
        // that country's states.
        String divisionCode = type == StateChooserBuilder.Type.CITY ? stateCode : countryCode;
        TaskFactory.forJob(() -> {
                    BottomChooserPojo pojo = BizStateChooser.getInstance()
                            .getAdministrativeDivisionList(divisionCode, type, countryCode, type.name());
                    // A null answer is turned into an error so toModel can rely on a non-null one;
                    // on failure the viewer gets only the type and keyword, with no error code.
                    if (pojo == null) {
                        throw new IllegalStateException("no division list");
                    }
                    return toModel(type, pojo);
                })
                .onSuccess(model -> whenShown(() -> {
                    if (mViewer != null) {
                        mViewer.onRequestListSuccess(type, model, keyWord);
                    }
                }))
                .onError(e -> whenShown(() -> {
                    if (mViewer != null) {
                        mViewer.onRequestListFailed(type, keyWord);
                    }
                }))
                .execute();
    }

    /**
     * A viewer that is not a View, or is already attached, gets the delivery now; a detached one
     * gets it on its next attach, with the listener removed first so it runs once.
     */
    private void whenShown(Runnable delivery) {
        if (!(mViewer instanceof View) || ViewCompat.isAttachedToWindow((View) mViewer)) {
            delivery.run();
            return;
        }
        ((View) mViewer).addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                view.removeOnAttachStateChangeListener(this);
                delivery.run();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
        });
    }

    /**
     * Requires a non-null answer. Each kept entry gets its first letter as both index and header;
     * e.g. name "texas" with no local name is filed under "T".
     */
    static StateBottomChooserModel toModel(StateChooserBuilder.Type type, BottomChooserPojo pojo) {
        StateBottomChooserModel model = new StateBottomChooserModel(type);
        model.defaultTitle = pojo.title;
        model.list = new ArrayList<>();
        if (pojo.list == null) {
            return model;
        }
        for (BottomChooserPojo.Division division : pojo.list) {
            if (division == null || TextUtils.isEmpty(division.code) || TextUtils.isEmpty(division.name)) {
                continue;
            }
            StateBottomChooserModelItem item = new StateBottomChooserModelItem();
            item.code = division.code;
            item.name = division.name;
            item.localLangName = division.localLangName;
            item.gray = division.gray;
            String shown = TextUtils.isEmpty(item.localLangName) ? item.name : item.localLangName;
            item.sectionIndex = shown.substring(0, 1).toUpperCase(Locale.ENGLISH);
            item.sectionTitle = item.sectionIndex;
            model.list.add(item);
        }
        // Letter first, then name ignoring case within the same letter.
        Collections.sort(model.list, (a, b) -> a.sectionIndex.equals(b.sectionIndex)
                ? a.name.compareToIgnoreCase(b.name) : a.sectionIndex.compareTo(b.sectionIndex));
        return model;
    }

    @Override
    public void onDestroy() {
        // Results still loading are dropped unless setViewer is called again before they arrive.
        mViewer = null;
    }
}
