package com.alibaba.android.intl.imbase.chat;

import com.alibaba.im.common.model.card.CardParam;

/**
 * The open chat page as the IM event center holds it: whether a price negotiation is going on,
 * and sending a card into it.
 */
public interface ChatDelegate {

    boolean isNegotiating();

    boolean onSendCard(CardParam card);
}
