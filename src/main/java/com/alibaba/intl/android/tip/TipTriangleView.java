/*
 * Draws the tooltip's pointer as an image chosen from two bitmap drawables, an upward triangle for
 * the four sides and a corner triangle for the four corners, rotated to match the direction. The
 * direction comes from an XML integer attribute or a constructor argument and is then turned into
 * a drawable by updateDirectionDrawable; left and right are treated as start and end, so the
 * rotations are mirrored when the view is right-to-left. onMeasure forces a fixed size for each
 * direction, and setColor tints whichever drawable is current.
 */
package com.alibaba.intl.android.tip;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.ViewCompat;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.header.utils.ScreenUtils;

import java.util.Objects;

/**
 * 指向特定View的三角指引view。
 */
public class TipTriangleView extends AppCompatImageView {

    /**
     * 此类的字段
     */
    private static final String TAG = "TipTriangleView";

    // 默认方向：向上方向
    private static final TipTriangleDirection DEFAULT_DIRECTION = TipTriangleDirection.UP;

    /**
     * Values of the triangleDirection XML attribute; obtainAttrsFromXml maps START/END to the
     * LEFT/RIGHT enum members.
     */
    private static final int UP = 0;
    private static final int DOWN = 1;
    private static final int START = 2;
    private static final int END = 3;
    private static final int START_UP = 4;
    private static final int START_DOWN = 5;
    private static final int END_UP = 6;
    private static final int END_DOWN = 7;

    /**
     * Fixed pointer sizes in pixels: 22 by 11 dp for side arrows, 16 by 16 dp for corners.
     */
    private static int DP16 = ScreenUtils.dp2px(16.0F);
    private static int DP11 = ScreenUtils.dp2px(11.0F);
    private static int DP22 = ScreenUtils.dp2px(22.0F);

    // 三角形图标
    private final Drawable mUpDrawable = getResources().getDrawable(R.drawable.ic_tip_triangle_up);
    private final Drawable mLeftUpDrawable = getResources().getDrawable(R.drawable.ic_tip_triangle_left_up);
    private Drawable mDrawable;

    private TipTriangleDirection mDirection = DEFAULT_DIRECTION;

    private boolean isDebug = true;

    /**
     * Read once at field initialization, so the chosen rotation follows the direction known at
     * construction.
     */
    private boolean isLayoutDirectionRtl = ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL;

    private void init() {
        updateDirectionDrawable();
        if (null != mDrawable) {
            // 设置view的图片
            setImageDrawable(mDrawable);
        }
        invalidate();
    }

    private void updateDirectionDrawable() {
        if (null != mDrawable) {
            // Each call builds a new drawable, so any tint from setColor on the old one is lost;
            // callers color after setting the direction.
            mDrawable = null;
        }
        if (isDebug) {
            Objects.toString(mDirection);
        }
        switch (mDirection) {
            case DOWN:
                mDrawable = getRotatedDrawable(mUpDrawable, 180.0F);
                break;
            case LEFT:
                // In LTR, LEFT rotates the up arrow by 270 degrees and RIGHT by 90; in RTL the two
                // angles swap, so LEFT keeps meaning the start side.
                if (isLayoutDirectionRtl) {
                    mDrawable = getRotatedDrawable(mUpDrawable, 90.0F);
                } else {
                    mDrawable = getRotatedDrawable(mUpDrawable, 270.0F);
                }
                break;
            case RIGHT:
                if (isLayoutDirectionRtl) {
                    mDrawable = getRotatedDrawable(mUpDrawable, 270.0F);
                } else {
                    mDrawable = getRotatedDrawable(mUpDrawable, 90.0F);
                }
                break;
            case LEFT_UP:
                // Corner cases use the same mirroring: the unrotated corner drawable serves
                // LEFT_UP in LTR and RIGHT_UP in RTL, and the other corners rotate by 90, 180 or
                // 270.
                if (isLayoutDirectionRtl) {
                    mDrawable = getRotatedDrawable(mLeftUpDrawable, 270.0F);
                } else {
                    mDrawable = mLeftUpDrawable;
                }
                break;
            case LEFT_DOWN:
                if (isLayoutDirectionRtl) {
                    mDrawable = getRotatedDrawable(mLeftUpDrawable, 180.0F);
                } else {
                    mDrawable = getRotatedDrawable(mLeftUpDrawable, 90.0F);
                }
                break;
            case RIGHT_UP:
                if (isLayoutDirectionRtl) {
                    mDrawable = mLeftUpDrawable;
                } else {
                    mDrawable = getRotatedDrawable(mLeftUpDrawable, 270.0F);
                }
                break;
            case RIGHT_DOWN:
                if (isLayoutDirectionRtl) {
                    mDrawable = getRotatedDrawable(mLeftUpDrawable, 90.0F);
                } else {
                    mDrawable = getRotatedDrawable(mLeftUpDrawable, 180.0F);
                }
                break;
            case UP:
                mDrawable = mUpDrawable;
                break;
            default:
                break;
        }
    }

