package com.alibaba.intl.android.picture.cdn;

import android.app.Application;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.network.util.NetworkUtil;
import com.alibaba.intl.android.picture.ImageLoaderRuntime;
import com.alibaba.intl.android.picture.ScrawlerManager;
import com.alibaba.intl.android.picture.param.BasicImageLoaderParams;
import com.alibaba.intl.android.picture.track.TrackInfo;
import com.alibaba.intl.android.picture.utils.ImageUtil;
import com.alibaba.intl.android.picture.utils.InnerIconUtils;

public class ImageUrlHandler {

    private static final String SCHEMA_RES = "res://";

    private static final String LOCAL_ASSET_SCHEME = "asset://";
    private static final int LOCAL_ASSET_SCHEME_LENGTH = 8;

    private static final int LOCAL_RES_SCHEME_LENGTH = 6;

    /**
     * An explicit url wins over params.getUrl(), and a leading "//" is given https before any
     * check. Any exception from the inner-icon lookup or CDN conversion returns the processed
     * original URL instead of failing.
     */
    public static String getTargetImageUrl(ImageView imageView, @NonNull BasicImageLoaderParams params, String url) {
        View targetView = imageView;
        String originImageUrl = processUrl(TextUtils.isEmpty(url) ? params.getUrl() : url);
        if (isNoPhotoUrl(originImageUrl)) {
            return ScrawlerManager.wrapRes(R.drawable.ic_pic_nophoto);
        }
        try {
            TrackInfo trackInfo = params.getTrackInfo();
            // Bundled icons bypass the CDN. trackInfo is marked as served from a fixed CDN host
            // with no AVIF support.
            String innerImage = InnerIconUtils.getInnerIconAsset(originImageUrl, false);
            if (innerImage != null) {
                if (null != trackInfo) {
                    trackInfo.isCDNSupportAVIF = false;
                    trackInfo.host = "u.alicdn.com";
                }
                return innerImage;
            }
            if (params.isCDNSize()) {
                int width = params.getMaxRequiredWidth();
                int height = params.getMaxRequiredHeight();
                // Stays {0, 0} when CDN clipping is off, so convertUrl then receives zero width
                // and height.
                int[] wh = {0, 0};
                // An explicit ImageView takes precedence over the view stored in params. Either
                // may be null, in which case limitSize falls back to sizes from the screen and the
                // network type is looked up with a null context.
                if (targetView == null) {
                    targetView = params.getTargetView();
                }
                if (params.isCDNClipEnable()) {
                    //通过CDN进行返回大小的加强限制
                    //1、宽高有比例要求 使用要求比例的限定大小
                    boolean isUseMaxRequired = params.isUseMaxRequiredDimension() && width > 0 && height > 0;
                    if (isUseMaxRequired) {
                        wh[0] = width;
                        wh[1] = height;
                    } else {
                        wh = limitSize(targetView, width, height, params.getScale());
                    }
                }
                return ImageCdnHelper.convertUrl(originImageUrl, wh[0], wh[1],
                    NetworkUtil.getNetworkConnectType(targetView == null ? null : targetView.getContext()), trackInfo);
            } else if (params.isEnableWebpTransform()) {
                return ImageCdnHelper.convertUrlToWebpUrl(originImageUrl, trackInfo);
            } else {
                return ImageCdnHelper.convertUrlToUnifyHost(originImageUrl, trackInfo);
            }
        } catch (Exception e) {
            return originImageUrl;
        }
    }

    /**
     * 获取 Asset 图片链接包装
     *
     * @param wrap 包装之后的链接
     * @return asset 资源文件路径
     */
    public static String getWrapAssetPath(String wrap) {
        // Strips the first 8 characters without checking the prefix; a null or shorter input
        // throws and yields null.
        try {
            return wrap.substring(LOCAL_ASSET_SCHEME_LENGTH);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取 Res 图片资源包装
     * @param wrap 包装之后的链接
     * @return res 资源id
     */
    public static Integer getWrapResourceId(String wrap) {
        try {
            return Integer.parseInt(wrap.substring(LOCAL_RES_SCHEME_LENGTH));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 是否是无图片链接
     */
    public static boolean isNoPhotoUrl(String url) {
        // 兼容无图
        return "https://img.alibaba.com/photo/nophoto.jpg".equalsIgnoreCase(url);
    }

    /**
     * 判断是否是 Asset 端上包出图片
     *
     * @param wrap 包装链接
     */
    public static boolean isWrapAsset(String wrap) {
        return wrap != null && wrap.startsWith(LOCAL_ASSET_SCHEME);
    }

    /**
     * 是否是 res 资源
     * @param wrap 包装链接
     */
    public static boolean isWrapResource(String wrap) {
        return wrap != null && wrap.startsWith(SCHEMA_RES);
    }

    /**
     * 限制图片大小
     */
    public static int[] limitSize(View imageView, int maxWidth, int maxHeight, float scale) {
        // Maximums cap the screen-size fallback only when both are positive. Example: a 1080x1920
        // screen with max 500x500 gives a 500x500 fallback. A view with layout width 300 and
        // wrap_content height then gives {300, 500}, and scale 2 turns that into {150, 250}.
        Application app = ImageLoaderRuntime.getApplication();
        int[] screenSize = ImageUtil.getScreenSize(app);
        //可能获取屏幕宽度失败了，那么用imageView的大小，如果还失败了，就用缺省值
        int width = screenSize[0];
        int height = screenSize[1];
        if (maxWidth > 0 && maxHeight > 0) {
            width = (width > maxWidth) ? maxWidth : width;
            height = (height > maxHeight) ? maxHeight : height;
        }
        int[] wh = limitSize(imageView, width, height);
        wh[0] = (int) (wh[0] / scale);
        wh[1] = (int) (wh[1] / scale);
        return wh;
    }

    /**
     * 处理 Url 开头 '//' 情况
     */
    public static String processUrl(String originUrl) {
        if (originUrl == null) {
            return "";
        }
        return originUrl.startsWith("//") ? "https:" + originUrl : originUrl;
    }

    public static int[] limitSize(View imageView, int width, int height) {
        // A positive layout size wins. MATCH_PARENT (-1), 0 or any other value uses the measured
        // size, which is 0 before layout. WRAP_CONTENT (-2) leaves 0. Any dimension still 0 or
        // negative is then replaced by the width or height passed in.
        int[] wh = new int[] {0, 0};
        if (null != imageView) {
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            if (null != params) {
                if (params.width > 0) {
                    wh[0] = params.width;
                } else if (params.width == -1 ) {
                    wh[0] = imageView.getWidth();
                } else if (params.width == -2) {
                    //width = 0 不做宽度的限定
                } else {
                    wh[0] = imageView.getWidth();
                }
                if (params.height > 0) {
                    wh[1] = params.height;
                } else if (params.height == -1) {
                    wh[1] = imageView.getHeight();
                } else if (params.height == -2) {
                    //height = 0 不做高度的限定
                } else {
                    wh[1] = imageView.getHeight();
                }
            } else {
                wh[0] = imageView.getWidth();
                wh[1] = imageView.getHeight();
            }
        }
        if (wh[0] <= 0) {
            wh[0] = width;
        }
        if (wh[1] <= 0) {
            wh[1] = height;
        }
        return wh;
    }

}
