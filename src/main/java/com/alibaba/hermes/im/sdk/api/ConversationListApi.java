package com.alibaba.hermes.im.sdk.api;

import android.nirvana.core.api.annotation.http.MtopRequestAnno;
import android.nirvana.core.api.annotation.http._HTTP_PARAM;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

/**
 * Conversation-list lookups: the product picture shown for each chat partner, and the ali id
 * bound to an account uid.
 */
public interface ConversationListApi {
    @MtopRequestAnno(apiName = "mtop.alibaba.icbu.im.conversation.product.info", apiVersion = "1.0", needLogin = true)
    MtopResponseWrapper fetchChatProductInfo(@_HTTP_PARAM("selfAliId") String selfAliId, @_HTTP_PARAM("targetAliIds") String targetAliIds) throws MtopException;

    @MtopRequestAnno(apiName = "mtop.alibaba.icbu.im.account.bind.query", apiVersion = "1.0", needLogin = true)
    MtopResponseWrapper queryBindId(@_HTTP_PARAM("uid") long uid) throws MtopException;
}
