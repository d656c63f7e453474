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
}
