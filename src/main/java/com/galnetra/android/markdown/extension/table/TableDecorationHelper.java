package com.galnetra.android.markdown.extension.table;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spanned;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import unnamed.TableSpan;
import unnamed.TableTheme;

/**
 * Draws the outer border of each rendered table of a TextView's text: the rows draw their cells
 * and the lines between rows, the frame around a whole table is drawn over the view.
 */
public class TableDecorationHelper {

    private static final Map<TextView, WeakReference<Frame>> FRAMES = new WeakHashMap<>();

    public static void attach(TextView textView) {
        WeakReference<Frame> ref = FRAMES.get(textView);
        if (ref == null || ref.get() == null) {
            Frame frame = new Frame(textView);
            FRAMES.put(textView, new WeakReference<>(frame));
            textView.getOverlay().add(frame);
        }
        textView.invalidate();
    }

    static final class Frame extends Drawable {
        private final TextView textView;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TableTheme theme = new TableTheme();

        Frame(TextView textView) {
            this.textView = textView;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(theme.borderWidth);
            paint.setColor(theme.borderColor);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Layout layout = textView.getLayout();
            if (layout == null || !(textView.getText() instanceof Spanned)) {
                return;
            }
            setBounds(0, 0, textView.getWidth(), textView.getHeight());
            Spanned text = (Spanned) textView.getText();
            for (TableSpan table : text.getSpans(0, text.length(), TableSpan.class)) {
                int first = layout.getLineForOffset(text.getSpanStart(table));
                int last = layout.getLineForOffset(Math.max(text.getSpanStart(table), text.getSpanEnd(table) - 1));
                float right = 0;
                for (int line = first; line <= last; line++) {
                    right = Math.max(right, layout.getLineRight(line));
                }
                float left = textView.getTotalPaddingLeft() + layout.getLineLeft(first);
                float top = textView.getTotalPaddingTop() + layout.getLineTop(first);
                float bottom = textView.getTotalPaddingTop() + layout.getLineBottom(last);
                canvas.drawRect(left, top, textView.getTotalPaddingLeft() + right, bottom, paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
