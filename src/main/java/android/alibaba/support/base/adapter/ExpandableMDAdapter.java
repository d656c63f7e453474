/*
 * Supplies the collapsed view and the drop-down rows for a list of ItemExpandList entries,
 * flattened so that any entry with children is replaced by those children. getView renders the
 * collapsed row with the title, followed by a subtitle in parentheses when one is set, and tints
 * the row's end drawable. getDropDownView renders rows with a fixed left padding and a clickable
 * flag taken from the item. Each kind of view carries a string tag, so a recycled view of the
 * other kind is inflated anew.
 */
package android.alibaba.support.base.adapter;

import android.alibaba.support.base.model.ItemExpandList;
import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnetra.android.app.R;

import java.util.ArrayList;

public class ExpandableMDAdapter extends ParentBaseAdapter<ItemExpandList> {
    /**
     * Appended in parentheses to each title in getView when not empty.
     */
    private String subTitleText = "";
    private int selected;
    Context mContext;

    public ExpandableMDAdapter(Context context) {
        super(context);
        mContext = context;
    }

    private String getTitle(int i) {
        if(i >= 0 && i < getArrayList().size()){
            return getArrayList().get(i).title;
        }
        return "";
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The tag marks which layout the view came from; a view inflated by getView carries a
        // different tag and is replaced here.
        if (convertView == null || !convertView.getTag().toString().equals("DROPDOWN")) {
            convertView = getLayoutInflater().inflate(R.layout.view_list_item_selector_section_md, parent, false);
            convertView.setTag("DROPDOWN");
        }
        TextView textView = (TextView) convertView.findViewById(R.id.id_item_name_textview);
        // Left padding from a dimension resource overrides the layout's, keeping the other three
        // sides.
        int leftP = (int) mContext.getResources().getDimension(R.dimen.dimen_md_padding_left);
        textView.setPadding(leftP, textView.getPaddingTop(),
                textView.getPaddingRight(), textView.getPaddingBottom());
        ItemExpandList item = getItem(position);
        if (item != null) {
            textView.setText(item.title);
            // Clickable is set to the inverse of isAbleClick; a clickable row view takes its own
            // touches, so the list does not receive the click for that row.
            convertView.setClickable(item.isAbleClick ? false : true);
        }
        return convertView;
    }

    public int getSelected() {
        return this.selected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null || !convertView.getTag().toString().equals("NON_DROPDOWN")) {
            convertView = getLayoutInflater().inflate(R.layout.view_list_item_selector_section_action_bar_md, parent, false);
            convertView.setTag("NON_DROPDOWN");
        }

        ExpandableViewHolder holder = new ExpandableViewHolder();
        holder.textView = (TextView) convertView.findViewById(R.id.id_item_name_textview);

        ItemExpandList item = getItem(position);
        if (item != null) {
            if (TextUtils.isEmpty(subTitleText)) {
                holder.textView.setText(item.title);
            } else {
                // e.g. title Shoes with subtitle 12 shows Shoes(12).
                holder.textView.setText(String.format("%s(%s)", item.title, subTitleText));
            }
        }
        // Index 2 of the relative compound drawables is the end drawable; SRC_IN keeps its shape
        // and replaces its color with the standard color.
        if (holder.textView.getCompoundDrawablesRelative()[2] != null) {
            holder.textView.getCompoundDrawablesRelative()[2].setColorFilter(getContext().getResources().getColor(R.color.color_standard_N2_4), PorterDuff.Mode.SRC_IN);
        }
        return convertView;
    }
    
    @Override
    public void setArrayList(ArrayList<ItemExpandList> arrayItems) {
        // Builds a new list rather than clearing the old one; e.g. [A with children a1, a2; B with
        // none] becomes [a1, a2, B], so positions index the flattened list.
        mArrayList = new ArrayList<ItemExpandList>();
        for (ItemExpandList item : arrayItems) {
            // The flag is set on each top-level entry, including those replaced by their children.
            item.isChild = false;
            if(item.childs != null && !item.childs.isEmpty()){
                mArrayList.addAll(item.childs);
            }else{
                mArrayList.add(item);
            }
        }
        notifyDataSetChanged();
    }

    public void setSelected(int position) {
        this.selected = position;
        notifyDataSetChanged();
    }

    public void setSubTitleText(String text) {
        if (text == null) {
            subTitleText = "";
        }
        subTitleText = text;
        notifyDataSetChanged();
    }

    public static class ExpandableViewHolder {
        public TextView textView;
    }
}
