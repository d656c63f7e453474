/*
 * Binds message items to rows whose content a template engine renders inside a plain FrameLayout.
 * The activity supplies templates through addTemplateMap, and each item's template name picks one
 * when a row is bound. Binding records message id to position, so the activity can find a row to
 * update after marking it read. A holder bound again with the same template name and an existing
 * rendered view refreshes that view with the new data. Otherwise it drops the view and asks the
 * engine to create one, which goes into the frame when the engine calls back.
 */
package com.alibaba.intl.android.msgbox.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.freeblock.FreeBlockCallback;
import com.alibaba.intl.android.freeblock.engine.FreeBlockEngine;
import com.alibaba.intl.android.freeblock.exception.FreeBlockException;
import com.alibaba.intl.android.freeblock.model.FreeBlockTemplate;
import com.alibaba.intl.android.freeblock.model.FreeBlockView;
import com.alibaba.intl.android.header.utils.ScreenUtils;
import com.alibaba.intl.android.material.recyclerview.adapter.RecyclerViewBaseAdapter;
import com.alibaba.intl.android.msgbox.sdk.pojo.MessageBoxItem;
import com.taobao.android.dinamicx.DXRootView;
import com.taobao.android.dinamicx.widget.DXWidgetNode;

import java.util.HashMap;
import java.util.Map;

public class MessageBoxAdapter extends RecyclerViewBaseAdapter<MessageBoxItem> {

    private static final String TAG = "MessageBoxAdapter-log";

    /**
     * Filled only while binding, so it holds ids of rows bound at least once; a later bind of the
     * same id overwrites its position.
     */
    private final Map<String, Integer> mId2PositionMap = new HashMap<>();

    private final FreeBlockEngine mFreeBlockEngine;
    /**
     * Grows across pages, as each merge adds new names and replaces templates with a name already
     * present.
     */
    private final Map<String, FreeBlockTemplate> mTemplateMap;

    public MessageBoxAdapter(Context context, FreeBlockEngine freeBlockEngine) {
        super(context);
        mFreeBlockEngine = freeBlockEngine;
        mTemplateMap = new HashMap<>();
    }

    public void addTemplateMap(@NonNull Map<String, FreeBlockTemplate> templateMap) {
        mTemplateMap.putAll(templateMap);
    }

    /**
     * A null or unknown id gives -1, which callers treat as no row.
     */
    public int getPositionById(String messageId) {
        if (messageId == null) {
            return -1;
        }
        return mId2PositionMap.getOrDefault(messageId, -1);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each row starts as an empty frame, full width and as tall as its content; the rendered
        // view is added later.
        FrameLayout frameLayout = new FrameLayout(mContext);
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new DXViewHolder(frameLayout);
    }

    public class DXViewHolder extends ViewHolder {

        /**
         * Rendered view of this holder; null until creation succeeds, and set back to null when
         * the template name changes.
         */
        private DXRootView mDXRootView;

        /**
         * Template name from the last bind, compared on the next one to choose refresh or create.
         */
        private String mTemplateName;

        public DXViewHolder(View rootView) {
            super(rootView);
        }

        /**
         * Success swaps the frame's children for the new view. Failure does nothing, so the frame
         * keeps its current children.
         */
        private void createDXView(FreeBlockTemplate template, JSONObject data) {
            FreeBlockCallback freeBlockCallback = new FreeBlockCallback() {
                @Override
                public void onSuccess(String name, FreeBlockView freeBlockView) {
                    mDXRootView = (DXRootView) freeBlockView.getView();
                    FrameLayout frameLayout = (FrameLayout) itemView;
                    frameLayout.removeAllViews();
                    frameLayout.addView(mDXRootView);
                }

                @Override
                public void onFailed(String name, FreeBlockException e) {

                }
            };

            // A holder that hasn't been laid out yet reports width 0, so the screen width is used
            // instead.
            int width = itemView.getWidth();
            if (width == 0) {
                width = ScreenUtils.getScreenWidth();
            }

            // exact width, height at most 10000
            mFreeBlockEngine.asyncCreateView(
                    template,
                    data,
                    DXWidgetNode.DXMeasureSpec.d(width, 1073741824),
                    DXWidgetNode.DXMeasureSpec.e(10000, Integer.MIN_VALUE),
                    freeBlockCallback
            );
        }

        /**
         * Reuses mDXRootView with the new data, using the same width fallback and limits as
         * creation.
         */
        private void refreshDXView(FreeBlockTemplate template, JSONObject data) {
            int width = itemView.getWidth();
            if (width == 0) {
                width = ScreenUtils.getScreenWidth();
            }
            mFreeBlockEngine.refreshView(
                    template,
                    mDXRootView,
                    data,
                    DXWidgetNode.DXMeasureSpec.d(width, 1073741824),
                    DXWidgetNode.DXMeasureSpec.e(10000, Integer.MIN_VALUE)
            );
        }

        @Override
        public void createViewHolderAction(View rootView) {

        }

        /**
         * Example: a holder shows template "a" and is bound to another "a" item, so its view is
         * refreshed; bound to a "b" item, it drops the view and creates a new one. Because
         * mDXRootView is set only in the success callback, binding again before creation finishes
         * finds it null and starts another creation.
         */
        @Override
        public void bindViewHolderAction(int position) {
            MessageBoxItem item = getItem(position);
            String templateName = item.getTemplateName();
            JSONObject data = item.getData();
            String messageId = item.getId();

            mId2PositionMap.put(messageId, position);

            FreeBlockTemplate template = mTemplateMap.get(templateName);
            boolean itemTemplateNameEqual = TextUtils.equals(mTemplateName, templateName);
            if (itemTemplateNameEqual && mDXRootView != null) {
                refreshDXView(template, data);
            } else {
                mDXRootView = null;
                mTemplateName = templateName;
                createDXView(template, data);
            }
        }
    }
}
