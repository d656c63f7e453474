// Stand-in for the UT analytics SDK exposure layout: a frame whose children are watched for exposure.
package com.ut.mini.exposure;

import android.content.Context;
import android.widget.FrameLayout;

public class TrackerFrameLayout extends FrameLayout {
    public TrackerFrameLayout(Context context) {
        super(context);
    }
}
