/*
 * Rewrites image URLs for recognized CDN hosts. A static dispatcher picks one of three strategy
 * singletons by host, and the first match wins. decideUrl parses the URL into
 * ImageStrategySegments (path, extension, embedded size suffix, query, webp and quality settings)
 * and hands them to the chosen strategy's execute. execute reassembles the URL with a size suffix,
 * quality command, webp suffix and query, while decideWebpUrl only appends "_.webp" and
 * convertUrlToUnifyHost only swaps the host. Subclasses supply the host mapping, quality command,
 * suffix extension and size table, and may narrow the capability checks.
 */
package com.alibaba.intl.android.picture.cdn.strategy;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.intl.android.picture.cdn.ImageStrategyConfig;
import com.alibaba.intl.android.picture.cdn.resize.ImageResize;
import com.alibaba.intl.android.picture.cdn.resize.ImageResizeStrategy;
import com.alibaba.intl.android.picture.cdn.util.FilenameUtils;
import com.alibaba.intl.android.picture.loader.impl.PhenixImageLoader;
import com.alibaba.intl.android.picture.track.TrackInfo;
import com.alibaba.intl.android.picture.utils.InnerIconUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 各种图片产生策略推断工具类
 *
 */
public abstract class AbstractImageStrategy {

    /**
     * Both sets hold lower-case entries and HashSet lookup is case-sensitive, so an extension such
     * as "JPG" is treated as neither webp-capable nor resizable.
     */
    protected static final Set<String> WEBP_SUPPORTED_IMAGE_EXTENSIONS = new HashSet<String>(
            Arrays.asList("jpg", "jpeg", "png"));

    protected static final Set<String> RESIZABLE_IMAGE_EXTENSIONS = new HashSet<String>(
            Arrays.asList("jpg", "jpeg", "png"));

    protected static final String SLASH = "/";

    protected static final String S_ALICDN_COM = "s.alicdn.com";

    protected static final String UNDER_SCORE = "_";

    protected static final String DOT = ".";

    protected static final String QUESTION_MARK = "?";

    /**
     * Appended after the whole path; its presence in a URL marks it as already converted.
     */
    protected static final String WEBP_SUFFIX = "_.webp";

    /**
     * Matches a whole path and captures the last "_<w>x<h>" with an optional "xz", because the
     * leading ".*" is greedy; "/a.jpg_210x210xz.jpg" yields "_210x210xz".
     */
    private static Pattern pattern;

    /**
     * Captures "q" or "Q" followed by one to three digits. It stays null if compilation fails,
     * which switches off the quality-part handling in generateImageStrategySegments.
     */
    private static Pattern sQPattern = null; // q参数的pattern（末尾）
    
    
    /**
     * unify images host
     * @param imageUrl
     * @param trackInfo 返回一些额外信息
     */
    public static String convertUrlToUnifyHost(String imageUrl,TrackInfo trackInfo){

        Uri uri = null;
        try {
            uri = Uri.parse(imageUrl);
        } catch (Throwable ignored) {
            // ignored
        }

        // Unlike decideUrl, a parse failure returns null here rather than the input.
        if (uri == null) {
            return null;
        }
        //支持图片动态域名迭代,提升cdn分发
        String host = uri.getHost();
        if(null != host){
            AbstractImageStrategy strategy = generateImageStrategy(host);
            if(null != strategy){
                String unifyHost = strategy.transformHost(host);
                // The URL is rebuilt only when the strategy maps the host to a different one. The
                // rebuilt string is made of the scheme, the new host, the encoded path and the
                // encoded query.
                if(null != unifyHost && !unifyHost.equals(host)){
                    //需要更新图片host
                    String path = uri.getEncodedPath();
                    StringBuilder builder = new StringBuilder();
                    builder.append(uri.getScheme()).append("://").append(unifyHost);
                    if(!path.startsWith(SLASH)){
                        builder.append(SLASH);
                    }
                    builder.append(path);
                    String query = uri.getEncodedQuery();
                    if(query != null && query.length() > 0){
                        builder.append(QUESTION_MARK);
                        builder.append(query);
                    }
                    imageUrl = builder.toString();
                }
            }
        }
        return imageUrl;
    }
    /**
     * 目标后缀链接化
     *
     * @param sourceUrl     原始图片链接
     * @param targetSuffix  需要拼接的后缀
     * @param supportExts   支持的扩展名
     * @param trackInfo     返回一些额外信息
     */
    private static String decideTargetImageUrl(String sourceUrl, String targetSuffix, Collection<String> supportExts, TrackInfo trackInfo) {
        //如果已经包含目标后缀或者是gif格式，就不用加上后缀了
        if (null != sourceUrl && !sourceUrl.contains(targetSuffix) && !sourceUrl.endsWith(".gif")) {
            Uri uri = null;
            try {
                uri = Uri.parse(sourceUrl);
            } catch (Throwable ignored) {
                // ignored
            }
            if (null != uri) {
                //支持图片动态域名迭代,提升cdn分发
                String scheme = uri.getScheme();
                if (null != scheme &&
                        ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
                    String host = uri.getHost();
                    AbstractImageStrategy strategy = generateImageStrategy(host);
                    if (null == strategy) {
                        // 没匹配到imageStrategy, 保持原链接
                        return sourceUrl;
                    }
                    String unifyHost = strategy.transformHost(host);
                    if (null != unifyHost) {
                        host = unifyHost;
                    }
                    // trackInfo gets the mapped host and the AVIF flag even when the extension
                    // check below leaves the URL untouched.
                    if (null != trackInfo) {
                        trackInfo.host = host;
                        trackInfo.isCDNSupportAVIF = strategy.isCDNSupportAVIF();
                    }
                    if (strategy.canImageUrlTransform(sourceUrl)) {
                        String path = uri.getEncodedPath();
                        String ext = FilenameUtils.getExtension(path);
                        if (isExtensionSupportImage(ext, supportExts)) {
                            StringBuilder builder = new StringBuilder();
                            builder.append(uri.getScheme()).append("://").append(host);
                            if (!path.startsWith(SLASH)) {
                                builder.append(SLASH);
                            }
                            builder.append(path);
                            if (null != targetSuffix) {
                                builder.append(targetSuffix);
                            }
                            String query = uri.getEncodedQuery();
                            if (null != query && query.length() > 0) {
                                builder.append(QUESTION_MARK);
                                builder.append(query);
                            }
                            sourceUrl = builder.toString();
                        }
                    }
                }
            }

        }
        return sourceUrl;
    }


