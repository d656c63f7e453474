/*
 * Holds a bitmap and its edit layers (mosaic strokes, pen strokes and text stickers), all kept in
 * image pixel coordinates. computeMatrix fits a region of the image into the view: the clip
 * outside CLIP mode, the whole image inside it. It then turns the region by mRotation, and onDraw
 * draws through that matrix. Touches are mapped back through the inverse matrix, so strokes and
 * the frame stay in image space whatever the view size or turn. In CLIP mode touches move mFrame;
 * doClip copies it into mClip and cancelClip drops it. saveBitmap replays the same drawLayers onto
 * a clip-sized bitmap and then turns it.
 */
package android.alibaba.support.imaging.view;

import android.alibaba.support.imaging.core.ImgMode;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import unnamed.StickerText;

/**
 * The image being edited: pen and mosaic strokes, text stickers, a clip frame and quarter turns,
 * drawn fitted into the view. Strokes are kept in image pixels; saveBitmap renders the result at
 * the image's own size (clipped, then turned).
 */
public class ImgView extends View {

    /**
     * Each mosaic cell covers about 16 by 16 image pixels; a 1600×1200 image gets a 100×75 coarse
     * copy.
     */
    private static final int MOSAIC_BLOCK = 16;

    /**
     * A path in image pixels plus the pen colour at the moment it began; drawLayers uses the
     * colour only for pen strokes, while mosaic strokes take their look from the shader.
     */
    private static final class Stroke {
        final Path path = new Path();
        final int color;

        Stroke(int color) {
            this.color = color;
        }
    }

    /**
     * Text anchored at (x, y) in image pixels; because the text paint is centre-aligned, the point
     * is the middle of the text's baseline.
     */
    private static final class Sticker {
        final StickerText text;
        final float x;
        final float y;

        Sticker(StickerText text, float x, float y) {
            this.text = text;
            this.x = x;
            this.y = y;
        }
    }

    private Bitmap mImage;
    private ImgMode mMode = ImgMode.NONE;
    private int mPenColor = Color.RED;
    /**
     * One of 0, 90, 180 or 270, in degrees clockwise.
     */
    private int mRotation;
    /**
     * List order is both drawing order and undo order: the last stroke is drawn on top and removed
     * first.
     */
    private final List<Stroke> mDoodles = new ArrayList<>();
    private final List<Stroke> mMosaics = new ArrayList<>();
    private final List<Sticker> mStickers = new ArrayList<>();
    /** The applied clip, in image pixels. */
    private final RectF mClip = new RectF();
    /** The frame being moved while in CLIP mode. */
    private final RectF mFrame = new RectF();
    /**
     * Maps image pixels to view pixels, and mInverse maps view pixels back; computeMatrix rebuilds
     * both before every draw and every touch.
     */
    private final Matrix mMatrix = new Matrix();
    private final Matrix mInverse = new Matrix();
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Built lazily from the current image and set back to null by setImageBitmap, so a new image
     * gets its own mosaic.
     */
    private Paint mMosaicPaint;
    /**
     * The stroke between DOWN and UP; it is already in its list, so it is drawn as the finger
     * moves.
     */
    private Stroke mCurrent;

    public ImgView(Context context) {
        this(context, null);
    }

