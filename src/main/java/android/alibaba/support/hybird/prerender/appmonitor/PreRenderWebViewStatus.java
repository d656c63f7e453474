package android.alibaba.support.hybird.prerender.appmonitor;

/**
 * How a pre-rendered web page ended.
 */
public enum PreRenderWebViewStatus {
    prerender_success,
    prerender_fail
}
