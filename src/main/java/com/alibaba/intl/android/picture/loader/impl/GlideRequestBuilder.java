/*
 * Turns the builder's URL, context, placeholder, error resource and request listeners into a Glide
 * request, either for a background fetch or for display in an ImageView. Both entry points go
 * through buildRequest, which picks GIF or drawable decoding and attaches
 * InnerGlideRequestListener when listeners exist. fetch then sends the result to a FetchTarget,
 * while into sends it to a factory-built drawable target whose callback sets the view. One
 * TrackInfo per builder is shared by both paths, the listener and the target, so the fromApi tag
 * set before a load is the one the tracking callbacks see. Each call returns a GlideRequestTicket
 * holding the Glide target.
 */
package com.alibaba.intl.android.picture.loader.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import com.alibaba.intl.android.picture.ImageRequestBuilder;
import com.alibaba.intl.android.picture.ImageRequestTicket;
import com.alibaba.intl.android.picture.connection.glide.GlideRequestListener;
import com.alibaba.intl.android.picture.event.AnimatedLoopListener;
import com.alibaba.intl.android.picture.event.ImageRequestFailEvent;
import com.alibaba.intl.android.picture.event.ImageRequestListener;
import com.alibaba.intl.android.picture.event.ImageRequestSuccessEvent;
import com.alibaba.intl.android.picture.glide.target.FetchTarget;
import com.alibaba.intl.android.picture.glide.target.GlideTargetFactory;
import com.alibaba.intl.android.picture.loader.IImageLoader;
import com.alibaba.intl.android.picture.param.BasicImageLoaderParams;
import com.alibaba.intl.android.picture.track.TrackInfo;
import com.alibaba.intl.android.picture.utils.LogUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;

public class GlideRequestBuilder extends ImageRequestBuilder {


    /**
     * Created once per builder and handed by reference to the listener and to the display target,
     * so later writes to fromApi reach them as well.
     */
    private final TrackInfo mTrackInfo;

    public GlideRequestBuilder(String url) {
        super(url);

        // Tagged with the loader name, with fromApi defaulting to the plain load API until fetch
        // or into overwrites it.
        mTrackInfo = new TrackInfo("Glide");
        mTrackInfo.targetUrl = url;
        mTrackInfo.fromApi = "load";
    }

    @Override
    public ImageRequestTicket fetch() {
        // Marks this load as a fetch and records the request start before the Glide request is
        // built.
        mTrackInfo.fromApi = "load#fetch";
        mTrackInfo.onIntoRequest();
        GlideRequestTicket glideRequestTicket = new GlideRequestTicket();

        // With no view passed in, buildRequest can take its context only from mContext.
        RequestBuilder requestBuilder = buildRequest(null);

        FetchTarget fetchTarget = new FetchTarget();
        // The FetchTarget receives the decoded resource without any view, and the Glide target
        // returned by into is what the ticket keeps.
        Target target = requestBuilder.into(fetchTarget);

        glideRequestTicket.targetObject = target;
        return glideRequestTicket;
    }

    /**
     * Builds the request without starting it; the caller's into call starts it. The context comes
     * from mContext when set and otherwise from targetView, so an explicit context always wins
     * over the view's.
     */
    private RequestBuilder buildRequest(ImageView targetView) {
        Context context = null;
        if (mContext == null) {
            if (targetView != null) {
                context = targetView.getContext();
            }
        } else {
            context = mContext;
        }

        boolean isAsGif = this.isAsGif;

        //1. If asGif not be set, and url endsWith ".gif", then downloader will asGif() for loading gif resources
        String url = this.getUrl();
        // endsWith is case-sensitive and checks the whole URL: "banner.gif" switches to GIF
        // decoding, but "banner.GIF" or "banner.gif?w=100" stays on asDrawable unless asGif was
        // set on the builder.
        if (!isAsGif && url != null && url.endsWith(".gif")) {
            isAsGif = true;
        }

        //2. downloader begin to load images
        RequestManager requestManager = Glide.with(context);
        RequestBuilder requestBuilder;
        if (isAsGif) {
            requestBuilder = requestManager.asGif();
        } else {
            requestBuilder = requestManager.asDrawable();
        }

        requestBuilder.load(url);
        // A resource id of 0 means no placeholder or error drawable was set, so none is passed to
        // Glide.
        if (mPlaceholderResId != 0) {
            requestBuilder.placeholder(mPlaceholderResId);
        }
        if (mErrorResId != 0) {
            requestBuilder.error(mErrorResId);
        }

        // Attached only for a non-empty list, so a null or empty list adds no callback and skips
        // the listener-side tracking updates.
        if (requestListeners != null && requestListeners.size() > 0) {
            InnerGlideRequestListener glideRequestListener = new InnerGlideRequestListener(mTrackInfo, requestListeners);
            requestBuilder.addListener(glideRequestListener);
        }

        return requestBuilder;
    }

