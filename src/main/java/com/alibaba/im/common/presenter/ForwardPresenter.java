package com.alibaba.im.common.presenter;

import com.alibaba.im.common.model.cloud.FileNode;

import java.util.List;

/**
 * Sends cloud-disk files of one user to a chat: ownerId's files, to targetId, in conversation cid
 * when it is known.
 */
public interface ForwardPresenter {

    void batchForward(String selfAliId, List<FileNode> fileNodes, String ownerId, String targetId, String cid);
}
