/*
 * Warns logged-in users when free storage drops below a remotely configured threshold, and offers
 * to clear the app cache. The Activity entry point, directly or through its 3-second delayed
 * variant, runs the no-argument check as a job. That check returns a flag and a track map. If the
 * flag is set and the activity is still alive, the dialog reuses that map for its cancel and clean
 * events. Its clean button runs cleanCaches as a job and reports the megabytes removed.
 */
package com.alibaba.hermes.im.util;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.nirvana.core.async.TaskFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.AlertDialog;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.taobao.orange.OrangeConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class ImDiskCheckHelper {

    /**
     * 检查设备剩余空间是否足够并提示减少缓存文件
     */
    @VisibleForTesting
    public static void checkDiskSpaceAndToastIfNecessary(final Activity activity) {
        // A missing, finishing or destroyed activity could not host the dialog, so the whole check
        // is skipped.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // 只有登录用户才检查
        if (!MemberInterface.getInstance().hasAccountLogin()) {
            return;
        }
        // Any exception from the check, such as a non-numeric threshold from config, becomes a
        // no-warning result.
        TaskFactory.forJob(() -> {
            try {
                return checkDiskSpaceAndToastIfNecessary();
            } catch (Exception e) {
                return new Pair<>(false, new HashMap<String, String>());
            }
        }).onSuccess(result -> {
            // Checked again because the activity may have finished while the job ran.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            if (result.first) {
                showDiskSizeWarningAlert(activity, result.second);
            }
        }).execute();

    }

    /**
     * Returns the megabytes counted as removed from the application cache directory, or 0.0 when
     * there is no such directory.
     */
    private static double cleanCaches() {
        double cleanSize = 0.0;
        File cacheDir = SourcingBase.getInstance().getApplicationContext().getCacheDir();
        if (cacheDir != null && cacheDir.isDirectory()) {
            cleanSize += cleanPath(cacheDir.getAbsolutePath());
        }
        if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
            System.out.println("[IM][Cache] cleanCaches:cleanSize=" + cleanSize);
        }
        return cleanSize;
    }

    /**
     * Recursively deletes files under path but keeps the directories, and returns their summed
     * length in MB. Example: a 1048576-byte file plus a subfolder holding 2097152 bytes gives 2.0
     * from the recursion, scaled back to 2097152, total 3145728 bytes, returned as 3.0. A missing
     * path or a null listing returns 0.0.
     */
    private static double cleanPath(String path) {
        double totalLength = 0.0;
        File dir = new File(path);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files == null) {
                return totalLength;
            }
            for (File file : files) {
                if (file.isFile()) {
                    totalLength += file.length();
                    file.delete();
                } else if (file.isDirectory()) {
                    // the nested result is in MB, so convert it back to bytes before summing
                    totalLength += cleanPath(file.getAbsolutePath()) * 1024 * 1024;
                }
            }
        }
        // ** 转换成M单位，
        totalLength = totalLength / 1024 / 1024;
        return totalLength;
    }

    public static void delayCheckDiskSpaceAndToastIfNecessary(final Activity activity) {
        // Posts to the main looper after 3000 ms; the activity state is checked again when it
        // fires.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            checkDiskSpaceAndToastIfNecessary(activity);
        }, 3000);
    }

    /**
     * Free MB of external storage and the data partition added together. Emulated external storage
     * shares the data partition, so it is not counted again. Each value is already
     * truncated to whole MB.
     */
    private static long getFreeDiskSpace() {
        String sd = Environment.getExternalStorageDirectory().getAbsolutePath();
        String rom = Environment.getDataDirectory().getPath();
        long sdFreeMB = Environment.isExternalStorageEmulated() ? 0L : getFreeMegaBytesSpaceOfPath(sd);
        long romFreeMB = getFreeMegaBytesSpaceOfPath(rom);
        long freeDiskSpace = sdFreeMB + romFreeMB;
        if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
            System.out.println("[IM][Cache] getFreeDiskSpace:sd=" + sdFreeMB + ",rom=" + romFreeMB + ",total=" + freeDiskSpace);
        }

        return freeDiskSpace;
    }

    /**
     * get the free disk space of this path
     *
     * @return free disk space, mb
     */
    private static long getFreeMegaBytesSpaceOfPath(String path) {
        StatFs statFs = new StatFs(path);
        // Integer arithmetic truncates to whole MB: 4096-byte blocks times 51300 available blocks
        // is 210124800 bytes, returned as 200.
        return statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong() / 1024 / 1024;
    }

    /**
     * Needs a live activity; both buttons send tracking events that carry the map produced by the
     * check.
     */
    @VisibleForTesting
    public static void showDiskSizeWarningAlert(final Activity activity, HashMap<String, String> diskTrackMaps) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // A null map becomes empty so both handlers can copy it unconditionally.
        if (diskTrackMaps == null) {
            diskTrackMaps = new HashMap<>();
        }
        // The parameter is reassigned above, so the lambdas need this final reference to capture.
        final HashMap<String, String> finalDiskTrackMaps = diskTrackMaps;

        builder
                .setTitle(activity.getString(R.string.asc_im_disk_full_tip_title))
                .setMessage(activity.getString(R.string.asc_im_disk_full_tip_content))
                .setNegativeButton(activity.getString(R.string.asc_im_disk_full_tip_cancel),
                        (dialog, which) -> {
                            MonitorTrackInterface.getInstance().sendCustomEvent("im_disk_free_warning_cancel", new TrackMap().addMapAll(finalDiskTrackMaps));
                        })
                .setPositiveButton(activity.getString(R.string.asc_im_disk_full_tip_clean), (dialog, which) -> {
                    // An exception while deleting is reported as 0.0 MB cleaned, so the event is
                    // still sent.
                    TaskFactory.forJob(() -> {
                        try {
                            return cleanCaches();
                        } catch (Exception e) {
                            return 0.0;
                        }
                    }).onSuccess(cleanSize -> {
                        // Copied so adding cleanSize leaves the map shared with the cancel handler
                        // unchanged.
                        HashMap<String, String> clickMaps = new HashMap<>();
                        clickMaps.putAll(finalDiskTrackMaps);
                        // Locale.US forces a dot separator with two decimals, e.g. 12.345 becomes
                        // "12.35".
                        clickMaps.put("cleanSize", String.format(Locale.US, "%.2f", cleanSize));
                        MonitorTrackInterface.getInstance().sendCustomEvent("im_disk_free_waring_clean", new TrackMap().addMapAll(clickMaps));

                    }).execute();
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns true and a map of freeSpace and freeSpaceNotifySize only when the switch is exactly
     * "true" and free MB is strictly below the threshold. It sends im_disk_free_warning first.
     * Otherwise it returns false with an empty map. An empty threshold defaults to 200, so 199 MB
     * warns and 200 does not. A non-numeric threshold throws NumberFormatException.
     */
    @VisibleForTesting
    public static Pair<Boolean, HashMap<String, String>> checkDiskSpaceAndToastIfNecessary() {
        String on = OrangeConfig.getInstance().getConfig("getCommunicationDomainConfig",
                "freeSpaceNotifyOn", "false");
        String sizeStr = OrangeConfig.getInstance().getConfig("getCommunicationDomainConfig",
                "freeSpaceNotifySize", "");
        boolean isOpen = "true".equals(on);
        long freeSpaceNotifySize = TextUtils.isEmpty(sizeStr) ? 200L : Long.parseLong(sizeStr);
        if (isOpen) {
            long freeSpace = getFreeDiskSpace();
            if (freeSpace < freeSpaceNotifySize) {
                HashMap<String, String> diskTrackMaps = new HashMap<>();
                diskTrackMaps.put("freeSpace", String.valueOf(freeSpace));
                diskTrackMaps.put("freeSpaceNotifySize", String.valueOf(freeSpaceNotifySize));

                MonitorTrackInterface.getInstance().sendCustomEvent("im_disk_free_warning", new TrackMap().addMapAll(diskTrackMaps));
                return new Pair<>(true, diskTrackMaps);
            }
        }
        return new Pair<>(false, new HashMap<>());
    }
}
