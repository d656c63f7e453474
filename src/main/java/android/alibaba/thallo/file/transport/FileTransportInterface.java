/*
 * Creates a new download or upload task object on each call, from one shared instance, and runs an
 * upload that reports to an UploaderListener. uploadFileToOss builds an FBUploadTask keyed by the
 * token's bucket and attaches the file. Its callback turns the task's success, failure and
 * progress calls into the listener's success, fail and progress calls, and then the task is
 * started.
 */
package android.alibaba.thallo.file.transport;

import android.alibaba.support.fs2.download.Fs2DownloadTask;
import android.alibaba.support.fs2.oss.OssToken;
import android.alibaba.support.fs2.oss.UploaderListener;
import android.alibaba.support.fs2.upload.FBUploadResult;
import android.alibaba.support.fs2.upload.FBUploadTask;
import android.content.Context;

import com.alibaba.intl.android.network.task.FileTask;
import com.alibaba.intl.android.network.task.callback.FileCallback;

import java.io.File;

/**
 * Entry to file transfers: hands out download tasks and upload tasks (by business code).
 */
public class FileTransportInterface {

    private static final FileTransportInterface sInstance = new FileTransportInterface();

    public static FileTransportInterface getInstance() {
        return sInstance;
    }

    public Fs2DownloadTask createDownloadTask() {
        return new Fs2DownloadTask();
    }

    public android.alibaba.support.fs2.upload.Fs2UploadTask createFs2UploadTask() {
        return new android.alibaba.support.fs2.upload.Fs2UploadTask();
    }

    public FBUploadTask createUploadTask(String bizCode) {
        return new FBUploadTask(bizCode);
    }

    /**
     * Uploads the file at [filePath] into the token's bucket under [objectKey] through the file
     * uploader, reporting progress in percent and, on success, the object key.
     */
    public void uploadFileToOss(Context context, OssToken token, final String objectKey, String filePath,
                                final UploaderListener listener) {
        // The bucket is passed where createUploadTask takes a business code.
        FBUploadTask task = createUploadTask(token.bucket);
        task.setUploadFile(new File(filePath));
        task.setCallback(new FileCallback<File, FBUploadResult>() {
            @Override
            public void onStart(FileTask t, File param) {
            }

            @Override
            public void onSuccess(FileTask t, File param, FBUploadResult result) {
                // Success needs a non-null result with code 0. Any other code is reported as a
                // failure carrying that code; for example, code 3 gives "upload failed: code 3".
                if (result != null && result.getCode() == 0) listener.onUploadSuccess(objectKey);
                else listener.onUploadFail("upload failed" + (result != null ? ": code " + result.getCode() : ""));
            }

            @Override
            public void onFailure(FileTask t, File param, Throwable e) {
                // A null message becomes the text "null" through String.valueOf.
                listener.onUploadFail(e != null ? String.valueOf(e.getMessage()) : "upload failed");
            }

            @Override
            public void onUpdate(FileTask t, File param, long total, long current) {
                // Percent is computed in long before the int cast, so 512 of 2048 bytes gives 25.
                // A zero or negative total reports 0 instead of dividing by zero.
                listener.onProgress(total > 0 ? (int) (current * 100 / total) : 0);
            }
        });
        task.start();
    }
}
