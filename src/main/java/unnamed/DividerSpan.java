/*
 * A line-background span that draws a LINE_HEIGHT-pixel band in its own color through the vertical
 * middle of each covered line, from left to right.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

/**
 * Draws a thin horizontal rule across the line it covers.
 */
public class DividerSpan implements LineBackgroundSpan {

    public static final int LINE_HEIGHT = 2;

    private final int color;

    public DividerSpan(int color) {
        this.color = color;
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline,
                               int bottom, CharSequence text, int start, int end, int lineNumber) {
        // The paint is also used to draw the text, so its color is saved here and restored after
        // the band.
        int paintColor = paint.getColor();
        paint.setColor(color);
        int middle = (top + bottom) / 2;
        canvas.drawRect(left, middle - LINE_HEIGHT / 2f, right, middle + LINE_HEIGHT / 2f, paint);
        paint.setColor(paintColor);
    }
}
