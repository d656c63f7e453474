package com.alibaba.intl.android.freeblock.ext.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The view of the looping selling-points widget (DXALILoopSellingPointsViewWidgetNode): one line
 * showing the selling points in turn, the next one every loop duration (ms), in the default text
 * colour and size (pixels, as the node passes them).
 * One point, or a duration of 0 or less, shows the first point only.
 */
public class DXNativeLoopSellingPointsView extends AppCompatTextView {

    private final List<SellingPoint> items = new ArrayList<>();
    private int loopDuration;
    private int defaultTextColor;
    private int index;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            show(index + 1);
            schedule();
        }
    };

    public DXNativeLoopSellingPointsView(Context context) {
        super(context);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public void updateHintLoopItems(int loopDuration, int defaultTextSize, int defaultTextColor,
                                    List<SellingPoint> sellingPoints) {
        removeCallbacks(next);
        this.loopDuration = loopDuration;
        this.defaultTextColor = defaultTextColor;
        if (defaultTextSize > 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
        }
        items.clear();
        if (sellingPoints != null) {
            for (SellingPoint point : sellingPoints) {
                if (point != null && !TextUtils.isEmpty(point.text)) {
                    items.add(point);
                }
            }
        }
        show(0);
        schedule();
    }

    private void show(int position) {
        if (items.isEmpty()) {
            index = 0;
            setText(null);
            return;
        }
        index = position % items.size();
        SellingPoint point = items.get(index);
        setTextColor(defaultTextColor);
        setText(point.text);
    }

    private void schedule() {
        if (items.size() > 1 && loopDuration > 0 && isAttachedToWindow()) {
            postDelayed(next, loopDuration);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(next);
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(next);
        super.onDetachedFromWindow();
    }

    /**
     * One selling point of the node's data list, as the app's selling points are written
     * (`LoopSellingPoint`'s text).
     */
    public static class SellingPoint {
        public String text;
    }
}
