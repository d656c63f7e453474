package com.alibaba.intl.android.i18n.base;

/** Receives a value the language layer works out asynchronously (a date-time pattern). */
public interface IWXNetwork {
    void onCallback(String pattern);
}
