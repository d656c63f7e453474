package com.alibaba.intl.android.material.dialog;

/**
 * The look a {@link MaterialDialog} starts from before colours are set.
 */
public enum Theme {
    LIGHT, DARK
}
