package com.alibaba.intl.android.i18n.country.model;

import com.alibaba.intl.android.i18n.CountryChooserItem;

/**
 * One entry of a chooser list: a country, state or city, with the list one level down once
 * loaded (children). A gray entry is shown but cannot be picked.
 */
public class BottomChooserModelItem extends CountryChooserItem {
    public String localLangName;
    /** The letter the entry is listed under. */
    public String sectionIndex;
    public boolean isSelect;
    public boolean gray;
    public BottomChooserModel children;
    public String currencyCode;
    public String currencyIcon;
    public String currencyName;
}
