/*
 * Implements ApiChat by building each request by hand. Each method calls MtopRequestWrapper.build
 * with the API name, version "1.0" and "POST", then adds one request parameter per argument under
 * the field name from the interface annotation. It then hands the wrapper to BaseApiWorker's
 * executeMtopRequest with MtopResponseWrapper as the result type. The worker keeps no fields, and
 * every call builds a fresh wrapper, so calls share no state. The strings here copy the
 * annotations on ApiChat; if one side is edited and the other is not, the two describe different
 * requests.
 */
package com.alibaba.im.common.api;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;

/**
 * Sends the ApiChat calls with the names and parameters of its annotations. A failed call throws
 * MtopException.
 */
public class ApiChat_ApiWorker extends BaseApiWorker implements ApiChat {

    @Override
    public MtopResponseWrapper getContactUserDeviceInfo(String aliId) throws MtopException {
        // The API name and version repeat the interface annotation, so a change to either must be
        // made in both places.
        MtopRequestWrapper wrapper = MtopRequestWrapper.build("mtop.alibaba.icbu.im.chat.user.device.info", "1.0", "POST");
        wrapper.addRequestParameters("aliId", aliId);
        return executeMtopRequest(wrapper, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper getLanguageTranslateSupport() throws MtopException {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build("mtop.alibaba.icbu.im.chat.translate.languages", "1.0", "POST");
        // No parameters are added, so the request carries only the API name, version and method.
        return executeMtopRequest(wrapper, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper getChatuserInfo(String targetAliIds) throws MtopException {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build("mtop.alibaba.icbu.im.chat.user.info", "1.0", "POST");
        wrapper.addRequestParameters("targetAliIds", targetAliIds);
        return executeMtopRequest(wrapper, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper tmBypass(int bizCode, String targetId, String extra, String furtherExtra) throws MtopException {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build("mtop.alibaba.icbu.im.chat.bypass", "1.0", "POST");
        // bizCode is passed as an int, so it uses the int form of addRequestParameters, while the
        // other three fields are strings.
        wrapper.addRequestParameters("bizCode", bizCode);
        wrapper.addRequestParameters("targetId", targetId);
        wrapper.addRequestParameters("extra", extra);
        wrapper.addRequestParameters("furtherExtra", furtherExtra);
        return executeMtopRequest(wrapper, MtopResponseWrapper.class);
    }

    /**
     * Sends both ids that identify an inquiry's assignment; the answer's data lists that inquiry's
     * chat periods.
     */
    @Override
    public MtopResponseWrapper getChatHistoryPeriodList(String inquiryId, String assignId) throws MtopException {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build("mtop.alibaba.icbu.im.chat.history.period.list", "1.0", "POST");
        wrapper.addRequestParameters("inquiryId", inquiryId);
        wrapper.addRequestParameters("assignId", assignId);
        return executeMtopRequest(wrapper, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper getChatHistoryList(String chatPeriodId, String inquiryId, String assignId, int pageSize, int pageIndex) throws MtopException {
        // The five fields are added in the same order as the method's arguments; pageSize and
        // pageIndex stay ints.
        MtopRequestWrapper wrapper = MtopRequestWrapper.build("mtop.alibaba.icbu.im.chat.history.list", "1.0", "POST");
        wrapper.addRequestParameters("chatPeriodId", chatPeriodId);
        wrapper.addRequestParameters("inquiryId", inquiryId);
        wrapper.addRequestParameters("assignId", assignId);
        wrapper.addRequestParameters("pageSize", pageSize);
        wrapper.addRequestParameters("pageIndex", pageIndex);
        return executeMtopRequest(wrapper, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper getChatHistoryPull(String sellerAliId, String buyerAliId, String timePeriod, String anchor, int pageSize) throws MtopException {
        // This request keys on the two account ids rather than the inquiry, with anchor and
        // timePeriod passed through untouched.
        MtopRequestWrapper wrapper = MtopRequestWrapper.build("mtop.alibaba.icbu.im.chat.history.pull", "1.0", "POST");
        wrapper.addRequestParameters("sellerAliId", sellerAliId);
        wrapper.addRequestParameters("buyerAliId", buyerAliId);
        wrapper.addRequestParameters("timePeriod", timePeriod);
        wrapper.addRequestParameters("anchor", anchor);
        wrapper.addRequestParameters("pageSize", pageSize);
        return executeMtopRequest(wrapper, MtopResponseWrapper.class);
    }
}
