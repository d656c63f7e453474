/*
 * Runs one batch of at most the configured number of queued downloads for a DownloadManager on the
 * network executor. It then clears the manager's downloading flag and schedules another batch if
 * tasks remain.
 */
package unnamed;

import android.alibaba.support.dinamicpreload.pojo.TemplateDownloadInfo;
import android.nirvana.core.async.TaskFactory;

public class DownloadRunnable implements Runnable {
    public final DownloadManager owner;

    public DownloadRunnable(DownloadManager downloadManager) {
        this.owner = downloadManager;
    }

    @Override // java.lang.Runnable
    public void run() {
        // The posted runnable only hands the loop to the network executor, keeping downloads off
        // the main looper.
        TaskFactory.forJob(() -> {
            int maxDownloadCount = PreloadControl.getInstance().getMaxDownloadCount();
            int i = 0;
            while (i < maxDownloadCount) {
                TemplateDownloadInfo templateDownloadInfo = (TemplateDownloadInfo) this.owner.taskQueue.poll();
                if (templateDownloadInfo == null) {
                    break;
                }
                // Blacklisted tasks are dropped but still count toward the batch limit.
                i++;
                if (!PreloadControl.getInstance().isBizBlackListed(templateDownloadInfo.templateIndex.preloadInfo.bizName)) {
                    this.owner.downloadTemplate(templateDownloadInfo);
                }
            }
            return null;
        }).onComplete(() -> {
            // Cleared before rescheduling, because scheduleDownload does nothing while the flag is
            // set.
            this.owner.downloading.set(false);
            PreloadLogger.debug(DownloadManager.TAG, "DownloadTask has completed");
            if (this.owner.taskQueue.size() > 0) {
                this.owner.scheduleDownload(false);
            }
        }).execute(ExecutorRegistry.getNetworkQueue());
    }
}
