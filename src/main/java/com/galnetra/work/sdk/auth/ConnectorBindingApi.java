/*
 * Declares two login-gated gateway calls: one queries the channel authorization state, and the
 * other starts authorization for a connector. Both send source and appVersion.
 */
package com.galnetra.work.sdk.auth;

import android.nirvana.core.api.annotation.http.MtopRequestAnno;
import android.nirvana.core.api.annotation.http._HTTP_PARAM;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

public interface ConnectorBindingApi {
  /**
   * Sends only client context: source, package region, IP region and app version, each as a string
   * under its own key.
   */
  @MtopRequestAnno(
    apiName = "mtop.alibaba.phoenix.gateway.channel.auth.query",
    apiVersion = "1.0",
    onlineDomain = "acs.m.alibaba.com",
    needLogin = true
  )
  MtopResponseWrapper query(@_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion, @_HTTP_PARAM("ipRegion") String ipRegion, @_HTTP_PARAM("appVersion") String appVersion) throws MtopException;

  /**
   * The language argument is sent under the key lang, and bindAccount is a boxed Boolean rather
   * than a primitive.
   */
  @MtopRequestAnno(
    apiName = "mtop.alibaba.phoenix.gateway.connector.auth.start",
    apiVersion = "1.0",
    onlineDomain = "acs.m.alibaba.com",
    needLogin = true
  )
  MtopResponseWrapper startAuth(@_HTTP_PARAM("source") String source,@_HTTP_PARAM("provider") String provider, @_HTTP_PARAM("lang") String language, @_HTTP_PARAM("bindAccount") Boolean bindAccount, @_HTTP_PARAM("appVersion") String appVersion, @_HTTP_PARAM("connectorId") String connectorId) throws MtopException;
}
