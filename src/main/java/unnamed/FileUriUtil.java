package unnamed;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * A uri other apps may read for a file of this app: a content uri of the app's file provider
 * ("<package>.file.provider"), or the plain file uri for a file the provider does not cover.
 */
public class FileUriUtil {

    public static Uri getUri(Context context, String mimeType, File file) {
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".file.provider", file);
        } catch (IllegalArgumentException e) {
            return Uri.fromFile(file);
        }
    }
}
