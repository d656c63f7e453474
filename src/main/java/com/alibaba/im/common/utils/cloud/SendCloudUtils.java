/*
 * Sends cloud-disk files into a chat as cards. For each FileNode it builds a map of the file's id
 * and parent id and hands it to the IM message service of the chat's own account as a
 * CARD_CLOUD_FILE card. Each node is its own send, and one callback hears every one of them; when
 * none is given, an empty callback is used.
 */
package com.alibaba.im.common.utils.cloud;

import android.alibaba.track.base.model.TrackFrom;

import androidx.annotation.Nullable;

import com.alibaba.hermes.im.util.MessageBizType;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.message.ImMsgInfo;
import com.alibaba.im.common.message.MessageSendCallback;
import com.alibaba.im.common.model.cloud.FileNode;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImTarget;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends files picked from the cloud disk into a chat, one cloud-file card per file (its id and
 * folder), as the chat's own account.
 */
public class SendCloudUtils {

    public static void sendFromCloud(ImTarget target, List<FileNode> nodes, @Nullable MessageSendCallback callback) {
        // A null target or list sends nothing and calls no callback, and an empty list sends
        // nothing either.
        if (target == null || nodes == null) {
            return;
        }
        for (FileNode node : nodes) {
            // A fresh map per node, so each card carries only its own file's ids.
            Map<String, String> params = new HashMap<>();
            // Ids go in as strings because the params map is string to string, e.g. id 42 becomes
            // "42".
            params.put("fileId", String.valueOf(node.getId()));
            params.put("parentId", String.valueOf(node.getParentId()));
            // The engine is chosen by the target's own aliId, so the card goes out from the
            // account the chat belongs to. The same callback object gets the progress and result
            // of every card in the loop.
            ImEngine.withAliId(target.getSelfAliId()).getImMessageService().sendCard(params,
                    MessageBizType.BizType.CARD_CLOUD_FILE, target, new ImMsgInfo(new TrackFrom("sendFromCloud")),
                    callback != null ? callback : new MessageSendCallback() {
                        // The empty callback means sendCard is never handed null, and results are
                        // simply dropped.
                        @Override
                        public void onProgress(ImMessage sendMsg, int progress) {
                        }

                        @Override
                        public void onSendMsgSuccess(ImMessage sendMsg) {
                        }

                        @Override
                        public void onSendMsgError(ImMessage errMsg, Throwable e, String reason) {
                        }
                    });
        }
    }
}
