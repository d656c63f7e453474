/*
 * Queues SSR page snapshot downloads, fetches each page over HTTP and passes good responses with
 * their headers to SnapshotSaver, reporting the outcome of each request to SSRPageMonitorReporter.
 * enqueueTasks de-duplicates pages against the shared taskQueue and calls startDownloadTask, which
 * uses the running flag so that only one DownloadTaskRunnable is scheduled at a time. That
 * runnable polls a batch and calls downloadPage, which ends in onRequestFinished. preloadSSRPage
 * separately seeds a snapshot from an HTML file inside a bundled asset zip, chosen by app language
 * and currency, with headers from an asset JSON file.
 */
package unnamed;

import android.alibaba.support.hybird.ssrpage.base.SSRPageDownloadInfo;
import android.alibaba.support.hybird.ssrpage.base.SSRPageIndex;
import android.alibaba.support.hybird.ssrpage.base.util.SSRPageLogUtil;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.i18n.base.LanguageInterface;
import com.alibaba.intl.android.rate.base.RateInterface;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SSRPageDownloadManager {

    public static volatile boolean initialized = false;
    public static volatile SSRPageDownloadManager instance;

    public static final String TAG = "SSRPageDownloadManager";
    /**
     * Shared with DownloadTaskRunnable, which polls from the head; pages from a hit are pushed to
     * the head and others are appended to the tail, so hits download first.
     */
    public Deque<SSRPageDownloadInfo> taskQueue = new ConcurrentLinkedDeque<>();

    /**
     * True from the moment a DownloadTaskRunnable is posted until its job completes; it keeps a
     * second batch from being scheduled in parallel.
     */
    public AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Switched to true by the first enqueueTasks call and never reset here, so only that call
     * passes firstTask=true, which changes just the log message.
     */
    public AtomicBoolean pending = new AtomicBoolean(false);

    /**
     * Double-checked locking; the volatile instance field lets the unlocked first read see a fully
     * built object.
     */
    public static SSRPageDownloadManager getInstance() {
        if (instance == null) {
            synchronized (SSRPageDownloadManager.class) {
                if (instance == null) {
                    instance = new SSRPageDownloadManager();
                }
            }
        }

        return instance;
    }

    public void markInitialized() {
        if (!initialized) {
            initialized = true;
        }
    }

    public final void release() {

    }

    /**
     * For example, a preloadDir of "home" gives "ssr_page/home/body/preload.zip", and language key
     * "EN" with currency "USD" gives entry "en_usd", to which readHtmlFromZip adds ".html". If
     * that entry is missing or empty, "default.html" is tried before giving up. The scene argument
     * is not used.
     */
    public void preloadSSRPage(SSRPageIndex ssrPageIndex, String scene) {
        if (ssrPageIndex == null) {
            return;
        }
        // 预热时从本地zip包中读取静态html
        String zipFileName = "ssr_page" + "/" + ssrPageIndex.baseSSRPageConfig.preloadDir + "/body" + "/preload.zip";
        String targetZipEntryName = LanguageInterface.getInstance().getAppLanguageSettingKey().toLowerCase();
        String currency = RateInterface.getInstance().getSelectCurrencySettings(SourcingBase.getInstance().getApplicationContext()).toLowerCase();
        targetZipEntryName += "_" + currency;

        SSRPageLogUtil.i(TAG, "zipFileName is " + zipFileName);
        SSRPageLogUtil.i(TAG, "targetZipEntryName is " + targetZipEntryName);

        byte[] targetPage = readHtmlFromZip(zipFileName, targetZipEntryName);
        if (targetPage == null || targetPage.length <= 0) {
            SSRPageLogUtil.e(TAG, "targetZipEntry is null, so get default html in zip ");
            targetPage = readHtmlFromZip(zipFileName, "default");

            if (targetPage == null || targetPage.length <= 0) {
                SSRPageLogUtil.e(TAG, "not found correct html in zip ");

                return;
            }
        }


        // Stays null if headers.json is missing or fails to parse; the snapshot is still saved,
        // just without headers.
        Map<String, List<String>> headerMap = null;
        try {
            // 获取ssr_page的定制HTTP Header值
            BufferedReader textBuilder = new BufferedReader(new InputStreamReader(SourcingBase.getInstance().getApplicationContext().getAssets().open("ssr_page" + "/default" + "/headers.json")));
            StringBuilder builder = new StringBuilder();
            try {
                String line;
                while ((line = textBuilder.readLine()) != null) {
                    builder.append(line);
                    builder.append("\n");
                }
            } finally {
                textBuilder.close();
            }
            String headerString = builder.toString();

            // 反斜杠要用两个反斜杠替换下
            headerString = headerString.replaceAll("\\\\", "\\\\\\\\");
            JSONObject jsonObject = JSON.parseObject(headerString);
            JSONObject headers = jsonObject.getJSONObject("headers");
            if (headers != null) {
                headerMap = new HashMap<>();
                for (Map.Entry<String, Object> entry : headers.entrySet()) {
                    // Each header value must be a JSON array of strings; any other type throws,
                    // the outer catch logs it, and headerMap keeps only the entries added before
                    // that point.
                    JSONArray values = (JSONArray) entry.getValue();
                    headerMap.put(entry.getKey(), values.toJavaList(String.class));
                }
            }
        } catch (Exception e) {
            SSRPageLogUtil.d(TAG, e.toString());
        }

        SnapshotSaver.saveSnapshotBytes(ssrPageIndex.baseSSRPageConfig.targetUrl, ssrPageIndex, headerMap, targetPage);
    }

    /**
     * Returns the bytes of the entry named targetZipEntryName plus ".html" from the asset zip, or
     * null when the asset cannot be opened, no entry matches, or reading fails.
     */
    public final byte[] readHtmlFromZip(String zipFileName, String targetZipEntryName) {
        ByteArrayOutputStream byteArrayOutputStream = null;
        InputStream inputStream = null;
        ZipInputStream in = null;
        byte[] targetPage = null;
        try {
            targetZipEntryName = targetZipEntryName + ".html";

            // 解析zip包，取目标html内容
            inputStream = SourcingBase.getInstance().getApplicationContext().getAssets().open(zipFileName);
            in = new ZipInputStream(inputStream);
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                String name = e.getName();
                // Entries whose names contain ".." or begin with "/" are never compared, so such
                // an entry cannot be returned even if its name matches.
                if (name.contains("..") || name.startsWith("/")) {
                    continue;
                }
                if (name.equals(targetZipEntryName)) {
                    // Creating the buffer marks a match; the loop stops with the stream positioned
                    // at the start of that entry's data.
                    byteArrayOutputStream = new ByteArrayOutputStream(8192);
                    break;
                }
                in.closeEntry();
            }

            if (byteArrayOutputStream != null) {
                byte[] ptr = new byte[8192];
                int bufferSize;
                try {
                    // ZipInputStream returns -1 at the end of the current entry, so this copies
                    // only the matched file's data, not the rest of the archive.
                    bufferSize = in.read(ptr, 0, ptr.length);
                    for (; bufferSize != -1; bufferSize = in.read(ptr, 0, ptr.length)) {
                        byteArrayOutputStream.write(ptr, 0, bufferSize);
                    }

                    targetPage = byteArrayOutputStream.toByteArray();
                } catch (Exception ignored) {
                    // 读取失败时静默返回null
                }
            }
        } catch (Exception exception) {
            SSRPageLogUtil.e(TAG, "install default zip error + " + exception.toString());
        } finally {
            // Errors while closing are swallowed so they cannot replace the result already read.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }

                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }
        }
        return targetPage;
    }

    /**
     * Counts a request as a success only with status 200, a non-empty header map and a non-empty
     * body. It then saves the snapshot asynchronously and records the size in kilobytes (20480
     * bytes gives 20.0). Every call that gets past the null check sends one report.
     */
    public final void onRequestFinished(SSRPageDownloadInfo ssrPageDownloadInfo, int statusCode, Map<String, List<String>> headerMap,
                                   NetworkError error, byte[] resultData, long startTime) {
        SSRPageIndex ssrPageIndex = ssrPageDownloadInfo.ssrPageIndex;
        String scene = ssrPageDownloadInfo.scene;
        if (ssrPageIndex == null) {
            return;
        }
        String url = ssrPageIndex.getBaseSSRPageConfig().targetUrl;
        // elapsedRealtime is monotonic, so the measured cost is not affected by changes to the
        // wall clock.
        long cost = SystemClock.elapsedRealtime() - startTime;
        boolean success = false;
        double totalsize = 0;
        SSRPageLogUtil.d(TAG, "targetUrl requestFinished:" + url + " , statusCode:" + statusCode);
        if (statusCode == 200 && headerMap != null && headerMap.size() > 0 && resultData != null && resultData.length > 0) {
            SnapshotSaver.saveSnapshotBytesAsync(url, ssrPageIndex, headerMap, resultData);
            totalsize = resultData.length / 1024.0;
            success = true;
        } else {
            if (error != null) {
                SSRPageLogUtil.d(TAG, "network error code:" + error.code + ",err msg:" + error.message);
            } else {
                SSRPageLogUtil.d(TAG, "network error code:" + statusCode);
            }
        }
        SSRPageMonitorReporter.reportDownload(PageParams.create(url, success, cost, totalsize, scene, statusCode));
    }


    /**
     * Runs synchronously on the executor thread of DownloadTaskRunnable, one page at a time. Each
     * branch below that makes a request ends in exactly one onRequestFinished call. An empty
     * targetUrl returns without reporting. A null ssrPageIndex throws, is caught below, and
     * onRequestFinished then returns without reporting.
     */
    public final void downloadPage(SSRPageDownloadInfo ssrPageDownloadInfo) {

        final SSRPageIndex ssrPageIndex = ssrPageDownloadInfo.ssrPageIndex;
        long startTime = SystemClock.elapsedRealtime();
        try {
            String targetUrl = ssrPageIndex.getBaseSSRPageConfig().targetUrl;
            if(!TextUtils.isEmpty(targetUrl)) {
                SSRPageLogUtil.i(TAG, "begin to download:" + targetUrl);

                SsrPageDownloader downloader = new SsrPageDownloader(targetUrl);
                int statusCode = downloader.getStatusCode();
                // A downloader error is reported before the status is checked, so an error wins
                // even if a status code was also set.
                if(downloader.error != null){
                    onRequestFinished(ssrPageDownloadInfo, statusCode, null, downloader.error, null, startTime);
                    return;
                }
                if(statusCode != HttpURLConnection.HTTP_OK){
                    onRequestFinished(ssrPageDownloadInfo, statusCode, null, null, null, startTime);
                    return;
                }

                byte[] resultData = null;
                InputStream inputStream = downloader.getInputStream();
                if(inputStream == null){
                    onRequestFinished(ssrPageDownloadInfo, statusCode, null, downloader.error, null, startTime);
                    return;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(8192);

                byte[] ptr = new byte[8192];
                int bufferSize;
                try{
                    bufferSize = inputStream.read(ptr, 0, ptr.length);
                    for (; bufferSize != -1; bufferSize = inputStream.read(ptr, 0, ptr.length)) {
                        bytes.write(ptr, 0, bufferSize);
                    }

                    resultData = bytes.toByteArray();
                } catch (Exception e) {
                    // Read failures leave resultData null, so onRequestFinished treats the request
                    // as failed and logs the code stored here (-7 for exceptions, -9 for running
                    // out of memory).
                    downloader.setError(-7, e);
                } catch (OutOfMemoryError e) {
                    downloader.setError(-9, e);
                } finally {
                    try {
                        inputStream.close();
                        bytes.close();
                    } catch (Exception e) {
                    }
                }
                // Headers are passed only on this path; the earlier failure paths pass null, which
                // onRequestFinished also counts as a failure.
                onRequestFinished(ssrPageDownloadInfo, statusCode, downloader.getHeaderFields(), downloader.error, resultData, startTime);
            }
        } catch (Exception e) {
            SSRPageLogUtil.e(TAG, "download url error:" + e.toString());
            // Status -1 marks an unexpected exception anywhere in the download, including one
            // thrown while building the downloader.
            onRequestFinished(ssrPageDownloadInfo, -1, null, null, null, startTime);
        }
    }

    /**
     * Drops only tasks still waiting; a task a running batch has already polled keeps downloading.
     */
    public void clearQueue() {
        taskQueue.clear();
    }

    /**
     * Deduplicates by matching each page's urlMatch against queued tasks. With fromHit, a matching
     * task is removed and the page is pushed to the head; because each page goes to the head,
     * pages [A, B] end up queued as B, A. Otherwise, a matching task keeps its position and scene
     * and only has its targetUrl replaced. Both paths then try to start a batch.
     */
    public void enqueueTasks(List<SSRPageIndex> pages, boolean fromHit, String scene) {

        if (pages == null || pages.isEmpty()) {
            return;
        }
        if (UcWebViewConfig.getInstance().isDisableSsrPageSnapshot()) {
            SSRPageLogUtil.d(TAG, "SSRPage Snapshot is disabled");

            return;
        }

        if (fromHit) {
            SSRPageLogUtil.d(TAG, "takeFirst");
            for (SSRPageIndex ssrPageIndex : pages) {
                SSRPageDownloadInfo existInfo = taskQueue.stream().filter(t -> t.ssrPageIndex.match(ssrPageIndex.getBaseSSRPageConfig().urlMatch)).findFirst().orElse(null);
                if (existInfo != null) {
                    // 后进先出, 去掉重复
                    taskQueue.remove(existInfo);
                    SSRPageLogUtil.d(TAG, "remove repeat task:" + existInfo.ssrPageIndex.getBaseSSRPageConfig().urlMatch.getId());
                }
                taskQueue.addFirst(new SSRPageDownloadInfo(ssrPageIndex, scene));
                SSRPageLogUtil.d(TAG, "add task to first:" + ssrPageIndex.getBaseSSRPageConfig().urlMatch.getId());
            }

        } else {
            for (SSRPageIndex ssrPageIndex : pages) {
                SSRPageDownloadInfo existInfo = taskQueue.stream().filter(t -> t.ssrPageIndex.match(ssrPageIndex.getBaseSSRPageConfig().urlMatch)).findFirst().orElse(null);
                if (existInfo == null) {
                    taskQueue.offer(new SSRPageDownloadInfo(ssrPageIndex, scene));
                    SSRPageLogUtil.d(TAG, "add task to end:" + ssrPageIndex.getBaseSSRPageConfig().urlMatch.getId());
                } else {
                    // This writes into the config object held by the queued task, so the new URL
                    // is used when that task is downloaded.
                    existInfo.ssrPageIndex.getBaseSSRPageConfig().targetUrl = ssrPageIndex.getBaseSSRPageConfig().targetUrl;
                    SSRPageLogUtil.d(TAG, "update task targetUrl:" + ssrPageIndex.getBaseSSRPageConfig().urlMatch.getId());
                }
            }
        }

        // Only the first call after the manager is created passes true. Either way,
        // startDownloadTask schedules nothing while a batch is running.
        if (pending.compareAndSet(false, true)) {
            startDownloadTask(true);
        }else{
            startDownloadTask(false);

        }


    }

    /**
     * The compareAndSet lets only one caller post a runnable until DownloadTaskRunnable resets
     * running. The runnable is delayed on the main looper for the configured interval, and it then
     * moves the actual downloads to the network executor.
     */
    public final void startDownloadTask(boolean firstTask) {
        if (running.compareAndSet(false, true)) {
            long delayMills = UcWebViewConfig.getInstance().getSsrPageDownloadIntervalMillTime();
            if (firstTask) {
                SSRPageLogUtil.d(TAG, "start first downloadtask by " + String.valueOf(delayMills) + "ms delayed");
            } else {
                SSRPageLogUtil.d(TAG, "start new task by " + String.valueOf(delayMills) + "ms delayed");
            }
            new Handler(Looper.getMainLooper()).postDelayed(new DownloadTaskRunnable(this), delayMills);
        } else {
            SSRPageLogUtil.d(TAG, "already have DownloadTask");
        }
    }

}
