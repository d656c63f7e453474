// Stand-in for the UT analytics SDK exposure layout: a frame whose children are watched for exposure.
package com.ut.mini.exposure;

import android.content.Context;
import android.widget.FrameLayout;

public class TrackerFrameLayout extends FrameLayout {
    public TrackerFrameLayout(Context context) {
        super(context);
    }

    /** The page left the screen: views stop counting as exposed until it is shown again. */
    public void onPageDisAppear() {
        ExposureUtils.setIgnoreTagForExposureView(this);
    }
}
