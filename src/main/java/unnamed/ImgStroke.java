/*
 * Holds one drawn stroke of an image editor: a Path plus its mode, color and width, kept in public
 * mutable fields with setters. drawDoodle does nothing unless the mode is DOODLE, and drawMosaic
 * does nothing unless it is MOSAIC, so either can be called on any stroke.
 */
package unnamed;

import android.alibaba.support.imaging.core.ImgMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

public class ImgStroke {
    public static final float MOSAIC_STROKE_WIDTH = 30.0F;
    public static final float DOODLE_STROKE_WIDTH = 12.0F;
    public int color = Color.RED;
    /**
     * This default equals MOSAIC_STROKE_WIDTH. The shorter constructors also pass that value, even
     * for doodle strokes.
     */
    public float strokeWidth = 30.0f;
    public ImgMode mode;
    public Path path;

    public ImgStroke() {
        this(new Path());
    }

    public ImgStroke(Path path) {
        this(path, ImgMode.DOODLE);
    }

    public ImgStroke(Path path, ImgMode mode) {
        this(path, mode, Color.RED);
    }

    public ImgStroke(Path path, ImgMode mode, int color) {
        this(path, mode, color, MOSAIC_STROKE_WIDTH);
    }

    public ImgStroke(Path path, ImgMode mode, int color, float strokeWidth) {
        this.path = path;
        this.mode = mode;
        this.color = color;
        this.strokeWidth = strokeWidth;
        // The even-odd fill type is set only here. Changing the mode later with setMode, or
        // swapping the path with setPath, does not apply it.
        if (this.mode == ImgMode.MOSAIC) {
            path.setFillType(Path.FillType.EVEN_ODD);
        }
    }

    /**
     * Transforms the path in place, so any other holder of the same Path object sees the change.
     */
    public void applyMatrix(Matrix matrix) {
        this.path.transform(matrix);
    }

    public int getColor() {
        return this.color;
    }

    public ImgMode getMode() {
        return this.mode;
    }

    public Path getPath() {
        return this.path;
    }

    public float getStrokeWidth() {
        return this.strokeWidth;
    }

    public void drawDoodle(Canvas canvas, Paint paint) {
        if (this.mode == ImgMode.DOODLE) {
            paint.setColor(this.color);
            // Doodle width is fixed at 12 whatever strokeWidth holds. The color is set on the
            // passed paint and stays changed after the call.
            paint.setStrokeWidth(DOODLE_STROKE_WIDTH);
            canvas.drawPath(this.path, paint);
        }
    }

    public void drawMosaic(Canvas canvas, Paint paint) {
        if (this.mode == ImgMode.MOSAIC) {
            // Mosaic strokes use the stored width but keep whatever color the paint already has.
            paint.setStrokeWidth(this.strokeWidth);
            canvas.drawPath(this.path, paint);
        }
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setMode(ImgMode mode) {
        this.mode = mode;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
}
