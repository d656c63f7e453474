/*
 * Shows the entries of one chooser level in a RecyclerView and gives the fast scroller and
 * SectionIndexer their sections. Each entry's section is its one-letter sectionIndex text. The
 * header row shows only on the first entry of a section, found by looking the section back up by
 * its char value. Flags are loaded only when the adapter is for the country level.
 */
package com.alibaba.intl.android.i18n.country.layout;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.i18n.CountryChooserBuilder;
import com.alibaba.intl.android.i18n.country.model.BottomChooserModelItem;
import com.alibaba.intl.android.material.recyclerview.adapter.RecyclerViewBaseAdapter;
import com.alibaba.intl.android.material.recyclerview.fastscroll.views.FastScrollRecyclerView;
import com.alibaba.intl.android.picture.widget.CountryFlagImageView;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.CountryFlagUtils;

/**
 * The entries of one chooser level, each under its letter's header when it is the first of its
 * letter; countries show their flag. A gray entry is dimmed and has no radio button.
 */
public class BottomChooserAdapter extends RecyclerViewBaseAdapter<BottomChooserModelItem>
        implements FastScrollRecyclerView.SectionedAdapter, SectionIndexer {

    /**
     * Fixed for the adapter's lifetime; only COUNTRY turns flags on.
     */
    private final CountryChooserBuilder.Type mType;

    public BottomChooserAdapter(Context context, CountryChooserBuilder.Type type) {
        super(context);
        mType = type;
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        // A missing item or sectionIndex counts as the section "", so callers never get null.
        BottomChooserModelItem item = getItem(position);
        return item == null || item.sectionIndex == null ? "" : item.sectionIndex;
    }

    @Override
    public Object[] getSections() {
        // Distinct names in first-seen order: entries "A", "A", "B", "" give ["A", "B", ""].
        ArrayList<String> sections = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i++) {
            String section = getSectionName(i);
            if (!sections.contains(section)) {
                sections.add(section);
            }
        }
        return sections.toArray(new String[0]);
    }

    /** section is a letter's char value; the first entry listed under it, or -1. */
    @Override
    public int getPositionForSection(int section) {
        // Only one-character names can match: 'B' (66) becomes "B", so a name such as "AB" never
        // matches.
        String sectionText = String.valueOf((char) section);
        for (int i = 0; i < getItemCount(); i++) {
            if (TextUtils.equals(getSectionName(i), sectionText)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        String section = getSectionName(position);
        // Returns the char value itself, "B" giving 66, the same key getPositionForSection takes.
        return section.isEmpty() ? -1 : section.charAt(0);
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new ItemViewHolder(getLayoutInflater().inflate(R.layout.item_bottom_chooser_list_layout, parent, false));
    }

    public class ItemViewHolder extends RecyclerViewBaseAdapter<BottomChooserModelItem>.ViewHolder {
        TextView sectionLetter;
        View sectionLayout;
        CountryFlagImageView flag;
        TextView title;
        RadioButton radioButton;

        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void createViewHolderAction(View itemView) {
            // Kept in fields so bindViewHolderAction only fills them in.
            sectionLetter = itemView.findViewById(R.id.id_tv_bottom_chooser_section_item);
            sectionLayout = itemView.findViewById(R.id.id_layout_bottom_chooser_section_item);
            flag = itemView.findViewById(R.id.id_iv_bottom_chooser_flag);
            title = itemView.findViewById(R.id.id_tv_bottom_chooser_title);
            radioButton = itemView.findViewById(R.id.id_rb_bottom_chooser);
        }

        @Override
        public void bindViewHolderAction(int position) {
            BottomChooserModelItem item = getItem(position);
            String section = getSectionName(position);
            // The header shows only where this row is the first of its letter: for "A", "A", "B"
            // at 0, 1, 2, rows 0 and 2. An empty name looks up char 0, which matches no section,
            // so such rows get no header.
            sectionLayout.setVisibility(position == getPositionForSection(section.isEmpty() ? 0 : section.charAt(0))
                    ? View.VISIBLE : View.GONE);
            sectionLetter.setText(section);
            if (mType == CountryChooserBuilder.Type.COUNTRY && !TextUtils.isEmpty(item.code)) {
                flag.setVisibility(View.VISIBLE);
                // The item's own icon URL is used first; otherwise the URL is built from the code
                // lower-cased with Locale.ENGLISH, so "US" becomes "us" in any device locale.
                flag.load(!TextUtils.isEmpty(item.icon) ? item.icon
                        : CountryFlagUtils.getFlagUrl(item.code.toLowerCase(Locale.ENGLISH)));
            } else {
                flag.setVisibility(View.GONE);
            }
            // The local-language name takes precedence over the name whenever it is non-empty.
            title.setText(TextUtils.isEmpty(item.localLangName) ? item.name : item.localLangName);
            title.setEnabled(!item.gray);
            // INVISIBLE keeps the button's space, so gray rows stay aligned with the others.
            radioButton.setVisibility(item.gray ? View.INVISIBLE : View.VISIBLE);
            // Checked state is set on every bind, gray or not, because recycled rows keep the
            // previous item's state.
            radioButton.setChecked(item.isSelect);
        }
    }
}
