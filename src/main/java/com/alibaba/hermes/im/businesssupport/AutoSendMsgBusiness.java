/*
 * Sends a text message and/or a card once the first messages have loaded, when the chat page was
 * opened from a link carrying autoMessage or autoCardUrl query parameters. Sending is deferred to
 * a one-shot idle handler on the current thread's message queue. The text is sent before the card,
 * and both carry a tracking origin that marks them as sent from the query.
 */
package com.alibaba.hermes.im.businesssupport;

import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.hermes.im.fragment.ChattingFragmentV2;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.im.common.message.ImMsgInfo;
import com.alibaba.im.common.utils.ImTrace;
import com.alibaba.openatm.util.ImUtils;

/**
 * 自动发送消息（针对带有query参数跳转进来的场景）
 */
public class AutoSendMsgBusiness extends ChatLifecycleObserver {

    @Override
    public void onChatPageDestroy(PresenterChat presenterChat) {
        // 不关心
    }

    /**
     * 首次加载完成
     */
    @Override
    public void onMessagesFirstLoad(Uri intentData, Context context, PresenterChat presenterChat) {
        if (intentData != null) {
            String intentAutoMessage = intentData.getQueryParameter("autoMessage");
            String autoCardUrl = intentData.getQueryParameter("autoCardUrl");
            if (!TextUtils.isEmpty(intentAutoMessage) || !TextUtils.isEmpty(autoCardUrl)) {
                // Waits until the queue has nothing else to process, which is after the first-load
                // work. Returning false removes the handler, so it fires only once. Both values
                // are read from the Uri beforehand and captured by the lambda.
                Looper.myQueue().addIdleHandler(() -> {
                    autoSendMessageIfNeed(presenterChat, intentAutoMessage);
                    autoSendCardIfNeed(presenterChat, autoCardUrl);
                    return false;
                });
            }
        }
    }

    /**
     * 自动发送消息
     */
    private void autoSendMessageIfNeed(PresenterChat presenterChat, String intentAutoMessage) {
        // Each sender checks its own value, so a link with only one of the two parameters sends
        // just that one.
        if (!TextUtils.isEmpty(intentAutoMessage) && presenterChat != null && presenterChat.getFragment() != null) {
            // Only a ChattingFragmentV2 offers the send methods used here; with any other fragment
            // type nothing is sent.
            if (presenterChat.getFragment() instanceof ChattingFragmentV2) {
                ChattingFragmentV2 fragment = (ChattingFragmentV2) presenterChat.getFragment();
                ImMsgInfo msgInfo = new ImMsgInfo(ImTrace.createFullTrackFrom("autoSendText"));
                msgInfo.setLocalExtra(new TrackMap("sendFrom", "autoSendFromQuery"));
                // The text is URL-decoded before sending, while the card URL below is passed on
                // unchanged.
                fragment.onSendText(ImUtils.urlDecode(intentAutoMessage), msgInfo);
            }
        }
    }

    /**
     * 自动发送卡片
     */
    private void autoSendCardIfNeed(PresenterChat presenterChat, String autoCardUrl) {
        if (!TextUtils.isEmpty(autoCardUrl) && presenterChat != null && presenterChat.getFragment() != null) {
            if (presenterChat.getFragment() instanceof ChattingFragmentV2) {
                ChattingFragmentV2 fragment = (ChattingFragmentV2) presenterChat.getFragment();
                ImMsgInfo msgInfo = new ImMsgInfo(ImTrace.createFullTrackFrom("autoSendCard"));
                msgInfo.setLocalExtra(new TrackMap("sendFrom", "autoSendFromQuery"));
                fragment.onSendCard(autoCardUrl, msgInfo);
            }
        }
    }


}
