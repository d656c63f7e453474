package com.alibaba.hermes.im.model;

import android.alibaba.image.sdk.pojo.CacheFile;
import android.alibaba.image.sdk.pojo.ImageActionProvider;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.openatm.model.ImTarget;
import com.galnetra.android.app.R;

/**
 * The gallery action for an image of the cloud drive: saves it to the phone's Downloads under its
 * name in the drive. The name travels in the image's extra data ("CloudDriveFileName:" + name),
 * put there by fillFileId; images without it are not offered the action (chat images get
 * NormalImageActionProvider's instead).
 */
public class CloudDriveImageActionProvider implements ImageActionProvider {

    static final String EXTRA_PREFIX = "CloudDriveFileName:";

    private final ImTarget mTarget;

    public CloudDriveImageActionProvider(@NonNull ImTarget target) {
        mTarget = target;
    }

    /** Marks the image as the drive file named displayName. */
    public static void fillFileId(CacheFile cacheFile, String displayName) {
        cacheFile.setExtraData(EXTRA_PREFIX + displayName);
    }

    @Override
    public String getActionName(Context context) {
        return context.getString(R.string.alicloud_driver_preview_save_to_phone);
    }

    @Override
    public void handleImageAction(Context context, CacheFile item) {
        if (!isActionSupported(item)) {
            return;
        }
        String name = item.getExtraData().substring(EXTRA_PREFIX.length());
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(item.getFullImageUrl()))
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager != null) {
            manager.enqueue(request);
        }
    }

    @Override
    public boolean isActionSupported(CacheFile item) {
        String extra = item.getExtraData();
        return !TextUtils.isEmpty(extra) && extra.startsWith(EXTRA_PREFIX) && extra.length() > EXTRA_PREFIX.length()
                && !TextUtils.isEmpty(item.getFullImageUrl());
    }
}
