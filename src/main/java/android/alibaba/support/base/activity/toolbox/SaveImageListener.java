/*
 * Receives the download result for an original image and carries the target path, MIME type and
 * extension into the follow-up job and callbacks.
 */
package android.alibaba.support.base.activity.toolbox;

import android.alibaba.support.base.activity.toolbox.tools.ImageDownloadLoadListener;
import android.nirvana.core.async.TaskFactory;

public class SaveImageListener implements ImageDownloadLoadListener {
    public final ActivityGalleryBrowserExt activity;
    public final String filePath;
    public final String mimeType;
    public final String extension;

    public SaveImageListener(ActivityGalleryBrowserExt activity, String filePath, String mimeType, String extension) {
        this.activity = activity;
        this.filePath = filePath;
        this.mimeType = mimeType;
        this.extension = extension;
    }

    @Override
    public void onLoad(String loadedFilePath) {
        // Hands the downloaded file to SaveJob through TaskFactory; SaveResultCallback or
        // SaveErrorCallback then finishes the save.
        TaskFactory.forFragmentActivityJob(activity, new SaveJob(this,loadedFilePath)).onSuccess(new SaveResultCallback(this))
                .onError(new SaveErrorCallback(this)).execute();
    }

    @Override
    public void onFail(String intentUri) {
        // Failure handling touches a toast and activity state, so it is posted through
        // runOnUiThread.
        activity.runOnUiThread(new SaveFailedRunnable(this));
    }
}
