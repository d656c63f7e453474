/*
 * Declares the MTOP attribution request as one method whose annotated parameters name each request
 * field. TcApi_ApiWorker implements it by building the same request by hand.
 */
package com.alibaba.intl.android.tc.attribution.sdk.api;

import android.nirvana.core.api.annotation.http.MtopRequestAnno;
import android.nirvana.core.api.annotation.http._HTTP_PARAM;

import com.alibaba.intl.android.mtop.MtopResponseWrapper;

public interface TcApi {


    @MtopRequestAnno(apiName = "mtop.alibaba.intl.accio.adtrack.attribute", apiVersion = "1.0")
    MtopResponseWrapper attribution(
            @_HTTP_PARAM("startId") String startId,
            @_HTTP_PARAM("flowType") String flowType,
            @_HTTP_PARAM("startType") String startType,
            @_HTTP_PARAM("launcherTimestamp") long launcherTimestamp,
            @_HTTP_PARAM("lastRequestTimestamp") long lastRequestTimestamp,
            @_HTTP_PARAM("adid") String adid,
            @_HTTP_PARAM("lat") boolean lat,
            @_HTTP_PARAM("umidToken")String umidToken,
            @_HTTP_PARAM("uaToken") String uaToken,
            @_HTTP_PARAM("uuid") String uuid,
            @_HTTP_PARAM("appInstallTimestamp")String appInstallTimestamp,
            @_HTTP_PARAM("installReferrer") String installReferrer,
            @_HTTP_PARAM("appInstallId")String appInstallId,
            @_HTTP_PARAM("deviceInfo") String deviceInfo,
            @_HTTP_PARAM("sessionId") String sessionId,
            @_HTTP_PARAM("sessionStep")String sessionStep,
            @_HTTP_PARAM("referrer") String referrer,
            @_HTTP_PARAM("isFirstLaunchReport") boolean isFirstLaunchReport,
            @_HTTP_PARAM("country") String country,
            @_HTTP_PARAM("afuid") String afuid,
            @_HTTP_PARAM("androidId") String androidId,
            @_HTTP_PARAM("oaid") String oaid,
            @_HTTP_PARAM("src") String src,
            @_HTTP_PARAM("query") String query
                                            );

}
