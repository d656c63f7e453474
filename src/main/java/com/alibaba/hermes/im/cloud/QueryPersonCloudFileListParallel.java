/*
 * Preloads the personal cloud-disk file list as a parallel task registered under ID. getDataSync
 * returns null when no member is logged in, and otherwise returns the list from
 * BizChatDocuments.openPersonCloudDisk.
 */
package com.alibaba.hermes.im.cloud;

import android.alibaba.member.base.MemberInterface;
import android.nirvana.ext.parallels.BaseParallelBefore;

import com.alibaba.im.common.api.BizChatDocuments;
import com.alibaba.im.common.model.cloud.CloudFileList;

/**
 * 预加载个人云盘文件列表
 */
public class QueryPersonCloudFileListParallel extends BaseParallelBefore<CloudFileList> {
    public static final String ID = "QueryPersonCloudFileList";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public CloudFileList getDataSync(String s) throws Exception {
        MemberInterface memberInterface = MemberInterface.getInstance();
        // A missing MemberInterface counts as logged out, so no request is made.
        boolean status = memberInterface != null && memberInterface.isLoggedIn();
        if (!status) {
            return null;
        }
        return BizChatDocuments.getInstance().openPersonCloudDisk(-1L);
    }
}
