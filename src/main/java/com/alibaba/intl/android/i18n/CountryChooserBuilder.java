/*
 * Gathers a country chooser's options through chained setters, each returning the same builder,
 * and turns them into a new CountryChooserDialogFragment in build(). Options reach a chooser only
 * when build() runs, and each build() makes a fresh fragment from the values held at that moment,
 * so setter calls made afterwards do not change a chooser already built. The scene is fixed at
 * construction; the other options keep their defaults (location shown, not full screen, country
 * level only, no preselection) unless set.
 */
package com.alibaba.intl.android.i18n;

import android.content.DialogInterface;

import com.alibaba.intl.android.i18n.base.ICountryChooser;
import com.alibaba.intl.android.i18n.country.fragment.CountryChooserDialogFragment;

/**
 * Collects the options of a country chooser for a scene and builds the chooser dialog.
 */
public class CountryChooserBuilder {

    /** The levels a chooser can go down to, in order. */
    public enum Type {
        COUNTRY, STATE, CITY
    }

    private final String scene;
    private boolean showLBSLocation = true;
    private boolean fullScreen;
    /**
     * With the default, only the country level is offered.
     */
    private Type displayDeepth = Type.COUNTRY;
    /**
     * Left null, build() works out the first page from the preselected codes.
     */
    private Type selectPage;
    /**
     * Whether the state and city codes are null decides the first page when selectPage is not set.
     */
    private String selectedCountry;
    private String selectedState;
    private String selectedCity;
    private String addressPageId;
    private DialogInterface.OnDismissListener onDismissListener;
    private DialogInterface.OnCancelListener onCancelListener;
    private ICountryChooser.OnItemSelectListener onItemSelectListener;

    public CountryChooserBuilder(String scene) {
        this.scene = scene;
    }

    public CountryChooserBuilder setShowLBSLocation(boolean showLBSLocation) {
        this.showLBSLocation = showLBSLocation;
        return this;
    }

    public CountryChooserBuilder setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        return this;
    }

    public CountryChooserBuilder setDisplayDeepth(Type displayDeepth) {
        this.displayDeepth = displayDeepth;
        return this;
    }

    public CountryChooserBuilder setSelectPage(Type selectPage) {
        this.selectPage = selectPage;
        return this;
    }

    public CountryChooserBuilder setSelectedCountry(String selectedCountry) {
        this.selectedCountry = selectedCountry;
        return this;
    }

    public CountryChooserBuilder setSelectedState(String selectedState) {
        this.selectedState = selectedState;
        return this;
    }

    public CountryChooserBuilder setSelectedCity(String selectedCity) {
        this.selectedCity = selectedCity;
        return this;
    }

    public CountryChooserBuilder setAddressPageId(String addressPageId) {
        this.addressPageId = addressPageId;
        return this;
    }

    public CountryChooserBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.onDismissListener = listener;
        return this;
    }

    public CountryChooserBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.onCancelListener = listener;
        return this;
    }

    public CountryChooserBuilder setOnItemSelectedListener(ICountryChooser.OnItemSelectListener listener) {
        this.onItemSelectListener = listener;
        return this;
    }

    /** The page shown first is the deepest level with a preselected code unless set. */
    public ICountryChooser build() {
        // The scene, page id and listeners go through the concrete fragment type because
        // ICountryChooser declares no setters for them.
        CountryChooserDialogFragment chooser = new CountryChooserDialogFragment();
        chooser.setScene(scene);
        chooser.setAddressPageId(addressPageId);
        chooser.setOnDismissListener(onDismissListener);
        chooser.setOnCancelListener(onCancelListener);
        chooser.setOnItemSelectListener(onItemSelectListener);
        // An explicit page wins, even one deeper than any preselected code. Otherwise city "X"
        // opens on CITY even when the state is null, a state alone opens on STATE, and no codes
        // open on COUNTRY, whatever displayDeepth is.
        Type page = selectPage;
        if (page == null) {
            page = selectedCity != null ? Type.CITY : selectedState != null ? Type.STATE : Type.COUNTRY;
        }
        // build() hands back whatever the last setter in this chain returns.
        return chooser.setDisplayDeepth(displayDeepth)
                .setIsFullScreen(fullScreen)
                .setShowLBSLocation(showLBSLocation)
                .setSelectPage(page)
                .setSelectedCountry(selectedCountry)
                .setSelectedState(selectedState)
                .setSelectedCity(selectedCity);
    }
}
