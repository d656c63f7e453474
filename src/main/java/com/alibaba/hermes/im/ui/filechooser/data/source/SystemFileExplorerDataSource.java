/*
 * Works in two steps. startSystemDocumentExplorerForResult opens the system picker for any
 * openable document and allows several picks. The caller then passes the returned uris to query.
 * query copies each document into its own numbered subfolder of a cache folder and returns the
 * copies as file items, doing all file I/O on the calling thread. A subfolder that can't be made
 * or a document that can't be read ends the call with IOException, so no list is returned, though
 * the copies already made stay on disk.
 */
package com.alibaba.hermes.im.ui.filechooser.data.source;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.im.common.model.media.FileChooserItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Files picked in the system's document explorer. The picked documents are copied into the app's
 * cache, so the chat can send them from a local path like the files of the in-app browser.
 */
public class SystemFileExplorerDataSource {

    private static final String CACHE_DIR = "file_chooser";

    public static SystemFileExplorerDataSource buildInstance() {
        return new SystemFileExplorerDataSource();
    }

    /** Opens the document explorer; false when the device has none. */
    public boolean startSystemDocumentExplorerForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // Lets one pick return several uris, which query handles in order.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** The picked documents as local files; a document that cannot be read fails the whole pick. */
    public ArrayList<FileChooserItem> query(List<Uri> uris) throws IOException {
        Context context = SourcingBase.getInstance().getApplicationContext();
        ContentResolver resolver = context.getContentResolver();
        // Every pick reuses this folder and its subfolders 0, 1, 2…, so a copy overwrites an
        // earlier pick's file of the same name in the same slot.
        File dir = new File(context.getCacheDir(), CACHE_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        ArrayList<FileChooserItem> items = new ArrayList<>();
        for (Uri uri : uris) {
            // Fallback name when the provider gives no display name.
            String name = uri.getLastPathSegment();
            try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    name = cursor.getString(0);
                }
            }
            // Named by the item's index: the first uri goes to "0", the second to "1". Two
            // documents both called "report.pdf" therefore don't overwrite each other.
            File itemDir = new File(dir, String.valueOf(items.size()));
            if (!itemDir.isDirectory() && !itemDir.mkdirs()) {
                throw new IOException("cannot create " + itemDir);
            }
            // getName strips any path part of the display name, so the copy stays inside its
            // subfolder; with no name at all it is called "file".
            File target = new File(itemDir, new File(name == null ? "file" : name).getName());
            try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
                // The target file is already created at this point, so an unreadable document
                // leaves an empty file behind before the exception.
                if (in == null) {
                    throw new IOException("cannot read " + uri);
                }
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KB chunks until the stream reports its end.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            // The item uses the local copy's path, name and size, but the MIME type the provider
            // reports for the uri.
            items.add(new FileChooserItem(target.getAbsolutePath(), target.getName(), target.length(),
                    resolver.getType(uri), true));
        }
        return items;
    }
}
