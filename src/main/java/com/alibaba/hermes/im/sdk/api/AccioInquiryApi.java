/*
 * Declares the auto-follow calls for the annotation-driven client. Each annotation names the mtop
 * API at version 1.0 with login required, each _HTTP_PARAM name becomes a request parameter key,
 * and AccioInquiryApi_ApiWorker sends them that way.
 */
package com.alibaba.hermes.im.sdk.api;

import android.nirvana.core.api.annotation.http.MtopRequestAnno;
import android.nirvana.core.api.annotation.http._HTTP_PARAM;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

/**
 * The per-conversation inquiry auto-follow switch: read it, or set it (status 1 = on, 0 = off).
 */
public interface AccioInquiryApi {
    @MtopRequestAnno(apiName = "mtop.alibaba.icbu.im.accio.inquiry.autofollow.query", apiVersion = "1.0", needLogin = true)
    MtopResponseWrapper queryAutoFollowStatus(@_HTTP_PARAM("conversationId") String conversationId) throws MtopException;

    /**
     * status goes as an int; the query call sends only the conversation id.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.icbu.im.accio.inquiry.autofollow.update", apiVersion = "1.0", needLogin = true)
    MtopResponseWrapper updateAutoFollowStatus(@_HTTP_PARAM("conversationId") String conversationId, @_HTTP_PARAM("status") int status) throws MtopException;
}
