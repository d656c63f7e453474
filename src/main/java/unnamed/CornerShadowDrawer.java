/*
 * Rounds the corners of a ViewGroup in one of two ways, chosen by applyOutline each time setRadii
 * runs. When the radii fit one rounded rectangle (all four equal, or two sharing a side equal and
 * the other two zero), the view clips itself to an outline and outlineApplied is set. Otherwise
 * the two paints are created and drawWithCorners must wrap the view's drawing. Content goes into
 * an offscreen layer, and the corner paths are erased from it before the layer is restored.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 为 ViewGroup 裁剪出四个圆角.
 */
public class CornerShadowDrawer {

    /**
     * Its width and height place the corner paths, independent of the canvas size.
     */
    @NonNull
    public ViewGroup view;
    public float topLeftRadius, topRightRadius, bottomLeftRadius, bottomRightRadius;
    /**
     * True while outline clipping is active; drawWithCorners then draws without erasing.
     */
    public boolean outlineApplied = false;

    // Paint for the offscreen layer.
    @Nullable
    public Paint clearPaint;

    // Paint that cuts the corners out of the layer.
    @Nullable
    public Paint cornerPaint;

    public CornerShadowDrawer() {}

    /**
     * 提供给绘制上层调用的方法.
     *
     * 未使用 outline 裁剪时, 先在新图层上绘制内容, 再以 DST_OUT 模式擦除四个角.
     */
    public void drawWithCorners(@NonNull Canvas canvas, @NonNull Runnable runnable) {
        // Content is drawn directly while the outline clips, or before applyOutline has created
        // both paints.
        if (outlineApplied || clearPaint == null || cornerPaint == null){
            runnable.run();
            return;
        }
        // 使一个新画布，并且对目前的画布进行拷贝，后序的画都在新画布上面，以恢复原本画布
        canvas.saveLayer(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), clearPaint, Canvas.ALL_SAVE_FLAG);
        // Corners must be erased after the content, since DST_OUT removes only what the layer
        // already holds under each path.
        runnable.run();
        drawTopLeftCorner(canvas);
        drawTopRightCorner(canvas);
        drawBottomLeftCorner(canvas);
        drawBottomRightCorner(canvas);
        // 恢复
        canvas.restore();
    }

    /**
     * Each corner path runs from a point on one edge to the corner, then to a point on the other
     * edge, then along a quarter arc back, so it covers only the area outside the arc. Here the
     * arc on the oval (0, h - 2r, 2r, h) starts at 90 degrees, the bottom point (r, h), and sweeps
     * 90 more to the left point (0, h - r).
     */
    public final void drawBottomLeftCorner(@NonNull Canvas canvas) {
        if (bottomLeftRadius <= 0 || cornerPaint == null) {
            return;
        }
        int height = view.getHeight();
        Path path = new Path();
        path.moveTo(0, height - bottomLeftRadius);
        path.lineTo(0, height);
        path.lineTo(bottomLeftRadius, height);
        path.arcTo(new RectF(0, height - 2 * bottomLeftRadius, 2 * bottomLeftRadius, height), 90, 90);

        path.close();
        canvas.drawPath(path, cornerPaint);
    }

    /**
     * The arc starts at 0 degrees, the right point (w, h - r), and sweeps 90 to the bottom point
     * (w - r, h).
     */
    public final void drawBottomRightCorner(@NonNull Canvas canvas) {
        if (bottomRightRadius <= 0 || cornerPaint == null) {
            return;
        }
        int height = view.getHeight();
        int width = view.getWidth();
        Path path = new Path();
        path.moveTo(width - bottomRightRadius, height);
        path.lineTo(width, height);
        path.lineTo(width, height - bottomRightRadius);
        path.arcTo(new RectF(width - 2 * bottomRightRadius,
                height - 2 * bottomRightRadius, width, height), 0, 90);
        path.close();
        canvas.drawPath(path, cornerPaint);
    }

    /**
     * The arc starts at -90 degrees, the top point (r, 0), and sweeps back 90 to the left point
     * (0, r).
     */
    public final void drawTopLeftCorner(@NonNull Canvas canvas) {
        if (topLeftRadius <= 0 || cornerPaint == null) {
            return;
        }
        Path path = new Path();
        path.moveTo(0, topLeftRadius);
        path.lineTo(0, 0);
        path.lineTo(topLeftRadius, 0);
        path.arcTo(new RectF(0, 0, 2 * topLeftRadius, 2 * topLeftRadius), -90, -90);
        path.close();
        canvas.drawPath(path, cornerPaint);
    }

    /**
     * The arc starts at 0 degrees, the right point (w, r), and sweeps back 90 to the top point (w
     * - r, 0).
     */
    public final void drawTopRightCorner(@NonNull Canvas canvas) {
        if (topRightRadius <= 0 || cornerPaint == null) {
            return;
        }
        int width = view.getWidth();
        Path path = new Path();
        path.moveTo(width - topRightRadius, 0);
        path.lineTo(width, 0);
        path.lineTo(width, topRightRadius);
        path.arcTo(new RectF(width - 2 * topRightRadius, 0, width, 2 * topRightRadius), 0, -90);
        path.close();
        canvas.drawPath(path, cornerPaint);
    }

    public CornerShadowDrawer(@NonNull ViewGroup view) {
        this.view = view;
    }

    /**
     * Always true here, so applyOutline always tries the outline shapes first.
     */
    public final boolean isClipSupported() {
        return true;
    }
    public final void applyOutline() {
        if (isClipSupported()) {
            // Use a view outline provider when the radii form a shape it can clip.
            if (topLeftRadius == topRightRadius
                    && topLeftRadius == bottomLeftRadius
                    && bottomLeftRadius  == bottomRightRadius) {
                // Optimization for corner radius all equal.
                final int cornerRadius = (int) topLeftRadius;
                // Radii are truncated to int, so 10.7 becomes 10; all four zero also lands here
                // and clips to the plain rectangle.
                view.setOutlineProvider(new ViewOutlineProvider() {
                    @SuppressLint("NewApi")
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                    }
                });
                view.setClipToOutline(true);
                outlineApplied = true;
                return;
            } else if (topLeftRadius == topRightRadius && bottomLeftRadius == 0 && bottomRightRadius == 0) {
                // For top corners only, the rectangle spans (0, 0, w, h + cr) after the offset, so
                // its bottom corners lie cr below the view and are clipped away.
                final int cr = (int) topLeftRadius;
                view.setOutlineProvider(new ViewOutlineProvider() {
                    @SuppressLint("NewApi")
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, -cr, view.getWidth(), view.getHeight(), cr);
                        outline.offset(0, cr);
                    }
                });
                view.setClipToOutline(true);
                outlineApplied = true;
                return;

            } else if (bottomLeftRadius == bottomRightRadius && topLeftRadius == 0 && topRightRadius == 0) {
                // After the offset the rectangle spans (0, -cr, w, h), pushing the top corners
                // above the view.
                final int cr = (int) bottomLeftRadius;
                view.setOutlineProvider(new ViewOutlineProvider() {
                    @SuppressLint("NewApi")
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight() + cr, cr);
                        outline.offset(0, -cr);
                    }
                });
                view.setClipToOutline(true);
                outlineApplied = true;
                return;

            } else if (topLeftRadius == bottomLeftRadius && topRightRadius == 0 && bottomRightRadius == 0) {
                // After the offset the rectangle spans (0, 0, w + cr, h), pushing the right
                // corners past the view.
                final int cr = (int) topLeftRadius;
                view.setOutlineProvider(new ViewOutlineProvider() {
                    @SuppressLint("NewApi")
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(-cr, 0, view.getWidth(), view.getHeight(), cr);
                        outline.offset(cr, 0);
                    }
                });
                view.setClipToOutline(true);
                outlineApplied = true;
                return;

            } else if (topRightRadius == bottomRightRadius && topLeftRadius == 0 && bottomLeftRadius == 0) {
                // After the offset the rectangle spans (-cr, 0, w, h), pushing the left corners
                // past the view.
                final int cr = (int) topRightRadius;
                view.setOutlineProvider(new ViewOutlineProvider() {
                    @SuppressLint("NewApi")
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0, view.getWidth() + cr, view.getHeight(), cr);
                        outline.offset(-cr, 0);
                    }
                });
                view.setClipToOutline(true);
                outlineApplied = true;
                return;
            }
        }
        // Turning clipping off sends drawWithCorners down the layer path for shapes no outline
        // here covers, such as top-left 8 with the other three 4.
        if (outlineApplied) {
            view.setClipToOutline(false);
            outlineApplied = false;
        }
        // Otherwise clip the corners manually, so create a special Paint
        // object for use with PorterDuffXfermode.
        if (cornerPaint == null) {
            // The paints are created once and reused by later calls. DST_OUT looks only at the
            // source alpha, so the opaque white fill erases completely, with anti-aliased arc
            // edges.
            cornerPaint = new Paint();
            cornerPaint.setColor(Color.WHITE);
            cornerPaint.setAntiAlias(true);
            cornerPaint.setStyle(Paint.Style.FILL);
            cornerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }
        if (clearPaint == null) {
            clearPaint = new Paint();
            // No transfer mode, so the layer is composited back normally on restore.
            clearPaint.setXfermode(null);
        }
    }

    /**
     * 设置四个圆角的半径
     *
     * @param radius  圆角半径
     */
    public void setRadius(float radius) {
        setRadii(radius, radius, radius, radius);
    }

    /**
     * 设置四个圆角的半径
     *
     * @param topLeftRadius  左上角圆角半径
     * @param topRightRadius  右上角圆角半径
     * @param bottomLeftRadius  左下角圆角半径
     * @param bottomRightRadius  右下角圆角半径
     */
    public void setRadii(float topLeftRadius, float topRightRadius,
                         float bottomLeftRadius, float bottomRightRadius) {
        this.topLeftRadius = topLeftRadius;
        this.topRightRadius = topRightRadius;
        this.bottomLeftRadius = bottomLeftRadius;
        this.bottomRightRadius = bottomRightRadius;
        // Every change of radii picks the clipping mode again.
        applyOutline();
    }

}
