package com.alibaba.intl.android.i18n.country;

import android.view.View;

import com.alibaba.intl.android.i18n.country.model.StateBottomChooserModelItem;

import java.util.ArrayList;

/**
 * Clicks on a state/city list: the position is in the list shown (which may be a search result).
 */
public interface OnItemClickStateListener {

    void onItemClick(View view, int position, ArrayList<StateBottomChooserModelItem> sourceList);

    boolean onItemLongClick(View view, int position);
}
