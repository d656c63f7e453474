/*
 * Draws a login-provider button from its own inflated layout. The three-argument constructor
 * inflates the layout into this view, reads the right_text, left_image, bg_image and right_color
 * attributes into fields, and calls initViews. initViews looks up the title, logo and background
 * container and applies those stored values to them. It runs again from onFinishInflate, so the
 * values are reapplied after inflation from XML. The setters change only child views, and three of
 * them act only when the matching attribute was supplied.
 */
package com.taobao.android.sns4android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnetra.android.app.R;

import unnamed.AppUtils;
import unnamed.FontManager;

/**
 *
 * 显示sns button
 *
 */
public class SNSButton extends RelativeLayout {

    protected TextView title;

    protected RelativeLayout ll;
    protected ImageView logo;

    private String rigthText;
    private Drawable leftImage;
    private Drawable bgImage;

    /**
     * Overwritten in the three-argument constructor by right_color, which falls back to a
     * different color.
     */
    private int rightTextColor = AppUtils.getColorSafe(R.color.accio_inverse_on);


    public SNSButton(Context context) {
        this(context, null);
    }


    public void initViews() {
        this.ll = this.findViewById(R.id.lite_sns_ll);
        this.logo = this.findViewById(R.id.lite_sns_image);
        title = findViewById(R.id.lite_sns_text);
        this.setText(rigthText);
        title.setTypeface(FontManager.INSTANCE.getMediumTypeface());
        title.setTextColor(rightTextColor);
        this.setLogo(leftImage);
        this.setBackground(bgImage);
    }

    @Override
    public void onFinishInflate() {

        super.onFinishInflate();
        initViews();
    }

    /**
     * Applies the drawable to the inner container rather than to this view, and only when a
     * bg_image attribute was read; otherwise the call does nothing.
     */
    @Override
    public void setBackground(Drawable background) {
        if (this.bgImage != null) {
            ll.setBackground(background);
        }
    }

    public void setLogo(Drawable drawable) {
        if (leftImage != null) {
            logo.setImageDrawable(drawable);
        }
    }

    /**
     * Shifts the start margin by half the width change so the icon keeps its centre: width 48,
     * size 32 and margin 8 give (48-32)/2+8 = 16. Sizes of zero or less are ignored.
     */
    public void setLogoSize(int size) {
        if (logo == null || size <= 0) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = logo.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            if (layoutParams.width > 0) {
                ((ViewGroup.MarginLayoutParams) layoutParams).setMarginStart((layoutParams.width - size)/2 + ((ViewGroup.MarginLayoutParams) layoutParams).getMarginStart());
            }

        }
        layoutParams.width = size;
        layoutParams.height = size;
        logo.setLayoutParams(layoutParams);
    }

    public void setText(String text) {
        if (text != null) {
            title.setText(text);
        }
    }

    public void setTextColor(int color) {
        if (rigthText != null) {
            title.setTextColor(color);
        }
    }

    public SNSButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SNSButton(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.aliuser_sns_button, this, true);

        // The inflation above and these reads must both come before initViews, which looks up the
        // children and applies the values.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.snsButton);
        rigthText = typedArray.getString(R.styleable.snsButton_right_text);
        leftImage = typedArray.getDrawable(R.styleable.snsButton_left_image);
        bgImage = typedArray.getDrawable(R.styleable.snsButton_bg_image);

        rightTextColor = typedArray.getColor(R.styleable.snsButton_right_color, AppUtils.getColorSafe(R.color.accio_surface_1));
        initViews();
        typedArray.recycle();
    }
}
