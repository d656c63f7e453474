package unnamed;

import android.text.TextUtils;

import java.util.Locale;

/**
 * File name extensions: the part after the last dot of the name, lower case, without the dot.
 */
public final class FileExtensionUtils {

    private FileExtensionUtils() {
    }

    /** The extension of a file name, "" when it has none. */
    public static String getExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        int dot = fileName.lastIndexOf('.');
        if (dot <= slash + 1 || dot == fileName.length() - 1) {
            return "";
        }
        return fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** The extension of the file a path names, "" when it has none. */
    public static String getFileExtension(String path) {
        return getExtension(path);
    }
}
