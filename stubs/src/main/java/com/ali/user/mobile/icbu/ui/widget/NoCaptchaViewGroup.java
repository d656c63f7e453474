// Stand-in for the login SDK's NoCaptchaViewGroup: the frame around the slider check
// (NoCaptchaView) that a page puts in its layout.
package com.ali.user.mobile.icbu.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NoCaptchaViewGroup extends FrameLayout {
    private final NoCaptchaView slider;

    public NoCaptchaViewGroup(Context context) {
        this(context, null);
    }

    public NoCaptchaViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        slider = new NoCaptchaView(context);
        addView(slider, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnVerifyListener(NoCaptchaView.OnVerifyListener listener) {
        slider.setOnVerifyListener(listener);
    }

    public void initVerify() {
        slider.initVerify();
    }
}