    public ImgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        mStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.WHITE);
        // The frame is drawn in view pixels after the canvas is restored, so 2dp stays 2dp on
        // screen. Stroke widths are set in drawLayers instead because they depend on the image
        // size.
        mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setImageBitmap(Bitmap bitmap) {
        // A new image drops every edit and resets the turn, but the current mode is kept.
        mImage = bitmap;
        mDoodles.clear();
        mMosaics.clear();
        mStickers.clear();
        mRotation = 0;
        mMosaicPaint = null;
        if (bitmap != null) {
            mClip.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        } else {
            mClip.setEmpty();
        }
        mFrame.set(mClip);
        invalidate();
    }

    public ImgMode getMode() {
        return mMode;
    }

    public void setMode(ImgMode mode) {
        // Entering CLIP restarts the frame from the applied clip; setting CLIP again while already
        // in it keeps the frame being moved.
        if (mode == ImgMode.CLIP && mMode != ImgMode.CLIP) {
            mFrame.set(mClip);
        }
        mMode = mode;
        invalidate();
    }

    public void setPenColor(int color) {
        mPenColor = color;
    }

    public void undoDoodle() {
        if (!mDoodles.isEmpty()) {
            mDoodles.remove(mDoodles.size() - 1);
            invalidate();
        }
    }

    public void undoMosaic() {
        if (!mMosaics.isEmpty()) {
            mMosaics.remove(mMosaics.size() - 1);
            invalidate();
        }
    }

    /** Places the text at the middle of the visible part of the image. */
    public void addStickerText(StickerText text) {
        if (mImage == null || text == null) {
            return;
        }
        // Middle of the applied clip, e.g. clip (100, 0, 500, 400) gives (300, 200).
        mStickers.add(new Sticker(text, mClip.centerX(), mClip.centerY()));
        invalidate();
    }

    /** Applies the frame as the clip and leaves clip mode. */
    public void doClip() {
        // The frame must be at least 1 pixel each way to be applied; either way the view leaves
        // clip mode.
        if (mMode == ImgMode.CLIP && mFrame.width() >= 1 && mFrame.height() >= 1) {
            mClip.set(mFrame);
        }
        mMode = ImgMode.NONE;
        invalidate();
    }

    /** Puts the frame back round the whole, unturned image. */
    public void resetClip() {
        if (mImage != null) {
            // Only the frame moves here; mClip stays until doClip, while the turn is reset at
            // once.
            mFrame.set(0, 0, mImage.getWidth(), mImage.getHeight());
        }
        mRotation = 0;
        invalidate();
    }

    public void cancelClip() {
        mFrame.set(mClip);
        mMode = ImgMode.NONE;
        invalidate();
    }

    /** Turns the image a quarter clockwise. */
    public void doRotate() {
        // 270 plus 90 wraps back to 0.
        mRotation = (mRotation + 90) % 360;
        invalidate();
    }

    /** The edited image at its own resolution, or null without an image. */
    public Bitmap saveBitmap() {
        if (mImage == null) {
            return null;
        }
        Rect clip = new Rect();
        // Edges are rounded to whole pixels; an empty clip gives a zero-sized rect and so null.
        mClip.round(clip);
        if (clip.width() <= 0 || clip.height() <= 0) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(clip.width(), clip.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // Shifts the clip's top-left corner to the bitmap origin; anything outside the clip falls
        // off the bitmap edges, so no clipRect is needed.
        canvas.translate(-clip.left, -clip.top);
        drawLayers(canvas);
        if (mRotation != 0) {
            Matrix turn = new Matrix();
            turn.postRotate(mRotation);
            // A quarter turn swaps the sides, e.g. 400×300 becomes 300×400. The unturned copy is
            // recycled once the turned one exists.
            Bitmap turned = Bitmap.createBitmap(out, 0, 0, out.getWidth(), out.getHeight(), turn, true);
            out.recycle();
            out = turned;
        }
        return out;
    }

    private void computeMatrix() {
        // Only reached with an image present, because onDraw and onTouchEvent both check for one.
        // In CLIP mode the whole image is shown so the frame can grow outward.
        RectF region = mMode == ImgMode.CLIP
            ? new RectF(0, 0, mImage.getWidth(), mImage.getHeight()) : mClip;
        boolean upright = mRotation % 180 == 0;
        // For 90 or 270 the region's sides swap on screen; e.g. a 4000×3000 region in a 1080×1920
        // view gives rw 3000, rh 4000 and scale min(0.36, 0.48) = 0.36.
        float rw = upright ? region.width() : region.height();
        float rh = upright ? region.height() : region.width();
        float scale = Math.min(getWidth() / rw, getHeight() / rh);
        mMatrix.reset();
        // Order matters: centre the region on the origin, turn it about its centre, scale it, then
        // move it to the view centre.
        mMatrix.postTranslate(-region.centerX(), -region.centerY());
        mMatrix.postRotate(mRotation);
        mMatrix.postScale(scale, scale);
        mMatrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        mMatrix.invert(mInverse);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before layout the width or height is 0, which would make the fit scale 0 and the matrix
        // impossible to invert.
        if (mImage == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        computeMatrix();
        canvas.save();
        canvas.concat(mMatrix);
        // Outside clip mode only the applied clip is visible; in clip mode the whole image is
        // drawn so corners can be dragged outward.
        if (mMode != ImgMode.CLIP) {
            canvas.clipRect(mClip);
        }
        drawLayers(canvas);
        canvas.restore();
        if (mMode == ImgMode.CLIP) {
            RectF frame = new RectF();
            // The frame is mapped to view pixels and drawn unscaled, after the restore.
            mMatrix.mapRect(frame, mFrame);
            canvas.drawRect(frame, mFramePaint);
        }
    }

    private void drawLayers(Canvas canvas) {
        // Layers from bottom to top: image, mosaic, pen, text. Sizes are relative to the longer
        // image side, so the view and the saved bitmap match; a 2000-pixel side gives a mosaic
        // width of 100, a pen width of 40 and text size 125.
        canvas.drawBitmap(mImage, 0, 0, mBitmapPaint);
        float size = Math.max(mImage.getWidth(), mImage.getHeight());
        if (!mMosaics.isEmpty()) {
            Paint mosaic = mosaicPaint();
            mosaic.setStrokeWidth(size / 20f);
            for (Stroke stroke : mMosaics) {
                canvas.drawPath(stroke.path, mosaic);
            }
        }
        mStrokePaint.setStrokeWidth(size / 50f);
        for (Stroke stroke : mDoodles) {
            mStrokePaint.setColor(stroke.color);
            canvas.drawPath(stroke.path, mStrokePaint);
        }
        if (!mStickers.isEmpty()) {
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(size / 16f);
            textPaint.setTextAlign(Paint.Align.CENTER);
            for (Sticker sticker : mStickers) {
                textPaint.setColor(sticker.text.getColor());
                canvas.drawText(sticker.text.getText(), sticker.x, sticker.y, textPaint);
            }
        }
    }

    /** Paints with a coarse copy of the image: blocks of MOSAIC_BLOCK pixels. */
    private Paint mosaicPaint() {
        if (mMosaicPaint == null) {
            // At least 1 pixel per side, so images under 16 pixels still give a valid coarse copy.
            int w = Math.max(1, mImage.getWidth() / MOSAIC_BLOCK);
            int h = Math.max(1, mImage.getHeight() / MOSAIC_BLOCK);
            // Scaled without filtering, so each coarse pixel is a plain sample rather than a
            // blend.
            Bitmap coarse = Bitmap.createScaledBitmap(mImage, w, h, false);
            BitmapShader shader = new BitmapShader(coarse, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix up = new Matrix();
            // Stretches the coarse copy back over the full image so blocks line up with image
            // pixels; e.g. 1000×700 gives 62×43, scaled up by about 16.13×16.28.
            up.setScale(mImage.getWidth() / (float) w, mImage.getHeight() / (float) h);
            shader.setLocalMatrix(up);
            mMosaicPaint = new Paint();
            mMosaicPaint.setShader(shader);
            mMosaicPaint.setStyle(Paint.Style.STROKE);
            mMosaicPaint.setStrokeCap(Paint.Cap.ROUND);
            mMosaicPaint.setStrokeJoin(Paint.Join.ROUND);
        }
        return mMosaicPaint;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an image, in NONE mode or before layout, the view handles the touch in the
        // default way.
        if (mImage == null || mMode == ImgMode.NONE || getWidth() == 0) {
            return super.onTouchEvent(event);
        }
        // Rebuilt so the touch maps through the same fit the user sees, since mode and turn may
        // have changed.
        computeMatrix();
        float[] point = {event.getX(), event.getY()};
        mInverse.mapPoints(point);
        float x = point[0];
        float y = point[1];
        if (mMode == ImgMode.CLIP) {
            // Every action of the gesture, DOWN included, moves a corner.
            moveFrameCorner(x, y);
        } else {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The colour is captured now, so a later setPenColor leaves earlier strokes
                    // unchanged; outside DOODLE mode the only mode left here is MOSAIC.
                    mCurrent = new Stroke(mPenColor);
                    mCurrent.path.moveTo(x, y);
                    (mMode == ImgMode.DOODLE ? mDoodles : mMosaics).add(mCurrent);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A gesture whose DOWN was not seen here has no current stroke and is ignored.
                    if (mCurrent != null) {
                        mCurrent.path.lineTo(x, y);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mCurrent != null) {
                        mCurrent.path.lineTo(x, y);
                        mCurrent = null;
                    }
                    break;
                default:
                    break;
            }
        }
        invalidate();
        // Claiming the event keeps MOVE and UP coming for the rest of the gesture.
        return true;
    }

    /** Moves the frame corner nearest the touch to it, inside the image, keeping a minimum size. */
    private void moveFrameCorner(float x, float y) {
        // The frame may not shrink below 1/20 of the longer side. The touch is clamped into the
        // image, and the nearer edge is chosen on each axis, with ties going right or bottom. E.g.
        // for a 2000×1000 image (min 100) and frame (0, 0, 2000, 1000), a touch at (1900, 50) sets
        // right to 1900 and top to 50.
        float min = Math.max(mImage.getWidth(), mImage.getHeight()) / 20f;
        x = Math.max(0, Math.min(mImage.getWidth(), x));
        y = Math.max(0, Math.min(mImage.getHeight(), y));
        boolean left = Math.abs(x - mFrame.left) < Math.abs(x - mFrame.right);
        boolean top = Math.abs(y - mFrame.top) < Math.abs(y - mFrame.bottom);
        if (left) {
            mFrame.left = Math.min(x, mFrame.right - min);
        } else {
            mFrame.right = Math.max(x, mFrame.left + min);
        }
        if (top) {
            mFrame.top = Math.min(y, mFrame.bottom - min);
        } else {
            mFrame.bottom = Math.max(y, mFrame.top + min);
        }
    }
}
