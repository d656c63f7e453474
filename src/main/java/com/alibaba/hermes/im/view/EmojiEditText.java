/*
 * Forwards two events of the chat's text box to listeners set from outside: a paste chosen from
 * the text menu, and each selection change with a flag telling whether its start moved since the
 * last report. With no listener set, the box behaves as a plain AppCompatEditText.
 */
package com.alibaba.hermes.im.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The chat's text box: tells a listener when text is pasted into it and when its selection moves.
 */
public class EmojiEditText extends AppCompatEditText {

    public interface OnClipPasteListener {
        void onClipPaste();
    }

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int selStart, int selEnd, boolean selStartChanged);
    }

    private OnClipPasteListener mOnClipPasteListener;
    private OnSelectionChangedListener mOnSelectionChangedListener;
    /**
     * Start of the previous selection; it begins at -1, so the first report counts as a moved
     * start, and it is updated even when no listener is set.
     */
    private int mLastSelStart = -1;

    public EmojiEditText(Context context) {
        super(context);
    }

    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClipPasteListener(OnClipPasteListener listener) {
        mOnClipPasteListener = listener;
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        mOnSelectionChangedListener = listener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The listener runs before super performs the paste, so the box does not yet hold the
        // pasted text when the listener is told.
        if ((id == android.R.id.paste || id == android.R.id.pasteAsPlainText) && mOnClipPasteListener != null) {
            mOnClipPasteListener.onClipPaste();
        }
        return super.onTextContextMenuItem(id);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        boolean startChanged = selStart != mLastSelStart;
        mLastSelStart = selStart;
        if (mOnSelectionChangedListener != null) {
            mOnSelectionChangedListener.onSelectionChanged(selStart, selEnd, startChanged);
        }
    }
}
