/*
 * Declares three MTOP calls for the account's mobile binding, each at version 1.0 and each needing
 * login. They read the bind status, send an SMS code to a country code and number, and bind with
 * that code and a verify token. Each call returns the raw response wrapper or throws
 * MtopException.
 */
package com.galnetra.work.mobilebind;

import android.nirvana.core.api.annotation.http.MtopRequestAnno;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

/**
 * Mobile binding of the signed-in account: bind status, SMS code, bind with the code.
 */
public interface AccioWorkMobileBindApi {
  @MtopRequestAnno(apiName = "mtop.alibaba.accio.mobile.bind.status", apiVersion = "1.0", needLogin = true)
  MtopResponseWrapper getBindStatus(String language) throws MtopException;

  @MtopRequestAnno(apiName = "mtop.alibaba.accio.mobile.bind.sendcode", apiVersion = "1.0", needLogin = true)
  MtopResponseWrapper sendCode(String countryCode, String mobile, String language, String purpose) throws MtopException;

  @MtopRequestAnno(apiName = "mtop.alibaba.accio.mobile.bind.bind", apiVersion = "1.0", needLogin = true)
  MtopResponseWrapper bindForLogin(String countryCode, String mobile, String verifyToken, String code, String language, String purpose) throws MtopException;
}
