// Stand-in for the login SDK's image loader: shows an image URL in an ImageView (through Glide).
package com.ali.user.mobile.app.dataprovider;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ImageLoader {
    public void show(Context context, ImageView view, String url) {
        if (context == null || view == null || url == null) {
            return;
        }
        Glide.with(context).load(url).into(view);
    }
}
