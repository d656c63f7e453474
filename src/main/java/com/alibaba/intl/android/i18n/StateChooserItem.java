package com.alibaba.intl.android.i18n;

/**
 * A state/province or city the user can choose: its code, name and the name in the local language.
 */
public class StateChooserItem {
    public String code;
    public String name;
    public String localLangName;
}
