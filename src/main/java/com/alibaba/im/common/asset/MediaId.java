package com.alibaba.im.common.asset;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

/**
 * The media id string {@link AssetHelper} resolves: a chat media item's kind, url and message id in
 * one string ("media://kind?url=...&messageId=...", a form of this build's own).
 */
public class MediaId {

    private static final String SCHEME = "media";

    public static String build(String type, String url, String messageId) {
        Uri.Builder builder = new Uri.Builder().scheme(SCHEME).authority(type);
        if (url != null) {
            builder.appendQueryParameter("url", url);
        }
        if (messageId != null) {
            builder.appendQueryParameter("messageId", messageId);
        }
        return builder.build().toString();
    }

    /** The media the id names; null when it is not a media id. */
    @Nullable
    public static Media parse(String mediaId) {
        if (TextUtils.isEmpty(mediaId)) {
            return null;
        }
        Uri uri = Uri.parse(mediaId);
        if (!SCHEME.equals(uri.getScheme()) || TextUtils.isEmpty(uri.getAuthority())) {
            return null;
        }
        Media media = new Media();
        media.type = uri.getAuthority();
        media.url = uri.getQueryParameter("url");
        media.messageId = uri.getQueryParameter("messageId");
        return media;
    }
}
