package com.alibaba.intl.android.i18n.country.model;

import android.text.TextUtils;

import com.alibaba.intl.android.i18n.CountryChooserBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of one chooser level and the entry chosen in it.
 */
public class BottomChooserModel {
    public final CountryChooserBuilder.Type mType;
    public ArrayList<BottomChooserModelItem> list;
    public BottomChooserModelItem selectedItem;
    /** The tab title while nothing is chosen. */
    public String defaultTitle;

    public BottomChooserModel(CountryChooserBuilder.Type type) {
        mType = type;
    }

    /** Chooses the entry with this code (ignoring case), or none when no entry has it. */
    public void setSelectedItem(String code) {
        select(find(list, code));
    }

    /** Chooses the entry at position of the list shown, which may be a filtered copy of list. */
    public void setSelectedItem(int position, ArrayList<BottomChooserModelItem> sourceList) {
        List<BottomChooserModelItem> from = sourceList != null ? sourceList : list;
        if (from == null || position < 0 || position >= from.size()) {
            return;
        }
        select(from.get(position));
    }

    private void select(BottomChooserModelItem item) {
        if (list != null) {
            for (BottomChooserModelItem entry : list) {
                entry.isSelect = entry == item;
            }
        }
        if (item != null) {
            item.isSelect = true;
        }
        selectedItem = item;
    }

    private static BottomChooserModelItem find(List<BottomChooserModelItem> items, String code) {
        if (items == null || TextUtils.isEmpty(code)) {
            return null;
        }
        for (BottomChooserModelItem item : items) {
            if (item.code != null && item.code.equalsIgnoreCase(code)) {
                return item;
            }
        }
        return null;
    }
}
