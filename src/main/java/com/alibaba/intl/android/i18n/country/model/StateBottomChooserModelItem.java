package com.alibaba.intl.android.i18n.country.model;

import com.alibaba.intl.android.i18n.StateChooserItem;

/**
 * One entry of a state or city list, with the city list under it once loaded (children). A gray
 * entry is shown but cannot be picked.
 */
public class StateBottomChooserModelItem extends StateChooserItem {
    /** The letter the entry is listed under, and the header shown above the first of them. */
    public String sectionIndex;
    public String sectionTitle;
    public boolean isSelect;
    public boolean gray;
    public StateBottomChooserModel children;
}
