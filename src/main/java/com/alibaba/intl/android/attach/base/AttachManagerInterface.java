package com.alibaba.intl.android.attach.base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import androidx.appcompat.app.AlertDialog;
import com.alibaba.intl.android.attach.EnumFileType;
import com.alibaba.intl.android.attach.callback.FileVirusCallback;
import com.alibaba.intl.android.attach.callback.OpenAttachmentCallback;
import com.alibaba.intl.android.attach.util.CloudFilePreviewUtils;
import com.galnetra.android.app.R;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import unnamed.FileHelper;
import unnamed.ToastHelper;

/**
 * Attachment handling shared by the chat and the cloud disk: which files can be previewed online,
 * the kind of a file and the intent that opens it in another app, and the virus check before a
 * file is opened or downloaded.
 */
public class AttachManagerInterface {

    /** Scan result of a file found infected: opening or downloading it is refused. */
    public static final String VIRUS_LEVEL_INFECTED = "virus";
    /** Scan result of a file that may be infected: the user is asked whether to go on. */
    public static final String VIRUS_LEVEL_LOW = "low";

    private static final AttachManagerInterface INSTANCE = new AttachManagerInterface();

    public static AttachManagerInterface getInstance() {
        return INSTANCE;
    }

    /** Whether a file of this type (its extension, e.g. "pdf") can be previewed online. */
    public boolean isSupportPreview(String fileType) {
        return CloudFilePreviewUtils.isSupportPreview(fileType);
    }

    public EnumFileType getFileType(Context context, String fileName) {
        return CloudFilePreviewUtils.getFileType(context, fileName);
    }

    public Intent getFileTypeIntent(Context context, EnumFileType fileType, File file) {
        return CloudFilePreviewUtils.getFileTypeIntent(context, fileType, file);
    }

    /**
     * Checks the file's scan result before it is opened or downloaded: an infected file is refused
     * with a message, a possibly infected one asks the user, any other result is clean.
     */
    public void checkFileVirus(Activity activity, String virusLevel, FileVirusCallback callback) {
        if (callback == null) {
            return;
        }
        if (VIRUS_LEVEL_INFECTED.equals(virusLevel)) {
            if (activity != null) {
                ToastHelper.showToastRes(activity, R.string.attach_file_virus_infected);
            }
            return;
        }
        if (VIRUS_LEVEL_LOW.equals(virusLevel) && activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.attach_file_virus_possible)
                    .setPositiveButton(R.string.attach_file_virus_continue, (dialog, which) -> callback.onFilePossibleInfectedContinue())
                    .setNegativeButton(R.string.attach_file_virus_cancel, (dialog, which) -> callback.onFilePossibleInfectedCancel())
                    .setCancelable(false)
                    .show();
            return;
        }
        if (VIRUS_LEVEL_LOW.equals(virusLevel)) {
            return;
        }
        callback.onFileNormal();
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