    /**
     * 达到大小指定的图片链接
     *
     * @param originalUrl          图片原始路径
     * @param maxRequiredWidth     图片请求大小的 Width
     * @param maxRequiredHeight    图片请求大小的 Height
     * @param imageStrategyConfig  图片请求行为的配置(@ImageStrategyConfig)
     */
    @Deprecated
    public static String decideUrl(String originalUrl, int maxRequiredWidth, int maxRequiredHeight, ImageStrategyConfig imageStrategyConfig){
        // Same as the five-argument decideUrl with no trackInfo.
        return decideUrl(originalUrl,maxRequiredWidth,maxRequiredHeight,imageStrategyConfig,null);
    }

    /**
     * Webp 链接化
     *
     * @param sourceUrl  原始图片链接
     */
    @Deprecated
    public static String decideWebpUrl(String sourceUrl){
        return decideTargetImageUrl(sourceUrl, WEBP_SUFFIX, WEBP_SUPPORTED_IMAGE_EXTENSIONS, null);
    }

    
    /**
     * 产生对某种站点的特定 ImageStrategy
     *
     * @param host                 图片链接host
     */
    private static AbstractImageStrategy generateImageStrategy(String host) {
        // Checked in a fixed order, so a host accepted by more than one strategy goes to the
        // first; null means the host is not handled.
        AbstractImageStrategy strategy = null;
        if (FSImageStrategy.isSupportSiteHost(host)) {
            strategy = FSImageStrategy.getInstance();
        } else if (OssImageStrategy.isSupportSiteHost(host)) {
            strategy = OssImageStrategy.getInstance();
        } else if (SAlicdnImageStrategy.isSupportSiteHost(host)) {
            strategy = SAlicdnImageStrategy.getInstance();
        }
        return strategy;
    }

