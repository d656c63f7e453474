package com.alibaba.intl.android.picture.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.Locale;

/**
 * A loadable image drawn inside a circle; with no image and a letter set (setDrawLetter), the
 * circle shows the name's first letter instead.
 */
public class CircleImageView extends LoadableImageView {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private String drawLetter;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Shows the first letter of name (upper case) while there is no image; null clears it. */
    public void setDrawLetter(String name) {
        drawLetter = TextUtils.isEmpty(name) ? null : name.substring(0, 1).toUpperCase(Locale.ROOT);
        invalidate();
    }

    public String getDrawLetter() {
        return drawLetter;
    }

    /** Loads the avatar at url, with the name's first letter shown while there is no image. */
    public void loadAvatar(String url, String name) {
        setDrawLetter(name == null ? null : name.trim());
        load(url);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        if (getDrawable() == null && drawLetter != null) {
            circlePaint.setColor(Color.rgb(0x8C, 0x9B, 0xB5));
            canvas.drawCircle(cx, cy, radius, circlePaint);
            letterPaint.setColor(Color.WHITE);
            letterPaint.setTextAlign(Paint.Align.CENTER);
            letterPaint.setTextSize(radius);
            canvas.drawText(drawLetter, cx, cy - (letterPaint.descent() + letterPaint.ascent()) / 2, letterPaint);
            return;
        }
        clip.reset();
        clip.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
