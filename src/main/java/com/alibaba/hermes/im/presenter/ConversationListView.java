package com.alibaba.hermes.im.presenter;

import com.alibaba.hermes.im.conversationlist.model.CLItemDisplayModel;

import java.util.List;

/**
 * The conversation list page as its presenter (ConversationListPresenter) drives it.
 */
public interface ConversationListView {

    /** False once the page has left, so late results are dropped. */
    boolean isAlive();

    void showLoading();

    /** Shows the rows in order; null or empty shows the empty view. */
    void refreshConversationList(List<CLItemDisplayModel> conversations);

    void refreshDisconnectStatus(boolean networkDisconnected, boolean imKickOff);

    /** The member signed in or out: the page is laid out anew. */
    void refreshMemberLoginStatus(boolean isLogin);
}
