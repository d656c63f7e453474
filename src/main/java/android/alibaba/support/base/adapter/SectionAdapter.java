/*
 * Adapter of plain strings for a selectable list. Each row shows its text, an optional icon taken
 * from a parallel list of drawable resource ids, and a check mark on the row whose position equals
 * the selected index. Rows reuse a holder stored in the view tag.
 */
package android.alibaba.support.base.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galnetra.android.app.R;

import java.util.ArrayList;

public class SectionAdapter extends ParentBaseAdapter<String> {

    /**
     * Defaults to 0, so the first row is checked until setSelected is called.
     */
    private int selected;

    /**
     * Drawable resource ids, read by position; when non-empty it needs at least as many entries as
     * there are items.
     */
    private ArrayList<Integer> mIconRes;

    public String adapterDataOriginalName = null;

    public SectionAdapter(Context context) {
        super(context);
    }

    public int getSelected() {
        return this.selected;
    }

    public ArrayList<Integer> getTextIcon() {
        return mIconRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SectionViewHolder holder;
        if (convertView == null) {
            // The holder is kept in the tag so recycled rows skip the view lookups.
            convertView = getLayoutInflater().inflate(R.layout.view_list_item_selector_section, null);
            holder = new SectionViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.id_item_name_textview);
            holder.iconView = (ImageView) convertView.findViewById(R.id.id_name_icon_item_imageview);
            holder.selectedIconView = (ImageView) convertView.findViewById(R.id.id_item_selected_icon);

            convertView.setTag(holder);
        } else {
            holder = (SectionViewHolder) convertView.getTag();
        }

        String item = getItem(position);

        holder.textView.setText(item);

        if (getTextIcon() != null && !getTextIcon().isEmpty()) {
            holder.iconView.setVisibility(View.VISIBLE);
            // Position indexes the icon list directly, so icon i belongs to item i.
            holder.iconView.setImageDrawable(ContextCompat.getDrawable(getContext(), getTextIcon().get(position)));
        } else {
            holder.iconView.setVisibility(View.GONE);
        }

        if (position == selected) {
            holder.selectedIconView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_checked_blue));
        } else {
            // Clearing the drawable matters because a recycled row may still show a check from its
            // earlier position.
            holder.selectedIconView.setImageDrawable(null);
        }
        return convertView;
    }

    public void setSelected(int position) {
        this.selected = position;
        notifyDataSetChanged();
    }

    public void setTextIcon(ArrayList<Integer> iconResId) {
        // No notifyDataSetChanged here, so rows already shown keep their old icons until the next
        // refresh.
        this.mIconRes = iconResId;
    }

    public static class SectionViewHolder {
        public TextView textView;
        public TextView subtitleView;
        public ImageView iconView;
        public ImageView selectedIconView;
    }
}
