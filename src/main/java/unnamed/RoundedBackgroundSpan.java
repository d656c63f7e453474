/*
 * Draws text at 0.875 of the surrounding size on a light grey rounded background, with rounding
 * switchable per side so neighbouring spans can join into one shape. getSize measures the scaled
 * text, adds side insets and stores the total in width; draw paints the background from that
 * stored width and then the text, so getSize must run for the same text first. The span's own
 * paint is reconfigured on every call.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.header.utils.ScreenUtils;

public class RoundedBackgroundSpan extends ReplacementSpan {

    public final static float FONT_SCALE = 0.875f;
    public final static float CORNER_RADIUS = ScreenUtils.dp2pixel(5);
    public final static float VERTICAL_PADDING = ScreenUtils.dp2pixel(10);
    public final static int BACKGROUND_COLOR = Color.parseColor("#F0F0F0");
    public final static int H_PADDING = ScreenUtils.dp2px(5);
    public final static int INNER_MARGIN = ScreenUtils.dp2px(2);
    public final int textColor;

    public final Paint paint;
    public final RectF rect;
    public final Path path;
    public final float[] radii;
    public final boolean roundLeft;
    public final boolean roundRight;

    public int width;

    public RoundedBackgroundSpan() {
        this(true, true);
    }

    public RoundedBackgroundSpan(boolean roundLeft, boolean roundRight) {
        textColor = AppUtils.getColorSafe(R.color.accio_on_primary);
        rect = new RectF();
        path = new Path();
        radii = new float[8];

        this.roundLeft = roundLeft;
        this.roundRight = roundRight;

        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public final void drawBackground(@NonNull Canvas canvas, float x, float y) {
        // Only a rounded side is pulled in by INNER_MARGIN, so two spans whose flat sides touch
        // draw backgrounds that meet without a gap.
        float left = x + (roundLeft ? INNER_MARGIN : 0);
        float right = x + width - (roundRight ? INNER_MARGIN : 0);
        float top = y - VERTICAL_PADDING;
        float bottom = y + VERTICAL_PADDING;

        rect.set(left, top, right, bottom);

        // The eight radii values give an x and a y radius per corner, clockwise from top-left; a
        // flat side gets 0 on both of its corners.
        if (roundLeft && roundRight) {
            // 全部圆角
            canvas.drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, paint);
        } else {
            // 选择性圆角
            radii[0] = roundLeft ? CORNER_RADIUS : 0;      // top-left x
            radii[1] = roundLeft ? CORNER_RADIUS : 0;      // top-left y
            radii[2] = roundRight ? CORNER_RADIUS : 0;     // top-right x
            radii[3] = roundRight ? CORNER_RADIUS : 0;     // top-right y
            radii[4] = roundRight ? CORNER_RADIUS : 0;     // bottom-right x
            radii[5] = roundRight ? CORNER_RADIUS : 0;     // bottom-right y
            radii[6] = roundLeft ? CORNER_RADIUS : 0;      // bottom-left x
            radii[7] = roundLeft ? CORNER_RADIUS : 0;      // bottom-left y

            path.reset();
            path.addRoundRect(rect, radii, Path.Direction.CW);
            canvas.drawPath(path, paint);
        }
    }

    public final float getScaledTextSize(@NonNull Paint paint) {
        return paint.getTextSize() * FONT_SCALE;
    }

    public final int getRightInset() {
        return roundRight ? H_PADDING + INNER_MARGIN : 0;
    }

    public final int getLeftInset() {
        return roundLeft ? H_PADDING + INNER_MARGIN : 0;
    }

    @Override
    public void draw(@NonNull Canvas canvas,
                     CharSequence text,
                     int start,
                     int end,
                     float x,
                     int top,
                     int y,
                     int bottom,
                     @NonNull Paint paint) {
        this.paint.setTextSize(getScaledTextSize(paint));

        Paint.FontMetrics fm = paint.getFontMetrics();
        Paint.FontMetrics scaledFm = this.paint.getFontMetrics();

        // ascent is negative and descent positive, so half their sum is the offset from the
        // baseline to the middle of the surrounding text; background and scaled text are both
        // centred on that line.
        float centerOffset = (fm.ascent + fm.descent) / 2f;
        float yCenter = y + centerOffset;

        this.paint.setColor(BACKGROUND_COLOR);
        drawBackground(canvas, x, yCenter);

        this.paint.setColor(textColor);
        float scaledTextCenterOffset = (scaledFm.ascent + scaledFm.descent) / 2f;
        // Subtracting the scaled font's own middle offset sets a baseline that centres the smaller
        // glyphs on yCenter instead of leaving them on the original baseline.
        float textY = yCenter - scaledTextCenterOffset;
        canvas.drawText(text, start, end, x + getLeftInset(), textY, this.paint);
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        this.paint.setTextSize(getScaledTextSize(paint));
        // Example: text measuring 40 px with both sides rounded, where 5 dp and 2 dp come to 10 px
        // and 4 px, gives 40 + 14 + 14 = 68; a side that is not rounded adds nothing.
        width = (int) this.paint.measureText(text, start, end) + getLeftInset() + getRightInset();
        return width;
    }
}
