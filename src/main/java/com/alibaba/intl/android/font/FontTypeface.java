package com.alibaba.intl.android.font;

/**
 * Which font set FontCompat applies: the system's own, Roboto read from the system fonts, or a set
 * the callback supplies.
 */
public enum FontTypeface {
    System,
    Roboto,
    Customer
}
