/*
 * Supplies images for Html.fromHtml by returning an empty drawable at once and filling it when
 * ScrawlerManager delivers the bitmap. The drawable's bounds are then set to the bitmap size and
 * the TextView is measured and laid out again so the text makes room for it. The context and
 * TextView are held weakly, so the getter does not keep them alive. A nonzero height caps image
 * height by scaling.
 */
package com.alibaba.intl.android.picture.html;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import com.alibaba.intl.android.picture.ScrawlerManager;
import com.alibaba.intl.android.picture.loader.IImageLoader;
import com.alibaba.intl.android.picture.param.BasicImageLoaderParams;

import java.lang.ref.WeakReference;

public class UrlImageGetter implements Html.ImageGetter {

    private WeakReference<Context> context;
    private WeakReference<TextView> textView;
    /**
     * Zero means no height limit; any other value is the height that images at least that tall are
     * scaled to.
     */
    private int mHeight = 0;

    public UrlImageGetter(Context context, TextView textView) {
        this.context = new WeakReference<>(context);
        this.textView = new WeakReference<>(textView);
    }

    public UrlImageGetter(Context context, TextView textView, int mHeight) {
        this.context = new WeakReference<>(context);
        this.textView = new WeakReference<>(textView);
        this.mHeight = mHeight;
    }

    @Override
    public Drawable getDrawable(String source) {
        final UrlDrawable urlDrawable = new UrlDrawable();
        ScrawlerManager.requestUrl(source).into(new IImageLoader.FetchedListener() {
            @Override
            public void onSuccess(BasicImageLoaderParams loaderParams, Bitmap bitmap) {
                fillBitmap(urlDrawable, bitmap);
            }

            @Override
            public void onFailed(BasicImageLoaderParams loaderParams, String message, Throwable e) {

            }
        });
        // The drawable is returned before any bitmap arrives, and a failed fetch leaves it empty.
        return urlDrawable;
    }

    private void fillBitmap(UrlDrawable urlDrawable, Bitmap bitmap) {
        if (null != bitmap) {
            final Context context = this.context.get();
            final TextView textView = this.textView.get();
            // The context is read only to check that it is still alive; if either reference has
            // been cleared, the bitmap is dropped.
            if (null != context && null != textView) {
                // The test is >=, so a bitmap exactly mHeight tall is also re-created, at scale 1.
                if (mHeight != 0 && bitmap.getHeight() >= mHeight) {
                    bitmap = fitBitmap(bitmap, mHeight);
                }
                urlDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                urlDrawable.bitmap = bitmap;
                // Bounds are set before the relayout so the new image size is used when the text
                // is measured again.
                textView.measure(0, 0);
                textView.requestLayout();
            }
        }
    }

    private Bitmap fitBitmap(Bitmap bitmap, int targetHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // One factor scales both axes to keep the aspect ratio. For a 400x200 bitmap and target
        // 100, the factor is 0.5 and the result is 200x100.
        float scaleY = (float) targetHeight /(float) height;
        matrix.postScale(scaleY, scaleY);
        bitmap = Bitmap.createBitmap(bitmap, 0,0, width, height, matrix, true);
        return bitmap;
    }
}
