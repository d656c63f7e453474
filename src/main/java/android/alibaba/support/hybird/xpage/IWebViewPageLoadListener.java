package android.alibaba.support.hybird.xpage;

/**
 * Told when a hybrid page inside it has loaded, or failed with which error code.
 */
public interface IWebViewPageLoadListener {
    void onPageLoadResult(boolean success, int errorCode);
}
