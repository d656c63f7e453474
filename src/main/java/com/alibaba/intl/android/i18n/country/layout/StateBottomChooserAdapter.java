/*
 * Adapter for a state list shown in a bottom chooser, which also acts as the section index for
 * fast scrolling and for SideBar. Each item carries a sectionIndex string. The section lookups
 * scan the list in order for the first item whose sectionIndex matches, and a row shows its
 * section header only when it is that first item. Gray items show the name followed by a smaller
 * unsupported-trade note and hide the radio button; other items show the name with the radio
 * button checked according to isSelect. Filtering is delegated to whatever Filter is supplied
 * through setFilter.
 */
package com.alibaba.intl.android.i18n.country.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RadioButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.i18n.StateChooserBuilder;
import com.alibaba.intl.android.i18n.country.model.StateBottomChooserModelItem;
import com.alibaba.intl.android.material.recyclerview.adapter.RecyclerViewBaseAdapter;
import com.alibaba.intl.android.material.recyclerview.fastscroll.views.FastScrollRecyclerView;
import com.alibaba.intl.android.picture.widget.CountryFlagImageView;

import java.util.ArrayList;
import java.util.List;

import unnamed.DensityUtil;

public class StateBottomChooserAdapter extends RecyclerViewBaseAdapter<StateBottomChooserModelItem> implements Filterable,
        FastScrollRecyclerView.SectionedAdapter, SectionIndexer {
    private Context context;
    private Filter mFilter;
    private StateChooserBuilder.Type mType;
    private String mCountryCode;
    private List<String> mSections = new ArrayList<>();

    public StateBottomChooserAdapter(Context context, StateChooserBuilder.Type type, String countryCode) {
        super(context);
        this.context = context;
        this.mType = type;
        this.mCountryCode = countryCode;
    }

    private void setTextBold(final TextView view) {
        if (view == null) return;
        try {
            Paint tp = view.getPaint();
            if (tp != null) {
                tp.setFakeBoldText(true);
            }
            view.postInvalidate();
        } catch (Throwable throwable) {
        }
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Linear scan returning the first matching row, or -1 when no row matches. TextUtils.equals
     * counts two nulls as equal. bindViewHolderAction calls this for every bound row, so each bind
     * costs one pass over the list.
     */
    public int getPositionForSection(String section) {
        for (int i = 0; i < getItemCount(); i++) {
            String sideIndex = getArrayList().get(i).sectionIndex;
            if (TextUtils.equals(sideIndex, section))
                return i;
        }
        return -1;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public int getSectionForPosition(int position) {
        ArrayList<StateBottomChooserModelItem> list = getArrayList();
        if (list == null || list.size() == 0) return -1;
        String name;
        for (int j = 0; j < list.size(); j++) {
            name = list.get(j).name;
            if (TextUtils.isEmpty(name))
                return -1;
            if (name.toUpperCase().charAt(0) == position) return j;
        }
        return -1;
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        ArrayList<StateBottomChooserModelItem> list = getArrayList();
        if (list == null)
            return "";
        final int size = list.size();
        if (size > position) {
            StateBottomChooserModelItem item = list.get(position);
            if (item == null) {
                return "";
            }
            return item.sectionIndex;
        }
        return "";
    }

    @Override
    public Object[] getSections() {
        return mSections.toArray(new String[0]);
    }

    /**
     * getFilter returns null until this is called.
     */
    public void setFilter(Filter mFilter) {
        this.mFilter = mFilter;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_bottom_chooser_list_layout, parent, false));
    }

    /**
     * Turns a character code into a one-character string before matching. Example: 67 becomes "C",
     * as sent by SideBar for the letter C.
     */
    @Override
    public int getPositionForSection(int section) {
        String sectionText = String.valueOf((char) section);
        for (int i = 0; i < getItemCount(); i++) {
            String sideIndex = getArrayList().get(i).sectionIndex;
            if (TextUtils.equals(sideIndex, sectionText))
                return i;
        }
        return -1;
    }

    public class ItemViewHolder extends RecyclerViewBaseAdapter<StateBottomChooserModelItem>.ViewHolder {
        TextView countryLetter;
        CountryFlagImageView countryFlag;
        TextView countryFullName;
        RadioButton mRadioButton;
        View countryLetterLayout;

        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindViewHolderAction(int position) {
            StateBottomChooserModelItem item = getItem(position);
            String letter = getSectionName(position);
            if (position == getPositionForSection(letter)) {
                countryLetterLayout.setVisibility(View.VISIBLE);
            } else {
                countryLetterLayout.setVisibility(View.GONE);
            }
            countryLetter.setTypeface(Typeface.DEFAULT);
            countryLetter.setText(item.sectionTitle);
            countryFlag.setVisibility(View.GONE);
            String firstLangName;
            if (!TextUtils.isEmpty(item.localLangName)) {
                firstLangName = item.localLangName;
            } else {
                firstLangName = item.name;
            }
            // Bold is cleared on every bind because recycled holders may still carry it from an
            // earlier row.
            countryFullName.getPaint().setFakeBoldText(false);
            // The name part gets 16sp and the text after the space gets 12sp, while the space
            // itself gets no span. Example: "Texas" spans 0..5 at 16sp and 6..end at 12sp.
            if (item.gray) {
                String showName = firstLangName + " " + context.getResources().getString(R.string.ship_to_unsupported_online_trade);
                SpannableString ss = new SpannableString(showName);
                ss.setSpan(new AbsoluteSizeSpan(DensityUtil.sp2px(context, 16.0f)), 0, firstLangName.length(), Spannable
                        .SPAN_EXCLUSIVE_INCLUSIVE);
                ss.setSpan(new AbsoluteSizeSpan(DensityUtil.sp2px(context, 12.0f)), firstLangName.length() + 1, showName
                        .length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                countryFullName.setText(ss);
                countryFullName.setTextColor(context.getResources().getColor(R.color.gray_cccccc));
                mRadioButton.setVisibility(View.INVISIBLE);
            } else {
                // Fake bold is applied only when the country code is not US, the row is 0, and the
                // item's code is empty. In every other case the default typeface is set.
                if ("US".equalsIgnoreCase(mCountryCode) || position != 0 || !TextUtils.isEmpty(item.code)) {
                    countryFullName.setTypeface(Typeface.DEFAULT);
                } else {
                    setTextBold(countryFullName);
                }
                countryFullName.setText(firstLangName);
                countryFullName.setTextColor(context.getResources().getColor(R.color.white_gray));
                mRadioButton.setVisibility(View.VISIBLE);
                mRadioButton.setChecked(item.isSelect);
            }
        }

        @Override
        public void createViewHolderAction(View itemView) {
            countryLetter = (TextView) itemView.findViewById(R.id.id_tv_bottom_chooser_section_item);
            countryFlag = (CountryFlagImageView) itemView.findViewById(R.id.id_iv_bottom_chooser_flag);
            countryFullName = (TextView) itemView.findViewById(R.id.id_tv_bottom_chooser_title);
            countryLetterLayout = itemView.findViewById(R.id.id_layout_bottom_chooser_section_item);
            mRadioButton = (RadioButton) itemView.findViewById(R.id.id_rb_bottom_chooser);
        }
    }
}
