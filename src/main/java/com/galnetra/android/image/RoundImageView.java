/*
 * Image view that clips everything its parent draws to a rounded rectangle the size of the view.
 * Radii come from XML attributes in init and later from the setters, in one of two modes chosen by
 * mUseIndividualCorners: one radius for all corners, or four separate ones. onDraw rebuilds the
 * clip path from the current mode and size on every frame, and each setter calls invalidate so the
 * next frame uses the new values.
 */
package com.galnetra.android.image;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.header.utils.ScreenUtils;
import com.alibaba.intl.android.picture.widget.LoadableImageView;

public class RoundImageView extends LoadableImageView {
  /**
   * Ten dp in pixels, computed once when the class loads; used when the layout sets no
   * cornerRadius.
   */
  private static final float DEFAULT_RADIUS = ScreenUtils.dp2px(10f);

  private float mRadius;
  private float mTopLeftRadius;
  private float mTopRightRadius;
  private float mBottomLeftRadius;
  private float mBottomRightRadius;
  /**
   * When true, onDraw uses the four corner fields and ignores mRadius; when false, the reverse.
   */
  private boolean mUseIndividualCorners;

  private Path mPath;
  private RectF mRect;

  public RoundImageView(Context context) {
    this(context, null);
  }

  public RoundImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  public void init(Context context, AttributeSet attrs) {
    mPath = new Path();
    mRadius = DEFAULT_RADIUS;

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
    try {
      // Attribute values arrive as whole pixels and the default is truncated to int, so a 27.5 px
      // default becomes 27 px.
      mRadius = a.getDimensionPixelSize(R.styleable.RoundImageView_cornerRadius,
          (int) mRadius);

      // 读取单个圆角半径
      float topLeft = a.getDimensionPixelSize(R.styleable.RoundImageView_topLeftRadius, 0);
      float topRight = a.getDimensionPixelSize(R.styleable.RoundImageView_topRightRadius, 0);
      float bottomLeft = a.getDimensionPixelSize(R.styleable.RoundImageView_bottomLeftRadius, 0);
      float bottomRight = a.getDimensionPixelSize(R.styleable.RoundImageView_bottomRightRadius, 0);

      // 如果设置了任意一个单独的圆角，则使用单独圆角模式
      if (topLeft > 0 || topRight > 0 || bottomLeft > 0 || bottomRight > 0) {
        // Per-corner mode is chosen only when some corner attribute is positive; e.g.
        // topLeftRadius=8px alone gives radii 8, 0, 0, 0, and cornerRadius is then not drawn.
        mUseIndividualCorners = true;
        mTopLeftRadius = topLeft;
        mTopRightRadius = topRight;
        mBottomLeftRadius = bottomLeft;
        mBottomRightRadius = bottomRight;
      }
    } finally {
      a.recycle();
    }
  }

  @Override
  public void onDraw(Canvas canvas) {
    // The rect is reused between frames but resized from getWidth and getHeight each time, so it
    // follows layout changes.
    if (mRect == null) {
      mRect = new RectF(0, 0, getWidth(), getHeight());
    } else {
      mRect.set(0, 0, getWidth(), getHeight());
    }

    // Without reset, each frame would append another rounded rect to the same path.
    mPath.reset();

    // 根据是否使用单独圆角选择不同的绘制方式
    if (mUseIndividualCorners) {
      // 创建圆角半径数组 [左上, 左上, 右上, 右上, 右下, 右下, 左下, 左下]
      float[] radii = new float[] {
          mTopLeftRadius, mTopLeftRadius,
          mTopRightRadius, mTopRightRadius,
          mBottomRightRadius, mBottomRightRadius,
          mBottomLeftRadius, mBottomLeftRadius
      };
      mPath.addRoundRect(mRect, radii, Path.Direction.CW);
    } else {
      mPath.addRoundRect(mRect, mRadius, mRadius, Path.Direction.CW);
    }

    canvas.clipPath(mPath);
    super.onDraw(canvas);
  }

  public void setRadius(float radius) {
    if (radius != mRadius) {
      mRadius = radius;
      // The per-corner values stay stored, so a later single-corner setter turns them all back on
      // along with its own corner.
      mUseIndividualCorners = false;
      invalidate(); // 触发重绘
    }
  }

  public void setTopLeftRadius(float radius) {
    if (mTopLeftRadius != radius) {
      mTopLeftRadius = radius;
      // The other three corners keep their current values, which are 0 unless set earlier.
      mUseIndividualCorners = true;
      invalidate();
    }
  }

  public void setTopRightRadius(float radius) {
    if (mTopRightRadius != radius) {
      mTopRightRadius = radius;
      mUseIndividualCorners = true;
      invalidate();
    }
  }

  public void setBottomLeftRadius(float radius) {
    if (mBottomLeftRadius != radius) {
      mBottomLeftRadius = radius;
      mUseIndividualCorners = true;
      invalidate();
    }
  }

  public void setBottomRightRadius(float radius) {
    if (mBottomRightRadius != radius) {
      mBottomRightRadius = radius;
      mUseIndividualCorners = true;
      invalidate();
    }
  }

  /**
   * Arguments run clockwise from top-left, so the third is bottom-right, not bottom-left; if all
   * four equal the stored values nothing changes, including the mode.
   */
  public void setCornerRadius(float topLeft, float topRight, float bottomRight, float bottomLeft) {
    if (mTopLeftRadius != topLeft || mTopRightRadius != topRight ||
        mBottomRightRadius != bottomRight || mBottomLeftRadius != bottomLeft) {
      mTopLeftRadius = topLeft;
      mTopRightRadius = topRight;
      mBottomRightRadius = bottomRight;
      mBottomLeftRadius = bottomLeft;
      mUseIndividualCorners = true;
      invalidate();
    }
  }
}
