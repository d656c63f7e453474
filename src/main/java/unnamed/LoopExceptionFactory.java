package unnamed;

import java.nio.file.FileSystemLoopException;

/**
 * Utility class for creating "file system loop" exceptions.
 */
public final class LoopExceptionFactory {

  /**
   * Creates a new instance of FileSystemLoopException.
   * @param file the file which caused the loop
   * @return the exception
   */
  public static FileSystemLoopException newFileSystemLoopException(String file) {
    // The given path is kept as the exception's file.
    return new FileSystemLoopException(file);
  }
}
