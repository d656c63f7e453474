/*
 * Job that passes the downloaded file, with the listener's file name, MIME type and extension, to
 * ImageCacheUtils.copyImageToGallery and returns its success flag.
 */
package android.alibaba.support.base.activity.toolbox;

import android.nirvana.core.async.contracts.Job;

import unnamed.ImageCacheUtils;

public class SaveJob implements Job<Boolean> {
    public final SaveImageListener listener;
    public final String loadedPath;

    public SaveJob(SaveImageListener listener, String loadedPath) {
        this.listener = listener;
        this.loadedPath = loadedPath;
    }

    @Override
    public Boolean doJob() {
        return ImageCacheUtils.copyImageToGallery(listener.filePath, loadedPath, listener.mimeType, listener.extension);
    }
}
