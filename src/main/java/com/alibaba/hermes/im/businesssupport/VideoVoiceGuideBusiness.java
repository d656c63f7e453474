/*
 * Scans chat messages for cues to guide users toward video or voice calls, behind a remote config
 * switch. Each received or sent text is searched for keywords. On a hit it passes through a
 * fatigue check based on the last-shown times of two guides, kept in preferences. A sent message
 * that does not pass goes on to a count check over the conversation's loaded messages. The ids for
 * that count check come from the presenter stored on the first message load.
 */
package com.alibaba.hermes.im.businesssupport;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.im.common.ImEngine;
import com.alibaba.openatm.model.ImMessage;
import com.taobao.orange.OrangeConfig;

import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.PreferenceHelper;

/**
 * 视频通话语音引导支持
 *
 */
public class VideoVoiceGuideBusiness extends ChatLifecycleObserver {

    /**
     * Preference keys for each guide's last-shown time in milliseconds; a missing entry reads as
     * 0, which lets the fatigue checks pass.
     */
    private static final String SP_MULTI_MSG_GUIDE = "sp_multi_msg_guide";

    private static final String SP_KEYWORD_GUIDE = "sp_keyword_guide";

    /**
     * Loaded from preferences on the first fatigue check, with null meaning not yet loaded; public
     * so tests can set them directly.
     */
    @VisibleForTesting
    public Long mLastShowMultiMsgGuideTime;

    @VisibleForTesting
    public Long mLastShowKeywordGuideTime;

    @Nullable
    private PresenterChat mPresenterChat;

    /**
     * Matched case-sensitively as substrings, so "Call" does not hit but "recall" does.
     */
    private final String[] keywords = {"call", "meeting", "face to face", "schedule", "real-time"};
    /**
     * A message older than this stops the newest-first scan in handleValidMsgCount.
     */
    private static final long VALID_DURATION = 300000L; //five minute
    /**
     * Minimum number of loaded messages before the count check scans anything.
     */
    private static final int THRESHOLD = 10;

    /**
     * Null until isFunctionEnable first reads the remote config; after that the cached value is
     * kept for this object's life.
     */
    private Boolean mIsFunctionEnable = null;

    @Override
    public void onChatPageDestroy(PresenterChat presenterChat) {
    }

    @Override
    public void onMessagesFirstLoad(Uri uri, Context context, PresenterChat presenterChat) {
        mPresenterChat = presenterChat;
    }

    @Override
    public void onMsgReceive(ImMessage imMessage) {
        super.onMsgReceive(imMessage);
        if (!isFunctionEnable()) {
            return;
        }
        checkKeyword(imMessage.getMessageElement().content());
    }

    @Override
    public void onMsgSent(ImMessage message, boolean isSendText) {
        super.onMsgSent(message, isSendText);
        // A message sent before the first load has no presenter and is ignored.
        if (mPresenterChat == null) {
            return;
        }
        if (!isFunctionEnable()) {
            return;
        }
        // A passing keyword check ends here; otherwise, including when no keyword matched, the
        // count check runs.
        boolean result = checkKeyword(message.getMessageElement().content());
        if (result) {
            return;
        }
        checkValidMsgCount(mPresenterChat.getSelfAliId(), mPresenterChat.getConversationId());
    }

    public boolean checkKeyword(String msgContent) {
        if (msgContent == null) {
            return false;
        }
        // Only the first matching keyword matters, since its fatigue result is returned at once.
        for (String keyword : keywords) {
            if (msgContent.contains(keyword)) {
                boolean result = checkKeywordGuideFatigue(); // return true if can show guide
                return result;
            }
        }
        return false;
    }

    /**
     * 关键词引导的疲劳度校验
     */
    public boolean checkKeywordGuideFatigue() {
        if (mLastShowMultiMsgGuideTime == null) {
            mLastShowMultiMsgGuideTime = PreferenceHelper.getLongWithDefault(SourcingBase.getInstance().getApplicationContext(), VideoVoiceGuideBusiness.SP_MULTI_MSG_GUIDE, 0L);
        }
        if (mLastShowKeywordGuideTime == null) {
            mLastShowKeywordGuideTime = PreferenceHelper.getLongWithDefault(SourcingBase.getInstance().getApplicationContext(), VideoVoiceGuideBusiness.SP_KEYWORD_GUIDE, 0L);
        }
        long now = System.currentTimeMillis();
        // Example: a keyword guide shown 3 days ago blocks (3 < 7); one shown 8 days ago still
        // blocks if the multi-message guide was shown 12 hours ago, by the 1-day rule.
        if (now - mLastShowKeywordGuideTime < TimeUnit.DAYS.toMillis(7)) { // 7 day
            return false;
        }
        if (now - mLastShowMultiMsgGuideTime < TimeUnit.DAYS.toMillis(1)) { // 1 day
            return false;
        }
        return true;
    }

    /**
     * 多消息引导的疲劳度校验
     */
    public boolean checkMultiMsgGuideFatigue() {
        if (mLastShowMultiMsgGuideTime == null) {
            mLastShowMultiMsgGuideTime = PreferenceHelper.getLongWithDefault(SourcingBase.getInstance().getApplicationContext(), VideoVoiceGuideBusiness.SP_MULTI_MSG_GUIDE, 0L);
        }
        if (mLastShowKeywordGuideTime == null) {
            mLastShowKeywordGuideTime = PreferenceHelper.getLongWithDefault(SourcingBase.getInstance().getApplicationContext(), VideoVoiceGuideBusiness.SP_KEYWORD_GUIDE, 0L);
        }
        long now = System.currentTimeMillis();
        // The keyword rule with the windows swapped: 7 days since this guide and 1 day since the
        // keyword guide.
        if (now - mLastShowMultiMsgGuideTime < TimeUnit.DAYS.toMillis(7)) { // 7 day
            return false;
        }
        if (now - mLastShowKeywordGuideTime < TimeUnit.DAYS.toMillis(1)) { // 1 day
            return false;
        }
        return true;
    }

    public void checkValidMsgCount(String selfAliId, String conversationId) {
        // Uses the messages the engine has loaded for the conversation, not the full history.
        List<ImMessage> messages = ImEngine.withAliId(selfAliId).getImMessageService().getAllLoadMessages(conversationId);
        handleValidMsgCount(messages);
    }

    @VisibleForTesting
    public void handleValidMsgCount(List<ImMessage> messages) {
        if (messages == null) {
            return;
        }
        if (messages.size() < THRESHOLD) { //如果会话小于 10 个消息，不进行校验
            return;
        }
        long now = System.currentTimeMillis();

        // Walks from the end of the list toward the start and stops at the first message more than
        // five minutes old; with 10 messages whose last one is 6 minutes old, the loop stops at
        // once.
        for (int i = messages.size() - 1; i >= 0; i--) {
            ImMessage message = messages.get(i);
            long msgTime = message.getSendTimeInMillisecond();
            long deltaTime = now - msgTime;

            if (deltaTime > VALID_DURATION) {
                break;
            }
        }
    }

    /**
     * 当前功能是否开启
     */
    @VisibleForTesting
    public boolean isFunctionEnable() {
        if (mIsFunctionEnable == null) {
            // Only the exact text "true" enables it; the default passed is "false".
            mIsFunctionEnable = "true".equals(OrangeConfig.getInstance().getConfig("VideoVoiceFunc", "enableSysMsgOptimize", String.valueOf(false)));
        }
        return mIsFunctionEnable;
    }

}
