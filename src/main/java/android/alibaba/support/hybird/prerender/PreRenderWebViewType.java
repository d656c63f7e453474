package android.alibaba.support.hybird.prerender;

/**
 * What a pre-rendered web view was made for (set by whoever makes it).
 */
public enum PreRenderWebViewType {
    PRERENDER,
    /** A whole page opened later by its URL. */
    page
}
