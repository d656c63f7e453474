package com.alibaba.im.common.message.utils;

import android.content.Context;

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
