package com.alibaba.intl.android.material.dialog;

/**
 * The buttons of a {@link MaterialDialog}.
 */
public enum DialogAction {
    POSITIVE, NEUTRAL, NEGATIVE
}
