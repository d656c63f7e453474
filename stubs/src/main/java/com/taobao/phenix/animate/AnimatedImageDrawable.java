// Stand-in for the Phenix image SDK's animated image drawable: plays nothing, tracks only its paused state.
package com.taobao.phenix.animate;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class AnimatedImageDrawable extends Drawable {

    private boolean paused;

    public void pause(boolean releaseFrames) {
        paused = true;
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
