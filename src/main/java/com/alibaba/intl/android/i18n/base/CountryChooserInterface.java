package com.alibaba.intl.android.i18n.base;

import android.app.Activity;

import com.alibaba.intl.android.i18n.CountryChooserBuilder;

/**
 * Entry to the country chooser: a builder for a scene (the page or flow asking, e.g.
 * "shippingAddress" or "settings").
 */
public class CountryChooserInterface {

    private static final CountryChooserInterface INSTANCE = new CountryChooserInterface();

    public static CountryChooserInterface getInstance() {
        return INSTANCE;
    }

    public CountryChooserBuilder getCountryChooserBuilder(Activity activity, String scene) {
        return new CountryChooserBuilder(scene);
    }
}
