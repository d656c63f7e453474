/*
 * Draws a small on/off switch as a rounded track with a circular thumb, and keeps its own checked
 * and disabled state. init reads default colors and a dp-based default size, lets XML attributes
 * override them, and prepares the paints. onMeasure uses that size unless the parent demands an
 * exact one, and onSizeChanged derives the track rectangle and thumb geometry from the final size.
 * Every change of checked state goes through setChecked(boolean, boolean), which moves the thumb,
 * redraws and, for user-driven changes, notifies the listener. Touch input dims the view while
 * pressed and toggles it on release.
 */
package com.galnetra.android.toggle;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.galnetra.android.app.R;

import unnamed.ColorHelper;

public class AccioDPLLightSwitch extends View implements Checkable {
    /**
     * Applied from ACTION_DOWN until ACTION_UP or ACTION_CANCEL restores the alpha.
     */
    private static final float PRESSED_ALPHA = 0.7f;
    private static final float DISABLED_ALPHA = 0.5f;
    /**
     * Converted to pixels in init by display density; at density 2.0 the default is 68 by 40 px.
     */
    private static final int DEFAULT_WIDTH_DP = 34;
    private static final int DEFAULT_HEIGHT_DP = 20;

    private boolean mChecked = false;
    private boolean mDisabled = false;
    private float mThumbCenterX;
    private float mThumbCenterY;
    /**
     * Spans the whole view once laid out; before onSizeChanged runs it is empty and the thumb
     * radius is zero.
     */
    private RectF mTrackRect;
    private int mWidth;
    private int mHeight;
    private float mThumbRadius;
    private OnCheckedChangeListener mOnCheckedChangeListener;
    /**
     * True only while setCheckedSilently runs, and while it is true setChecked skips the listener.
     */
    private boolean mIsProgrammaticChange = false;

    @ColorInt
    private int mTrackColorOn;

    @ColorInt
    private int mTrackColorOff;

    @ColorInt
    private int mThumbColor;

    private Paint mTrackPaint;
    private Paint mThumbPaint;

    public AccioDPLLightSwitch(Context context) {
        this(context, null);
    }

    public AccioDPLLightSwitch(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AccioDPLLightSwitch(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs, defStyleAttr);
    }
    
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Theme resource colors passed through ColorHelper.normalizeColor are the defaults; XML
        // color attributes read below replace them as they are.
        mTrackColorOn = ColorHelper.normalizeColor(ContextCompat.getColor(context, R.color.accio_accent_brand_color));
        mTrackColorOff = ColorHelper.normalizeColor(ContextCompat.getColor(context, R.color.accio_outline_light_grey));
        mThumbColor = ColorHelper.normalizeColor(ContextCompat.getColor(context, R.color.accio_inverse_on));
        
