// Stand-in for the FreeBlock dynamic-card SDK's card view: an empty frame that keeps the template
// and the data it was made for (this build has no card renderer).
package com.alibaba.intl.android.freeblock.model;

import android.content.Context;
import android.widget.FrameLayout;

public class FreeBlockView extends FrameLayout {

    private final FreeBlockTemplate mTemplate;
    private final String mData;

    public FreeBlockView(Context context, FreeBlockTemplate template, String data) {
        super(context);
        mTemplate = template;
        mData = data;
    }

    public FreeBlockTemplate getTemplate() {
        return mTemplate;
    }

    public String getData() {
        return mData;
    }
}
