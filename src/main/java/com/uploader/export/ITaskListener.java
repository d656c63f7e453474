// Stand-in for the file uploader's task listener. It lives with the app's sources, not in stubs/,
// because its failure callback takes the app's unnamed BaseResource.
package com.uploader.export;

import unnamed.BaseResource;

public interface ITaskListener {
    void onStart(IUploaderTask task);

    void onProgress(IUploaderTask task, int progress);

    void onSuccess(IUploaderTask task, ITaskResult result);

    void onFailure(IUploaderTask task, BaseResource reason);

    void onCancel(IUploaderTask task);

    void onWait(IUploaderTask task);

    void onPause(IUploaderTask task);

    void onResume(IUploaderTask task);
}
