package android.alibaba.support.base.activity.toolbox.tools;

/**
 * Outcome of an image download: the local file path on success, a reason on failure.
 */
public interface ImageDownloadLoadListener {

    void onLoad(String filePath);

    void onFail(String reason);
}
