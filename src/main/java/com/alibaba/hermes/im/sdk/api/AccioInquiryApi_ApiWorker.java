/*
 * Each method builds a POST request with the same API name and version as the matching interface
 * annotation, adds each argument under its _HTTP_PARAM key, and returns the MtopResponseWrapper
 * from BaseApiWorker.executeMtopRequest.
 */
package com.alibaba.hermes.im.sdk.api;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;

/**
 * Sends the AccioInquiryApi calls with the names and parameters of its annotations. A failed call
 * throws MtopException.
 */
public class AccioInquiryApi_ApiWorker extends BaseApiWorker implements AccioInquiryApi {

    @Override
    public MtopResponseWrapper queryAutoFollowStatus(String conversationId) throws MtopException {
        // Name and version are written here again rather than read from the annotation, so a
        // change to either must be made in both files.
        MtopRequestWrapper wrapper = MtopRequestWrapper.build("mtop.alibaba.icbu.im.accio.inquiry.autofollow.query", "1.0", "POST");
        wrapper.addRequestParameters("conversationId", conversationId);
        return executeMtopRequest(wrapper, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper updateAutoFollowStatus(String conversationId, int status) throws MtopException {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build("mtop.alibaba.icbu.im.accio.inquiry.autofollow.update", "1.0", "POST");
        wrapper.addRequestParameters("conversationId", conversationId);
        // status keeps its int type into the request, 1 for on and 0 for off.
        wrapper.addRequestParameters("status", status);
        return executeMtopRequest(wrapper, MtopResponseWrapper.class);
    }
}
