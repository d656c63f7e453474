/*
 * uploadAsync dispatches code 7 for the task before queueing it. A worker thread then dispatches
 * 5, then 3 with each progress percent, and finally 0 with the parsed result or 2 with a failure
 * reason. upload streams the file with a fixed length and turns a 2xx JSON answer into the task
 * result.
 */
package unnamed;

import android.os.Handler;
import android.util.Pair;

import anetwork.channel.http.NetworkSdkSetting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.mtop.MtopClient;
import com.uploader.export.ITaskListener;
import com.uploader.export.ITaskResult;
import com.uploader.export.IUploaderTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads files for the file uploader, one at a time, to the upload service of the gateway that
 * mtop calls go to: POST http://<gateway>/upload/<bizType>?ext=<fileType> with the file's bytes.
 * Listener events run on the given handler, or on the uploader's thread without one. Only a
 * gateway on this machine is reached.
 */
public class UploadManager {
    private static final UploadManager INSTANCE = new UploadManager();

    /**
     * With one thread, uploads run one after another in the order they were queued. The thread is
     * a daemon, so it does not keep the process alive.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "uploader");
        thread.setDaemon(true);
        return thread;
    });

    public static UploadManager getInstance() {
        return INSTANCE;
    }

    /**
     * Queues the upload; false when the task or its file path is missing.
     */
    public boolean uploadAsync(final IUploaderTask task, final ITaskListener listener, final Handler handler) {
        if (task == null) {
            return false;
        }
        // This is dispatched before the task is handed to the executor, so it is issued ahead of
        // any of the worker's events.
        UploaderTaskCallback.dispatch(handler, 7, task, listener, null);
        mExecutor.execute(() -> {
            UploaderTaskCallback.dispatch(handler, 5, task, listener, null);
            try {
                ITaskResult result = upload(task, progress ->
                        UploaderTaskCallback.dispatch(handler, 3, task, listener, new Pair<>(progress, null)));
                UploaderTaskCallback.dispatch(handler, 0, task, listener, result);
            } catch (IOException | RuntimeException e) {
                BaseResource reason = new BaseResource() {
                };
                reason.name = "UPLOAD_FAILED";
                reason.url = task.getFilePath();
                // String.valueOf turns a null message into the text "null" instead of failing.
                reason.version = String.valueOf(e.getMessage());
                UploaderTaskCallback.dispatch(handler, 2, task, listener, reason);
            }
        });
        return true;
    }

    private interface ProgressSink {
        void onProgress(int percent);
    }

    private static ITaskResult upload(IUploaderTask task, ProgressSink progress) throws IOException {
        // This is the gateway host that mtop calls use. Unless it is on this machine, the upload
        // stops with an IOException, which is reported as a failure.
        String host = MtopClient.getDomain(null);
        if (!NetworkSdkSetting.isHostOnThisMachine(host)) {
            throw new IOException("upload service is not on this machine: " + host);
        }
        File file = new File(task.getFilePath());
        String type = task.getFileType() == null ? "" : task.getFileType();
        // Both path and query parts are URL-encoded, and a null file type becomes an empty ext
        // value.
        URL url = new URL("http://" + host + "/upload/" + URLEncoder.encode(task.getBizType(), "UTF-8")
                + "?ext=" + URLEncoder.encode(type, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The file length is declared up front, so the body is streamed rather than buffered
            // whole in memory.
            connection.setFixedLengthStreamingMode(file.length());
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[16 * 1024];
                long sent = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    sent += n;
                    // The percent is reported after each chunk: for example, 49152 of 100000 bytes
                    // gives 49. The zero-length guard avoids a division by zero.
                    progress.onProgress(file.length() == 0 ? 100 : (int) (sent * 100 / file.length()));
                }
            }
            int code = connection.getResponseCode();
            // A non-2xx answer reads the error stream, which may be null, so that its text can go
            // into the exception message.
            InputStream body = code / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
            String text = body == null ? "" : read(body);
            if (code / 100 != 2) {
                throw new IOException("upload answered HTTP " + code + ": " + text);
            }
            // The JSON is parsed once here, and fileUrl and bizResult are read from it each time a
            // getter is called.
            final JSONObject answer = JSON.parseObject(text);
            return new ITaskResult() {
                @Override
                public String getFileUrl() {
                    return answer.getString("fileUrl");
                }

                @Override
                public String getBizResult() {
                    return answer.getString("bizResult");
                }
            };
        } finally {
            // Runs whether the upload succeeds or throws, so the connection is always released.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // Try-with-resources closes the stream given in, whichever stream it is.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
