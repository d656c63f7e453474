package com.alibaba.im.common.message.search.parse;

import androidx.annotation.Nullable;

import com.alibaba.im.common.model.card.FbBizCard;

/**
 * Answer of parsing one card message for search: the card, or an error code and message.
 */
public interface ParseCardForSearchCallback {

    void onSuccess(@Nullable FbBizCard fbBizCard);

    void onError(String errorCode, String errorMsg);
}
