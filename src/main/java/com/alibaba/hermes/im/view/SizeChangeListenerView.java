/*
 * Wraps a chat row and passes each of its size changes on to an optional listener, tagged with the
 * row kind given at construction, which never changes afterwards.
 */
package com.alibaba.hermes.im.view;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.alibaba.hermes.im.model.ChattingMultiType;

/**
 * The frame a chat row sits in: it tells its listener each change of its size, with the row's
 * kind.
 */
public class SizeChangeListenerView extends FrameLayout {

    public interface ISizeChangedListener {
        void onSizeChanged(ChattingMultiType type, int w, int h, int oldw, int oldh);
    }

    private final ChattingMultiType mChattingMultiType;
    /**
     * While null, size changes are simply not reported.
     */
    @Nullable
    private ISizeChangedListener mListener;

    public SizeChangeListenerView(Context context, ChattingMultiType chattingMultiType) {
        super(context);
        mChattingMultiType = chattingMultiType;
    }

    public ChattingMultiType getChattingMultiType() {
        return mChattingMultiType;
    }

    public void setOnSizeChangedListener(@Nullable ISizeChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Called after the framework has stored the new size; on the first layout the old width
        // and height are 0.
        if (mListener != null) {
            mListener.onSizeChanged(mChattingMultiType, w, h, oldw, oldh);
        }
    }
}
