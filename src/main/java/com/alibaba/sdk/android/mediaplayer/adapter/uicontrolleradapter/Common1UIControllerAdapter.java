// Stand-in for the media SDK's "common1" player overlay: the cover overlay.
package com.alibaba.sdk.android.mediaplayer.adapter.uicontrolleradapter;

import android.content.Context;

public class Common1UIControllerAdapter extends CoverImageUIControllerAdapter {

    public Common1UIControllerAdapter(Context context) {
        super(context);
    }
}
