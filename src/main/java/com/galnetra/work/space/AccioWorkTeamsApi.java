/*
 * Declares a login-gated gateway call that fetches business teams.
 */
package com.galnetra.work.space;

import android.nirvana.core.api.annotation.http.MtopRequestAnno;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

public interface AccioWorkTeamsApi {
  /**
   * Takes no parameters and caps both the connection and socket timeouts at 5000 ms, which is five
   * seconds.
   */
  @MtopRequestAnno(
    apiName = "mtop.alibaba.phoenix.gateway.business.teams",
    apiVersion = "1.0",
    needLogin = true,
    socketTimeoutMilliSecond = 5000,
    connectionTimeoutMilliSecond = 5000
  )
  MtopResponseWrapper getTeams() throws MtopException;
}
