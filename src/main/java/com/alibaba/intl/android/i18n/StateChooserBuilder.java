/*
 * Gathers a state and city chooser's options through chained setters, each returning the same
 * builder, and turns them into a new StateChooserDialogFragment in build(). Options reach a
 * chooser only when build() runs, and each call makes a fresh fragment from the values held at
 * that moment, so later setter calls do not change a chooser already built. Unlike the country
 * builder, it also passes the multi-language input flag and starts from the state level by
 * default.
 */
package com.alibaba.intl.android.i18n;

import android.content.DialogInterface;

import com.alibaba.intl.android.i18n.base.IStateChooser;
import com.alibaba.intl.android.i18n.country.fragment.StateChooserDialogFragment;

/**
 * Collects the options of a state/city chooser for a country and a scene and builds the dialog.
 */
public class StateChooserBuilder {

    /** The levels below a country, in order. */
    public enum Type {
        STATE, CITY
    }

    /**
     * Fixed at construction and handed to the fragment unchanged.
     */
    private final String scene;
    /**
     * Location is offered unless turned off.
     */
    private boolean showLBSLocation = true;
    private boolean fullScreen;
    private boolean closeMultiLangInputCountry;
    /**
     * With the default, only the state level is offered.
     */
    private Type displayDeepth = Type.STATE;
    /**
     * Left null, build() works out the first page from the preselected city alone.
     */
    private Type selectPage;
    /**
     * The country whose states are listed; the builder passes it on without checking it.
     */
    private String selectedCountry;
    private String selectedState;
    private String selectedCity;
    private String addressPageId;
    private DialogInterface.OnDismissListener onDismissListener;
    private DialogInterface.OnCancelListener onCancelListener;
    private IStateChooser.OnItemSelectListener onItemSelectListener;

    public StateChooserBuilder(String scene) {
        this.scene = scene;
    }

    public StateChooserBuilder setShowLBSLocation(boolean showLBSLocation) {
        this.showLBSLocation = showLBSLocation;
        return this;
    }

    public StateChooserBuilder setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        return this;
    }

    /** Countries listed here take free-text names instead of multi-language input. */
    public StateChooserBuilder setCloseMultiLangInputCountry(boolean closeMultiLangInputCountry) {
        // Stored as given and passed to the fragment's setIsCloseMultiLangInputCountry in build().
        this.closeMultiLangInputCountry = closeMultiLangInputCountry;
        return this;
    }

    public StateChooserBuilder setDisplayDeepth(Type displayDeepth) {
        this.displayDeepth = displayDeepth;
        return this;
    }

    public StateChooserBuilder setSelectPage(Type selectPage) {
        this.selectPage = selectPage;
        return this;
    }

    public StateChooserBuilder setSelectedCountry(String selectedCountry) {
        this.selectedCountry = selectedCountry;
        return this;
    }

    public StateChooserBuilder setSelectedState(String selectedState) {
        this.selectedState = selectedState;
        return this;
    }

    public StateChooserBuilder setSelectedCity(String selectedCity) {
        this.selectedCity = selectedCity;
        return this;
    }

    public StateChooserBuilder setAddressPageId(String addressPageId) {
        this.addressPageId = addressPageId;
        return this;
    }

    public StateChooserBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.onDismissListener = listener;
        return this;
    }

    public StateChooserBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.onCancelListener = listener;
        return this;
    }

    public StateChooserBuilder setOnItemSelectedListener(IStateChooser.OnItemSelectListener listener) {
        this.onItemSelectListener = listener;
        return this;
    }

    /** The page shown first is the city page when a city is preselected, unless set. */
    public IStateChooser build() {
        // The scene, page id and listeners go through the concrete fragment type because
        // IStateChooser declares no setters for them.
        StateChooserDialogFragment chooser = new StateChooserDialogFragment();
        chooser.setScene(scene);
        chooser.setAddressPageId(addressPageId);
        chooser.setOnDismissListener(onDismissListener);
        chooser.setOnCancelListener(onCancelListener);
        chooser.setOnItemSelectListener(onItemSelectListener);
        // An explicit page wins. Otherwise only the city decides: city "X" opens on CITY even with
        // a null state, and a state alone or no codes open on STATE.
        Type page = selectPage != null ? selectPage : selectedCity != null ? Type.CITY : Type.STATE;
        // build() hands back whatever the last setter in this chain returns.
        return chooser.setDisplayDeepth(displayDeepth)
                .setIsFullScreen(fullScreen)
                .setIsCloseMultiLangInputCountry(closeMultiLangInputCountry)
                .setShowLBSLocation(showLBSLocation)
                .setSelectPage(page)
                .setSelectedCountry(selectedCountry)
                .setSelectedState(selectedState)
                .setSelectedCity(selectedCity);
    }
}
