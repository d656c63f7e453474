package com.alibaba.hermes.im.service;

import android.content.Context;

import com.alibaba.android.intl.imbase.chat.pojo.ChatCoreParam;

/**
 * Chat actions a business may take over (seller side): opening a partner's profile and loading the
 * account's sub-account transfers.
 */
public interface ChatActionService {

    void onChatProfileAction(Context context, ChatCoreParam param);

    void asyncGetSubTransfer(String selfAliId);
}
