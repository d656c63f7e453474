package com.alibaba.intl.android.i18n.country.model;

import android.text.TextUtils;

import com.alibaba.intl.android.i18n.StateChooserBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of one state/city level and the entry chosen in it.
 */
public class StateBottomChooserModel {
    public final StateChooserBuilder.Type mType;
    public ArrayList<StateBottomChooserModelItem> list;
    public StateBottomChooserModelItem selectedItem;
    /** The tab title while nothing is chosen. */
    public String defaultTitle;

    public StateBottomChooserModel(StateChooserBuilder.Type type) {
        mType = type;
    }

    /** Chooses the entry with this code (ignoring case), or none when no entry has it. */
    public void setSelectedItem(String code) {
        StateBottomChooserModelItem found = null;
        if (list != null && !TextUtils.isEmpty(code)) {
            for (StateBottomChooserModelItem item : list) {
                if (item.code != null && item.code.equalsIgnoreCase(code)) {
                    found = item;
                    break;
                }
            }
        }
        select(found);
    }

    /** Chooses the entry at position of the list shown, which may be a filtered copy of list. */
    public void setSelectedItem(int position, ArrayList<StateBottomChooserModelItem> sourceList) {
        List<StateBottomChooserModelItem> from = sourceList != null ? sourceList : list;
        if (from != null && position >= 0 && position < from.size()) {
            select(from.get(position));
        }
    }

    private void select(StateBottomChooserModelItem item) {
        if (list != null) {
            for (StateBottomChooserModelItem entry : list) {
                entry.isSelect = entry == item;
            }
        }
        if (item != null) {
            item.isSelect = true;
        }
        selectedItem = item;
    }
}
