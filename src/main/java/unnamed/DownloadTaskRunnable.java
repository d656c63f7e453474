/*
 * Downloads queued SSR pages in batches. Posted with a delay by
 * SSRPageDownloadManager.startDownloadTask, run hands a job to the network executor. The job polls
 * at most the configured number of tasks from the manager's shared queue and downloads each in
 * turn. When the job completes, it releases the manager's running flag and starts another batch if
 * tasks remain.
 */
package unnamed;

import android.alibaba.support.hybird.ssrpage.base.SSRPageDownloadInfo;
import android.alibaba.support.hybird.ssrpage.base.util.SSRPageLogUtil;

import android.nirvana.core.async.TaskFactory;

public class DownloadTaskRunnable implements Runnable {

    public final SSRPageDownloadManager manager;

    public DownloadTaskRunnable(SSRPageDownloadManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        TaskFactory.forJob(() -> {
            int maxDownloadCount = UcWebViewConfig.getInstance().getSsrPageMaxDownloadCount();
            for (int i = 0; i < maxDownloadCount; i++) {

                SSRPageDownloadInfo task = manager.taskQueue.poll();
                if (task == null) {
                    break;
                }
                manager.downloadPage(task);

            }

            return null;
        }).onComplete(() -> {
            // The flag must be cleared before the queue check, because startDownloadTask only
            // schedules when it can switch running from false to true; left set, the leftover
            // tasks would just log "already have DownloadTask" and wait.
            manager.running.set(false);
            SSRPageLogUtil.d(SSRPageDownloadManager.TAG, "DownloadTask has completed");
            if (manager.taskQueue.size() > 0) {
                manager.startDownloadTask(false);
            }
        }).execute(ExecutorRegistry.getNetworkQueue());
    }
}
