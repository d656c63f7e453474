/*
 * Each method builds a POST request named and versioned as in ImApi's annotation, adds both
 * arguments under the same keys, and returns the MtopResponseWrapper from
 * BaseApiWorker.executeMtopRequest.
 */
package com.alibaba.hermes.im.sdk.api;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;

/**
 * Sends the ImApi calls with the names and parameters of its annotations. A failed call throws
 * MtopException.
 */
public class ImApi_ApiWorker extends BaseApiWorker implements ImApi {

    @Override
    public MtopResponseWrapper getAccountInfoByToken(String token, String aliId) throws MtopException {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build("mtop.alibaba.icbu.im.account.token.decode", "1.0", "POST");
        // The keys must stay "token" and "aliId", the names the interface declares.
        wrapper.addRequestParameters("token", token);
        wrapper.addRequestParameters("aliId", aliId);
        return executeMtopRequest(wrapper, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper getBusinessCardMessage(String selfAliId, String targetAliId) throws MtopException {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build("mtop.alibaba.icbu.im.business.card.message", "1.0", "POST");
        // selfAliId and targetAliId are sent as given; neither is checked for null or empty here.
        wrapper.addRequestParameters("selfAliId", selfAliId);
        wrapper.addRequestParameters("targetAliId", targetAliId);
        return executeMtopRequest(wrapper, MtopResponseWrapper.class);
    }
}
