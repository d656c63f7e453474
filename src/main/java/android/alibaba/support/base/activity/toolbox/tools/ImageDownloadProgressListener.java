package android.alibaba.support.base.activity.toolbox.tools;

/**
 * Progress of an image download, from 0 to 1 between onStart and onEnd.
 */
public interface ImageDownloadProgressListener {

    void onStart();

    void onProgress(float progress);

    void onEnd();
}
