/*
 * Declares the remote-control pairing calls: requesting authorization for a target device, listing
 * trusted pairs and PC devices, revoking a pair, and fetching a connection token. All five use
 * version 1.0 on one online domain, take only String arguments, carry a source value and end with
 * packageRegion. None sets needLogin.
 */
package com.galnetra.work.sdk.aichat.remote.command;

import android.nirvana.core.api.annotation.http.MtopRequestAnno;
import android.nirvana.core.api.annotation.http._HTTP_PARAM;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

public interface RcPairingApi {
    /**
     * Takes the same five keys in the same order as getConnectionToken, so one set of device
     * details can feed both calls.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.rc.requestAuthorization", apiVersion = "1.0", onlineDomain = "gateway.primary.example")
    MtopResponseWrapper requestAuthorization(@_HTTP_PARAM("targetDeviceId") String targetDeviceId, @_HTTP_PARAM("deviceName") String deviceName, @_HTTP_PARAM("deviceOs") String deviceOs, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion) throws MtopException;

    /**
     * The two list queries take only source and packageRegion, so no argument here narrows which
     * pairs or devices come back.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.rc.queryTrustPairList", apiVersion = "1.0", onlineDomain = "gateway.primary.example")
    MtopResponseWrapper queryTrustPairList(@_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion) throws MtopException;

    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.rc.queryPcDeviceList", apiVersion = "1.0", onlineDomain = "gateway.primary.example")
    MtopResponseWrapper queryPcDeviceList(@_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion) throws MtopException;

    /**
     * pairId is the only key that picks which pair is revoked.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.rc.revokeTrustPair", apiVersion = "1.0", onlineDomain = "gateway.primary.example")
    MtopResponseWrapper revokeTrustPair(@_HTTP_PARAM("pairId") String pairId, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion) throws MtopException;

    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.rc.getConnectionToken", apiVersion = "1.0", onlineDomain = "gateway.primary.example")
    MtopResponseWrapper getConnectionToken(@_HTTP_PARAM("targetDeviceId") String targetDeviceId, @_HTTP_PARAM("deviceName") String deviceName, @_HTTP_PARAM("deviceOs") String deviceOs, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion) throws MtopException;
}
