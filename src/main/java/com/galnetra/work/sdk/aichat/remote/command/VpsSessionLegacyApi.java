/*
 * Declares a second set of VPS session calls whose method names and parameter lists match
 * VpsSessionApi one for one, but whose API names end in .us. Prepare is bound at version 1.0 here
 * instead of 2.0, and every other call keeps 1.0. Each method uses the same online domain as its
 * counterpart, so the CnDomain, GlobalDomain and ForcedAcsDomain families still choose the host.
 * The two interfaces share no supertype, so code that switches between them must name the
 * interface it wants.
 */
package com.galnetra.work.sdk.aichat.remote.command;

import android.nirvana.core.api.annotation.http.MtopRequestAnno;
import android.nirvana.core.api.annotation.http._HTTP_PARAM;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

public interface VpsSessionLegacyApi {
    /**
     * Seven-argument CnDomain prepare; the eight-argument overload below adds spaceTarget, and the
     * argument count decides which one runs.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.vps.session.prepare.us", apiVersion = "1.0", needLogin = true, onlineDomain = "gateway.regional.example")
    MtopResponseWrapper prepareSessionWithAccioCnDomain(@_HTTP_PARAM("utdid") String utdid, @_HTTP_PARAM("deviceName") String deviceName, @_HTTP_PARAM("deviceOs") String deviceOs, @_HTTP_PARAM("srcTag") String srcTag, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion, @_HTTP_PARAM("connectionCycleId") String connectionCycleId) throws MtopException;

    /**
     * Same spaceTarget overload as in VpsSessionApi, but the request goes to the .us API name at
     * version 1.0.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.vps.session.prepare.us", apiVersion = "1.0", needLogin = true, onlineDomain = "gateway.regional.example")
    MtopResponseWrapper prepareSessionWithAccioCnDomain(@_HTTP_PARAM("utdid") String utdid, @_HTTP_PARAM("deviceName") String deviceName, @_HTTP_PARAM("deviceOs") String deviceOs, @_HTTP_PARAM("srcTag") String srcTag, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion, @_HTTP_PARAM("connectionCycleId") String connectionCycleId, @_HTTP_PARAM("spaceTarget") String spaceTarget) throws MtopException;

    /**
     * GlobalDomain pair, identical in arguments to the CnDomain pair and differing only in the
     * annotated domain.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.vps.session.prepare.us", apiVersion = "1.0", needLogin = true, onlineDomain = "gateway.global.example")
    MtopResponseWrapper prepareSessionWithAccioGlobalDomain(@_HTTP_PARAM("utdid") String utdid, @_HTTP_PARAM("deviceName") String deviceName, @_HTTP_PARAM("deviceOs") String deviceOs, @_HTTP_PARAM("srcTag") String srcTag, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion, @_HTTP_PARAM("connectionCycleId") String connectionCycleId) throws MtopException;

    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.vps.session.prepare.us", apiVersion = "1.0", needLogin = true, onlineDomain = "gateway.global.example")
    MtopResponseWrapper prepareSessionWithAccioGlobalDomain(@_HTTP_PARAM("utdid") String utdid, @_HTTP_PARAM("deviceName") String deviceName, @_HTTP_PARAM("deviceOs") String deviceOs, @_HTTP_PARAM("srcTag") String srcTag, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion, @_HTTP_PARAM("connectionCycleId") String connectionCycleId, @_HTTP_PARAM("spaceTarget") String spaceTarget) throws MtopException;

    /**
     * ForcedAcsDomain pair, on the same domain as destroySession in this interface.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.vps.session.prepare.us", apiVersion = "1.0", needLogin = true, onlineDomain = "gateway.primary.example")
    MtopResponseWrapper prepareSessionWithForcedAcsDomain(@_HTTP_PARAM("utdid") String utdid, @_HTTP_PARAM("deviceName") String deviceName, @_HTTP_PARAM("deviceOs") String deviceOs, @_HTTP_PARAM("srcTag") String srcTag, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion, @_HTTP_PARAM("connectionCycleId") String connectionCycleId) throws MtopException;

    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.vps.session.prepare.us", apiVersion = "1.0", needLogin = true, onlineDomain = "gateway.primary.example")
    MtopResponseWrapper prepareSessionWithForcedAcsDomain(@_HTTP_PARAM("utdid") String utdid, @_HTTP_PARAM("deviceName") String deviceName, @_HTTP_PARAM("deviceOs") String deviceOs, @_HTTP_PARAM("srcTag") String srcTag, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion, @_HTTP_PARAM("connectionCycleId") String connectionCycleId, @_HTTP_PARAM("spaceTarget") String spaceTarget) throws MtopException;

    /**
     * The keep-alive families mirror VpsSessionApi key for key; only the API name gains the .us
     * suffix.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.vps.session.keepalive.us", apiVersion = "1.0", needLogin = true, onlineDomain = "gateway.global.example")
    MtopResponseWrapper keepAliveWithAccioGlobalDomain(@_HTTP_PARAM("sessionId") String sessionId, @_HTTP_PARAM("vpsDeviceId") String vpsDeviceId, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion) throws MtopException;

    /**
     * Regional keep-alive, matching the host of the CnDomain prepare calls above.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.vps.session.keepalive.us", apiVersion = "1.0", needLogin = true, onlineDomain = "gateway.regional.example")
    MtopResponseWrapper keepAliveWithAccioCnDomain(@_HTTP_PARAM("sessionId") String sessionId, @_HTTP_PARAM("vpsDeviceId") String vpsDeviceId, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion) throws MtopException;

    /**
     * Forced keep-alive, on the same domain as prepareSessionWithForcedAcsDomain and
     * destroySession.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.vps.session.keepalive.us", apiVersion = "1.0", needLogin = true, onlineDomain = "gateway.primary.example")
    MtopResponseWrapper keepAliveWithForcedAcsDomain(@_HTTP_PARAM("sessionId") String sessionId, @_HTTP_PARAM("vpsDeviceId") String vpsDeviceId, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion) throws MtopException;

    /**
     * Status here is also fixed to the global domain, keyed by srcTag, with no needLogin flag.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.vps.session.status.us", apiVersion = "1.0", onlineDomain = "gateway.global.example")
    MtopResponseWrapper getSessionStatus(@_HTTP_PARAM("srcTag") String srcTag, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion) throws MtopException;

    /**
     * Destroy takes vpsDeviceId with no session id and has a single fixed domain whatever family
     * prepared the session.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.vps.session.destroy.us", apiVersion = "1.0", onlineDomain = "gateway.primary.example")
    MtopResponseWrapper destroySession(@_HTTP_PARAM("vpsDeviceId") String vpsDeviceId, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion) throws MtopException;

    /**
     * Upload signature request on the global domain. The parameter order conversationId,
     * requestId, fileName matches VpsSessionApi, so positional calls carry over unchanged.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.vps.upload.signature.us", apiVersion = "1.0", onlineDomain = "gateway.global.example")
    MtopResponseWrapper getUploadSignature(@_HTTP_PARAM("conversationId") String conversationId, @_HTTP_PARAM("requestId") String requestId, @_HTTP_PARAM("fileName") String fileName, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion) throws MtopException;
}
