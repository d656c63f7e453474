/*
 * True only for a non-empty path naming an existing regular file.
 */
package unnamed;

import java.io.File;

/**
 * File path helpers.
 */
public class PathUtil {
    public static boolean fileExists(String path) {
        return path != null && !path.isEmpty() && new File(path).isFile();
    }
}
