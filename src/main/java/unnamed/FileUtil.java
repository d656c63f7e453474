/*
 * Reads and writes the whole text of a file inside a given directory; FileCache stores its entries
 * this way.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Whole-file text reads and writes (UTF-8) in a directory. A missing or unreadable file reads as
 * null; a null text deletes the file.
 */
public class FileUtil {

    public static String read(File dir, String name) {
        File file = new File(dir, name);
        if (!file.isFile()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file's length when it is opened. The loop stops at end
            // of stream, so a file that shrank meanwhile yields only the bytes actually read.
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(bytes, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean write(File dir, String name, String text) {
        File file = new File(dir, name);
        if (text == null) {
            // Also succeeds when there was no file to delete.
            return !file.exists() || file.delete();
        }
        // The text goes to a side file that is then renamed onto the target, so a failed write
        // leaves the old content rather than a partial one.
        File tmp = new File(dir, name + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return false;
        }
        return tmp.renameTo(file);
    }
}
