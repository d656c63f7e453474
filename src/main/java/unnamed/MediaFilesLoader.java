/*
 * Loads rows from the MediaStore files table on the external volume. It uses the selection and
 * projection from MediaStoreItemLoader and returns at most a given number of the most recently
 * modified entries.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;
import androidx.core.util.Pair;

public class MediaFilesLoader extends MediaStoreItemLoader {

    public MediaFilesLoader(Activity activity) {
        super(activity);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public Cursor queryCursor(String type, long timespan, boolean onlyOnboardFiles, boolean supportOnboard,
            int limit) {
        Uri queryUri = MediaStore.Files.getContentUri("external");

        Pair<String, String[]> selectionAndArgs = buildSelection(type, timespan, onlyOnboardFiles, supportOnboard);
        // ContentResolver.query with a Bundle of offset, limit and SQL arguments needs API 26,
        // hence the RequiresApi O annotation. Offset 0 with the limit returns the first limit rows
        // after sorting by DATE_MODIFIED, newest first.
        Bundle queryArgs = new Bundle();
        queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, 0);
        queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, limit);
        queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selectionAndArgs.first);
        queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionAndArgs.second);
        queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC ");
        return resolver.query(queryUri, projection, queryArgs, null);
    }
}
