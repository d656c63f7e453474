/*
 * Shows a cloud file list in which section titles, footers and files share one list of CloudFile
 * entries, told apart by id: -100 marks a title, -200 a footer, and any other id a file. Title
 * rows are reported to PinnedHeaderAdapter as pinned. Each bind tags file rows with their
 * position, and the three shared click listeners read that tag to find the CloudFile for
 * OnItemLongClickListener. Footer rows are inflated but never bound.
 */
package com.alibaba.hermes.im.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnetra.android.app.R;
import com.alibaba.hermes.im.cloud.view.PinnedHeaderAdapter;
import com.alibaba.im.common.model.cloud.CloudFile;
import com.alibaba.intl.android.picture.widget.LoadableImageView;

import java.util.List;

import unnamed.DateUtil;
import unnamed.FileSizeUtil;

/**
 * 文件列表的适配器
 */
public class FileDataAdapter extends PinnedHeaderAdapter<RecyclerView.ViewHolder> {

    /**
     * Kept by reference, and the constructor does not notify; later edits need a notify call so
     * the position tags stay right.
     */
    private List<CloudFile> mDataList;

    private static final int VIEW_TYPE_ITEM_TITLE = 0;
    private static final int VIEW_TYPE_ITEM_CONTENT = 1;
    private static final int VIEW_TYPE_ITEM_FOOTER = 2;

    private OnItemLongClickListener mOnItemLongClickListener;

    /**
     * Tapping the actions icon reports onItemLongClick, the same callback as a long press on the
     * row.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnItemLongClickListener != null) {
                // The tag is the position set in onBindViewHolder, so it is only as current as the
                // last bind.
                int position = (int) v.getTag();
                mOnItemLongClickListener.onItemLongClick(mDataList.get(position));
            }
        }
    };

    private View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Returns true only when a listener handled the event, so without one the long press
            // is not consumed.
            if (mOnItemLongClickListener != null) {
                int position = (int) v.getTag();
                mOnItemLongClickListener.onItemLongClick(mDataList.get(position));
                return true;
            }
            return false;
        }
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnItemLongClickListener != null) {
                int position = (int) v.getTag();
                // A plain tap on a file row asks for a preview using the file's id and parent id.
                mOnItemLongClickListener.onItemClickPreview(mDataList.get(position).id, mDataList.get(position).parentId);
            }
        }
    };


    public FileDataAdapter(List<CloudFile> dataList) {
        mDataList = dataList;
    }

    @Override
    public int getItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With a null list, every position maps to content, but getItemCount() is then 0, so no
        // rows are requested.
        if (null != mDataList && mDataList.get(position).id == -100L) {
            return VIEW_TYPE_ITEM_TITLE;
        } else if (null != mDataList && mDataList.get(position).id == -200L) {
            return VIEW_TYPE_ITEM_FOOTER;
        }
        return VIEW_TYPE_ITEM_CONTENT;
    }

    @Override
    public boolean isPinnedPosition(int position) {
        // Only title rows count as pinned.
        return getItemViewType(position) == VIEW_TYPE_ITEM_TITLE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Titles show only nodeName, and footers are not bound at all. File rows also get the
        // position tag on both the row and its actions icon for the click listeners.
        if (getItemViewType(position) == VIEW_TYPE_ITEM_TITLE) {
            ((TitleHolder) holder).mTextTitle.setText(mDataList.get(position).nodeName);
        } else if (getItemViewType(position) == VIEW_TYPE_ITEM_CONTENT) {
            ContentHolder contentHolder = (ContentHolder) holder;
            contentHolder.fileIcon.load(mDataList.get(position).thumbnailUrl);
            contentHolder.filename.setText(mDataList.get(position).nodeName);
            contentHolder.fileSize.setText(FileSizeUtil.formatFileSize(mDataList.get(position).nodeSize));
            contentHolder.fileOwner.setText(mDataList.get(position).senderNickName);
            contentHolder.fileTime.setText(DateUtil.formatMonthDay(mDataList.get(position).gmtCreateLong, true));
            contentHolder.fileActions.setTag(position);
            contentHolder.itemView.setTag(position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM_TITLE) {
            return new TitleHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_file_header, parent, false));
        } else if (viewType == VIEW_TYPE_ITEM_FOOTER) {
            return new FooterHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_file_footer, parent, false));
        }

        // The listeners are shared instances attached once here; the file they act on comes from
        // the tag set at bind time.
        ContentHolder contentHolder = new ContentHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_file_list2, parent, false));
        contentHolder.fileActions.setOnClickListener(mClickListener);
        contentHolder.itemView.setOnLongClickListener(mLongClickListener);
        contentHolder.itemView.setOnClickListener(itemClickListener);
        return contentHolder;
    }

    /**
     * 设置数据源
     */
    public void setData(List<CloudFile> dataList) {
        mDataList = dataList;
        notifyDataSetChanged();
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        mOnItemLongClickListener = onItemLongClickListener;
    }

    /**
     * Row views for a file, looked up once when the holder is made.
     */
    public final static class ContentHolder extends RecyclerView.ViewHolder {

        LoadableImageView fileIcon;
        TextView filename;
        TextView fileSize;
        TextView fileOwner;
        TextView fileTime;
        ImageView fileActions;

        public ContentHolder(View itemView) {
            super(itemView);
            fileIcon = (LoadableImageView) itemView.findViewById(R.id.id_file_icon_iv_item);
            filename = (TextView) itemView.findViewById(R.id.id_file_name_tv_item);
            fileSize = (TextView) itemView.findViewById(R.id.id_file_size_tv_item);
            fileOwner = (TextView) itemView.findViewById(R.id.id_file_owner_tv_item);
            fileTime = (TextView) itemView.findViewById(R.id.id_file_time_tv_item);
            fileActions = (ImageView) itemView.findViewById(R.id.id_file_actions_iv_item);
        }
    }

    public final static class TitleHolder extends RecyclerView.ViewHolder {

        TextView mTextTitle;

        public TitleHolder(View itemView) {
            super(itemView);

            mTextTitle = (TextView) itemView.findViewById(R.id.id_header_name_tv_item);
        }
    }

    public final static class FooterHolder extends RecyclerView.ViewHolder {

        TextView mTextContent;

        public FooterHolder(View itemView) {
            super(itemView);

            mTextContent = (TextView) itemView.findViewById(R.id.id_file_footer_tv_item);
        }
    }

    /**
     * Both methods are called only for file rows; onItemLongClick fires on a long press and also
     * on a tap of the actions icon.
     */
    public interface OnItemLongClickListener {
        void onItemLongClick(CloudFile cloudFile);
        void onItemClickPreview(long id, long parentId);
    }
}
