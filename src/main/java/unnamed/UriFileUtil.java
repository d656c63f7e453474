/*
 * Streams a content URI into a file in 8 KB chunks. It returns true once the stream is read to its
 * end, and false when the resolver gives no stream or anything throws.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies what a content URI points at into a file.
 */
public class UriFileUtil {
    public static boolean copyUriToFile(Context context, Uri uri, File dest) {
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(dest)) {
            // By this point dest is already opened, and so created or truncated, so a null stream
            // leaves an empty file behind.
            if (in == null) {
                return false;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
