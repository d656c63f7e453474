package com.alibaba.intl.android.i18n.base;

import android.app.Activity;

import com.alibaba.intl.android.i18n.StateChooserBuilder;

/**
 * Entry to the state/city chooser: a builder for a scene (the page or flow asking, e.g.
 * "shippingAddress").
 */
public class StateChooserInterface {

    private static final StateChooserInterface INSTANCE = new StateChooserInterface();

    public static StateChooserInterface getInstance() {
        return INSTANCE;
    }

    public StateChooserBuilder getStateChooserBuilder(Activity activity, String scene) {
        return new StateChooserBuilder(scene);
    }
}
