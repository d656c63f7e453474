/*
 * Lists cloud files with a title, date, size, thumbnail and checkbox, in either a browse mode or a
 * select mode. The mode is read when each holder is created and decides only whether the checkbox
 * shows. Binding copies the file's fields, including isCheck, into the views. A click on a row
 * first runs the base click handling, then reports the checkbox and the row's position to the
 * OnItemCheckedChangedListener.
 */
package com.alibaba.hermes.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galnetra.android.app.R;
import com.alibaba.im.common.model.cloud.CloudFile;
import com.alibaba.intl.android.material.recyclerview.adapter.RecyclerViewBaseAdapter;
import com.alibaba.intl.android.picture.widget.LoadableImageView;

import unnamed.DateUtil;
import unnamed.FileSizeUtil;

public class CloudFileListAdapter extends RecyclerViewBaseAdapter<CloudFile> {

    private int browseMode = 0; // 0:浏览器/1:选择

    private OnItemCheckedChangedListener mOnItemCheckedChangedListener;

    public CloudFileListAdapter(Context context) {
        super(context);
    }

    public int getBrowseMode() {
        return browseMode;
    }

    public void setBrowseMode(int browseMode) {
        // Holders that already exist keep the checkbox visibility they got when created, so the
        // mode has to be set before the list first creates its rows.
        this.browseMode = browseMode;
    }

    public void setOnItemCheckedChangedListener(OnItemCheckedChangedListener listener) {
        this.mOnItemCheckedChangedListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = getLayoutInflater().inflate(R.layout.item_cloud_file_list, parent, false);
        return new FileViewHolder(root);
    }

    public class FileViewHolder extends RecyclerViewBaseAdapter<CloudFile>.ViewHolder {

        TextView mTitleTextView, mDateTextView, mSizeTextView;

        LoadableImageView mIconImageView;

        CheckBox mCheckBox;

        public FileViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindViewHolderAction(int position) {
            CloudFile cloudFile = getItem(position);

            if (cloudFile == null) {
                return;
            }

            mTitleTextView.setText(cloudFile.nodeName);
            mDateTextView.setText(DateUtil.formatMonthDay(cloudFile.gmtModifiedLong, true));
            mIconImageView.placeholderSmall().load(cloudFile.thumbnailUrl);
            mSizeTextView.setText(FileSizeUtil.formatFileSize(cloudFile.nodeSize));
            // The box only mirrors cloudFile.isCheck; nothing in this adapter writes isCheck.
            mCheckBox.setChecked(cloudFile.isCheck);
        }

        @Override
        public void createViewHolderAction(View view) {
            mTitleTextView = (TextView) view.findViewById(R.id.id_tv_title_item_cloud_file_list);
            mDateTextView = (TextView) view.findViewById(R.id.id_tv_date_item_cloud_file_list);
            mSizeTextView = (TextView) view.findViewById(R.id.id_tv_size_item_cloud_file_list);
            mIconImageView = (LoadableImageView) view.findViewById(R.id.id_iv_icon_item_cloud_file_list);
            mCheckBox = (CheckBox) view.findViewById(R.id.id_cb_item_cloud_file_list);

            // Any mode other than 0 or 1 leaves the checkbox as the layout declares it.
            if (browseMode == 0) {
                mCheckBox.setVisibility(View.GONE);
            } else if (browseMode == 1) {
                mCheckBox.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View view) {
            super.onClick(view);

            if (mOnItemCheckedChangedListener != null) {
                // The checkbox is passed as it is, without toggling, so updating the box and the
                // file's isCheck is left to the listener.
                mOnItemCheckedChangedListener.onItemCheckedChanged(mCheckBox, getRealPosition());
            }
        }

    }

    /**
     * Receives the row's checkbox and the position from getRealPosition on each row click.
     */
    public interface OnItemCheckedChangedListener {
        void onItemCheckedChanged(CompoundButton compoundButton, int position);
    }

}
