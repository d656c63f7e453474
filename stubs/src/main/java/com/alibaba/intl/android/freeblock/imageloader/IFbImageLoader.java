// Stand-in for the FreeBlock dynamic-card SDK's image loader hook.
package com.alibaba.intl.android.freeblock.imageloader;

import android.content.Context;
import android.widget.ImageView;

public interface IFbImageLoader {

    ImageView buildView(Context context);

    void loadImage(String url, ImageView view, int width, int height, ImageLoaderCallback callback);
}
