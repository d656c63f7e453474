package com.alibaba.im.common.message.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.im.common.message.ImMsgInfo;
import com.alibaba.im.common.model.media.MediaCompress;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Helpers of media sent through file uploads: the context uploads run in (the open chat, else the
 * application), and the compression figures kept with a message.
 */
public class MessageOssUtils {

    private static final MessageOssUtils INSTANCE = new MessageOssUtils();

    private WeakReference<Context> mContext;

    public static MessageOssUtils getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        mContext = context != null ? new WeakReference<>(context) : null;
    }

    public Context getContext() {
        Context context = mContext != null ? mContext.get() : null;
        return context != null ? context : SourcingBase.getInstance().getApplicationContext();
    }

    /**
     * The cloud-disk file a file address names: (id, parentId) from a cloud-disk address
     * (".../redirectFileUrl.htm?appkey=..&id=..&parentId=..", the form the chat history builds),
     * null for any other address or when either id is missing or not a number.
     */
    public static Pair<Long, Long> parseCloudFileId(String url) {
        if (url == null || !url.contains("redirectFileUrl")) {
            return null;
        }
        try {
            Uri uri = Uri.parse(url);
            String id = uri.getQueryParameter("id");
            String parentId = uri.getQueryParameter("parentId");
            if (id == null || parentId == null) {
                return null;
            }
            return new Pair<>(Long.parseLong(id), Long.parseLong(parentId));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The original size and dimensions and the compression time, in the message's local extras. */
    public static void addMediaCompressToMsgInfoExt(ImMsgInfo msgInfo, MediaCompress mediaCompress) {
        if (msgInfo == null || mediaCompress == null) {
            return;
        }
        Map<String, String> localExtra = msgInfo.getLocalExtra();
        localExtra.put("originalSize", String.valueOf(mediaCompress.originalSize));
        localExtra.put("originalWidth", String.valueOf(mediaCompress.originalWidth));
        localExtra.put("originalHeight", String.valueOf(mediaCompress.originalHeight));
        localExtra.put("compressConsume", String.valueOf(mediaCompress.compressConsume));
    }
}
