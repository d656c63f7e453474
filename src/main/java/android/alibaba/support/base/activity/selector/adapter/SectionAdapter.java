/*
 * Shows items of type T as list rows, each with a label, an optional icon and a check mark on one
 * selected row. getView reuses rows through an ItemHolder stored as the view tag. It takes the
 * label from the SectionDisplayName callback, or from toString when there is none, and reads the
 * icon list and selected index that are set from outside.
 */
package android.alibaba.support.base.activity.selector.adapter;

import android.alibaba.support.base.adapter.ParentBaseAdapter;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galnetra.android.app.R;

import java.util.ArrayList;

public class SectionAdapter<T> extends ParentBaseAdapter<T> {
	/**
	 * Defaults to 0, so the first row shows the check mark until setSelected is called.
	 */
	private int selected;
	protected SectionDisplayName<T> mSectionDisplayName;

	private ArrayList<Integer> mIconRes;

	public SectionAdapter(Context context, SectionDisplayName<T> sectionDisplayName) {
		super(context);
		mSectionDisplayName = sectionDisplayName;
	}

	public int getSelected() {
		return this.selected;
	}

	public ArrayList<Integer> getTextIcon() {
		return this.mIconRes;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder = null;
		if (convertView == null) {
			convertView = getLayoutInflater().inflate(R.layout.view_list_item_selector_section, null);
			holder = new ItemHolder();
			holder.itemName = convertView.findViewById(R.id.id_item_name_textview);
			holder.nameIcon = convertView.findViewById(R.id.id_name_icon_item_imageview);
			holder.selectedIcon = convertView.findViewById(R.id.id_item_selected_icon);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		T item = getItem(position);
		if (item != null) {
			holder.itemName.setText(mSectionDisplayName == null ? item.toString() : mSectionDisplayName.getSectionDisplayName(item));
		}

		// The icon list is indexed by the same position as the items, so a non-empty list needs an
		// entry for every row; a shorter list makes get throw IndexOutOfBoundsException.
		if (getTextIcon() == null || getTextIcon().isEmpty()) {
			holder.nameIcon.setVisibility(View.GONE);
		} else {
			holder.nameIcon.setVisibility(View.VISIBLE);
			holder.nameIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), getTextIcon().get(position)));

		}

		// Clearing the drawable on other rows matters because a recycled view may still carry the
		// check from an earlier position.
		if (position == selected) {
			holder.selectedIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_checked_blue));
		} else {
			holder.selectedIcon.setImageDrawable(null);
		}
		return convertView;
	}

	public void setSelected(int selected) {
		this.selected = selected;
		this.notifyDataSetChanged();
	}

	/**
	 * Does not call notifyDataSetChanged, so rows already drawn keep their old icons until the
	 * next refresh.
	 */
	public void setTextIcon(ArrayList<Integer> mIconRes) {
		this.mIconRes = mIconRes;
	}

	public static class ItemHolder {
		public TextView itemName;
		public ImageView nameIcon;
		public ImageView selectedIcon;
	}

	public interface SectionDisplayName<T> {
		String getSectionDisplayName(T t);
	}
}