    /**
     * 产生图片构建策略需要的片段参数
     *
     * @param host                 图片链接host
     * @param uri                  图片解析Uri
     * @param maxRequiredWidth     图片请求大小的 Width
     * @param maxRequiredHeight    图片请求大小的 Height
     * @param imageStrategyConfig  图片请求行为的配置(@ImageStrategyConfig)
     */
    private static ImageStrategySegments generateImageStrategySegments(String host, Uri uri, int maxRequiredWidth,
        int maxRequiredHeight, ImageStrategyConfig imageStrategyConfig){
        String originPath = uri.getEncodedPath();
        // A path without a dot cannot yield an extension, so null tells decideUrl to keep the
        // original URL.
        if(TextUtils.isEmpty(originPath)) {
            return null;
        }
        // 满足建立种子需要的链接格式: 含有文件的扩展名
        if(!originPath.contains(".")) {
            return null;
        }
        ImageStrategySegments imageStrategySegments = new ImageStrategySegments();

        imageStrategySegments.schema = uri.getScheme();
        imageStrategySegments.host = host;
        String query = uri.getEncodedQuery();
        //不需要传wx_auto_size为true,showPH为true等query参数给CDN
        if(null != query && (query.contains("wx_auto_size") || query.contains("showPH")
            || query.contains("wx_auto_webp"))){
           // A query containing any of these markers is dropped entirely, including its other
           // parameters.
           query = null;
        }
        imageStrategySegments.query = query;
        imageStrategySegments.width = maxRequiredWidth;
        imageStrategySegments.height = maxRequiredHeight;
        // Without a config, webp defaults to on, while useImageResizeStrategy and qValue keep the
        // segment's defaults. Webp is switched off regardless when the loader reports no webp
        // support.
        boolean enableWebp = true;
        if(null != imageStrategyConfig) {
            imageStrategySegments.useImageResizeStrategy = imageStrategyConfig.useImageResizeStrategy;
            imageStrategySegments.qValue = imageStrategyConfig.q;
            enableWebp = imageStrategyConfig.enableWebp;
        }
        if(PhenixImageLoader.isWebSupported()) {
            imageStrategySegments.supportWebp = enableWebp;
        } else {
            imageStrategySegments.supportWebp = false;
        }
        // Strips a trailing "_.webp" up to four times, so "/a.jpg_.webp_.webp" becomes "/a.jpg";
        // the index > 0 test leaves alone a path that starts with the suffix.
        int count = 0;
        while (originPath != null) {
            int index = originPath.lastIndexOf(WEBP_SUFFIX);
            if (index > 0) {
                originPath = originPath.substring(0, index);
            } else {
                break;
            }
            count++;
            if (count >= 4) {
                break;
            }
        }

        // 获取图片链接中包含的图片大小定制
        imageStrategySegments.imageOriginalResizeValue = getImageResizeValueFromUriPath(originPath);
        // Cuts the path at the first occurrence of the captured size text.
        // "/kf/H1.jpg_210x210.jpg" gives imageOriginalResizeValue "_210x210", needXz false and
        // path "/kf/H1.jpg".
        if (!TextUtils.isEmpty(imageStrategySegments.imageOriginalResizeValue)) {
            imageStrategySegments.needXz = imageStrategySegments.imageOriginalResizeValue.endsWith("xz");
            int resizeIndex = originPath.indexOf(imageStrategySegments.imageOriginalResizeValue);
            if(resizeIndex > -1) {
                // 存在这种格式的链接, key=1.jpg_210x210, 去除_210x210部分
                originPath = originPath.substring(0, resizeIndex);
            }
        }
        if(null == originPath) {
            return null;
        }
        // Splits at the last dot: "/kf/H1.jpg" gives extension "jpg" and filePath "/kf/H1", and a
        // trailing dot makes the method return null.
        int index = originPath.lastIndexOf(DOT);
        if (index < 0) {
            return null;
        }
        String ext = originPath.substring(index + 1);
        if (null == ext || ext.trim().length() == 0) {
            return null;
        }
        String fileName = originPath.substring(0, index);
        // 有的图片带有jpg.q70.jpg的扩展名，需要特殊处理下
        if (sQPattern != null) {
            // A quality marker inside the name replaces the outer extension. For "/a.jpg_q90.jpg"
            // the part after the last dot of "/a.jpg_q90" is "jpg_q90" (7 characters, no slash)
            // and the match captures "q90". filePath becomes "/a" and ext becomes "jpg_", which
            // the underscore step trims to "jpg". Parts shorter than 6 or longer than 11
            // characters are left alone.
            int idx = fileName.lastIndexOf(".");
            if (idx > -1) { // 先检查有没有" . "
                String qPart = fileName.substring(idx + 1);
                int len = qPart == null ? 0 : qPart.length();
                if (len > 5 && len < 12 && qPart.indexOf("/") < 0) {
                    Matcher matcher = sQPattern.matcher(qPart);
                    if (matcher.matches()) {
                        String qResult = matcher.group(1);
                        fileName = fileName.substring(0, idx);
                        ext = qPart.substring(0, qPart.indexOf(qResult));
                    }
                }
            }
        }
        // 处理有下划线的扩展名，例如：xxx.jpg_640x640.jpg_.webp
        if (!TextUtils.isEmpty(ext)) {
            // Keeps only the text before the first underscore, so "png_x" becomes "png".
            int idx = ext.indexOf(UNDER_SCORE);
            if (idx > -1) {
                ext = ext.substring(0, idx);
            }
        }
        imageStrategySegments.extension = ext;
        imageStrategySegments.filePath = fileName;
        return imageStrategySegments;
    }
    /**
     * 原始图片链接中包含的 尺寸参数
     *
     * @param uriPath 链接
     */
    public static String getImageResizeValueFromUriPath(String uriPath) {
        // Null for empty input or when the path has no "_<w>x<h>" part.
        if (TextUtils.isEmpty(uriPath)) {
            return null;
        }

        Matcher matcher = pattern.matcher(uriPath);
        if (!matcher.matches()) {
            return null;
        }
        return matcher.group(1);
    }