    public TipTriangleView(@NonNull Context context) {
        super(context);

        obtainAttrsFromXml(context, null);
        init();
    }

    public TipTriangleView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        obtainAttrsFromXml(context, attrs);
        init();
    }

    public TipTriangleView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        obtainAttrsFromXml(context, attrs);
        init();
    }


    /**
     * Attributes are read first, then the argument overrides any direction they gave before the
     * drawable is built.
     */
    public TipTriangleView(@NonNull Context context, TipTriangleDirection direction) {
        super(context);

        obtainAttrsFromXml(context, null);
        mDirection = direction;
        init();
    }

    public Drawable getRotatedDrawable(Drawable d, float angel) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angel);
        // Rotating with filter=true returns a new bitmap; for 90 or 270 degrees its width and
        // height swap relative to the source.
        Bitmap bitmap = Bitmap.createBitmap(((BitmapDrawable) d).getBitmap(), 0, 0,
                ((BitmapDrawable) d).getBitmap().getWidth(), ((BitmapDrawable) d).getBitmap().getHeight(), matrix, true);
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * ! Important 将 XML 定义的三角方向属性从 TypedArray 中读取出来
     */
    public void obtainAttrsFromXml(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DPLTriangleView);
        try {
            // Any value outside 0 to 7 matches no branch, leaving mDirection at its current value.
            int directionInt = ta.getInteger(R.styleable.DPLTriangleView_triangleDirection, DEFAULT_DIRECTION.ordinal());
            if (directionInt == UP) {
                mDirection = TipTriangleDirection.UP;
            } else if (directionInt == DOWN) {
                mDirection = TipTriangleDirection.DOWN;
            } else if (directionInt == START) {
                mDirection = TipTriangleDirection.LEFT;
            } else if (directionInt == END) {
                mDirection = TipTriangleDirection.RIGHT;
            } else if (directionInt == START_UP) {
                mDirection = TipTriangleDirection.LEFT_UP;
            } else if (directionInt == START_DOWN) {
                mDirection = TipTriangleDirection.LEFT_DOWN;
            } else if (directionInt == END_UP) {
                mDirection = TipTriangleDirection.RIGHT_UP;
            } else if (directionInt == END_DOWN) {
                mDirection = TipTriangleDirection.RIGHT_DOWN;
            }
        } catch (Exception e) {
            return;
        } finally {
            ta.recycle();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measurement runs first and is then overwritten by the fixed sizes, ignoring
        // the parent's constraints.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mDirection == TipTriangleDirection.UP || mDirection == TipTriangleDirection.DOWN) {
            setMeasuredDimension(DP22, DP11);
        } else if (mDirection == TipTriangleDirection.LEFT || mDirection == TipTriangleDirection.RIGHT) {
            setMeasuredDimension(DP11, DP22);
        } else {
            // Covers all four corner directions, e.g. LEFT_UP measures DP16 by DP16.
            setMeasuredDimension(DP16, DP16);
        }
    }

    /**
     * Tints the triangle drawable with the given color.
     */
    public void setColor(int targetColor) {
        if (mDrawable != null) {
            // SRC_ATOP paints the color only over the drawable's opaque pixels, so the triangle
            // shape keeps its outline; full alpha makes the tint fully opaque.
            mDrawable.setAlpha(255);
            mDrawable.setColorFilter(targetColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void setDirection(TipTriangleDirection direction) {
        // A null or unchanged direction returns early, so the current drawable and its tint are
        // kept.
        if (direction == null) {
            return;
        }

        if (mDirection == direction) {
            return;
        }

        mDirection = direction;

        updateDirectionDrawable();
        if (mDrawable != null) {
            setImageDrawable(mDrawable);
        }
        invalidate();
    }
}
