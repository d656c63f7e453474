/*
 * Declares one remote request that sends the app's version code, language, device id, OS version,
 * SDK level and channel, and returns the wrapped response for the caller to parse.
 */
package com.galnetra.android.home.settings.appupdate.sdk.api;

import android.nirvana.core.api.annotation.http.MtopRequestAnno;
import android.nirvana.core.api.annotation.http._HTTP_PARAM;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

public interface ApiAppUpdate {
    /**
     * Every parameter is a String, so callers convert numeric values such as the version code
     * before calling.
     */
    @MtopRequestAnno(needLogin = false, apiName = "mtop.alibaba.intl.buyeragent.getAppUpdateInfo", apiVersion = "1.0", enableDefaultParams = false)
    MtopResponseWrapper onVersionUpdateCheck(@_HTTP_PARAM("versionCode") String versionCode, @_HTTP_PARAM("language") String language, @_HTTP_PARAM("deviceId") String deviceId, @_HTTP_PARAM("opVersion") String opVersion, @_HTTP_PARAM("opSdkLevel") String opSdkLevel,@_HTTP_PARAM("channel") String channel) throws MtopException;
}
