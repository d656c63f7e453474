package com.alibaba.hermes.im.cloud.presenter;

import androidx.annotation.Nullable;

import com.alibaba.im.common.model.cloud.CloudFileDetail;
import com.alibaba.im.common.model.cloud.FileNode;

/** Fetches the detail of a cloud-disk file for the screen that previews it. */
public interface CloudFilePreviewPresenter {

    /**
     * The file (node) of the personal or company ("personal" / "company") disk of selfAliId;
     * conversationId names the chat it was shared in, when it came from one.
     */
    void requestCloudFileDetail(String selfAliId, FileNode fileNode, String authType, String conversationId);

    /** The screen: told when the request starts, its detail (null when there is none) or its failure. */
    interface CloudFilePreviewView {
        void onReadyView();

        void onFinishView(@Nullable CloudFileDetail cloudFileDetail);

        void onErrorView();
    }
}
