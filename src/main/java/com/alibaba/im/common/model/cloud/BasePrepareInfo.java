package com.alibaba.im.common.model.cloud;

import android.alibaba.support.fs2.oss.OssToken;

/**
 * The server's answer before a chat file is sent to the cloud disk: the upload token, the room
 * left in the user's disk and the largest file the chat sends (bytes), and whether a file with
 * the same MD5 name is already there (then no upload is needed).
 */
public class BasePrepareInfo {
    public Result result;

    public static class Result {
        public OssToken ossStsToken;
        public long remainingPersonCloudDiskTotalSize;
        public long allowSendFileMaxSize;
        public boolean fileIsExist;
    }
}
