/*
 * Turns an image source and optional loader parameters into a configured Glide RequestBuilder.
 * buildRequestBuilder resolves the context and the model to load, and copies page and module tags
 * into the tracking info. It then sends http(s) URLs through buildImageRequestModel, which adds an
 * Accept header, and sends everything else, including wrapped resource ids, straight to
 * newRequestBuilder. Placeholders, error images, cache rules and size overrides are layered on by
 * wrapRequestOptions, a GlideRequestListener is attached, and circle or rounded-corner
 * transformations from getTransformationList are applied last. The TrackInfo passed in is mutated
 * along the way and ends up holding the model that is loaded.
 */
package com.alibaba.intl.android.picture.connection.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.alibaba.intl.android.picture.ImageLoaderConfigure;
import com.alibaba.intl.android.picture.ImageLoaderRuntime;
import com.alibaba.intl.android.picture.ability.ImageAbility;
import com.alibaba.intl.android.picture.cdn.ImageUrlHandler;
import com.alibaba.intl.android.picture.connection.util.HttpHeaderUtil;
import com.alibaba.intl.android.picture.glide.transformation.CropCircleTransformation;
import com.alibaba.intl.android.picture.param.BasicImageLoaderParams;
import com.alibaba.intl.android.picture.track.TrackInfo;
import com.alibaba.intl.android.picture.widget.LoadableImageView;
import com.alibaba.intl.widget.AscCompatImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Transformation;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import unnamed.MultiTransformation;

public class RequestOptionBuilder {

    public RequestOptionBuilder() {

    }

    /**
     * Wraps a network URL with tracking info and an Accept header whose AVIF support is decided
     * from the params, the global ImageAbility and the CDN flag; with null params only the URL and
     * tracking info are set.
     */
    private static ImageRequestModel buildImageRequestModel(String url, BasicImageLoaderParams params,
        TrackInfo trackInfo) {
        ImageRequestModel imageRequestModel = new ImageRequestModel(url, trackInfo);
        if (params != null) {
            boolean isCDN = params.isCDNSize();
            boolean enableAvif = false;
            // AVIF is only ever considered for CDN-sized requests: the per-request switch wins,
            // otherwise the global ability or a per-biz-module switch can turn it on.
            if (isCDN) {
                // 如果 CDN url，则判断用户是否有设置开启动态 CDN avif 能力
                enableAvif = params.isUseAvifAbility();
                if (!enableAvif) {
                    ImageAbility ability = ImageLoaderConfigure.getInstance().getImageAbility();
                    if (ability != null) {
                        enableAvif =
                            ability.isEnableGlobalAVIF() || ability.isEnableAVIFByBizModule(params.getBizModule());
                    }
                }
            }
            // 如果 params 开启 avif 开关，再判断 cdn 是否支持动态生成 avif
            if (trackInfo != null && enableAvif) {
                // The CDN flag has the last word: for example, global AVIF on but isCDNSupportAVIF
                // false gives false, while a null trackInfo leaves the earlier decision unchanged.
                enableAvif = trackInfo.isCDNSupportAVIF;
            }
            imageRequestModel.addRequestHeader("Accept", HttpHeaderUtil.getAcceptForHeader(
                params.getExtData(),
                enableAvif
            ));
            imageRequestModel.pageName(params.getPageUrl());
            imageRequestModel.bizModule(params.getBizModule());
            imageRequestModel.module(params.getModule());
        }
        return imageRequestModel;
    }

