package android.alibaba.thallo.file.transport;

import android.alibaba.support.fs2.download.Fs2DownloadTask;
import android.alibaba.support.fs2.upload.FBUploadTask;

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

    public FBUploadTask createUploadTask(String bizCode) {
        return new FBUploadTask(bizCode);
    }
}
