package com.alibaba.intl.core.compat;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Content uris of media-store rows: the images or videos table by the row's media type, the
 * external files table for any other type.
 */
public class ContentUriCompat {

    public static Uri withAppendedId(int mediaType, long id) {
        Uri base;
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            base = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            base = MediaStore.Files.getContentUri("external");
        }
        return ContentUris.withAppendedId(base, id);
    }
}
