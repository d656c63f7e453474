/*
 * Keeps a singleton queue of template downloads, one task per bizName. addTasks puts tasks at the
 * front or back and calls scheduleDownload. That posts a DownloadRunnable after a delay and holds
 * the downloading flag until the batch completes. getTemplateContent downloads one template on the
 * calling thread and drops any queued task for the same biz. Each fetch goes through
 * downloadTemplate, whose reportDownloadResult caches successful bodies in TemplateCache and
 * reports a metric.
 */
package unnamed;

import android.alibaba.support.dinamicpreload.pojo.PreloadTemplateIndex;
import android.alibaba.support.dinamicpreload.pojo.TemplateDownloadInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadManager {
    public static final int HTTP_OK = 200;
    public static final String TAG = "DownloadManager";
    /**
     * Set from scheduling until DownloadRunnable's completion callback clears it, so at most one
     * batch is pending or running.
     */
    public AtomicBoolean downloading = new AtomicBoolean(false);
    /**
     * Set by the first addTasks call, so only that call uses the start delay; later calls use the
     * interval.
     */
    public AtomicBoolean firstScheduled = new AtomicBoolean(false);
    /**
     * addTasks and getTemplateContent remove or update a queued task with the same bizName rather
     * than queueing a second one.
     */
    public Deque<TemplateDownloadInfo> taskQueue = new ConcurrentLinkedDeque();
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    public static volatile DownloadManager instance = null;

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the template body as UTF-8 text. Returns null when the index is null, preloading is
     * disabled, the biz is blacklisted or nothing is fetched. str is the scene recorded in the
     * metric.
     */
    public String getTemplateContent(PreloadTemplateIndex preloadTemplateIndex, String str) {
        if (preloadTemplateIndex == null) {
            return null;
        }
        if (PreloadControl.getInstance().isDisabled()) {
            PreloadLogger.debug(TAG, "DinamicPreload is disabled");
            return null;
        }
        // A queued task for the same biz is dropped, even if the biz is blacklisted below, so the
        // background worker does not fetch it again.
        TemplateDownloadInfo templateDownloadInfo = (TemplateDownloadInfo) this.taskQueue.stream()
                .filter(queued -> queued.templateIndex.preloadInfo.bizName.equals(preloadTemplateIndex.preloadInfo.bizName))
                .findFirst().orElse(null);
        if (templateDownloadInfo != null) {
            this.taskQueue.remove(templateDownloadInfo);
            PreloadLogger.debug(TAG, "remove repeat biz task:" + templateDownloadInfo.templateIndex.preloadInfo.bizName);
        }
        if (PreloadControl.getInstance().isBizBlackListed(preloadTemplateIndex.preloadInfo.bizName)) {
            PreloadLogger.debug(TAG, String.format("Bizname %s in DinamicPreload is disable", preloadTemplateIndex.preloadInfo.bizName));
            return null;
        }
        byte[] downloadTemplate = downloadTemplate(new TemplateDownloadInfo(preloadTemplateIndex, str));
        if (downloadTemplate == null || downloadTemplate.length <= 0) {
            return null;
        }
        try {
            return new String(downloadTemplate, "utf-8");
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * Fetches the template URL and returns the body, or null on an empty URL, an error, a non-200
     * status or a read failure. Every path except the empty URL ends in reportDownloadResult with
     * the start time taken here.
     */
    public final byte[] downloadTemplate(TemplateDownloadInfo templateDownloadInfo) {
        byte[] bArr = null;
        PreloadTemplateIndex preloadTemplateIndex = templateDownloadInfo.templateIndex;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        try {
            String str = preloadTemplateIndex.preloadInfo.bizTemplatesUrl;
            if (TextUtils.isEmpty(str)) {
                return null;
            }
            PreloadLogger.info(TAG, "begin to download:" + str);
            HttpFetcher httpFetcher = new HttpFetcher(str);
            int statusCode = httpFetcher.getResponseCode();
            HttpError httpError = httpFetcher.error;
            if (httpError != null) {
                reportDownloadResult(templateDownloadInfo, statusCode, null, httpError, null, elapsedRealtime);
                return null;
            } else if (statusCode != 200) {
                reportDownloadResult(templateDownloadInfo, statusCode, null, null, null, elapsedRealtime);
                return null;
            } else {
                InputStream inputStream = httpFetcher.getInputStream();
                if (inputStream == null) {
                    reportDownloadResult(templateDownloadInfo, statusCode, null, httpFetcher.error, null, elapsedRealtime);
                    return null;
                }
                // The body is copied into memory in 8 KiB chunks.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(8192);
                byte[] bArr2 = new byte[8192];
                try {
                    try {
                        while (true) {
                            int read = inputStream.read(bArr2, 0, 8192);
                            if (read == -1) {
                                break;
                            }
                            byteArrayOutputStream.write(bArr2, 0, read);
                        }
                        bArr = byteArrayOutputStream.toByteArray();
                    } catch (Exception e) {
                        // Read failures are recorded on the fetcher as -7, or -9 for running out
                        // of memory; the result stays null and the report below carries the error.
                        httpFetcher.setError(-7, e);
                    } catch (OutOfMemoryError e2) {
                        httpFetcher.setError(-9, e2);
                    }
                } finally {
                    try {
                        inputStream.close();
                        byteArrayOutputStream.close();
                    } catch (Exception unused) {
                    }
                }
                reportDownloadResult(templateDownloadInfo, statusCode, httpFetcher.getHeaders(), httpFetcher.error, bArr, elapsedRealtime);
                return bArr;
            }
        } catch (Exception e3) {
            PreloadLogger.error(TAG, "download url error:" + e3.toString());
            reportDownloadResult(templateDownloadInfo, -1, null, null, null, elapsedRealtime);
            return bArr;
        }
    }

    /**
     * Reports one metric per download: URL, success flag, milliseconds since j, body size in KiB,
     * the task's scene and status i.
     */
    public final void reportDownloadResult(TemplateDownloadInfo templateDownloadInfo, int i, Map<String, List<String>> map, HttpError httpError, byte[] bArr, long j) {
        PreloadTemplateIndex preloadTemplateIndex = templateDownloadInfo.templateIndex;
        String str2 = templateDownloadInfo.scene;
        if (preloadTemplateIndex == null) {
            return;
        }
        String str3 = preloadTemplateIndex.preloadInfo.bizTemplatesUrl;
        long elapsedRealtime = SystemClock.elapsedRealtime() - j;
        PreloadLogger.debug(TAG, "targetUrl requestFinished:" + str3 + " , statusCode:" + i);
        boolean z = false;
        double d = 0.0d;
        // Success needs status 200, at least one header and a non-empty body, and only then is the
        // body cached. Example: a 2048-byte body reports size 2.0.
        if (i == 200 && map != null && map.size() > 0 && bArr != null && bArr.length > 0) {
            TemplateCache.saveTemplate(str3, preloadTemplateIndex, map, bArr);
            d = bArr.length / 1024.0d;
            z = true;
        } else if (httpError != null) {
            PreloadLogger.debug(TAG, "network error code:" + httpError.getErrorCode() + ",err msg:" + httpError.getErrorMessage());
        } else {
            PreloadLogger.debug(TAG, "network error code:" + i);
        }
        PreloadMonitor.reportDownload(MetricSample.create(str3, z, elapsedRealtime, d, str2, i));
    }

    public void clearTasks() {
        this.taskQueue.clear();
    }

    /**
     * Queues templates for background download, with z choosing the front of the queue. Each
     * task's scene is its bizName.
     */
    public void addTasks(List<PreloadTemplateIndex> list, boolean z, String str) {
        if (list == null || list.isEmpty()) {
            return;
        }
        if (PreloadControl.getInstance().isDisabled()) {
            PreloadLogger.debug(TAG, "DinamicPreload is disabled");
            return;
        }
        if (z) {
            PreloadLogger.debug(TAG, "takeFirst");
            // Each index goes to the front after any same-biz task is removed, so the list lands
            // reversed ahead of older tasks. Example: queue [C] plus list [A, B] becomes [B, A,
            // C].
            for (final PreloadTemplateIndex preloadTemplateIndex : list) {
                TemplateDownloadInfo templateDownloadInfo2 = (TemplateDownloadInfo) this.taskQueue.stream()
                        .filter(queued -> queued.templateIndex.preloadInfo.bizName.equals(preloadTemplateIndex.preloadInfo.bizName))
                        .findFirst().orElse(null);
                if (templateDownloadInfo2 != null) {
                    this.taskQueue.remove(templateDownloadInfo2);
                    PreloadLogger.debug(TAG, "remove repeat task:" + templateDownloadInfo2.templateIndex.preloadInfo.bizName);
                }
                this.taskQueue.addFirst(new TemplateDownloadInfo(preloadTemplateIndex, preloadTemplateIndex.preloadInfo.bizName));
                PreloadLogger.debug(TAG, "add task to first:" + preloadTemplateIndex.preloadInfo.bizName);
            }
        } else {
            for (final PreloadTemplateIndex preloadTemplateIndex2 : list) {
                TemplateDownloadInfo templateDownloadInfo3 = (TemplateDownloadInfo) this.taskQueue.stream()
                        .filter(queued -> queued.templateIndex.preloadInfo.bizName.equals(preloadTemplateIndex2.preloadInfo.bizName))
                        .findFirst().orElse(null);
                // A queued task keeps its position and only has its page config refreshed; new
                // bizNames are appended.
                if (templateDownloadInfo3 != null) {
                    templateDownloadInfo3.templateIndex.updateBaseSSRPageConfig(preloadTemplateIndex2.preloadInfo);
                    PreloadLogger.debug(TAG, "update task targetUrl:" + preloadTemplateIndex2.preloadInfo.bizTemplatesUrl);
                } else {
                    this.taskQueue.offer(new TemplateDownloadInfo(preloadTemplateIndex2, preloadTemplateIndex2.preloadInfo.bizName));
                    PreloadLogger.debug(TAG, "add task to end:" + preloadTemplateIndex2.preloadInfo.bizName);
                }
            }
        }
        if (this.firstScheduled.compareAndSet(false, true)) {
            scheduleDownload(true);
        } else {
            scheduleDownload(false);
        }
    }

    /**
     * Posts a DownloadRunnable to the main looper after the start delay when z is true, or after
     * the interval otherwise. The compare-and-set lets one caller schedule until the batch
     * finishes; others only log.
     */
    public final void scheduleDownload(boolean z) {
        long j;
        if (this.downloading.compareAndSet(false, true)) {
            if (z) {
                j = PreloadControl.getInstance().getDownloadStartDelayMillis();
                PreloadLogger.debug(TAG, "start first downloadtask by " + String.valueOf(j) + "ms delayed");
            } else {
                j = PreloadControl.getInstance().getDownloadIntervalMillis();
                PreloadLogger.debug(TAG, "start new task by " + String.valueOf(j) + "ms delayed");
            }
            new Handler(Looper.getMainLooper()).postDelayed(new DownloadRunnable(this), j);
            return;
        }
        PreloadLogger.debug(TAG, "already have DownloadTask");
    }
}