    /**
     * Builds the full request; transcodeClass must be Drawable or Bitmap unless the source is a
     * GIF, or newRequestBuilder throws IllegalArgumentException.
     */
    public static RequestBuilder buildRequestBuilder(final Context context, Object targetObject,
        BasicImageLoaderParams requestParams, final ImageView imageView, @Nullable TrackInfo trackInfo,
        Class<?> transcodeClass) {
        // A null context falls back to the given view, then the params' view; if both are missing
        // it stays null and newRequestBuilder resolves it later.
        Context finalContext = context;
        if (finalContext == null) {
            if (imageView != null) {
                finalContext = imageView.getContext();
            } else if (requestParams != null) {
                View paramImageView = requestParams.getImageView();
                if (paramImageView != null) {
                    finalContext = paramImageView.getContext();
                }
            }
        }

        Drawable preDrawable = null;

        String originUrl = null;

        // A non-null targetObject is used as is, and only a String one counts as a URL; for
        // example, an Integer target leaves originUrl null and takes the non-http branch.
        if (targetObject != null) {
            if (targetObject instanceof String) {
                originUrl = (String) targetObject;
            }
        } else if (requestParams != null) {
            targetObject = requestParams.getResourceId();
            originUrl = requestParams.getUrl();
            if (targetObject == null || originUrl == null) {
                throw new IllegalArgumentException("buildRequestBuilder with invalid requestParams");
            }
            if (!TextUtils.isEmpty(originUrl)) {
                targetObject = originUrl;
            }
        } else {
            throw new IllegalArgumentException("Both targetObject and requestParams are null!!!");
        }

        GlideRequestListener listener = new GlideRequestListener(trackInfo);

        BasicImageLoaderParams localRequestParams = requestParams;
        // When no params are passed, the LoadableImageView's own params supply tracking tags and
        // the GIF flag.
        if (localRequestParams == null && imageView instanceof LoadableImageView) {
            localRequestParams = ((LoadableImageView) imageView).getParams();
        }

        boolean isGif = false;
        // Params overwrite the tracking tags here; the view below only fills tags that are still
        // empty, so params take precedence.
        if (localRequestParams != null) {
            if (trackInfo != null) {
                trackInfo.setPageName(localRequestParams.getPageUrl());
                trackInfo.setBizModule(localRequestParams.getBizModule());
                trackInfo.setModule(localRequestParams.getModule());
            }
            isGif = localRequestParams.isAsGif();
        }

        RequestBuilder requestBuilder;

        if (trackInfo != null && imageView instanceof AscCompatImageView) {
            AscCompatImageView ascCompatImageView = (AscCompatImageView) imageView;
            if (TextUtils.isEmpty(trackInfo.getBizModule())) {
                trackInfo.setBizModule(ascCompatImageView.getBizModule());
            }
            if (TextUtils.isEmpty(trackInfo.getModule())) {
                trackInfo.setModule(ascCompatImageView.getModule());
            }
            if (TextUtils.isEmpty(trackInfo.getBizName())) {
                trackInfo.setBizName(ascCompatImageView.getBizName());
            }
        }

        if (originUrl != null && (originUrl.startsWith("http://") || originUrl.startsWith("https://"))) {
            // 对于 http(s):// 开头的 URL，构造 ImageRequestModel 进行请求
            ImageRequestModel imageRequestModel = buildImageRequestModel(originUrl, requestParams, trackInfo);
            // The tracking info records the wrapped request model rather than the raw string.
            requestBuilder = newRequestBuilder(finalContext, imageRequestModel,
                isGif || originUrl.endsWith(".gif"), imageView, transcodeClass);

            if (trackInfo != null) {
                trackInfo.targetObject = imageRequestModel;
            }
        } else {
            Integer wrapResId = null;
            if (targetObject instanceof String) {
                // 非 http(s) 的字符串，判断是否为包装的资源 id
                String stringTargetObject = (String) targetObject;
                // A non-http string such as a wrapped resource reference is converted to its
                // integer id so Glide loads it as a resource.
                if (ImageUrlHandler.isWrapResource(stringTargetObject)) {
                    wrapResId = ImageUrlHandler.getWrapResourceId(stringTargetObject);
                }

                if (!isGif) {
                    isGif = stringTargetObject.endsWith(".gif");
                }
            }

            if (wrapResId != null) {
                targetObject = wrapResId;
            }
            requestBuilder = newRequestBuilder(finalContext, targetObject, isGif, imageView, transcodeClass);
            if (trackInfo != null) {
                trackInfo.targetObject = targetObject;
            }
        }

        // Explicit params win; a LoadableImageView's stored params and previous drawable are used
        // only when none are passed.
        if (requestParams != null) {
            // previous drawable
            if (imageView != null && requestParams.isPreviousDrawableAsHolder()) {
                preDrawable = imageView.getDrawable();
            }
            wrapRequestOptions(requestBuilder, requestParams, preDrawable);
        } else if (imageView instanceof LoadableImageView) {
            wrapRequestOptions(requestBuilder, imageView);
        }

        // The listener carries the same trackInfo mutated above, so it sees the final tags and
        // model.
        requestBuilder.listener(listener);

        // Applied after the options, so for the resource types it covers this transform takes the
        // place of any circleCrop or scale-type transform set earlier.
        List<Transformation> transformationList = getTransformationList(finalContext, requestParams);
        if (transformationList != null && transformationList.size() > 0) {
            requestBuilder.transform(new MultiTransformation(transformationList));
        }
        return requestBuilder;
    }

    public static RequestManager getRequestManager(Context context) {
        return Glide.with(context);
    }

    /**
     * Returns an empty list for null params or when neither shape is requested; circle takes
     * priority, so circle plus round corner gives only the circle crop.
     */
    public static List<Transformation> getTransformationList(Context finalContext,
        BasicImageLoaderParams localRequestParams) {
        List<Transformation> transformationList = new ArrayList<>();
        if (localRequestParams != null) {
            if (localRequestParams.isCircle()) {
                transformationList.add(new CropCircleTransformation());
                return transformationList;
            }
            if (localRequestParams.isRoundCorner()) {
                transformationList.add(new CenterCrop());
                transformationList.add(new RoundedCorners(localRequestParams.getRoundCornerRadius()));
            }
            return transformationList;
        }
        return transformationList;
    }