        float density = getResources().getDisplayMetrics().density;
        mWidth = (int) (DEFAULT_WIDTH_DP * density);
        mHeight = (int) (DEFAULT_HEIGHT_DP * density);
        // Views built in code have no attributes and keep the defaults: unchecked, enabled,
        // default size and colors.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AccioDPLLightSwitch, defStyleAttr, 0);
            try {
                mChecked = a.getBoolean(R.styleable.AccioDPLLightSwitch_lightSwitchChecked, false);
                mDisabled = a.getBoolean(R.styleable.AccioDPLLightSwitch_lightSwitchDisabled, false);
                // A missing dimension attribute falls back to the density-scaled default computed
                // above.
                mWidth = a.getDimensionPixelSize(R.styleable.AccioDPLLightSwitch_lightSwitchWidth, mWidth);
                mHeight = a.getDimensionPixelSize(R.styleable.AccioDPLLightSwitch_lightSwitchHeight, mHeight);
                if (a.hasValue(R.styleable.AccioDPLLightSwitch_lightSwitchTrackColorOn)) {
                    mTrackColorOn = a.getColor(R.styleable.AccioDPLLightSwitch_lightSwitchTrackColorOn, mTrackColorOn);
                }
                if (a.hasValue(R.styleable.AccioDPLLightSwitch_lightSwitchTrackColorOff)) {
                    mTrackColorOff = a.getColor(R.styleable.AccioDPLLightSwitch_lightSwitchTrackColorOff, mTrackColorOff);
                }
                if (a.hasValue(R.styleable.AccioDPLLightSwitch_lightSwitchThumbColor)) {
                    mThumbColor = a.getColor(R.styleable.AccioDPLLightSwitch_lightSwitchThumbColor, mThumbColor);
                }
            } finally {
                // Returns the TypedArray to the framework and runs even if reading an attribute
                // throws.
                a.recycle();
            }
        }
        
        // Initialize Paint objects
        mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The track color is left unset here because onDraw picks it from the checked state on
        // every draw.
        mTrackPaint.setStyle(Paint.Style.FILL);

        mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mThumbPaint.setColor(mThumbColor);
        mThumbPaint.setStyle(Paint.Style.FILL);
        // Shadow for the thumb
        mThumbPaint.setShadowLayer(4f, 0, 2f, 0x33000000);

        // Software layer so the thumb paint's shadow layer is rendered around the circle, which
        // hardware-accelerated canvases do not draw on older API levels.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        mTrackRect = new RectF();
        setClickable(!mDisabled);
        setEnabled(!mDisabled);
    }
    
    /**
     * Places the thumb at the right end when checked and the left end otherwise, inset by radius
     * plus 2 dp; a 68 px track at density 2 with radius 16 gives a center of 48 or 20.
     */
    private void updateThumbPosition() {
        if (mTrackRect == null) return;
        
        float padding = getResources().getDisplayMetrics().density * 2;
        if (mChecked) {
            mThumbCenterX = mTrackRect.right - mThumbRadius - padding;
        } else {
            mThumbCenterX = mTrackRect.left + mThumbRadius + padding;
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw track
        mTrackPaint.setColor(mChecked ? mTrackColorOn : mTrackColorOff);
        // Half the height as corner radius gives fully round ends, a pill-shaped track.
        float radius = mTrackRect.height() / 2f;
        canvas.drawRoundRect(mTrackRect, radius, radius, mTrackPaint);

        // Draw thumb
        canvas.drawCircle(mThumbCenterX, mThumbCenterY, mThumbRadius, mThumbPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only EXACTLY uses the parent's size; AT_MOST and UNSPECIFIED both take the stored
        // default or attribute size.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ?
                MeasureSpec.getSize(widthMeasureSpec) : mWidth;
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ?
                MeasureSpec.getSize(heightMeasureSpec) : mHeight;
                
        setMeasuredDimension(width, height);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        mTrackRect.set(0, 0, w, h);
        
        // Calculate thumb radius to fit inside the track with small padding
        float density = getResources().getDisplayMetrics().density;
        float padding = density * 2;
        // Leaves 2 dp of track above and below the thumb; at h = 40 px and density 2 the radius is
        // 20 − 4 = 16 px.
        mThumbRadius = (h / 2f) - padding;
        mThumbCenterY = h / 2f;
        // X depends on the new width and radius, so it is recomputed after both are known.
        updateThumbPosition();
    }

    @Override
    public void setChecked(boolean checked) {
        setChecked(checked, true);
    }

    /**
     * Changes state without notifying the listener, for updates driven by code rather than by the
     * user.
     */
    public void setCheckedSilently(boolean checked) {
        mIsProgrammaticChange = true;
        setChecked(checked, false);
        mIsProgrammaticChange = false;
    }

    /**
     * The animate flag only gates the listener call; the thumb jumps straight to its new position.
     */
    public void setChecked(boolean checked, boolean animate) {
        // Setting the current value again does nothing, so the listener fires only on real
        // changes.
        if (mChecked != checked) {
            mChecked = checked;
            updateThumbPosition();
            invalidate();
            
            if (animate && !mIsProgrammaticChange && mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
            }
        }
    }

    public void setDisabled(boolean disabled) {
        if (mDisabled != disabled) {
            mDisabled = disabled;
            // Enabled, clickable and alpha follow the flag together; half alpha is the disabled
            // look.
            setEnabled(!disabled);
            setClickable(!disabled);
            setAlpha(disabled ? DISABLED_ALPHA : 1f);
            invalidate();
        }
    }

    public void setOnCheckedChangeListener(@Nullable OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    public void setTrackColorOn(@ColorInt int color) {
        // onDraw reads this field directly, so a redraw is enough to show the new color.
        if (mTrackColorOn != color) {
            mTrackColorOn = color;
            invalidate();
        }
    }

    public void setTrackColorOff(@ColorInt int color) {
        if (mTrackColorOff != color) {
            mTrackColorOff = color;
            invalidate();
        }
    }

    public void setThumbColor(@ColorInt int color) {
        if (mThumbColor != color) {
            mThumbColor = color;
            // The thumb color lives in its Paint, unlike the track colors, so the paint must be
            // updated too.
            mThumbPaint.setColor(color);
            invalidate();
        }
    }

    @Override
    public void toggle() {
        // Uses the notifying overload, so a tap reaches the listener.
        setChecked(!mChecked);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the parent receive the event and skips the pressed alpha.
        if (!isEnabled() || mDisabled) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setAlpha(PRESSED_ALPHA);
                return true;
                
            case MotionEvent.ACTION_UP:
                // mDisabled is false after the check above, so this restores full alpha before
                // toggling.
                setAlpha(mDisabled ? DISABLED_ALPHA : 1f);
                toggle();
                return true;
                
            case MotionEvent.ACTION_CANCEL:
                setAlpha(mDisabled ? DISABLED_ALPHA : 1f);
                return true;
        }

        // Moves and other actions go to the default View handling.
        return super.onTouchEvent(event);
    }

    /**
     * Called after a checked-state change made by setChecked or a tap, never from
     * setCheckedSilently.
     */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(@NonNull AccioDPLLightSwitch switchView, boolean isChecked);
    }
}
