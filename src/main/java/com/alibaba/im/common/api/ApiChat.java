/*
 * Declares the chat gateway requests as annotated methods: each names one Mtop API at version 1.0,
 * and each parameter annotation gives the request field that the argument fills. ApiChat_ApiWorker
 * builds the same requests by hand, so the names and fields here must match the names and fields
 * there. Every call returns the raw response wrapper and declares MtopException, so callers check
 * success and parse the data themselves.
 */
package com.alibaba.im.common.api;

import android.nirvana.core.api.annotation.http.MtopRequestAnno;
import android.nirvana.core.api.annotation.http._HTTP_PARAM;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

/**
 * Chat service calls: a partner's devices, the languages translation supports, partners' chat
 * facts, the chat-bypass check, and an inquiry's chat history (its periods, their pages, and a pull
 * of the messages before a time). The tree names none of these APIs; the names are the build's own.
 */
public interface ApiChat {
    /**
     * Asks about the devices of the single account aliId; the call is marked as needing a
     * signed-in user.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.icbu.im.chat.user.device.info", apiVersion = "1.0", needLogin = true)
    MtopResponseWrapper getContactUserDeviceInfo(@_HTTP_PARAM("aliId") String aliId) throws MtopException;

    /**
     * This is the one call here that is marked as not needing login, and it takes no arguments, so
     * its API name and version alone identify it.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.icbu.im.chat.translate.languages", apiVersion = "1.0", needLogin = false)
    MtopResponseWrapper getLanguageTranslateSupport() throws MtopException;

    /**
     * targetAliIds goes out as a single string field exactly as given; this interface does no
     * joining or splitting of ids.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.icbu.im.chat.user.info", apiVersion = "1.0", needLogin = true)
    MtopResponseWrapper getChatuserInfo(@_HTTP_PARAM("targetAliIds") String targetAliIds) throws MtopException;

    /**
     * bizCode is sent as an int field, while targetId, extra and furtherExtra are passed through
     * as plain strings.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.icbu.im.chat.bypass", apiVersion = "1.0", needLogin = true)
    MtopResponseWrapper tmBypass(@_HTTP_PARAM("bizCode") int bizCode, @_HTTP_PARAM("targetId") String targetId,
                                 @_HTTP_PARAM("extra") String extra, @_HTTP_PARAM("furtherExtra") String furtherExtra) throws MtopException;

    @MtopRequestAnno(apiName = "mtop.alibaba.icbu.im.chat.history.period.list", apiVersion = "1.0", needLogin = true)
    MtopResponseWrapper getChatHistoryPeriodList(@_HTTP_PARAM("inquiryId") String inquiryId, @_HTTP_PARAM("assignId") String assignId) throws MtopException;

    /**
     * Pages through the messages of one history period, chosen by chatPeriodId together with the
     * inquiry and assignment ids; pageSize and pageIndex are sent as ints.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.icbu.im.chat.history.list", apiVersion = "1.0", needLogin = true)
    MtopResponseWrapper getChatHistoryList(@_HTTP_PARAM("chatPeriodId") String chatPeriodId, @_HTTP_PARAM("inquiryId") String inquiryId,
                                           @_HTTP_PARAM("assignId") String assignId, @_HTTP_PARAM("pageSize") int pageSize,
                                           @_HTTP_PARAM("pageIndex") int pageIndex) throws MtopException;

    /**
     * This call reads history by seller and buyer ids instead of by inquiry, using timePeriod and
     * anchor as given strings and pageSize as the count.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.icbu.im.chat.history.pull", apiVersion = "1.0", needLogin = true)
    MtopResponseWrapper getChatHistoryPull(@_HTTP_PARAM("sellerAliId") String sellerAliId, @_HTTP_PARAM("buyerAliId") String buyerAliId,
                                           @_HTTP_PARAM("timePeriod") String timePeriod, @_HTTP_PARAM("anchor") String anchor,
                                           @_HTTP_PARAM("pageSize") int pageSize) throws MtopException;
}
