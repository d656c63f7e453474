/*
 * Declares one login-gated MTOP call that queries a login ID for an account.
 */
package com.galnetra.work.sdk.ali1688;

import android.nirvana.core.api.annotation.http.MtopRequestAnno;
import android.nirvana.core.api.annotation.http._HTTP_PARAM;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

public interface Ali1688ChatApi {
  /**
   * The long id is sent under the request key havanaId.
   */
  @MtopRequestAnno(
    apiName = "mtop.alibaba.icbu.workbench.alibaba1688.account.loginid.query",
    apiVersion = "1.0",
    onlineDomain = "acs.m.alibaba.com",
    needLogin = true
  )
  MtopResponseWrapper queryLoginId(@_HTTP_PARAM("havanaId") long id) throws MtopException;
}
