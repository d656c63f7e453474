package unnamed;

/**
 * Sizes of files shown in the chat's file and cloud-disk lists, in B/KB/MB/GB.
 */
public class FileSizeUtil {

    public static String formatFileSize(long size) {
        return LogUtils.formatBytes(size);
    }
}
