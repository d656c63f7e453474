/*
 * Variant of SectionAdapter that draws a collapsed row with a down arrow and plain-text drop-down
 * rows. It keeps its own selected index and overrides both accessors, and its getView replaces the
 * parent's check-mark rows.
 */
package android.alibaba.support.base.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnetra.android.app.R;

public class SectionMDAdapter extends SectionAdapter {
    /**
     * Separate from SectionAdapter's private field of the same name; getSelected and setSelected
     * here read and write only this one.
     */
    private int selected;
    /**
     * Optional; when set and disabled, the arrow is hidden.
     */
    private Spinner mSpinner;

    public SectionMDAdapter(Context context) {
        super(context);
    }

    public SectionMDAdapter(Context context, Spinner spinner) {
        super(context);
        mSpinner = spinner;
    }
    
    private String getTitle(int i) {
        // Out-of-range positions yield an empty title instead of throwing.
        if(i >= 0 && i < getArrayList().size()){
            return getArrayList().get(i);
        }
        return "";
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // String tags separate drop-down views from collapsed views, so a recycled view of the
        // other kind is inflated again.
        if (convertView == null || !convertView.getTag().toString().equals("DROPDOWN")) {
            convertView = getLayoutInflater().inflate(R.layout.view_list_item_selector_section_md, parent, false);
            convertView.setTag("DROPDOWN");
        }
        TextView textView = (TextView) convertView.findViewById(R.id.id_item_name_textview);
        textView.setText(getTitle(position));
        return convertView;
    }

    @Override
    public int getSelected() {
        return this.selected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null || !convertView.getTag().toString().equals("NON_DROPDOWN")) {
            convertView = getLayoutInflater().inflate(R.layout.view_list_item_selector_section_action_bar_md, parent, false);
            convertView.setTag("NON_DROPDOWN");
        }

        // A fresh holder on each call, since the tag holds the layout marker rather than a holder.
        SectionMDViewHolder holder = new SectionMDViewHolder();
        holder.textView = (TextView) convertView.findViewById(R.id.id_item_name_textview);

        // Without a spinner the arrow is always shown; with a disabled one every compound drawable
        // is cleared.
        if(mSpinner != null && !mSpinner.isEnabled()) {
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }else{
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down_full, 0);
        }

        String item = getItem(position);
        // The collapsed row shows the item at the position the spinner passes in, not the stored
        // selected index.
        holder.textView.setText(item);
        return convertView;
    }

    @Override
    public void setSelected(int position) {
        this.selected = position;
        notifyDataSetChanged();
    }

    public static class SectionMDViewHolder {
        public TextView textView;
        public TextView subtitleView;
        public ImageView iconView;
        public ImageView selectedIconView;
    }
}
