package com.alibaba.intl.android.graphics.resizelayout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A scroll view for forms above the soft keyboard: when it gets shorter (the keyboard opens), the
 * focused field is scrolled back into view.
 */
public class ResizeScrollLayout extends ScrollView {

    public ResizeScrollLayout(Context context) {
        super(context);
    }

    public ResizeScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        final View focused = findFocus();
        if (oldh > 0 && h < oldh && focused != null) {
            post(() -> {
                Rect rect = new Rect();
                focused.getDrawingRect(rect);
                offsetDescendantRectToMyCoords(focused, rect);
                int delta = computeScrollDeltaToGetChildRectOnScreen(rect);
                if (delta != 0) {
                    smoothScrollBy(0, delta);
                }
            });
        }
    }
}
