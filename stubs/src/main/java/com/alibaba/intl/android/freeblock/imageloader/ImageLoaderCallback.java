// Stand-in for the FreeBlock dynamic-card SDK's image load callback.
package com.alibaba.intl.android.freeblock.imageloader;

import android.graphics.drawable.Drawable;

public interface ImageLoaderCallback {

    void onLoadSuccess(Drawable drawable);

    void onLoadFailed(String url, Throwable throwable);
}
