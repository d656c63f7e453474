/*
 * Declares the gateway MTOP call that creates a share, with each argument sent as a named HTTP
 * parameter.
 */
package com.galnetra.work.sdk.aichat.share;

import android.nirvana.core.api.annotation.http.MtopRequestAnno;
import android.nirvana.core.api.annotation.http._HTTP_PARAM;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

public interface ShareApi {
  /**
   * Parameter names differ from the request keys: session_id is sent as bizId and message_id as
   * innerId, while shareDataJson travels as a plain string.
   */
  @MtopRequestAnno(
    apiName = "mtop.accio.phoenix.gateway.share.create",
    apiVersion = "1.0",
    onlineDomain = "acs.m.alibaba.com"
  )
  MtopResponseWrapper create(@_HTTP_PARAM("bizId") String session_id, @_HTTP_PARAM("innerId") String message_id, @_HTTP_PARAM("bizType") String bizType, @_HTTP_PARAM("shareName") String shareName, @_HTTP_PARAM("shareType") String shareType, @_HTTP_PARAM("shareDataJson") String shareDataJson, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion) throws MtopException;
}
