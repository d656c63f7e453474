// Stand-in for the Phenix image SDK: a transformation applied to a decoded bitmap.
package com.taobao.phenix.bitmap;

import android.graphics.Bitmap;

public interface BitmapProcessor {

    Bitmap process(String url, Bitmap source);
}
