// Stand-in for the media SDK's view helpers: fades a view in or out.
package com.alibaba.sdk.android.mediaplayer.utils;

import android.view.View;

public class MediaLibUtil {
    public static void showViewByAnimation(final View view, final boolean show) {
        if (view == null) return;
        view.animate().cancel();
        if (show) {
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1f).setDuration(200).start();
        } else {
            view.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.GONE);
                }
            }).start();
        }
    }
}
