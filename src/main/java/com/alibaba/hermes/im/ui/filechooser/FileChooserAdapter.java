/*
 * Shows a directory listing of FileChooserItem rows. Files get a checkbox capped at a maximum
 * selection count, and folders get a plain click. The adapter owns one selected-items list and
 * passes the same reference to every holder. Holders only read that list, to show check state and
 * enforce the cap. Adding and removing entries is left to the OnItemClickListener, which reaches
 * the list through getSelectedItems().
 */
package com.alibaba.hermes.im.ui.filechooser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galnetra.android.app.R;
import com.alibaba.im.common.model.media.FileChooserItem;
import com.alibaba.intl.android.picture.widget.LoadableImageView;

import java.util.ArrayList;
import java.util.List;

class FileChooserAdapter extends RecyclerView.Adapter<FileChooserAdapter.ItemHolder> {
    /**
     * Fallback limit; the constructor always overwrites it with the caller's maxSelect.
     */
    public static final int DEF_SELECT_MAX = 5;

    public static class ItemHolder extends RecyclerView.ViewHolder {
        private OnItemClickListener mOnItemClickListener;
        private List<FileChooserItem> mSelectedItems;
        private LoadableImageView mIconImage;
        private TextView mNameText;
        private TextView mSizeText;
        private CheckBox mCheckBox;
        /**
         * Captured when the holder is created, so changing the adapter's limit later would not
         * affect existing holders.
         */
        private int mMaxSelectCount;

        public ItemHolder(@NonNull View itemView, OnItemClickListener onItemClickListener, List<FileChooserItem> selectItems, int maxSelect) {
            super(itemView);
            mCheckBox = itemView.findViewById(R.id.file_checkbox);
            mIconImage = itemView.findViewById(R.id.item_icon_imageview);
            mNameText = itemView.findViewById(R.id.item_tv_name);
            mSizeText = itemView.findViewById(R.id.item_tv_size);
            mOnItemClickListener = onItemClickListener;
            mSelectedItems = selectItems;
            mMaxSelectCount = maxSelect;
        }

        public void bindFile(final FileChooserItem item) {
            mCheckBox.setVisibility(View.VISIBLE);
            mIconImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (item.isImage()) {
                mIconImage.load(item.getPath());
            } else {
                mIconImage.setImageResource(item.getIconRes());
            }
            mNameText.setText(item.getName());
            mSizeText.setVisibility(View.VISIBLE);
            mSizeText.setText(item.getFileSize());
            // The old listener is cleared before setChecked. Otherwise a recycled holder would
            // report the previous item's listener firing for the new state.
            mCheckBox.setOnCheckedChangeListener(null);
            mCheckBox.setChecked(mSelectedItems.contains(item));
            mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Enforces the cap. For example, with a limit of 5 and 5 items selected, checking
                // a sixth reverts the box. That revert fires this listener again with isChecked
                // false, so onItemClick(item, false) is called for an item that was never added.
                if (isChecked && mSelectedItems.size() >= mMaxSelectCount) {
                    mCheckBox.setChecked(false);
                    return;
                }
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(item, isChecked);
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // performClick toggles the checkbox, so tapping anywhere on the row goes
                    // through the same cap check and listener.
                    mCheckBox.performClick();
                }
            });
        }


        public void bindFolder(final FileChooserItem item) {
            mCheckBox.setVisibility(View.GONE);
            mSizeText.setVisibility(View.GONE);
            mIconImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mIconImage.setImageResource(item.getIconRes());
            mNameText.setText(item.getName());

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        // Folders always report isSelected false, so the listener must tell files
                        // from folders by the item's own type.
                        mOnItemClickListener.onItemClick(item, false);
                    }
                }
            });
        }
    }

    private List<FileChooserItem> mDataList;
    /**
     * This same list instance is passed to every holder and returned by getSelectedItems, so edits
     * made through either are seen everywhere.
     */
    private final ArrayList<FileChooserItem> mSelectedItems;
    private OnItemClickListener mOnItemClickListener;
    private int mMaxSelectCount = DEF_SELECT_MAX;

    public FileChooserAdapter(OnItemClickListener onItemClickListener, int maxSelect) {
        mOnItemClickListener = onItemClickListener;
        mDataList = new ArrayList<>();
        mSelectedItems = new ArrayList<>();

        mMaxSelectCount = maxSelect;
    }

    public interface OnItemClickListener {
        void onItemClick(FileChooserItem fileChooseItem, boolean isSelected);
    }

    @Override
    public int getItemCount() {
        if (mDataList != null) {
            return mDataList.size();
        }
        return 0;
    }

    public ArrayList<FileChooserItem> getSelectedItems() {
        return mSelectedItems;
    }

    /**
     * Stores the given list without copying it and leaves the current selection untouched.
     */
    public void setItems(List<FileChooserItem> items) {
        mDataList = items;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        final FileChooserItem item = mDataList.get(position);
        // isFile() picks the row layout; anything that isn't a file is bound as a folder.
        if (item.isFile()) {
            holder.bindFile(item);
        } else {
            holder.bindFolder(item);
        }
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hermes_file_chooser_list,
                parent, false);
        return new ItemHolder(view, mOnItemClickListener, mSelectedItems, mMaxSelectCount);
    }
}
