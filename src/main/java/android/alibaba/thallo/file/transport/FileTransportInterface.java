package android.alibaba.thallo.file.transport;

import android.alibaba.support.fs2.download.Fs2DownloadTask;

/**
 * Entry to file transfers: hands out download tasks.
 */
public class FileTransportInterface {

    private static final FileTransportInterface sInstance = new FileTransportInterface();

    public static FileTransportInterface getInstance() {
        return sInstance;
    }

    public Fs2DownloadTask createDownloadTask() {
        return new Fs2DownloadTask();
    }
}
