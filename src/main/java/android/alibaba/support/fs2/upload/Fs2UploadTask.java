/*
 * Holds an FBUploadTask with the biz code "fs2" and delegates to it. Every callback event is
 * passed on with this task as the source. Each FBUploadResult becomes an Fs2UploadResult with the
 * same code and URL. The running state comes from the inner task, so it clears when that task
 * succeeds, fails or is cancelled.
 */
package android.alibaba.support.fs2.upload;

import com.alibaba.intl.android.network.task.FileTask;
import com.alibaba.intl.android.network.task.callback.FileCallback;

import java.io.File;

/**
 * An upload to the fs2 file store with no business code of its own: the file uploader's task, with
 * its outcome reported as an Fs2UploadResult.
 */
public class Fs2UploadTask extends FileTask {
    public static final String BIZ_CODE = "fs2";
    private final FBUploadTask task = new FBUploadTask(BIZ_CODE);

    public void setUploadFile(File file) {
        task.setUploadFile(file);
    }

    public void setCallback(final FileCallback<File, Fs2UploadResult> callback) {
        // A null callback is passed on as null, so the inner task then reports to no one.
        task.setCallback(callback == null ? null : new FileCallback<File, FBUploadResult>() {
            @Override
            public void onStart(FileTask t, File param) {
                callback.onStart(Fs2UploadTask.this, param);
            }

            @Override
            public void onSuccess(FileTask t, File param, FBUploadResult result) {
                // A null result stays null instead of being converted.
                callback.onSuccess(Fs2UploadTask.this, param,
                        result == null ? null : new Fs2UploadResult(result.getCode(), result.getUrl()));
            }

            @Override
            public void onFailure(FileTask t, File param, Throwable e) {
                callback.onFailure(Fs2UploadTask.this, param, e);
            }

            @Override
            public void onUpdate(FileTask t, File param, long total, long current) {
                callback.onUpdate(Fs2UploadTask.this, param, total, current);
            }
        });
    }

    /**
     * This answers from the inner task's flag, not from this task's own.
     */
    @Override
    public boolean isRunning() {
        return task.isRunning();
    }

    public void start() {
        asyncStart();
    }

    @Override
    public void asyncStart() {
        setRunning(true);
        task.asyncStart();
    }
}
