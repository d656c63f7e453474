package com.alibaba.hermes.im.sdk.api;

import android.nirvana.core.api.annotation.http.MtopRequestAnno;
import android.nirvana.core.api.annotation.http._HTTP_PARAM;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

/**
 * IM account calls: the account a chat token stands for, and the business-card message for a
 * chat partner. The tree names neither API; these names are the build's own.
 */
public interface ImApi {
    @MtopRequestAnno(apiName = "mtop.alibaba.icbu.im.account.token.decode", apiVersion = "1.0", needLogin = true)
    MtopResponseWrapper getAccountInfoByToken(@_HTTP_PARAM("token") String token, @_HTTP_PARAM("aliId") String aliId) throws MtopException;

    @MtopRequestAnno(apiName = "mtop.alibaba.icbu.im.business.card.message", apiVersion = "1.0", needLogin = true)
    MtopResponseWrapper getBusinessCardMessage(@_HTTP_PARAM("selfAliId") String selfAliId, @_HTTP_PARAM("targetAliId") String targetAliId) throws MtopException;
}
