/*
 * Supplies Glide with a read-only AssetFileDescriptor for a local content Uri. The inherited
 * fetcher calls loadResource with its resolver and Uri, getDataClass reports the type it yields,
 * and close releases the descriptor that loadResource opened.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.data.LocalUriFetcher;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A data fetcher that opens an AssetFileDescriptor for a content Uri.
 */
public final class AssetFileDescriptorFetcher extends LocalUriFetcher<AssetFileDescriptor> {
    public AssetFileDescriptorFetcher(ContentResolver contentResolver, Uri uri) {
        super(contentResolver, uri);
    }

    @Override
    public void close(AssetFileDescriptor data) throws IOException {
        data.close();
    }

    @Override
    public AssetFileDescriptor loadResource(Uri uri, ContentResolver contentResolver)
        throws FileNotFoundException {
        AssetFileDescriptor fd = contentResolver.openAssetFileDescriptor(uri, "r");
        // openAssetFileDescriptor may return null, so the null case is turned into
        // FileNotFoundException and callers and close always receive a non-null descriptor.
        if (fd == null) {
            throw new FileNotFoundException("FileDescriptor is null for: " + uri);
        }

        return fd;
    }

    @NonNull
    @Override
    public Class<AssetFileDescriptor> getDataClass() {
        return AssetFileDescriptor.class;
    }
}
