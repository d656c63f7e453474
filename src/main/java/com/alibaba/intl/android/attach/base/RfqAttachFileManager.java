package com.alibaba.intl.android.attach.base;

import android.content.Context;

import java.io.File;

/**
 * Where attachments are kept before they are uploaded: a new file path per attachment, in a
 * folder for pictures (kind 1) or videos (kind 2) under the app's cache.
 */
public class RfqAttachFileManager {
    private final Context context;

    public RfqAttachFileManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public String createAttachmentPath(int kind) {
        File dir = new File(context.getCacheDir(), "attachments" + File.separator + (kind == 2 ? "video" : "image"));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String suffix = kind == 2 ? ".mp4" : ".jpg";
        return new File(dir, System.currentTimeMillis() + "_" + Math.abs(System.nanoTime() % 100000) + suffix).getAbsolutePath();
    }
}
