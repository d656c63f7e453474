/*
 * Backs a list of app languages. setArrayList supplies the rows and setSelectedLanguage the one in
 * use, and each of them refreshes the list. getView shows each row's name, with a check mark only
 * when isLanguageSelected matches the row's code with the selected one's.
 */
package com.alibaba.intl.android.apps.poseidon.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.i18n.LanguageSetModel;

import java.util.ArrayList;

/**
 * The languages the app can be switched to, one row each with its name; the row of the
 * language in use carries a check mark.
 */
public class AdapterSupportLanguage extends BaseAdapter {

    private final Context mContext;
    /**
     * Never null: it starts empty, and a null list from setArrayList is swapped for an empty one,
     * so getCount and getItem need no check.
     */
    private ArrayList<LanguageSetModel> mArrayList = new ArrayList<>();
    /**
     * Null until set, and while it is null no row shows a check.
     */
    private LanguageSetModel mSelectedLanguage;

    public AdapterSupportLanguage(Context context) {
        mContext = context;
    }

    /** Two languages are the same choice when both exist and have the same code. */
    public static boolean isLanguageSelected(LanguageSetModel language, LanguageSetModel selected) {
        // Compares codes only, so two models with different names but the same code, e.g. both
        // "en", count as one choice. A null code never matches.
        return language != null && selected != null && language.getLanguage() != null
                && language.getLanguage().equals(selected.getLanguage());
    }

    public void setSelectedLanguage(LanguageSetModel selectedLanguage) {
        mSelectedLanguage = selectedLanguage;
        notifyDataSetChanged();
    }

    public void setArrayList(ArrayList<LanguageSetModel> arrayList) {
        mArrayList = arrayList == null ? new ArrayList<>() : arrayList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mArrayList.size();
    }

    @Override
    public LanguageSetModel getItem(int position) {
        return mArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids change whenever setArrayList reorders the rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a row only when none is recycled, but looks up both views again on every bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_support_language, parent, false);
        }
        LanguageSetModel item = getItem(position);
        TextView name = convertView.findViewById(R.id.id_name_item_support_language);
        ImageView check = convertView.findViewById(R.id.id_check_item_support_language);
        name.setText(item.getLanguageName());
        // The check is set both ways on every bind, so a recycled row never keeps the check of the
        // row it showed before.
        check.setVisibility(isLanguageSelected(item, mSelectedLanguage) ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
