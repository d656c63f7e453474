package com.alibaba.intl.android.material.bar;

/**
 * Hears the soft keyboard come and go, with its height in px.
 */
public interface OnKeyboardListener {
    void onKeyboardChange(boolean isShow, int keyboardHeight);
}
