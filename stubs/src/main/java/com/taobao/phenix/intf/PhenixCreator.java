// Stand-in for the Phenix image SDK's request builder: the load itself is handed to Glide (decoded as a
// bitmap, then run through the bitmap processors); results come back as Phenix events.
package com.taobao.phenix.intf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.taobao.phenix.bitmap.BitmapProcessor;
import com.taobao.phenix.intf.event.FailPhenixEvent;
import com.taobao.phenix.intf.event.IPhenixListener;
import com.taobao.phenix.intf.event.IRetryHandlerOnFailure;
import com.taobao.phenix.intf.event.ProgressPhenixEvent;
import com.taobao.phenix.intf.event.SuccPhenixEvent;
import com.taobao.phenix.request.ImageRequest;
import com.taobao.phenix.request.SchemeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhenixCreator {

    private final Context context;
    private final ImageRequest request;
    private String url;
    private final List<BitmapProcessor> processors = new ArrayList<>();
    private IPhenixListener<SuccPhenixEvent> succListener;
    private IPhenixListener<FailPhenixEvent> failListener;
    private IPhenixListener<ProgressPhenixEvent> progressListener;
    private IRetryHandlerOnFailure retryHandler;
    private int placeholderResId;
    private int errorResId;
    private boolean skipCache;
    private boolean onlyCache;
    private int limitWidth;
    private int limitHeight;

    PhenixCreator(Context context, String url) {
        this.context = context;
        this.url = url;
        this.request = new ImageRequest(url);
    }

    public PhenixCreator addLoaderExtra(String key, String value) {
        request.getLoaderExtras().put(key, value);
        return this;
    }

    public PhenixCreator bitmapProcessors(BitmapProcessor... bitmapProcessors) {
        processors.addAll(Arrays.asList(bitmapProcessors));
        return this;
    }

    public PhenixCreator retryHandler(IRetryHandlerOnFailure handler) {
        retryHandler = handler;
        return this;
    }

    public PhenixCreator succListener(IPhenixListener<SuccPhenixEvent> listener) {
        succListener = listener;
        return this;
    }

    public PhenixCreator failListener(IPhenixListener<FailPhenixEvent> listener) {
        failListener = listener;
        return this;
    }

    /**
     * The step is ignored in this stub. It sends a single progress event at 1.0, just before the
     * success event, and none on failure, unlike the Phenix SDK, which reports progress while the
     * image downloads.
     */
    public PhenixCreator progressListener(int step, IPhenixListener<ProgressPhenixEvent> listener) {
        progressListener = listener;
        return this;
    }

    public PhenixCreator placeholder(int resId) {
        placeholderResId = resId;
        return this;
    }

    public PhenixCreator error(int resId) {
        errorResId = resId;
        return this;
    }

    public PhenixCreator skipCache() {
        skipCache = true;
        return this;
    }

    public PhenixCreator onlyCache() {
        onlyCache = true;
        return this;
    }

    /** No lower-resolution image is shown first here. */
    public PhenixCreator secondary(String secondaryUrl) {
        return this;
    }

    /** Drawables are plain bitmap drawables here; releasing them is left to the garbage collector. */
    public PhenixCreator releasableDrawable(boolean releasable) {
        return this;
    }

    public PhenixCreator limitSize(ImageView view, int width, int height) {
        limitWidth = width;
        limitHeight = height;
        return this;
    }

    public PhenixTicket fetch() {
        return start(context, null);
    }

    public PhenixTicket into(ImageView imageView) {
        if (placeholderResId != 0) {
            imageView.setImageResource(placeholderResId);
        }
        return start(imageView.getContext(), imageView);
    }

    /**
     * The scale is ignored in this stub, and the load runs exactly as into(imageView) does, unlike
     * the Phenix SDK, which takes the scale into account.
     */
    public PhenixTicket into(ImageView imageView, float scale) {
        return into(imageView);
    }

    public PhenixTicket into(ImageView imageView, int height, int width) {
        limitWidth = width;
        limitHeight = height;
        return into(imageView);
    }

    private PhenixTicket start(Context ctx, ImageView imageView) {
        PhenixTicket ticket = new PhenixTicket(request);
        load(ctx, imageView, ticket, url, true);
        return ticket;
    }

    private static Object toModel(String url) {
        SchemeInfo scheme = SchemeInfo.parse(url);
        if (scheme.resId != 0) {
            return scheme.resId;
        }
        if (url != null && url.startsWith("asset://")) {
            return "file:///android_asset/" + url.substring("asset://".length());
        }
        return url;
    }

    private void load(Context ctx, ImageView imageView, PhenixTicket ticket, String loadUrl, boolean mayRetry) {
        RequestBuilder<Bitmap> builder = Glide.with(ctx).asBitmap().load(toModel(loadUrl))
            .onlyRetrieveFromCache(onlyCache).skipMemoryCache(skipCache);
        if (skipCache) {
            builder = builder.diskCacheStrategy(DiskCacheStrategy.NONE);
        }
        if (limitWidth > 0 && limitHeight > 0) {
            builder = builder.override(limitWidth, limitHeight);
        }
        builder.into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                if (ticket.isCancelled()) {
                    return;
                }
                Bitmap bitmap = resource;
                for (BitmapProcessor processor : processors) {
                    bitmap = processor.process(loadUrl, bitmap);
                }
                BitmapDrawable drawable = new BitmapDrawable(ctx.getResources(), bitmap);
                ticket.setDone(true);
                if (progressListener != null) {
                    progressListener.onHappen(new ProgressPhenixEvent(loadUrl, ticket, 1f));
                }
                if (imageView != null) {
                    imageView.setImageDrawable(drawable);
                }
                if (succListener != null) {
                    succListener.onHappen(new SuccPhenixEvent(loadUrl, ticket, drawable, false));
                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                if (ticket.isCancelled()) {
                    return;
                }
                String retryUrl = mayRetry && retryHandler != null
                    ? retryHandler.getRetryUrl(PhenixCreator.this, new Exception("load failed: " + loadUrl)) : null;
                if (retryUrl != null && !retryUrl.equals(loadUrl)) {
                    url = retryUrl;
                    load(ctx, imageView, ticket, retryUrl, false);
                    return;
                }
                ticket.setDone(true);
                if (imageView != null && errorResId != 0) {
                    imageView.setImageResource(errorResId);
                }
                if (failListener != null) {
                    // This stub always reports result code -1 and the fixed message "load failed",
                    // whatever made Glide fail, unlike the Phenix SDK, which passes on the
                    // failure's own code.
                    failListener.onHappen(new FailPhenixEvent(loadUrl, ticket, -1, 0, "load failed"));
                }
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    public String getUrl() {
        return url;
    }
}
