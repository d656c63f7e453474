/*
 * Draws a scan target frame: four corner bitmaps inside a target rectangle and a translucent shade
 * over everything outside it. The view is also its own touch listener, turning a two-finger pinch
 * into integer zoom steps and a double tap into a revert, both reported through
 * OnZoomOperatedListener. Nothing is drawn until setTargetLocation supplies all four edges.
 */
package com.alibaba.intl.android.scan.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.intl.android.scan.constant.DrawableResources;

public class ScaleFinderView extends View implements View.OnTouchListener {
    public static final String TAG = "ScaleFinderView";

    /**
     * setZoom receives a signed step count from a pinch, and onZoomReverted fires on a double tap.
     */
    public interface OnZoomOperatedListener {

        void setZoom(float zoom);

        void startContinuousZoom(float zoom);

        void onZoomReverted();
    }

    private Paint paint;
    private Bitmap angle_leftTop;
    private Bitmap angle_rightTop;
    private Bitmap angle_leftBottom;
    private Bitmap angle_rightBottom;

    private int targetLeft;
    private int targetRight;
    private int targetTop;
    private int targetBottom;

    private OnZoomOperatedListener onZoomOperatedListener;
    /**
     * ARGB colour with alpha 0x96, so the shade is partly transparent black.
     */
    private int shadowColor = 0x96000000;

    public ScaleFinderView(Context context) {
        this(context, null);
    }

    public ScaleFinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
        initAngleBitmap(context);
        initPaint();
    }

    private void initAngleBitmap(Context context) {
        Resources resources = context.getResources();
        // Corner images are decoded once at construction, with ids resolved by name through
        // DrawableResources.
        angle_leftTop = BitmapFactory.decodeResource(resources, DrawableResources.getDrawableId(context, "scan_aimingbox_lu"));
        angle_rightTop = BitmapFactory.decodeResource(resources, DrawableResources.getDrawableId(context, "scan_aimingbox_ru"));
        angle_leftBottom = BitmapFactory.decodeResource(resources, DrawableResources.getDrawableId(context, "scan_aimingbox_ld"));
        angle_rightBottom = BitmapFactory.decodeResource(resources, DrawableResources.getDrawableId(context, "scan_aimingbox_rd"));
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Any edge equal to 0 counts as unset, so a target touching the left or top edge of the
        // view is never drawn.
        if (targetLeft == 0 || targetRight == 0 || targetBottom == 0 || targetTop == 0)
            return;
        // Corners sit inside the target, so the shade drawn next, which covers only the outside,
        // leaves them visible.
        drawAngle(canvas);
        drawShadow(canvas);
    }

    private void drawShadow(Canvas canvas) {
        paint.setColor(shadowColor);
        // Full-width strips above and below, plus left and right strips only between targetTop and
        // targetBottom, together cover the outside of the target exactly once.
        canvas.drawRect(0, 0, getWidth(), targetTop, paint);//上
        canvas.drawRect(0, targetTop, targetLeft, targetBottom, paint);//左
        canvas.drawRect(targetRight, targetTop, getWidth(), targetBottom, paint);//右
        canvas.drawRect(0, targetBottom, getWidth(), getHeight(), paint);//下
    }

    private void drawAngle(Canvas canvas) {
        // drawShadow leaves the paint at the shade colour's alpha, so it is reset to opaque before
        // the bitmaps of the next frame are drawn.
        paint.setAlpha(255);
        canvas.drawBitmap(angle_leftTop, targetLeft, targetTop, paint);
        // Right and bottom corners are offset by their bitmap size so they end flush with the
        // target edge.
        canvas.drawBitmap(angle_rightTop, targetRight - angle_rightTop.getWidth(), targetTop, paint);
        canvas.drawBitmap(angle_leftBottom, targetLeft, targetBottom - angle_leftBottom.getHeight(), paint);
        canvas.drawBitmap(angle_rightBottom, targetRight - angle_rightBottom.getWidth(),
                targetBottom - angle_rightBottom.getHeight(), paint);
    }

    /**
     * Finger distance at the start of the current pinch; a value below 0.1 means no pinch is in
     * progress.
     */
    private float lastDistance;
    /**
     * Set back to 0 after a double tap so a third quick tap starts a new pair.
     */
    private long lastActionUp; // 记录上一次抬起的时间

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        event.toString();
        if (v != this) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            lastDistance = 0;
            //双击还原
            long currentTime = System.currentTimeMillis();
            long exitTime = currentTime - lastActionUp;
            // Two ups within 500 ms form a double tap: ups at 1000 and 1300 ms revert the zoom,
            // and since lastActionUp is cleared, an up at 1600 ms is only the first of a new pair.
            if (exitTime < 500) {
                if (onZoomOperatedListener != null) {
                    onZoomOperatedListener.onZoomReverted();
                }
                lastActionUp = 0;
            } else {
                lastActionUp = currentTime;
            }
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Only two-finger moves are handled; other moves are reported as not consumed.
            if (event.getPointerCount() != 2) {
                return false;
            }
            // The first two-finger move records the baseline distance and reports nothing.
            if (lastDistance < 0.1f) {
                float x1 = event.getX(0);
                float y1 = event.getY(0);
                float x2 = event.getX(1);
                float y2 = event.getY(1);
                lastDistance = (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
            } else {
                float x1 = event.getX(0);
                float y1 = event.getY(0);
                float x2 = event.getX(1);
                float y2 = event.getY(1);
                float currentDistance = (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
                // The baseline is not updated, so each move reports the total change since the
                // pinch began; e.g. baseline 200 px and current 275 px give delta 75, and 75 / 30
                // = 2 by integer division, so setZoom(2); any change under 60 px yields 0 or ±1
                // and is ignored.
                int deltaF = (int) (currentDistance - lastDistance);
                int result = deltaF / ZOOM_PACE;
                if (Math.abs(result) > 1 && onZoomOperatedListener != null) {
                    onZoomOperatedListener.setZoom(result);
                }
            }
            return true;
        } else {
            // Any other action, a second finger lifting included, ends the pinch so the next
            // two-finger move takes a fresh baseline.
            lastDistance = 0;
            return true;
        }
    }

    /**
     * Pixels of distance change per zoom step.
     */
    private int ZOOM_PACE = 30;

    public void setOnZoomOperatedListener(OnZoomOperatedListener listener) {
        this.onZoomOperatedListener = listener;
    }

    /**
     * Edges are in view coordinates; invalidate schedules a redraw with the new frame.
     */
    public void setTargetLocation(int left, int top, int right, int bottom) {
        this.targetLeft = left;
        this.targetRight = right;
        this.targetTop = top;
        this.targetBottom = bottom;
        invalidate();
    }
}
