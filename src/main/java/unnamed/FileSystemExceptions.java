package unnamed;

import java.nio.file.FileSystemException;

/**
 * This class consists of {@code static} utility methods for creating {@link FileSystemException}s.
 */
public final class FileSystemExceptions {

    /**
     * Only the file path is set; the other file and the reason stay null.
     */
    public static FileSystemException newFileSystemException(String file) {
        return new FileSystemException(file);

    }
}
