package com.alibaba.im.common.message.utils;

import android.alibaba.track.base.model.TrackMap;

import com.alibaba.openatm.util.ImUtils;

/**
 * Monitor events of chat file uploads: an upload starting (track type, file size, IM channel) and a
 * video compressed before its upload (compressed size, IM channel).
 */
public class MessageOssFileUploadTrack {

    public static void onMsgStartUpload(String trackType, long fileSize, String imChannel) {
        ImUtils.monitorUT("IMOssFileStartUpload", new TrackMap("trackType", trackType)
                .addMap("fileSize", fileSize).addMap("imChannel", imChannel));
    }

    public static void trackVideoCompressed(long size, String imChannel) {
        ImUtils.monitorUT("IMOssVideoCompressed", new TrackMap("size", String.valueOf(size))
                .addMap("imChannel", imChannel));
    }
}
