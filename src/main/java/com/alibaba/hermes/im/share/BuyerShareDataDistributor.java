package com.alibaba.hermes.im.share;

import android.alibaba.track.base.model.TrackFrom;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.message.ImMsgInfo;
import com.alibaba.im.common.message.MediaAsset;
import com.alibaba.im.common.message.MessageSendCallback;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImTarget;
import com.galnetra.android.app.R;

import java.util.List;

/**
 * Sends what another app shared (prepared by {@link BuyerShareDataPreprocessor}) to the chosen
 * chats: text as text messages, images as image messages, other files as file messages.
 */
public class BuyerShareDataDistributor {

    public interface IShareDataAction {
        void showToastMessage(int strId);
    }

    @Nullable
    private static IShareDataAction sShareDataAction;

    /**
     * Returns false when there is nothing to send or no chat to send it to; otherwise starts one
     * send per shared item and chat and returns true. A failed send is told through the action.
     */
    public static boolean shareMessages(@Nullable List<ImTarget> targets,
                                        @Nullable List<BuyerShareDataPreprocessor.SharePojo> sharePojos,
                                        IShareDataAction action) {
        if (targets == null || targets.isEmpty() || sharePojos == null || sharePojos.isEmpty()) {
            return false;
        }
        sShareDataAction = action;
        TrackFrom trackFrom = new TrackFrom("ShareForward");
        for (ImTarget target : targets) {
            for (BuyerShareDataPreprocessor.SharePojo pojo : sharePojos) {
                if (pojo == null || TextUtils.isEmpty(pojo.content)) {
                    continue;
                }
                ImMsgInfo msgInfo = new ImMsgInfo(trackFrom);
                if (pojo.type == BuyerShareDataPreprocessor.SharePojo.TEXT_TYPE) {
                    ImEngine.withAliId(target.selfAliId).getImMessageService().sendText(pojo.content, target, msgInfo, CALLBACK);
                } else {
                    MediaAsset asset = pojo.type == BuyerShareDataPreprocessor.SharePojo.IMAGE_TYPE
                            ? MediaAsset.createImage(pojo.content) : MediaAsset.createFile(pojo.content);
                    ImEngine.withAliId(target.selfAliId).getImMessageService().sendAssets(asset, true, target, msgInfo, CALLBACK);
                }
            }
        }
        return true;
    }

    public static void clear() {
        sShareDataAction = null;
    }

    private static final MessageSendCallback CALLBACK = new MessageSendCallback() {
        @Override
        public void onProgress(ImMessage sendMsg, int progress) {
        }

        @Override
        public void onSendMsgSuccess(ImMessage sendMsg) {
        }

        @Override
        public void onSendMsgError(ImMessage errMsg, Throwable e, String reason) {
            IShareDataAction action = sShareDataAction;
            if (action != null) {
                action.showToastMessage(R.string.common_send_failed);
            }
        }
    };
}
