package unnamed;

import java.util.Locale;

/**
 * File names from paths: the last path segment, and the type as the lower-case extension
 * ("" without one), which callers compare with image types or append as an extension.
 */
public class FileHelper {

    /**
     * A content uri for the file through the app's file provider (authority
     * "&lt;package&gt;.file.provider"), for handing the file to another app such as the camera.
     */
    public static android.net.Uri getUriForFile(android.content.Context context, java.io.File file) {
        return androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".file.provider", file);
    }

    /** Copies the file at the source path to the destination path; false when it cannot. */
    public static boolean downloadFile(String sourcePath, String destPath) {
        try {
            java.nio.file.Files.copy(new java.io.File(sourcePath).toPath(), new java.io.File(destPath).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (java.io.IOException | RuntimeException e) {
            return false;
        }
    }

    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    public static String getMimeTypeByName(String name) {
        String fileName = getFileName(name);
        int query = fileName.indexOf('?');
        if (query >= 0) {
            fileName = fileName.substring(0, query);
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) {
            return "";
        }
        return fileName.substring(dot + 1).toLowerCase(Locale.ENGLISH);
    }

    /** As getUriForFile: the file's content uri through the app's file provider. */
    public static android.net.Uri getFileUri(android.content.Context context, java.io.File file) {
        return getUriForFile(context, file);
    }

    // Intents that open a local file in another app by its kind (image, web page, audio, ...).

    public static android.content.Intent createImageIntent(java.io.File file) {
        return viewIntent(file, "image/*");
    }

    public static android.content.Intent createHtmlIntent(java.io.File file) {
        return viewIntent(file, "text/html");
    }

    public static android.content.Intent createAudioIntent(java.io.File file) {
        return viewIntent(file, "audio/*");
    }

    public static android.content.Intent createVideoIntent(java.io.File file) {
        return viewIntent(file, "video/*");
    }

    public static android.content.Intent createTextIntent(java.io.File file) {
        return viewIntent(file, "text/plain");
    }

    public static android.content.Intent createPdfIntent(android.content.Context context, java.io.File file) {
        return viewIntent(context, file, "application/pdf");
    }

    public static android.content.Intent createWordIntent(java.io.File file) {
        return viewIntent(file, "application/msword");
    }

    public static android.content.Intent createExcelIntent(java.io.File file) {
        return viewIntent(file, "application/vnd.ms-excel");
    }

    public static android.content.Intent createPowerPointIntent(java.io.File file) {
        return viewIntent(file, "application/vnd.ms-powerpoint");
    }

    public static android.content.Intent createGenericIntent(java.io.File file) {
        return viewIntent(file, "*/*");
    }

    private static android.content.Intent viewIntent(java.io.File file, String mimeType) {
        return viewIntent(com.alibaba.android.sourcingbase.SourcingBase.getInstance().getApplicationContext(), file, mimeType);
    }

    private static android.content.Intent viewIntent(android.content.Context context, java.io.File file, String mimeType) {
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(getUriForFile(context, file), mimeType);
        intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
