package com.alibaba.intl.android.attach.base;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.intl.android.attach.callback.OpenAttachmentCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import unnamed.FileHelper;

/**
 * Attachments: opening one in an app that shows its kind (a local file through the app's file
 * provider, an address as it is).
 */
public class AttachManagerInterface {
    private static final AttachManagerInterface INSTANCE = new AttachManagerInterface();

    public static AttachManagerInterface getInstance() {
        return INSTANCE;
    }

    /** Where the context's attachments are kept before upload. */
    public RfqAttachFileManager getRfqAttachFileManager(Context context) {
        return new RfqAttachFileManager(context);
    }

    public void openAttachment(Context context, String filePath, OpenAttachmentCallback callback) {
        Map<String, Object> data = new HashMap<>();
        data.put("path", filePath);
        if (context == null || TextUtils.isEmpty(filePath)) {
            data.put("errorMsg", "no attachment");
            callback.onResult(false, data);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(filePath);
        if (file.isFile()) {
            Uri uri = FileHelper.getUriForFile(context, file);
            intent.setDataAndType(uri, FileHelper.getMimeTypeByName(file.getName()));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setData(Uri.parse(filePath));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            callback.onResult(true, data);
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            data.put("errorMsg", String.valueOf(e.getMessage()));
            callback.onResult(false, data);
        }
    }
}