    @Override
    public ImageRequestTicket into(ImageView targetView) {
        GlideRequestTicket glideRequestTicket = new GlideRequestTicket();
        // When the view's activity is reported destroyed, no request is built and the ticket is
        // returned with targetObject left unassigned.
        if (!GlideImageLoader.isActivityDestroyed(null, targetView)) {
            mTrackInfo.fromApi = "load#into";

            RequestBuilder requestBuilder = buildRequest(targetView);

            // Unlike fetch, the start is recorded after the request is built, just before into
            // starts the load.
            mTrackInfo.onIntoRequest();
            try {
                // The drawable target receives the shared tracking record and a callback that sets
                // the view itself, so the view is updated from this callback rather than by a
                // Glide view target.
                glideRequestTicket.targetObject = requestBuilder.into(GlideTargetFactory.buildDrawableTarget(null, mTrackInfo, new IImageLoader.DrawableFetchedListener() {
                    @Override
                    public void onFailed(BasicImageLoaderParams params, String reason, Throwable exception) {
                        if (targetView != null) {
                            targetView.setImageResource(mErrorResId);
                        }
                    }

                    @Override
                    public void onSuccess(BasicImageLoaderParams params, Drawable drawable) {
                        if (targetView != null) {
                            targetView.setImageDrawable(drawable);
                        }
                    }
                }));
            } catch (RuntimeException ee) {
                // A RuntimeException thrown while starting the load is logged and swallowed; since
                // the assignment above never completes, into still returns a ticket without a
                // target.
                LogUtil.ignoreException(ee);
            }
        }
        return glideRequestTicket;
    }

    /**
     * Adapts Glide's load callbacks into the library's fail and success events, updating the
     * shared TrackInfo first and then notifying every listener in list order.
     */
    public static class InnerGlideRequestListener implements RequestListener<Drawable> {

        /**
         * Held by reference, not copied; buildRequest passes in the builder's own list.
         */
        List<ImageRequestListener> requestListeners;

        TrackInfo mTrackInfo;

        public InnerGlideRequestListener(TrackInfo trackInfo, List<ImageRequestListener> requestListeners) {
            this.requestListeners = requestListeners;
            this.mTrackInfo = trackInfo;
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
            GlideRequestListener.handleLoadFailedTrackInfo(mTrackInfo, e, model, target, isFirstResource);
            ImageRequestFailEvent failEvent = new ImageRequestFailEvent() {
                @Override
                public String getUrl() {
                    // A String model is returned as is; any other model is stringified, so a null
                    // model yields the text "null" rather than null.
                    return model instanceof String ? model.toString() : "" + model;
                }

                @Override
                public String getHttpMessage() {
                    return e.getMessage();
                }

                @Override
                public int getHttpCode() {
                    // Neither code is taken from the Glide failure; both are fixed at -1.
                    return -1;
                }

                @Override
                public int getResultCode() {
                    return -1;
                }
            };
            for (ImageRequestListener listener : requestListeners) {
                listener.onImageRequestFail(failEvent);
            }
            // Returning false lets Glide also call the target's own failure callback.
            return false;
        }

        @Override
        public boolean onResourceReady(@NonNull final Drawable resource, @NonNull final Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {

            GlideRequestListener.handleResourceReadyTrackInfo(mTrackInfo, resource, model, target, dataSource, isFirstResource);
            ImageRequestSuccessEvent succEvent = new ImageRequestSuccessEvent() {
                @Override
                public String getUrl() {
                    return model instanceof String ? model.toString() : "" + model;
                }

                @Override
                public Drawable getDrawable() {
                    return resource;
                }

                @Override
                public boolean isAnimatedImageDrawable() {
                    // Only a GifDrawable, as produced on the asGif path, counts as animated; for
                    // every other drawable the animation methods below do nothing.
                    if (resource instanceof GifDrawable) {
                        return true;
                    }
                    return false;
                }

                @Override
                public void setAnimatedLoopListener(AnimatedLoopListener loopListener) {
                    if (resource instanceof GifDrawable) {
                        Animatable2Compat.AnimationCallback animationCallback = new Animatable2Compat.AnimationCallback() {
                            @Override
                            public void onAnimationEnd(Drawable drawable) {
                                super.onAnimationEnd(drawable);
                            }

                            @Override
                            public void onAnimationStart(Drawable drawable) {
                                super.onAnimationStart(drawable);
                            }
                        };
                        ((GifDrawable) resource).registerAnimationCallback(animationCallback);
                    }
                }

                @Override
                public void setMaxLoopCount(int max) {
                    if (resource instanceof GifDrawable) {
                        ((GifDrawable) resource).setLoopCount(max);
                    }
                }

                @Override
                public void startAnimated() {
                    if (resource instanceof GifDrawable) {
                        GifDrawable gifDrawable = (GifDrawable) resource;
                        // The isRunning checks here and in stopAnimated make repeated start or
                        // stop calls no-ops.
                        if (!gifDrawable.isRunning()) {
                            gifDrawable.start();
                        }
                    }
                }

                @Override
                public void stopAnimated() {
                    if (resource instanceof GifDrawable) {
                        GifDrawable gifDrawable = (GifDrawable) resource;
                        if (gifDrawable.isRunning()) {
                            gifDrawable.stop();
                        }
                    }
                }
            };
            for (ImageRequestListener listener : requestListeners) {
                listener.onImageRequestSuccess(succEvent);
            }


            // GIFs are started only after every listener has run, so a loop count set through
            // setMaxLoopCount inside a listener is already in place when playback begins.
            if (resource instanceof GifDrawable) {
                ((GifDrawable) resource).start();
            }
            // Returning false lets Glide also call the target's onResourceReady. When listeners
            // exist, they receive the drawable as well as the target.
            return false;
        }
    }
}
