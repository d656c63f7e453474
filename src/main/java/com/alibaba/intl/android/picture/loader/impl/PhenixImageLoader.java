/*
 * Implements the image loader interface on top of the Phenix library through one shared instance.
 * Each public entry point turns a URL or parameter object into a PhenixCreator and rewrites the
 * URL through ImageUrlHandler. It then adds quality, bitmap processors, cache policy, size limits,
 * a retry handler and page-context loader extras. The request is then either bound to an ImageView
 * through replaceTask, whose view tag holds the live PhenixTicket, or fetched with listener
 * adapters that turn Phenix events into FetchedListener or DrawableFetchedListener callbacks. The
 * synchronous bitmap calls block on a latch until the async fetch reports back, and static fields
 * hold a global scale, a default quality and a map of animated drawables that onLowMemory pauses
 * and drops.
 */
package com.alibaba.intl.android.picture.loader.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.picture.ImageLoaderRuntime;
import com.alibaba.intl.android.picture.ImageRequestBuilder;
import com.alibaba.intl.android.picture.cdn.ImageUrlHandler;
import com.alibaba.intl.android.picture.loader.IImageLoader;
import com.alibaba.intl.android.picture.model.BitmapWrapper;
import com.alibaba.intl.android.picture.model.PhenixPreloadEvent;
import com.alibaba.intl.android.picture.param.BasicImageLoaderParams;
import com.alibaba.intl.android.picture.phenix.compat.PhenixInitializer;
import com.alibaba.intl.android.picture.track.TrackInfo;
import com.alibaba.intl.android.picture.utils.LogUtil;
import com.alibaba.intl.android.picture.widget.LoadableImageView;
import com.taobao.phenix.animate.AnimatedImageDrawable;
import com.taobao.phenix.compat.effects.BlurBitmapProcessor;
import com.taobao.phenix.compat.effects.CropCircleBitmapProcessor;
import com.taobao.phenix.intf.Phenix;
import com.taobao.phenix.intf.PhenixCreator;
import com.taobao.phenix.intf.PhenixTicket;
import com.taobao.phenix.intf.event.FailPhenixEvent;
import com.taobao.phenix.intf.event.IPhenixListener;
import com.taobao.phenix.intf.event.IRetryHandlerOnFailure;
import com.taobao.phenix.intf.event.PrefetchEvent;
import com.taobao.phenix.intf.event.ProgressPhenixEvent;
import com.taobao.phenix.intf.event.SuccPhenixEvent;
import com.taobao.phenix.request.ImageRequest;
import com.taobao.phenix.request.SchemeInfo;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PhenixImageLoader implements IImageLoader<BasicImageLoaderParams> {
    /**
     * Keys under which values are attached to a request as Phenix loader extras;
     * handleCreatorExtra and addQIntoImageExtraParams write them.
     */
    public static final String IMAGE_SOURCE = "i_s";
    public static final String INTENT_DATA = "i_d";
    public static final String BIZ_MODULE = "b_m";
    public static final String MODULE_NAME = "m_n";
    public static final String PAGE_NAME = "page_name";
    public static final String Q_KEY = "_q";
    public static final String ORIGIN_URL = "o_u";

    public static final String PAGE_URL = "page_url";
    /**
     * 15 * 1024 * 1024 = 15,728,640 bytes; onLowMemory trims the memory cache to a third of this,
     * 5,242,880 bytes.
     */
    private static final int DEFAULT_MEMORY_CACHE_SIZE = 15 * 1024 * 1024; // 15MB
    /**
     * Created eagerly; the private constructor keeps this the only instance, returned by
     * getInstance.
     */
    private static IImageLoader sInstance = new PhenixImageLoader();
    /**
     * Keyed by view hash code with weak values so drawables can still be collected; onLowMemory
     * pauses each live entry and then nulls the field, and AttachStateListener removes entries as
     * views detach.
     */
    private static HashMap<Integer, WeakReference<AnimatedImageDrawable>> mAnimateDrawableRefMap;
    /**
     * Shared listener that AttachStateListener unregisters from a view once that view's entry is
     * removed.
     */
    private static AttachStateListener mGifViewAttachStateListener;
    /**
     * Mutable global passed to creator.into whenever a request lacks a positive width and height;
     * setGlobalScale replaces it for all later loads.
     */
    public static float sScale = 1.7F ;
    /**
     * Fallback quality sent under Q_KEY only when the params carry no quality; null or empty means
     * no quality extra is sent.
     */
    public static String DEFAULT_IMAGE_Q;

    private PhenixImageLoader() {
    }

    public static IImageLoader getInstance() {
        return sInstance;
    }

    @Override
    public String getName() {
        return "Phenix";
    }

    @Override
    public BasicImageLoaderParams load(BasicImageLoaderParams params, ImageView imageView) {
        // A null params returns null at once without touching the view.
        if (params == null) {
            return params;
        }

        int defaultImgRes = params.getDefaultImage();
        int brokenImgRes = params.getBrokenImage();
        try {
            String originUrl = params.getUrl();
            // The rewritten URL is what gets requested and stored on the ticket; the original is
            // kept for the retry handler and the o_u extra.
            String loadUrl = ImageUrlHandler.getTargetImageUrl(imageView, params, originUrl);
            PhenixCreator creator = Phenix.instance()
                    .load(params.getBizModule(), loadUrl)
                    .addLoaderExtra(PhenixImageLoader.PAGE_NAME, "");

            // Quality is added here and again inside handleCreatorExtra, writing the same key with
            // the same value.
            addQIntoImageExtraParams(creator, params.getQuality());

            if (params.isReleasableDrawable()) {
                creator.releasableDrawable(true);
            }

            // process bitmap
            if (params.isCircle()) {
                PhenixCropCircleBitmapProcessor processor = new PhenixCropCircleBitmapProcessor(params.getBorderThickness(), params.getBorderInsideColor());
                creator = creator.bitmapProcessors(processor);
            }

            if (params.getBlurParam() != null) {
                // The context comes from the view, so a null imageView with a blur param throws
                // here and the outer catch drops the whole load.
                BlurBitmapProcessor processor = new BlurBitmapProcessor(imageView.getContext(), params.getBlurParam().radius, params.getBlurParam().sampling);
                creator = creator.bitmapProcessors(processor);
            }

            //add secondary placeholder set null
            creator = creator.secondary(null);

            // process url
            if (!TextUtils.equals(loadUrl, originUrl)) {
                // When rewriting changed the URL, a failed load retries with the original URL;
                // otherwise both handler URLs are null, so the handler returns null for every
                // failure.
                creator = creator.retryHandler(new OriginUrlRetryHandler(originUrl, null));
            } else {
                creator = creator.retryHandler(new OriginUrlRetryHandler(null, null));
            }

            // process cache policy
            if (params.isCacheOnly()) {
                creator = creator.onlyCache();
            }
            // Net-only and skip-cache both map to skipCache, so either flag alone bypasses the
            // cache; cache-only uses onlyCache, and if both kinds are set, both calls are made on
            // the creator.
            if (params.isNetOnly()) {
                creator = creator.skipCache();
            }
            // Resource ids of zero or below mean no placeholder or no error drawable.
            if (defaultImgRes > 0) {
                creator = creator.placeholder(defaultImgRes);
            }

            if (brokenImgRes > 0) {
                creator = creator.error(brokenImgRes);
            }
            if (params.isSkipCache()) {
                creator = creator.skipCache();
            }

            // Size limiting applies only when both dimensions are positive; the same values decide
            // which into() overload replaceTask picks.
            if (params.getMaxRequiredWidth() > 0 && params.getMaxRequiredHeight() > 0) {
                creator = creator.limitSize(imageView, params.getMaxRequiredWidth(), params.getMaxRequiredHeight());
            }
            if (params.getProgressListener() != null) {
                creator = creator.progressListener(1, new ProgressListener(params.getProgressListener()));
            }

            // Tracking and page-context extras are best effort: a throw here is swallowed so the
            // image is still submitted.
            try {
                // A TrackInfo already set by the caller, such as the one load(String, ImageView)
                // builds, is kept as is.
                if (params.getTrackInfo() == null) {
                    TrackInfo trackInfo = new TrackInfo(this.getName());
                    trackInfo.targetObject = loadUrl;
                    trackInfo.fromApi = "loadByParams";
                    params.setTrackInfo(trackInfo);
                }

                handleCreatorExtra("load", imageView, creator, params, originUrl);
            } catch (Throwable ignore) {
            }

            replaceTask(creator, imageView, loadUrl, params.getMaxRequiredWidth(), params.getMaxRequiredHeight(), params.isUseDefaultTag());

        } catch (Exception ignore) {
        }

        return params;
    }

    /**
     * An explicit quality, even an empty string, wins because only null is tested. For example, a
     * null quality with DEFAULT_IMAGE_Q non-empty sends the default, while a null quality with a
     * null or empty default sends no _q extra.
     */
    private void addQIntoImageExtraParams(PhenixCreator creator, String qParam) {
        if (qParam != null) {
            creator.addLoaderExtra(Q_KEY, qParam);
        } else {
            if (!TextUtils.isEmpty(DEFAULT_IMAGE_Q)) {
                creator.addLoaderExtra(Q_KEY, DEFAULT_IMAGE_Q);
            }
        }
    }

    /**
     * Attaches page and module context as loader extras and copies the biz module and page name
     * into the params' TrackInfo. The target may be null, as loadBitmap and loadDrawable pass
     * params.getTargetView(); then the page name stays empty and no intent data is read. Errors
     * are swallowed, and extras added before the failure stay on the creator.
     */
    private void handleCreatorExtra(String api, View target, PhenixCreator creator,
                                    BasicImageLoaderParams params, String destinationUrl) {
        try {
            String pageName = "";
            String uriData = null;
            if (target != null) {
                // Unwraps the view's context to its hosting Activity when there is one, so a view
                // built from a wrapper context still yields the activity's class name, for example
                // MainActivity.
                Context realContext = getRealContext(target.getContext());
                if (realContext != null) {
                    pageName = realContext.getClass().getSimpleName();
                    if (realContext instanceof Activity) {
                        Activity activity = (Activity) realContext;
                        // Intent data is read only from an Activity; other contexts give just the
                        // class-name page name.
                        Intent intent = activity.getIntent();
                        if (intent != null) {
                            uriData = intent.getDataString();
                        }
                    }
                }
            }
            creator.addLoaderExtra(PAGE_NAME, pageName);
            if (!TextUtils.isEmpty(uriData)) {
                creator.addLoaderExtra(INTENT_DATA, uriData);
            }
            // pageURL always gets a value: the page URL when set, otherwise the class-name page
            // name, which may be empty.
            String pageUrl = params.getPageUrl();
            if (!TextUtils.isEmpty(pageUrl)) {
                creator.addLoaderExtra(PAGE_URL, pageUrl);
                creator.addLoaderExtra("pageURL", pageUrl);
            } else {
                creator.addLoaderExtra("pageURL", pageName);
            }
            String moduleName = params.getModule();
            if (!TextUtils.isEmpty(moduleName)) {
                creator.addLoaderExtra(MODULE_NAME, moduleName);
            }
            String biModule = params.getBizModule();
            if (!TextUtils.isEmpty(biModule)) {
                creator.addLoaderExtra(BIZ_MODULE, biModule);
                creator.addLoaderExtra("bundle_biz_code", biModule);
            }
            addQIntoImageExtraParams(creator, params.getQuality());

            String imageSource = params.mImageSource;
            if (!TextUtils.isEmpty(imageSource)) {
                creator.addLoaderExtra(IMAGE_SOURCE, imageSource);
            }
            // Same key as ORIGIN_URL; it records the URL the caller passed in, before rewriting.
            creator.addLoaderExtra("o_u", destinationUrl);
            TrackInfo trackInfo = params.getTrackInfo();
            if (trackInfo != null) {
                trackInfo.setBizModule(biModule);
                trackInfo.setPageName(pageName);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Overload that stores the ticket under the dedicated phenix tag id rather than the view's
     * plain tag.
     */
    public void replaceTask(PhenixCreator creator, ImageView imageView, String loadUrl,
                            int requestWidth, int requestHeight) {
        replaceTask(creator, imageView, loadUrl, requestWidth, requestHeight, false);
    }

    /**
     * Keeps at most one request per ImageView by storing its ticket on the view's tag. An
     * unfinished previous ticket is cancelled, and a finished one for the same URL ends the call
     * early, so rebinding an already loaded URL does nothing. useDefaultTag picks the plain or
     * keyed tag and must match across calls on one view, or the earlier ticket is not found.
     */
    public void replaceTask(PhenixCreator creator, ImageView imageView, String loadUrl,
                            int requestWidth, int requestHeight, boolean useDefaultTag) {
        //cancel pre task first
        Object pg = useDefaultTag ? imageView.getTag() : imageView.getTag(R.id.phenix_tag_id);
        PhenixTicket pt = null;
        // Anything else in the tag, including a non-ticket object when useDefaultTag is true, is
        // ignored and later overwritten.
        if (pg instanceof PhenixTicket) {
            pt = (PhenixTicket) pg;
        }
        if (pt != null) {
            if (!pt.isDone()) {
                pt.cancel();
            } else if (pt.theSame(loadUrl)) {
                return;
            }
        }

        // LoadableImageView is told the new URL before the request starts; cleanLoad passes null
        // here.
        if (imageView instanceof LoadableImageView) {
            LoadableImageView loadableImageView = (LoadableImageView) imageView;
            loadableImageView.setUrl(loadUrl);
        }
        // Clearing first means the view holds no ticket if creator is null or the submission below
        // throws.
        if (useDefaultTag) {
            imageView.setTag(null);
        } else {
            imageView.setTag(R.id.phenix_tag_id, null);
        }

        //commit the new task
        if (creator != null) {
            // With both sizes positive, for example 200 by 100, the explicit-size into() is used
            // with height passed before width; with either at zero or below, the sScale overload
            // is used.
            if (requestHeight > 0 && requestWidth > 0) {
                pt = creator.into(imageView, requestHeight, requestWidth);
            } else {
                pt = creator.into(imageView, sScale);
            }
            // The ticket remembers loadUrl so theSame can match it on the next call for this view.
            pt.setUrl(loadUrl);

            if (useDefaultTag) {
                imageView.setTag(pt);
            } else {
                imageView.setTag(R.id.phenix_tag_id, pt);
            }
        }
    }


    @Override
    public void load(String url, ImageView imageView) {
        // Wraps the URL in fresh params with a TrackInfo marked loadByUrl and uses the full params
        // path.
        BasicImageLoaderParams iParams = new BasicImageLoaderParams(url);
        TrackInfo trackInfo = new TrackInfo(this.getName());
        trackInfo.targetObject = url;
        trackInfo.fromApi = "loadByUrl";
        iParams.setTrackInfo(trackInfo);
        load(iParams, imageView);
    }

    @Override
    public void load(@DrawableRes int resId, ImageView imageView) {
        if (imageView != null) {
            if (imageView instanceof LoadableImageView) {
                LoadableImageView loadableImageView = (LoadableImageView) imageView;
                String resUrl = SchemeInfo.wrapRes(resId);
                loadableImageView.load(resUrl);
            } else {
                String resUrl = SchemeInfo.wrapRes(resId);
                BasicImageLoaderParams iParams = new BasicImageLoaderParams(resUrl);
                TrackInfo trackInfo = new TrackInfo(this.getName());
                trackInfo.targetObject = resUrl;
                trackInfo.fromApi = "loadDrawableRes";
                iParams.setTrackInfo(trackInfo);
                load(iParams, imageView);
            }
        }
    }

    @Override
    public ImageRequestBuilder load(String url) {
        // Returns a builder only; no request is issued by this call.
        return new PhenixRequestBuilder(url);
    }

    @Override
    @Deprecated
    public void loadBitmap(BasicImageLoaderParams params, @NonNull FetchedListener listener) {
        // The application context is used here, and it reaches only the blur processor.
        loadBitmap(ImageLoaderRuntime.getApplication(),params,listener);
    }

    @Override
    public void loadBitmap(Context context, BasicImageLoaderParams params, @NonNull FetchedListener listener) {
        String targetUrl = params.getDownLoadUrl();
        targetUrl = ImageUrlHandler.processUrl(targetUrl);
        String finalUrl = ImageUrlHandler.getTargetImageUrl(null, params, targetUrl);
        PhenixCreator creator = null;

        creator = Phenix.instance()
                .load(params.getBizModule(),finalUrl)
                .addLoaderExtra(PAGE_NAME, "")
                .limitSize(null, params.getMaxRequiredWidth(), params.getMaxRequiredHeight())
                .progressListener(1, new ProgressListener(params.getProgressListener()));

        addQIntoImageExtraParams(creator, params.getQuality());

        if (params.isCircle()) {
            // Uses the library's plain circle processor, unlike load, which passes border
            // thickness and colour.
            creator = creator.bitmapProcessors(new CropCircleBitmapProcessor());
        }

        if (params.isSkipCache()) {
            creator = creator.skipCache();
        }

        if (params.getBlurParam() != null) {
            BlurBitmapProcessor processor = new BlurBitmapProcessor(context, params.getBlurParam().radius, params.getBlurParam().sampling);
            creator = creator.bitmapProcessors(processor);
        }

        if (params.getProgressListener() != null) {
            creator = creator.progressListener(1, new ProgressListener(params.getProgressListener()));
        }

        creator = creator.retryHandler(new OriginUrlRetryHandler(null, null))
                .succListener(new PhenixSuccListener(params, listener))
                .failListener(new PhenixFailedListener(params, listener));

        try {
            if (params.getTrackInfo() == null) {
                TrackInfo trackInfo = new TrackInfo(this.getName());
                params.setTrackInfo(trackInfo);
                trackInfo.targetObject = finalUrl;
                trackInfo.fromApi = "loadBitmap";
            }

            View target = params.getTargetView();
            // targetUrl here is processed but not rewritten, so o_u records that form.
            handleCreatorExtra("loadBitmap", target, creator, params, targetUrl);
        } catch (Throwable ignore) {
        }

        // Starts the async fetch and returns at once; the listener is called later.
        creator.fetch();
    }

    @Override
    public Bitmap loadBitmapOrigin(String url, int timeoutSeconds) {
        BasicImageLoaderParams iParams = new BasicImageLoaderParams(url);
        // -2 for both limits, which loadBitmap passes straight to limitSize.
        iParams.setMaxRequiredWidth(-2);
        iParams.setMaxRequiredHeight(-2);

        TrackInfo trackInfo = new TrackInfo(this.getName());
        iParams.setTrackInfo(trackInfo);
        trackInfo.targetObject = url;
        trackInfo.fromApi = "loadBitmapOrigin";
        return loadBitmapByPhenixContext("loadBitmapOrigin", iParams, timeoutSeconds);
    }

    @Override
    public Bitmap loadBitmap(String url, int timeoutSeconds) {
        BasicImageLoaderParams iParams = new BasicImageLoaderParams(url);
        TrackInfo trackInfo = new TrackInfo(this.getName());
        iParams.setTrackInfo(trackInfo);
        trackInfo.targetObject = url;
        trackInfo.fromApi = "loadBitmap";
        return loadBitmapByPhenixContext("loadBitmap", iParams,  timeoutSeconds);
    }

    /**
     * Turns the async fetch into a blocking call on the calling thread. It returns null on
     * failure, on timeout, or when interrupted before success.
     */
    private Bitmap loadBitmapByPhenixContext(String from, BasicImageLoaderParams params,
                                             int timeoutSeconds) {
        final CountDownLatch latch = new CountDownLatch(1);
        final BitmapWrapper bw = new BitmapWrapper();
        // Both callbacks count the latch down, so the wait ends on the first outcome; only success
        // stores a bitmap.
        loadBitmap(params, new FetchedListener() {
            @Override
            public void onSuccess(BasicImageLoaderParams iParams, Bitmap bitmap) {
                bw.setBitmap(bitmap);
                latch.countDown();
            }

            @Override
            public void onFailed(BasicImageLoaderParams iParams, String extra, Throwable error) {
                latch.countDown();
            }
        });

        try {
            // block until the fetch has either succeeded or failed, or the timeout has passed
            if (timeoutSeconds > 0) {
                // A positive timeout waits at most that many seconds; for example, 5 returns null
                // after 5 seconds if nothing arrived. Zero or a negative value waits without
                // limit.
                latch.await(timeoutSeconds, TimeUnit.SECONDS);
            } else {
                latch.await();
            }
        } catch (InterruptedException e) {
            // After an interrupt the method logs and returns whatever bitmap was stored, usually
            // null.
            LogUtil.e("PhenixImageLoader", "loadBitmapByPhenixContext error>>>>", e);
        }
        return bw.getBitmap();
    }

    @Override
    public void loadDrawable(BasicImageLoaderParams params, @NonNull DrawableFetchedListener listener) {
        String targetUrl = params.getDownLoadUrl();
        targetUrl = ImageUrlHandler.processUrl(targetUrl);
        String finalUrl = ImageUrlHandler.getTargetImageUrl(null, params, targetUrl);

        PhenixCreator creator = Phenix.instance().load(params.getBizModule(),finalUrl)
                .addLoaderExtra(PAGE_NAME, "")
                .limitSize(null, params.getMaxRequiredWidth(), params.getMaxRequiredHeight())
                .progressListener(1, new ProgressListener(params.getProgressListener()));

        addQIntoImageExtraParams(creator, params.getQuality());
        if (params.isCircle()) {
            creator = creator.bitmapProcessors(new CropCircleBitmapProcessor());
        }

        if (params.getBlurParam() != null) {
            // Uses the application context because no context parameter is given.
            BlurBitmapProcessor processor = new BlurBitmapProcessor(ImageLoaderRuntime.getApplication(), params.getBlurParam().radius, params.getBlurParam().sampling);
            creator = creator.bitmapProcessors(processor);
        }

        if (params.getProgressListener() != null) {
            creator = creator.progressListener(1, new ProgressListener(params.getProgressListener()));
        }

        creator = creator.retryHandler(new OriginUrlRetryHandler(null, null))
                .succListener(new PhenixDrawableSuccListener(params, listener))
                .failListener(new PhenixDrawableFailedListener(params, listener, true));

        try {
            if (params.isReleasableDrawable()) {
                creator.releasableDrawable(true);
            }

            if (params.getTrackInfo() == null) {
                TrackInfo trackInfo = new TrackInfo(this.getName());
                params.setTrackInfo(trackInfo);
                trackInfo.targetObject = finalUrl;
                trackInfo.fromApi = "loadDrawable";
            }

            View target = params.getTargetView();
            handleCreatorExtra("loadDrawable", target, creator, params, targetUrl);
        } catch (Throwable ignore) {
        }

        creator.fetch();
    }

    @Override
    public void loadBitmap(String url, FetchedListener listener) {
        String targetUrl = url;
        targetUrl = ImageUrlHandler.processUrl(targetUrl);
        BasicImageLoaderParams iParams = new BasicImageLoaderParams(targetUrl);

        TrackInfo trackInfo = new TrackInfo(this.getName());
        iParams.setTrackInfo(trackInfo);
        trackInfo.targetObject = targetUrl;
        trackInfo.fromApi = "loadBitmapByFetchListener";

        PhenixCreator creator = null;
        creator = Phenix.instance()
                .load(targetUrl)
                .addLoaderExtra(PhenixImageLoader.PAGE_NAME, "");

        creator = creator.succListener(new PhenixSuccListener(iParams, listener))
                .failListener(new PhenixFailedListener(iParams, listener));
        creator.fetch();
    }

    @Override
    public void preLoad(String biz, List<String> urls, PreloadListener listener) {
        Phenix.instance().preload(biz, urls)
                .progressListener(event -> {
                    if (listener != null) {
                        listener.onProgress(new PhenixPreloadEvent(event));
                    }
                    return false;
                }).completeListener((event) -> {
                    if (listener != null) {
                        listener.onComplete(new PhenixPreloadEvent(event));
                    }
                    return false;
                }).fetch();
    }

    @Override
    public void cleanLoad(ImageView imageView) {
        // A null creator makes replaceTask cancel any unfinished request on the keyed tag and
        // clear it; tickets stored under the plain tag are not touched.
        replaceTask(null, imageView, null, 0, 0);
    }

    @Override
    public void onLowMemory(Context context) {
        // Acts only after Phenix initialisation; any exception is logged, not thrown.
        try {
            if (PhenixInitializer.isInited()) {
                if (mAnimateDrawableRefMap != null) {
                    for (WeakReference<AnimatedImageDrawable> drawableWeakReference : mAnimateDrawableRefMap.values()) {
                        AnimatedImageDrawable d = drawableWeakReference.get();
                        if (d != null) {
                            d.pause(true);
                        }
                    }

                    // After this the static map field stays null until something reassigns it.
                    mAnimateDrawableRefMap.clear();
                    mAnimateDrawableRefMap = null;
                }

                // Trims the memory cache to 5,242,880 bytes, a third of the 15 MB constant.
                Phenix.instance().memCacheBuilder().build().trimTo(DEFAULT_MEMORY_CACHE_SIZE / 3);
            }
        } catch (Exception e) {
            LogUtil.e("PhenixImageLoader", "onLowMemory error>>>>", e);
        }
    }

    public static boolean isWebSupported() {
        return PhenixInitializer.isWebSupported();
    }

    /**
     * Adapts a Phenix success event to FetchedListener. Only a final, non-intermediate result with
     * a bitmap counts as success; a null drawable, a null bitmap or an intermediate event is
     * reported as a failure with a reason string. Returns true in every branch.
     */
    public static class PhenixSuccListener implements IPhenixListener<SuccPhenixEvent> {
        BasicImageLoaderParams mUrl = null;
        FetchedListener mListener = null;

        public PhenixSuccListener(BasicImageLoaderParams url, FetchedListener listener) {
            mUrl = url;
            mListener = listener;
        }

        @Override
        public boolean onHappen(SuccPhenixEvent event) {
            if (event.getDrawable() == null) {
                mListener.onFailed(mUrl, "BitmapDrawable null", new Exception());
            } else {
                if (!event.isIntermediate()) {
                    if (event.getDrawable().getBitmap() != null) {
                        mListener.onSuccess(mUrl, event.getDrawable().getBitmap());
                    } else {
                        mListener.onFailed(mUrl, "Bitmap null", new Exception());
                    }
                } else {
                    mListener.onFailed(mUrl, "isIntermediate", new Exception());
                }
            }
            return true;
        }
    }

    /**
     * Adapts a Phenix failure to FetchedListener.onFailed, building a reason string and, when
     * possible, copying a redirect location from the request's loader extras into the params.
     */
    public static class PhenixFailedListener implements IPhenixListener<FailPhenixEvent> {
        FetchedListener mListener = null;
        BasicImageLoaderParams mUrl = null;

        public PhenixFailedListener(BasicImageLoaderParams url, FetchedListener listener) {
            mUrl = url;
            mListener = listener;
        }

        @Override
        public boolean onHappen(FailPhenixEvent event) {
            // The default reason uses the result code and URL; an HTTP code or message replaces
            // it, for example code 404 with message Not Found gives Phenix :404 Not Found.
            String reason = "Phenix :" + event.getResultCode() + " at:" + event.getUrl();
            try {
                int httpCode = event.getHttpCode();
                String httpMessage = event.getHttpMessage();
                if (httpCode != 0 || !TextUtils.isEmpty(httpMessage)) {
                    reason = "Phenix :" + event.getHttpCode() + " " + event.getHttpMessage();
                }
                PhenixTicket ticket = event.getTicket();
                if (ticket != null) {
                    // read the redirect location from the ticket's private request context
                    Field requestContext = ticket.getClass().getDeclaredField("mRequestContext");
                    requestContext.setAccessible(true);
                    ImageRequest request = (ImageRequest) requestContext.get(ticket);
                    Map extras = request.getLoaderExtras();
                    if (extras != null) {
                        // A missing locationUrl entry sets the params' location URL to null.
                        String redirectUrl = (String)extras.get("locationUrl");
                        mUrl.setLocationUrl(redirectUrl);
                    }
                }
            } catch (Exception ignore) {
            }

            // Called once per failure event whatever the reflection outcome.
            mListener.onFailed(mUrl, reason, new Exception());
            return true;
        }
    }

    /**
     * Drawable counterpart of PhenixSuccListener: the drawable is passed on as is, with no bitmap
     * check, and only null or intermediate results are failures.
     */
    public static class PhenixDrawableSuccListener implements IPhenixListener<SuccPhenixEvent> {
        BasicImageLoaderParams mUrl = null;
        DrawableFetchedListener mListener = null;

        public PhenixDrawableSuccListener(BasicImageLoaderParams url, DrawableFetchedListener listener) {
            mUrl = url;
            mListener = listener;
        }

        @Override
        public boolean onHappen(SuccPhenixEvent event) {
            if (event.getDrawable() == null) {
                mListener.onFailed(mUrl, "Drawable null", new Exception());
            } else {
                if (event.isIntermediate()) {
                    mListener.onFailed(mUrl, "isIntermediate", new Exception());
                } else {
                    mListener.onSuccess(mUrl, event.getDrawable());
                }
            }
            return true;
        }
    }

    /**
     * With mResRetry set, a failed request whose URL parses to a positive resource id is answered
     * by loading that resource from the application context and reporting success. Otherwise, or
     * if that step throws, the failure reason is reported.
     */
    public static class PhenixDrawableFailedListener implements IPhenixListener<FailPhenixEvent> {
        DrawableFetchedListener mListener = null;
        BasicImageLoaderParams mUrl = null;
        boolean mResRetry = false;

        public PhenixDrawableFailedListener(BasicImageLoaderParams url, DrawableFetchedListener listener, boolean resRetry) {
            mUrl = url;
            mResRetry = resRetry; //for support res drawable
            mListener = listener;
        }

        /**
         * This constructor leaves mResRetry false, so failures are always reported without the
         * resource fallback.
         */
        public PhenixDrawableFailedListener(BasicImageLoaderParams url, DrawableFetchedListener listener) {
            mUrl = url;
            mListener = listener;
        }

        @Override
        public boolean onHappen(FailPhenixEvent event) {
            if (mResRetry) {
                try {
                    SchemeInfo scheme = SchemeInfo.parse(mUrl.getDownLoadUrl());
                    if (scheme.resId > 0) {
                        Drawable drawable = ContextCompat.getDrawable(ImageLoaderRuntime.getApplication(), scheme.resId);
                        mListener.onSuccess(mUrl, drawable);
                        return true;
                    }
                } catch (Throwable e) {
                    //nothing todo
                }
            }
            String reason = "Phenix :" + event.getResultCode() + " at:" + event.getUrl();
            mListener.onFailed(mUrl, reason, new Exception());
            return true;
        }
    }

    /**
     * Supplies the URL Phenix retries with after a failure. Every construction here passes null as
     * the unknown-host URL, so an UnknownHostException always yields null.
     */
    public static class OriginUrlRetryHandler implements IRetryHandlerOnFailure {
        String originUrl;
        String unknownHostUrl;

        public OriginUrlRetryHandler(String originUrl, String unknownHostUrl) {
            this.originUrl = originUrl;
            this.unknownHostUrl = unknownHostUrl;
        }

        public String getRetryUrl(PhenixCreator creator, Throwable exception) {
            // For UnknownHostException the unknownHostUrl is returned. Every other failure
            // returns the originUrl, which may be null.
            if (exception instanceof UnknownHostException) {
                return unknownHostUrl;
            }
            return originUrl;
        }
    }

    /**
     * Forwards URL and progress only when both the wrapped listener and the event are non-null;
     * returns true in every case.
     */
    public static class ProgressListener implements IPhenixListener<ProgressPhenixEvent> {
        ImageLoaderProgressListener mImageLoaderProgressListener = null;

        public ProgressListener(ImageLoaderProgressListener imageLoaderProgressListener) {
            mImageLoaderProgressListener = imageLoaderProgressListener;
        }

        @Override
        public boolean onHappen(ProgressPhenixEvent event) {
            if (mImageLoaderProgressListener != null) {
                if (event != null) {
                    mImageLoaderProgressListener.onProgressChanged(event.getUrl(), event.getProgress());
                }
            }
            return true;
        }
    }

    /**
     * Detach hook for views showing animated drawables. It holds the map only weakly, so once the
     * map is collected every detach returns early.
     */
    public static class AttachStateListener implements View.OnAttachStateChangeListener {
        private WeakReference<HashMap<Integer, WeakReference<AnimatedImageDrawable>>> mCachedAnimatedDrawableMapRef = null;

        public AttachStateListener(HashMap<Integer, WeakReference<AnimatedImageDrawable>> map) {
            mCachedAnimatedDrawableMapRef = new WeakReference(map);
        }

        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            if (mCachedAnimatedDrawableMapRef == null) {
                return;
            }

            HashMap<Integer, WeakReference<AnimatedImageDrawable>> cachedAnimatedDrawableMap = mCachedAnimatedDrawableMapRef.get();
            if (cachedAnimatedDrawableMap == null) {
                return;
            }

            // Entries are keyed by the view's hashCode. Only a view that had an entry loses its
            // listener, and it is the static instance that gets removed.
            if (cachedAnimatedDrawableMap.remove(v.hashCode()) != null) {
                v.removeOnAttachStateChangeListener(mGifViewAttachStateListener);
            }

            // drop entries whose drawables have been collected
            if (cachedAnimatedDrawableMap.size() > 0) {
                Iterator<Map.Entry<Integer, WeakReference<AnimatedImageDrawable>>> iterator = cachedAnimatedDrawableMap.entrySet()
                        .iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Integer, WeakReference<AnimatedImageDrawable>> entry = iterator.next();
                    WeakReference<AnimatedImageDrawable> ref = entry.getValue();
                    if (ref == null || ref.get() == null) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Returns the hosting Activity if the wrapper chain has one, otherwise the given context
     * unchanged, including null.
     */
    private Context getRealContext(Context context) {
        Activity activity = getActivityWrapper(context);
        if (activity == null) {
            return context;
        } else {
            return activity;
        }
    }

    /**
     * Walks ContextWrapper base contexts recursively until an Activity is found, so a wrapper
     * around an Activity returns that Activity. It returns null at a null base, at an Application
     * base, or at a context that is neither an Activity nor a wrapper.
     */
    public static Activity getActivityWrapper(Context context) {
        if (context == null) {
            return null;
        }

        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            if (baseContext != null && !(baseContext instanceof Application)) {
                activity = getActivityWrapper(baseContext);
            }
        }

        return activity;
    }

    /**
     * Affects only requests submitted afterwards, and only those without a positive width and
     * height.
     */
    public static void setGlobalScale(float scale){
        sScale = scale;
    }
}
