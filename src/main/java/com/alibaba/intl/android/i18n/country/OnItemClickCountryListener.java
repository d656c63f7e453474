package com.alibaba.intl.android.i18n.country;

import android.view.View;

import com.alibaba.intl.android.i18n.country.model.BottomChooserModelItem;

import java.util.ArrayList;

/**
 * Clicks on a chooser list: the position is in the list shown (which may be a search result).
 */
public interface OnItemClickCountryListener {

    void onItemClick(View view, int position, ArrayList<BottomChooserModelItem> sourceList);

    boolean onItemLongClick(View view, int position);
}
