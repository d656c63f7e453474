/*
 * Each method builds a POST request named and versioned as in ConversationListApi's annotation,
 * adds the arguments under the same keys, and returns the MtopResponseWrapper from
 * BaseApiWorker.executeMtopRequest.
 */
package com.alibaba.hermes.im.sdk.api;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;

/**
 * Sends the ConversationListApi calls with the names and parameters of its annotations. A failed
 * call throws MtopException.
 */
public class ConversationListApi_ApiWorker extends BaseApiWorker implements ConversationListApi {

    @Override
    public MtopResponseWrapper fetchChatProductInfo(String selfAliId, String targetAliIds) throws MtopException {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build("mtop.alibaba.icbu.im.conversation.product.info", "1.0", "POST");
        wrapper.addRequestParameters("selfAliId", selfAliId);
        // All target ids go as one string; how several are joined is left to the caller.
        wrapper.addRequestParameters("targetAliIds", targetAliIds);
        return executeMtopRequest(wrapper, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper queryBindId(long uid) throws MtopException {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build("mtop.alibaba.icbu.im.account.bind.query", "1.0", "POST");
        // uid is passed as a long, matching queryBindId's parameter type.
        wrapper.addRequestParameters("uid", uid);
        return executeMtopRequest(wrapper, MtopResponseWrapper.class);
    }
}
