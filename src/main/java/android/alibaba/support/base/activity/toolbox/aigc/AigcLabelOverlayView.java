/*
 * Draws a label over the picture currently shown by a GestureImageView, placed against the image's
 * right and bottom edges rather than the whole screen. A TargetProvider supplies the current image
 * view. On every pre-draw pass this view compares that target's image center and scale with the
 * last values seen, and invalidates itself when they differ, so panning and zooming move the
 * label. onDraw maps the image's scaled bounds into this view's coordinates and clips them to the
 * area above the extra bottom inset. It then passes the right and bottom edges and a margin to
 * AigcLabelPainter, and falls back to its own bounds when there is no usable image.
 */
package android.alibaba.support.base.activity.toolbox.aigc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

import com.alibaba.intl.android.picture.widget.gesture.GestureImageView;

import unnamed.AigcLabelPainter;

/**
 * {@link GestureImageView} 显示区域采样，绘制 {@link AigcLabelPainter#drawLabel}。
 */
public class AigcLabelOverlayView extends View {

    /**
     * Gap passed to the painter; it is converted from dp to pixels with the current display
     * metrics on every draw.
     */
    private static final float MARGIN_DP = 12f;

    private final AigcLabelPainter painter;
    /**
     * Reused on every draw to hold the image bounds in this view's coordinates.
     */
    private final RectF imageRect = new RectF();
    private final int[] targetLocation = new int[2];
    private final int[] selfLocation = new int[2];

    private TargetProvider targetProvider;
    private float extraBottomInsetPx;

    /**
     * NaN until the first pre-draw; since NaN compares unequal to every float, that first check
     * always counts as a change and invalidates.
     */
    private float lastImageX = Float.NaN;
    private float lastImageY = Float.NaN;
    private float lastScale = Float.NaN;

    /** 当前帧画图像的视图；返回 null 则按 View 自身边界绘制角标。 */
    public interface TargetProvider {
        GestureImageView getCurrentImageView();
    }

    public AigcLabelOverlayView(Context context) {
        super(context);
        painter = new AigcLabelPainter(context);
        setWillNotDraw(false);
    }

    public void setTargetProvider(TargetProvider provider) {
        this.targetProvider = provider;
        invalidate();
    }

    /**
     * 叠加在本覆盖层上的额外底部遮挡高度（像素）；角标根据此值或图像矩形底边偏移。
     */
    public void setExtraBottomInset(float px) {
        // Skips the redraw when the inset is unchanged.
        if (extraBottomInsetPx == px) {
            return;
        }
        extraBottomInsetPx = px;
        invalidate();
    }

    private GestureImageView currentTarget() {
        return targetProvider == null ? null : targetProvider.getCurrentImageView();
    }

    private boolean resolveImageRect() {
        GestureImageView target = currentTarget();
        if (target == null || target.getVisibility() != VISIBLE || target.getDrawable() == null) {
            return false;
        }
        float scaledWidth = target.getScaledWidth();
        float scaledHeight = target.getScaledHeight();
        if (scaledWidth <= 0f || scaledHeight <= 0f) {
            return false;
        }
        // getImageX and getImageY are treated as the image center within the target, so the rect
        // spans half the scaled size on each side; e.g. center (540, 960) with scaled size
        // 1080x720 gives (0, 600, 1080, 1320).
        float centerX = target.getImageX();
        float centerY = target.getImageY();
        imageRect.set(
            centerX - scaledWidth / 2f,
            centerY - scaledHeight / 2f,
            centerX + scaledWidth / 2f,
            centerY + scaledHeight / 2f);

        // Shifting by the difference of window positions converts target coordinates to this
        // view's; e.g. target at y=200 and this view at y=100 adds 100 to top and bottom.
        target.getLocationInWindow(targetLocation);
        getLocationInWindow(selfLocation);
        imageRect.offset(
            targetLocation[0] - selfLocation[0],
            targetLocation[1] - selfLocation[1]);

        // Only right and bottom are clipped, since only those edges reach the painter; with height
        // 1000 and inset 120, a bottom of 1320 becomes 880.
        float usableWidth = getWidth();
        float usableHeight = getHeight() - extraBottomInsetPx;
        if (imageRect.right > usableWidth) {
            imageRect.right = usableWidth;
        }
        if (imageRect.bottom > usableHeight) {
            imageRect.bottom = usableHeight;
        }
        // False when the image lies wholly left of or above this view, which makes onDraw fall
        // back to its own bounds.
        return imageRect.right > 0f && imageRect.bottom > 0f;
    }

    private void syncOnImageGeometryChanged() {
        GestureImageView target = currentTarget();
        if (target == null) {
            return;
        }
        float currentX = target.getImageX();
        float currentY = target.getImageY();
        float currentScale = target.getScale();
        // Scale stands in for the scaled size; the comparison is exact, so any pan or zoom,
        // however small, triggers a redraw.
        boolean changed = currentX != lastImageX
            || currentY != lastImageY
            || currentScale != lastScale;
        if (changed) {
            lastImageX = currentX;
            lastImageY = currentY;
            lastScale = currentScale;
            invalidate();
        }
    }

    private final ViewTreeObserver.OnPreDrawListener preDrawListener =
        new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                syncOnImageGeometryChanged();
                // Returning true lets the current draw pass go ahead.
                return true;
            }
        };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    @Override
    public void onDetachedFromWindow() {
        // The listener is removed before detaching so the tree observer stops calling into a
        // detached view.
        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float drawRight;
        float drawBottom;
        if (resolveImageRect()) {
            drawRight = imageRect.right;
            drawBottom = imageRect.bottom;
        } else {
            drawRight = getWidth();
            drawBottom = getHeight() - extraBottomInsetPx;
        }
        float marginPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            MARGIN_DP,
            getResources().getDisplayMetrics());
        painter.drawLabel(canvas, getContext(), drawRight, drawBottom, marginPx);
    }
}
