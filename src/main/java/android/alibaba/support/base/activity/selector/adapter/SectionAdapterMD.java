/*
 * Spinner adapter that draws the closed spinner and its dropdown rows from two different layouts.
 * Each view is tagged "DROPDOWN" or "NON_DROPDOWN" so that a recycled view is reused only by the
 * method that built it. The closed view shows a tinted down arrow unless the given Spinner is
 * disabled. It keeps its own selected index, which hides the parent's, and overrides getView, so
 * the parent's check-mark drawing is not used here.
 */
package android.alibaba.support.base.activity.selector.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnetra.android.app.R;

public class SectionAdapterMD<T> extends SectionAdapter<T> {
	private Spinner mSpinner;
	private int selected;

	public SectionAdapterMD(Context context, SectionDisplayName<T> sectionDisplayName) {
		super(context, sectionDisplayName);
	}

	public SectionAdapterMD(Context context, Spinner spinner, SectionDisplayName<T> sectionDisplayName) {
		super(context, sectionDisplayName);
		mSpinner = spinner;
	}

	/**
	 * Positions outside the list, such as -1, yield an empty title instead of throwing.
	 */
	private String getTitle(int position) {
		if (position >= 0 && position < getArrayList().size()) {
			T t = (T) getArrayList().get(position);
			return mSectionDisplayName == null ? t.toString() : mSectionDisplayName.getSectionDisplayName(t);
		} else {
			return "";
		}
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		// A view built by getView carries the other tag, so a new one is inflated rather than
		// shown with the wrong layout.
		if (convertView == null || !convertView.getTag().toString().equals("DROPDOWN")) {
			convertView = getLayoutInflater().inflate(R.layout.view_list_item_selector_section_md, parent, false);
			convertView.setTag("DROPDOWN");
		}

		TextView textView = convertView.findViewById(R.id.id_item_name_textview);
		textView.setText(getTitle(position));

		return convertView;
	}

	@Override
	public int getSelected(){
		return selected;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null || !convertView.getTag().toString().equals("NON_DROPDOWN")) {
			convertView = getLayoutInflater().inflate(R.layout.view_list_item_selector_section_action_bar_md, parent, false);
			convertView.setTag("NON_DROPDOWN");
		}

		// The holder here only groups the text view and is not stored, because the view tag
		// already holds the layout marker.
		ItemHolder holder = null;
		holder = new ItemHolder();
		holder.itemName = convertView.findViewById(R.id.id_item_name_textview);
		// With the first constructor no Spinner is set and the arrow is always drawn; it is
		// removed only when a Spinner was given and is disabled.
		if (mSpinner != null && !mSpinner.isEnabled()) {
			holder.itemName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
		} else {
			// SRC_IN replaces the arrow's own colors with the fixed tint while keeping its shape.
			Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_arrow_down_full);
			drawable.setColorFilter(getContext().getResources().getColor(R.color.color_standard_N2_3), PorterDuff.Mode.SRC_IN);
			holder.itemName.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
		}

		T item = getItem(position);
		if (item != null) {
			holder.itemName.setText(mSectionDisplayName == null ? item.toString() : mSectionDisplayName.getSectionDisplayName(item));
		}

		return convertView;
	}

	@Override
	public void setSelected(int selected){
		this.selected = selected;
		this.notifyDataSetChanged();
	}
}
