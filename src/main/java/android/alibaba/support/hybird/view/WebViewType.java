package android.alibaba.support.hybird.view;

/**
 * How a hybrid page is shown: a plain page, a dialog, a unit inside an XPage, or the page of a
 * bottom-navigation or top-tabs container.
 */
public enum WebViewType {
    NORMAL,
    DIALOG,
    X_PAGE_UNIT,
    BOTTOM_NAVIGATION,
    TOP_TABS
}
