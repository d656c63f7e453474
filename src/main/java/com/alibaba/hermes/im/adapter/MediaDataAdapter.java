/*
 * Lays out cloud media files in a grid split into pinned section titles and footers, all held in
 * one CloudFile list. Each element's id picks its row kind: -100 is a title, -200 is a footer, and
 * any other id is a thumbnail cell. The span lookup set in the constructor makes titles and
 * footers fill a whole row and thumbnails a quarter of it. isPinnedPosition tells the
 * pinned-header base class which rows are titles. Thumbnail cells keep their position as the view
 * tag, so the shared click and long-click listeners can find the file and pass it to the one
 * registered OnItemLongClickListener.
 */
package com.alibaba.hermes.im.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnetra.android.app.R;
import com.alibaba.hermes.im.cloud.view.PinnedHeaderAdapter;
import com.alibaba.im.common.model.cloud.CloudFile;
import com.alibaba.intl.android.picture.widget.MediaLoadableImageView;

import java.util.List;

public class MediaDataAdapter extends PinnedHeaderAdapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_ITEM_TITLE = 0;
    private static final int VIEW_TYPE_ITEM_CONTENT = 1;
    private static final int VIEW_TYPE_ITEM_FOOTER = 2;
    /**
     * Held by reference from the caller. setData swaps it, and null counts as an empty list.
     */
    private List<CloudFile> mDataList;

    public MediaDataAdapter(List<CloudFile> dataList, final GridLayoutManager mLayoutManager) {
        mDataList = dataList;
        // The lookup is installed on the manager passed in, replacing any lookup it had before, so
        // the grid must use this same manager.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int i = getItemViewType(position);
                if (i == VIEW_TYPE_ITEM_CONTENT) {
                    // This is integer division: with a span count of 4 each thumbnail takes 1 span
                    // and four fit in a row; with 8 each takes 2.
                    return mLayoutManager.getSpanCount() / 4;
                } else {
                    return mLayoutManager.getSpanCount();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public int getItemViewType(int pos) {
        // Called by the RecyclerView only for positions below getItemCount. The view type is
        // recomputed from the id on every call rather than cached.
        if (mDataList != null && mDataList.get(pos).id == -100) {
            return VIEW_TYPE_ITEM_TITLE;
        }
        if (mDataList != null && mDataList.get(pos).id == -200) {
            return VIEW_TYPE_ITEM_FOOTER;
        }
        return VIEW_TYPE_ITEM_CONTENT;
    }

    @Override
    public boolean isPinnedPosition(int pos) {
        // Only title rows stay pinned; footers and thumbnails scroll normally.
        return getItemViewType(pos) == VIEW_TYPE_ITEM_TITLE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer rows are not bound here, so they show whatever text their layout holds.
        if (getItemViewType(position) == VIEW_TYPE_ITEM_TITLE) {
            ((TitleHolder) holder).mTextTitle.setText(mDataList.get(position).nodeName);
        } else if (getItemViewType(position) == VIEW_TYPE_ITEM_CONTENT) {
            ContentHolder h = (ContentHolder) holder;
            h.imageView.load(mDataList.get(position).thumbnailUrl);
            
            // 如果是视频，添加播放图标
            if (mDataList.get(position).isVideo()) {
                h.playView.setImageResource(R.drawable.ic_image_video_play);
            } else {
                h.playView.setImageDrawable(null);
            }

            // The tag holds the position at this bind and is read back by the click listeners. It
            // is rewritten on each bind so a recycled cell points at its current file.
            holder.itemView.setTag(position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM_TITLE) {
            return new TitleHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chat_file_header, parent, false));
        } else if (viewType == VIEW_TYPE_ITEM_FOOTER) {
            return new FooterHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chat_file_footer, parent, false));
        } else {
            RecyclerView.ViewHolder holder = new ContentHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chat_media_list, parent, false));
            // Listeners are attached once per created holder, not per bind. They find their item
            // through the tag set in onBindViewHolder.
            holder.itemView.setOnLongClickListener(mLongClickListener);
            holder.itemView.setOnClickListener(itemClickListener);
            return holder;
        }
    }

    public void setData(List<CloudFile> list) {
        mDataList = list;
        notifyDataSetChanged();
    }

    /**
     * One callback serves both gestures: a long press passes the whole file, while a tap passes
     * only its id and parentId for preview.
     */
    public interface OnItemLongClickListener {
        void onItemLongClick(CloudFile item);

        void onItemClickPreview(long id, long parentId);
    }

    private OnItemLongClickListener mOnItemLongClickListener;

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        mOnItemLongClickListener = onItemLongClickListener;
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnItemLongClickListener != null) {
                int p = (Integer) v.getTag();
                mOnItemLongClickListener.onItemLongClick(mDataList.get(p));
            }
        }
    };

    private View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (mOnItemLongClickListener != null) {
                int p = (Integer) v.getTag();
                mOnItemLongClickListener.onItemLongClick(mDataList.get(p));
                // Returning true consumes the long press, so no click fires after it. With no
                // listener it returns false and normal click handling goes on.
                return true;
            }
            return false;
        }
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnItemLongClickListener != null) {
                int p = (Integer) v.getTag();
                // A tap sends only the two identifiers, not the CloudFile itself.
                mOnItemLongClickListener.onItemClickPreview(mDataList.get(p).id, mDataList.get(p).parentId);
            }
        }
    };


    public static final class TitleHolder extends RecyclerView.ViewHolder {
        TextView mTextTitle;

        public TitleHolder(View itemView) {
            super(itemView);
            mTextTitle = (TextView) itemView.findViewById(R.id.id_header_name_tv_item);
        }
    }

    public static final class FooterHolder extends RecyclerView.ViewHolder {
        TextView mTextContent;

        public FooterHolder(View itemView) {
            super(itemView);
            mTextContent = (TextView) itemView.findViewById(R.id.id_file_footer_tv_item);
        }
    }

    /**
     * imageView shows the thumbnail URL, and playView overlays either the video icon or nothing.
     */
    public static final class ContentHolder extends RecyclerView.ViewHolder {
        MediaLoadableImageView imageView;
        ImageView playView;

        public ContentHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.id_media_icon_iv_item);
            playView = itemView.findViewById(R.id.id_media_video_play);
        }
    }

}
