/*
 * Wraps the file and callback in an uploader task and hands it to UploadManager, which reports
 * back through the ITaskListener. Each listener event is forwarded to the FileCallback with this
 * task as the source. The file and callback are read once in asyncStart, so setting them later
 * does not change an upload already started. The biz code is read whenever the uploader calls
 * getBizType. Success, failure and cancel clear the running flag.
 */
package android.alibaba.support.fs2.upload;

import com.alibaba.intl.android.network.task.FileTask;
import com.alibaba.intl.android.network.task.callback.FileCallback;
import com.uploader.export.ITaskListener;
import com.uploader.export.ITaskResult;
import com.uploader.export.IUploaderTask;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import unnamed.BaseResource;
import unnamed.UploadManager;

/**
 * Uploads one file for a business code through the file uploader; the callback hears start,
 * progress (bytes of the file) and the result (code 0 and the file's URL) or the failure.
 */
public class FBUploadTask extends FileTask {

    /**
     * Given to the uploader as the business type; the constructor sets it and setBizCode can
     * replace it.
     */
    private String mBizCode;
    /** The file broker's host and path the upload goes to (kept with the task). */
    private String mFileBrokerHost;
    private String mFileBrokerHostPath;
    private File mUploadFile;
    private FileCallback<File, FBUploadResult> mCallback;

    public FBUploadTask(String bizCode) {
        mBizCode = bizCode;
    }

    public void setBizCode(String bizCode) {
        mBizCode = bizCode;
    }

    public void setFileBrokerHost(String host) {
        mFileBrokerHost = host;
    }

    public void setFileBrokderHostPath(String hostPath) {
        mFileBrokerHostPath = hostPath;
    }

    public void setUploadFile(File file) {
        mUploadFile = file;
    }

    public void setCallback(FileCallback<File, FBUploadResult> callback) {
        mCallback = callback;
    }

    public void start() {
        asyncStart();
    }

    @Override
    public void asyncStart() {
        final File file = mUploadFile;
        final FileCallback<File, FBUploadResult> callback = mCallback;
        setRunning(true);
        IUploaderTask task = new IUploaderTask() {
            @Override
            public String getFilePath() {
                // With no file the path is null.
                return file != null ? file.getAbsolutePath() : null;
            }

            @Override
            public String getBizType() {
                return mBizCode;
            }

            @Override
            public String getFileType() {
                // The file type is the extension with its dot: "photo.jpg" gives ".jpg" and
                // "a.tar.gz" gives ".gz". A name without a dot, or no file at all, gives an empty
                // string.
                String name = file != null ? file.getName() : "";
                int dot = name.lastIndexOf('.');
                return dot >= 0 ? name.substring(dot) : "";
            }

            @Override
            public Map<String, String> getMetaInfo() {
                // No extra metadata goes with the upload.
                return Collections.emptyMap();
            }
        };
        UploadManager.getInstance().uploadAsync(task, new ITaskListener() {
            @Override
            public void onStart(IUploaderTask t) {
                if (callback != null) {
                    callback.onStart(FBUploadTask.this, file);
                }
            }

            @Override
            public void onProgress(IUploaderTask t, int progress) {
                if (callback != null && file != null) {
                    // The uploader's percent is turned back into bytes of the file: a 2,000-byte
                    // file at 40 reports current 800 of total 2,000. This is skipped when there is
                    // no file.
                    callback.onUpdate(FBUploadTask.this, file, file.length(), file.length() * progress / 100);
                }
            }

            @Override
            public void onSuccess(IUploaderTask t, ITaskResult result) {
                setRunning(false);
                if (callback != null) {
                    // A success always carries code 0 and the URL the uploader returns.
                    callback.onSuccess(FBUploadTask.this, file, new FBUploadResult(0, result.getFileUrl()));
                }
            }

            @Override
            public void onFailure(IUploaderTask t, BaseResource reason) {
                setRunning(false);
                if (callback != null) {
                    // The exception's message is the reason's version field, or null when there is
                    // no reason.
                    callback.onFailure(FBUploadTask.this, file, new Exception(reason != null ? reason.version : null));
                }
            }

            @Override
            public void onCancel(IUploaderTask t) {
                // A cancel clears the running flag but calls nothing on the callback, so the
                // caller gets no final event.
                setRunning(false);
            }

            // Wait, pause and resume need no action here.
            @Override
            public void onWait(IUploaderTask t) {
            }

            @Override
            public void onPause(IUploaderTask t) {
            }

            @Override
            public void onResume(IUploaderTask t) {
            }
        }, null);
    }
}
