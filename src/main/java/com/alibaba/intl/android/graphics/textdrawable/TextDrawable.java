/*
 * The builder collects text colour, font size, width and height, and buildRect hands the builder
 * itself to the private constructor, which copies those values into two paints and a fixed
 * intrinsic size. Builder implements both interfaces, so beginConfig and endConfig return the same
 * object; the interfaces only limit which calls the chain offers at each step. draw fills the
 * current bounds with the shape colour and centres the text in them.
 */
package com.alibaba.intl.android.graphics.textdrawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A drawable of a short text on a rectangle of one colour, sized by its configured width and the
 * font size: {@code TextDrawable.builder().beginConfig().textColor(c).fontSize(px).width(px)
 * .endConfig().buildRect(text, shapeColor)}.
 */
public class TextDrawable extends Drawable {

    private final String text;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int width;
    private final int height;

    private TextDrawable(Builder builder, String text, int shapeColor) {
        this.text = text;
        textPaint.setColor(builder.textColor);
        textPaint.setTextSize(builder.fontSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        shapePaint.setColor(shapeColor);
        this.width = builder.width;
        // An unset height (-1) falls back to the font size, so fontSize(36) alone gives 36. With
        // both unset the height stays -1, which tells views that the drawable has no intrinsic
        // height.
        this.height = builder.height >= 0 ? builder.height : builder.fontSize;
    }

    public static IConfigBuilder builder() {
        return new Builder();
    }

    public interface IConfigBuilder {
        IConfigBuilder textColor(int color);

        IConfigBuilder fontSize(int size);

        IConfigBuilder width(int width);

        IConfigBuilder height(int height);

        IConfigBuilder beginConfig();

        IShapeBuilder endConfig();
    }

    public interface IShapeBuilder {
        IConfigBuilder beginConfig();

        TextDrawable buildRect(String text, int color);
    }

    public static class Builder implements IConfigBuilder, IShapeBuilder {
        /**
         * Defaults are opaque white text, and -1 for sizes that were never set.
         */
        private int textColor = 0xFFFFFFFF;
        private int fontSize = -1;
        private int width = -1;
        private int height = -1;

        @Override
        public IConfigBuilder textColor(int color) {
            this.textColor = color;
            return this;
        }

        @Override
        public IConfigBuilder fontSize(int size) {
            this.fontSize = size;
            return this;
        }

        @Override
        public IConfigBuilder width(int width) {
            this.width = width;
            return this;
        }

        @Override
        public IConfigBuilder height(int height) {
            this.height = height;
            return this;
        }

        @Override
        public IConfigBuilder beginConfig() {
            return this;
        }

        @Override
        public IShapeBuilder endConfig() {
            return this;
        }

        /**
         * Values are copied when the drawable is built, so the builder can be changed and reused
         * without affecting drawables already built.
         */
        @Override
        public TextDrawable buildRect(String text, int color) {
            return new TextDrawable(this, text, color);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        canvas.drawRect(r, shapePaint);
        // Ascent is negative and descent positive, so subtracting their mean centres the glyphs:
        // centerY 50, ascent -28 and descent 8 give a baseline of 60.
        float y = r.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, r.centerX(), y, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha overrides the alpha channel of both the text colour and the shape colour.
        textPaint.setAlpha(alpha);
        shapePaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        textPaint.setColorFilter(cf);
        shapePaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent, since the colours and alpha may be anything.
        return PixelFormat.TRANSLUCENT;
    }
}
