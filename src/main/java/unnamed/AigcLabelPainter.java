package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;

import com.galnetra.android.app.R;

/**
 * Draws the "AI generated" badge (white text on a translucent dark rounded box) with its bottom
 * right corner a margin inside a given corner, on screen or onto a copy of a saved bitmap.
 */
public class AigcLabelPainter {

    private final String text;
    private final float textSizePx;
    private final float paddingPx;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();

    public AigcLabelPainter(Context context) {
        text = context.getString(R.string.accio_aigc_label);
        textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, context.getResources().getDisplayMetrics());
        paddingPx = textSizePx / 2f;
        textPaint.setColor(0xFFFFFFFF);
        boxPaint.setColor(0x99000000);
    }

    /** @return a copy of source with the badge in its bottom right corner; source is not changed */
    public Bitmap paint(Bitmap source) {
        if (source == null) {
            return null;
        }
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        // Sized to the image: on a 1080px wide image the text is 1080/30 = 36px.
        float size = Math.max(result.getWidth(), 1) / 30f;
        draw(canvas, result.getWidth(), result.getHeight(), size / 2f, size, size / 2f);
        return result;
    }

    public void drawLabel(Canvas canvas, Context context, float right, float bottom, float margin) {
        draw(canvas, right, bottom, margin, textSizePx, paddingPx);
    }

    private void draw(Canvas canvas, float right, float bottom, float margin, float textSize, float padding) {
        textPaint.setTextSize(textSize);
        float textWidth = textPaint.measureText(text);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        box.set(right - margin - textWidth - padding * 2, bottom - margin - textHeight - padding,
                right - margin, bottom - margin);
        canvas.drawRoundRect(box, padding, padding, boxPaint);
        canvas.drawText(text, box.left + padding, box.bottom - padding / 2f - metrics.descent, textPaint);
    }
}
