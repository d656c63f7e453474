/*
 * Fetches one chooser level from the gateway in a TaskFactory job, turns the answer into a sorted
 * model, and hands the model or the failure to the viewer. requestList picks which division to ask
 * under from the type, toModel builds the list, and whenShown holds the delivery until the
 * viewer's view is attached. Both callbacks read the shared viewer field only when they deliver,
 * so a setViewer or onDestroy call made while loading decides who, if anyone, gets the result.
 */
package com.alibaba.intl.android.i18n.country.presenter;

import android.nirvana.core.async.TaskFactory;
import android.text.TextUtils;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.alibaba.intl.android.i18n.CountryChooserBuilder;
import com.alibaba.intl.android.i18n.country.CountryChooserContract;
import com.alibaba.intl.android.i18n.country.model.BottomChooserModel;
import com.alibaba.intl.android.i18n.country.model.BottomChooserModelItem;
import com.alibaba.intl.android.i18n.country.sdk.biz.BizCountryChooser;
import com.alibaba.intl.android.i18n.country.sdk.pojo.BottomChooserPojo;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Loads one level of the chooser in the background and hands the sorted list to the viewer:
 * the countries, the states of the chosen country, or the cities of the chosen state. Entries are
 * sorted by name and listed under the first letter of the name.
 */
public class CountryChooserPresenter implements CountryChooserContract.ICountryChooserPresenter {

    /**
     * Read when the result arrives, not when the request starts; null after onDestroy, and then
     * results are dropped.
     */
    private CountryChooserContract.ICountryChooserViewer mViewer;

    public CountryChooserPresenter(CountryChooserContract.ICountryChooserViewer viewer) {
        mViewer = viewer;
    }

    @Override
    public void setViewer(CountryChooserContract.ICountryChooserViewer viewer) {
        mViewer = viewer;
    }

    @Override
    public void requestList(String scene, CountryChooserBuilder.Type type, String selectedCode, String countryCode,
                            String stateCode, String pageId) {
        // CITY lists under the state, STATE under the country, and any other type (the country
        // list) under no division; e.g. STATE with countryCode "US" asks under "US".
        String divisionCode = type == CountryChooserBuilder.Type.CITY ? stateCode
                : type == CountryChooserBuilder.Type.STATE ? countryCode : null;
        TaskFactory.forJob(() -> {
                    MtopResponseWrapper wrapper = BizCountryChooser.getInstance()
                            .getAdministrativeDivisionList(divisionCode, type, countryCode, type.name());
                    // A missing answer and an unsuccessful one both become MtopException, so
                    // onError can pass an error code on; the missing case uses a fixed network
                    // error code.
                    if (wrapper == null) {
                        throw new MtopException("ANDROID_SYS_NETWORK_ERROR", "no response");
                    }
                    if (!wrapper.isApiSuccess()) {
                        throw new MtopException(wrapper.getRetCode(), wrapper.getRetMsg());
                    }
                    return toModel(type, wrapper.parseResponseDataAsObject(BottomChooserPojo.class));
                })
                .onSuccess(model -> whenShown(() -> {
                    if (mViewer != null) {
                        mViewer.onRequestListSuccess(type, model, selectedCode);
                    }
                }))
                .onError(e -> whenShown(() -> {
                    if (mViewer != null) {
                        // Only an MtopException carries an error code; any other failure reaches
                        // the viewer with a null code and its message.
                        String code = e instanceof MtopException ? ((MtopException) e).getErrorCode() : null;
                        mViewer.onRequestListFailed(type, code, e.getMessage());
                    }
                }))
                .execute();
    }

    /**
     * The viewer takes a list only while it is on screen; an answer that comes before the chooser's
     * view is attached waits for the attach.
     */
    private void whenShown(Runnable delivery) {
        // Runs at once when the viewer is not a View (null included, which the delivery then
        // skips) or is already attached; otherwise it waits for the next attach.
        if (!(mViewer instanceof View) || ViewCompat.isAttachedToWindow((View) mViewer)) {
            delivery.run();
            return;
        }
        ((View) mViewer).addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // Removed before running so the delivery happens once, even if the view is
                // attached again later.
                view.removeOnAttachStateChangeListener(this);
                delivery.run();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
        });
    }

    /**
     * Entries without a code or name are dropped; a null answer or list gives an empty list and no
     * default title.
     */
    static BottomChooserModel toModel(CountryChooserBuilder.Type type, BottomChooserPojo pojo) {
        BottomChooserModel model = new BottomChooserModel(type);
        model.list = new ArrayList<>();
        if (pojo == null || pojo.list == null) {
            return model;
        }
        model.defaultTitle = pojo.title;
        for (BottomChooserPojo.Division division : pojo.list) {
            if (division == null || TextUtils.isEmpty(division.code) || TextUtils.isEmpty(division.name)) {
                continue;
            }
            BottomChooserModelItem item = new BottomChooserModelItem();
            item.code = division.code;
            item.name = division.name;
            item.localLangName = division.localLangName;
            item.icon = division.icon;
            item.phoneCode = division.phoneCode;
            item.gray = division.gray;
            item.currencyCode = division.currencyCode;
            item.currencyIcon = division.currencyIcon;
            item.currencyName = division.currencyName;
            // The index letter comes from the local-language name when there is one, else from the
            // name, uppercased with English rules; e.g. name "china" with no local name is listed
            // under "C".
            String shown = TextUtils.isEmpty(item.localLangName) ? item.name : item.localLangName;
            item.sectionIndex = shown.substring(0, 1).toUpperCase(Locale.ENGLISH);
            model.list.add(item);
        }
        // Sorted by letter, then by name ignoring case within a letter: "Chile", "canada",
        // "Brazil" become "Brazil", "canada", "Chile".
        Collections.sort(model.list, (a, b) -> a.sectionIndex.equals(b.sectionIndex)
                ? a.name.compareToIgnoreCase(b.name) : a.sectionIndex.compareTo(b.sectionIndex));
        return model;
    }

    /** A list still loading is delivered only if a viewer is set again (the view re-attached). */
    @Override
    public void onDestroy() {
        mViewer = null;
    }
}