    /**
     * 图片格式生成策略
     * @param ext 图片原始扩展名
     * @param acceptExts 支持的扩展名
     */
    private static boolean isExtensionSupportImage(String ext, Collection<String> acceptExts){
        // Null never matches; any other value needs an exact, case-sensitive entry.
        if(null == ext){
            return false;
        }
        return acceptExts.contains(ext);
    }

    /**
     * 移除 Webp 拼接的片段
     */
    private static String removeWebpSegment(String imageUrl) {
        // Cuts at the first "_.webp" and drops everything after it, query included.
        int index = imageUrl.indexOf(WEBP_SUFFIX);
        if (index > -1) {
            imageUrl = imageUrl.substring(0, index);
        }
        return imageUrl;
    }

    /**
     * 原始图片的 host, 由子类产生对应站点生成合理图片链接
     */
    public abstract String transformHost(String originHost);

    /**
     * 获取 Q 参数
     */
    public abstract String getQCommand(int q);

    /**
     * 产生生成图片尺寸后缀中的扩展名
     *
     * @param host      图片链接域名
     * @param extension 图片链接扩展名
     */
    public abstract String getResizeExtension(String host, String extension);

    /**
     * 是否允许处理这种图片链接
     */
    public boolean canImageUrlTransform(String imageUrl){
        // By default any non-null URL is accepted; subclasses may narrow this.
        return imageUrl !=null;
    }
    
    /**
     * 是否是需要重新生成尺寸的图片类型
     */
    public boolean isResizableImage(String ext) {
        return RESIZABLE_IMAGE_EXTENSIONS.contains(ext);
    }

    /**
     * 是否支持 q 命令
     */
    public boolean isSupportQTransform(ImageStrategySegments segments) {
        // By default quality commands are appended only for the jpg and jpeg extensions.
        return ("jpg".equals(segments.extension) || "jpeg".equals(segments.extension));
    }

    /**
     * 是否支持 xz 命令（裁剪）
     */
    public boolean isSupportXZ(ImageStrategySegments segments) {
        return true;
    }

    /**
     * CDN 是否支持 AVIF
     */
    public boolean isCDNSupportAVIF(){
       return false;
    }
    
    public abstract ImageResizeStrategy getImageResizeStrategy();
    
    public String execute(String imageUrl, ImageStrategySegments segments) {
        StringBuilder builderSplice = new StringBuilder();

        builderSplice.append(segments.schema).append("://");

        // A null host mapping keeps the parsed host.
        String reHost = transformHost(segments.host);
        builderSplice.append(reHost != null ? reHost : segments.host);

        if (!segments.filePath.startsWith(SLASH)) {
            builderSplice.append(SLASH);
        }
        builderSplice.append(segments.filePath);
        // 拼接上文件名
        builderSplice.append(DOT).append(segments.extension);

        // 处理画质最好的时候拼接上原始大小、文件名，否则拼接上压缩后的大小、文件名
        String resizeValue = null;
        // Resizing needs a resizable extension and the config flag. When either is missing,
        // resizeValue stays null and any size suffix already cut from the path does not reappear
        // in the new URL.
        boolean isResizeImage = isResizableImage(segments.extension);
        // 需要走标准流程, 大小匹配
        if(isResizeImage && segments.useImageResizeStrategy) {
            if (segments.height > 0 && segments.width > 0) {
                ImageResizeStrategy imageResizeStrategy = getImageResizeStrategy();
                if (null != imageResizeStrategy) {
                    ImageResize imageResize = imageResizeStrategy.getTargetImageResize(segments.width, segments.height,
                        segments.needXz);
                    if(null != imageResize) {
                        // The cropped form is requested only if the original URL carried "xz" and
                        // the subclass allows it; getResizeValue still omits "xz" for a variant
                        // that is not cropped.
                        boolean canXz = segments.needXz && isResizeImage && isSupportXZ(segments);
                        resizeValue = imageResize.getResizeValue(canXz);
                    }
                }
            }
            // When no positive size is requested or the table yields no variant, the original
            // embedded size is put back, so the URL keeps its old size suffix.
            if(null == resizeValue) {
                // 如果没有匹配, 则使用原大小
                resizeValue = segments.imageOriginalResizeValue;
            }
        }
        String qCommand = getQCommand(segments.qValue);
        StringBuilder suffixParam = new StringBuilder();
        boolean appendResize = !TextUtils.isEmpty(resizeValue);
        boolean appendQCommand = isSupportQTransform(segments) && !TextUtils.isEmpty(qCommand);
        if (appendResize) {
            suffixParam.append(resizeValue);
        }
        if (appendQCommand) {
            suffixParam.append(qCommand);
        }
        if (suffixParam.length() > 0) {
            String suffix = suffixParam.toString();
            // Size values already begin with "_", so only a bare q command gets one prepended.
            if(!suffix.startsWith("_")) {
                // 前缀包含_, 无需添加_
                builderSplice.append(UNDER_SCORE);
            }
            builderSplice.append(suffix).append(DOT).append(getResizeExtension(segments.host, segments.extension));
        }
        // Webp is appended for jpg, jpeg and png whether or not a size or quality part was added.
        if(segments.supportWebp && isExtensionSupportImage(segments.extension, WEBP_SUPPORTED_IMAGE_EXTENSIONS)){
            builderSplice.append(WEBP_SUFFIX);
        }
        if (!TextUtils.isEmpty(segments.query)) {
            builderSplice.append(QUESTION_MARK).append(segments.query);
        }
        return builderSplice.toString();
    }