    /**
     * Picks the Glide output type: a GIF goes through asGif unless Bitmap is requested, in which
     * case asBitmap wins; a non-GIF with any class other than Drawable or Bitmap throws.
     */
    public static RequestBuilder newRequestBuilder(Context context, Object model, boolean isGif, ImageView imageView,
        Class<?> transcodeClass) {
        // Without a context, the view's context is used, or else the application from
        // ImageLoaderRuntime.
        if (context == null) {
            if (imageView != null) {
                context = imageView.getContext();
            } else {
                context = ImageLoaderRuntime.getApplication();
            }
        }

        RequestBuilder<?> requestBuilder;
        if (isGif && !Bitmap.class.equals(transcodeClass)) {
            // 非 bitmap 格式，但实际是 gif 格式，则输出 gif
            requestBuilder = getRequestManager(context).asGif().load(model);
        } else if (Drawable.class.equals(transcodeClass)) {
            // 指明输出 drawable
            requestBuilder = getRequestManager(context).asDrawable().load(model);
        } else if (Bitmap.class.equals(transcodeClass)) {
            // 指明输出 bitmap
            requestBuilder = getRequestManager(context).asBitmap().load(model);
        } else {
            // throw exception
            throw new IllegalArgumentException("Unhandled class: " + transcodeClass + ", try .as*(Class).transcode(ResourceTranscoder)");
        }
        // Mirrors the view's scale type as an optional transform only when nothing else is set;
        // FIT_XY maps to center-inside, and other types such as CENTER or MATRIX add nothing.
        if (imageView != null && !requestBuilder.isTransformationSet() && requestBuilder.isTransformationAllowed() && imageView.getScaleType() != null) {
            switch (imageView.getScaleType()) {
                case CENTER_CROP:
                    return requestBuilder.optionalCenterCrop();
                case FIT_CENTER:
                case FIT_START:
                case FIT_END:
                    return requestBuilder.optionalFitCenter();
                case FIT_XY:
                    return requestBuilder.optionalCenterInside();
                case CENTER_INSIDE:
                    return requestBuilder.optionalCenterInside();
                default:
                    break;
            }
        }
        return requestBuilder;
    }

    /**
     * Reads both the params and the previous drawable from the LoadableImageView; other view types
     * get no options.
     */
    private static void wrapRequestOptions(RequestBuilder requestBuilder, ImageView imageView) {
        if (imageView instanceof LoadableImageView) {
            LoadableImageView loadableImageView = (LoadableImageView) imageView;
            wrapRequestOptions(requestBuilder, loadableImageView.getParams(),
                loadableImageView.getPreviousDrawableAsHolder());
        }
    }

    /**
     * A null params object leaves the builder untouched.
     */
    private static void wrapRequestOptions(RequestBuilder requestBuilder, BasicImageLoaderParams requestParams,
        Drawable preDrawable) {
        if (requestParams == null) {
            return;
        }

        int defaultImage = requestParams.getDefaultImage();
        int brokenImage = requestParams.getBrokenImage();
        // A previous drawable replaces both placeholder and error images; otherwise resource ids
        // of 0 or -1 mean none is set.
        if (preDrawable != null) {
            requestBuilder.placeholder(preDrawable);
        } else if (defaultImage != 0 && defaultImage != -1) {
            requestBuilder.placeholder(defaultImage);
        }

        if (preDrawable != null) {
            requestBuilder.error(preDrawable);
        } else if (brokenImage != 0 && brokenImage != -1) {
            requestBuilder.error(brokenImage);
        }

        // 需要圆形
        if (requestParams.isCircle()) {
            // Adds Glide's own circle crop, which the later MultiTransformation from
            // getTransformationList may replace.
            requestBuilder.circleCrop();
        }

        // The cache flags are applied in order, so skip-cache, being last, resets
        // onlyRetrieveFromCache to false even when cache-only is also set.
        if (requestParams.isCacheOnly()) {
            requestBuilder.onlyRetrieveFromCache(true)
                .skipMemoryCache(true);
        }
        // Network-only keeps the result out of both the disk and memory caches.
        if (requestParams.isNetOnly()) {
            requestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE);
            requestBuilder.skipMemoryCache(true);
        }
        if (requestParams.isSkipCache()) {
            // 跳过内存缓存/磁盘缓存
            requestBuilder.onlyRetrieveFromCache(false)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true);
        }

        // override
        if (requestParams.getMaxRequiredWidth() > 0 || requestParams.getMaxRequiredHeight() > 0) {
            // Runs when either bound is positive and passes both values unchanged, so width 200
            // with height 0 gives override(200, 0).
            requestBuilder.override(requestParams.getMaxRequiredWidth(), requestParams.getMaxRequiredHeight());
        }
    }

}
