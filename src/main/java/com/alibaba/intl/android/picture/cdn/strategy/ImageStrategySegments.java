package com.alibaba.intl.android.picture.cdn.strategy;

/**
 * A CDN image url taken apart: scheme, host, file path without extension, extension, the size found
 * in the url, query, and the wanted size, quality and formats.
 */
public class ImageStrategySegments {

    public String schema;
    public String host;
    public String filePath;
    public String extension;
    public String query;
    public String imageOriginalResizeValue;
    public boolean needXz;
    public int width;
    public int height;
    public boolean useImageResizeStrategy;
    public int qValue;
    public boolean supportWebp;
}