    /**
     * 图片构建实例
     *
     * @param originalUrl         图片原始链接
     * @param maxRequiredWidth    需求图片 Width
     * @param maxRequiredHeight   需求图片 Height
     * @param imageStrategyConfig 需求图片拼接行为配置
     * @param trackInfo           返回一些额外信息
     */
    public static String decideUrl(String originalUrl, int maxRequiredWidth, int maxRequiredHeight,
        ImageStrategyConfig imageStrategyConfig,TrackInfo trackInfo) {
        Uri uri = null;
        try {
            uri = Uri.parse(originalUrl);
        } catch (Throwable ignored) {
            // ignored
        }

        // URLs that fail to parse or have no host, such as relative or asset paths, are returned
        // unchanged.
        if (uri == null) {
            return originalUrl;
        }
        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return originalUrl;
        }
        AbstractImageStrategy strategy = generateImageStrategy(host);
        // trackInfo records the original host here, not the mapped one, and the AVIF flag is set
        // only when a strategy matched.
        if(null != trackInfo){
            trackInfo.host = host;
            if(null != strategy){
                trackInfo.isCDNSupportAVIF = strategy.isCDNSupportAVIF();
            }
        }
        //没匹配到imageStrategy
        if (null == strategy) {
            // Flag icons under two fixed prefixes are served from bundled assets, looked up after
            // any "_.webp" tail is removed.
            if (originalUrl.startsWith("https://u.alicdn.com/mobile/g/common/flags/1.0.0/assets/") ||
                    originalUrl.startsWith("https://s.alicdn.com/@icon/flag/assets/")) {
                return InnerIconUtils.getInnerIconAsset(removeWebpSegment(originalUrl));
            } else {
                return originalUrl;
            }
        } else if (!strategy.canImageUrlTransform(originalUrl)) {
            //匹配到，但不是支持处理的图片
            return originalUrl;
        } else {
            // A null segments result, from an empty path or one with no extension, keeps the
            // original URL.
            ImageStrategySegments segments = generateImageStrategySegments(host, uri, maxRequiredWidth, maxRequiredHeight, imageStrategyConfig);
            if(null == segments) {
                return originalUrl;
            }
            return strategy.execute(originalUrl, segments);
        }
    }

    /**
     * Webp 链接化
     *
     * @param sourceUrl  原始图片链接
     * @param trackInfo  返回一些额外信息
     */
    public static String decideWebpUrl(String sourceUrl, TrackInfo trackInfo) {
        return decideTargetImageUrl(sourceUrl, WEBP_SUFFIX, WEBP_SUPPORTED_IMAGE_EXTENSIONS, trackInfo);
    }

    static {
        // The quality pattern is compiled inside a try so a failure only leaves it null; the size
        // pattern has no such guard and is required by getImageResizeValueFromUriPath.
        try {
            sQPattern = Pattern.compile(".*((q|Q)\\d\\d?\\d?).*");
        } catch (Throwable t) {
            //ignore error
        }
        //兼容_104x104xz
        pattern = Pattern.compile(".*(" + UNDER_SCORE + "\\d+x\\d+(xz)?).*");
    }
}
