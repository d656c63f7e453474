/*
 * Runs the download on its own thread once asyncStart is called, so the URL, folder and callback
 * must be set before that call. The callback hears onStart, then onUpdate after each chunk is
 * written, then either onSuccess with the temp file or onFailure with the exception. The running
 * flag is cleared before either of those last two calls.
 */
package android.alibaba.support.fs2.download;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.network.task.FileTask;
import com.alibaba.intl.android.network.task.callback.FileCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL into a temporary file under the app cache, in a folder named by the file type.
 */
public class Fs2DownloadTask extends FileTask {

    private String mFileType = "download_temp";
    private String mDownloadUrl;
    private FileCallback<String, File> mCallback;

    public void setFileType(String fileType) {
        mFileType = fileType;
    }

    public void setDownloadUrl(String downloadUrl) {
        mDownloadUrl = downloadUrl;
    }

    public void setCallback(FileCallback<String, File> callback) {
        mCallback = callback;
    }

    @Override
    public void asyncStart() {
        setRunning(true);
        // All work and every callback happen on this background thread, not on the caller's
        // thread.
        new Thread(this::download, "fs2-download").start();
    }

    private void download() {
        final String url = mDownloadUrl;
        final FileCallback<String, File> callback = mCallback;
        try {
            if (callback != null) {
                callback.onStart(this, url);
            }
            // The folder is the file type under the cache directory, for example "download_temp"
            // when setFileType was never called; mkdirs does nothing if the folder already exists.
            File dir = new File(SourcingBase.getInstance().getApplicationContext().getCacheDir(), mFileType);
            dir.mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            File target = File.createTempFile("dl", ".tmp", dir);
            try {
                // This is -1 when the server sends no length, so progress then reports a total of
                // -1 while current keeps growing.
                long total = connection.getContentLengthLong();
                long current = 0;
                // Both streams close before the connection is disconnected in finally.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        current += read;
                        if (callback != null) {
                            callback.onUpdate(this, url, total, current);
                        }
                    }
                }
            } catch (Exception e) {
                // A failure during the copy removes the partial temp file and rethrows, so the
                // outer catch reports it.
                target.delete();
                throw e;
            } finally {
                connection.disconnect();
            }
            // The flag is cleared before the callback, so a listener that checks isRunning sees
            // the task as finished.
            setRunning(false);
            if (callback != null) {
                callback.onSuccess(this, url, target);
            }
        } catch (Exception e) {
            setRunning(false);
            if (callback != null) {
                callback.onFailure(this, url, e);
            }
        }
    }
}
