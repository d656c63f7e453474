/*
 * Declares the VPS session calls: prepare, keep-alive, status, destroy, and a request for an
 * upload signature. Prepare and keep-alive each come in CnDomain, GlobalDomain and ForcedAcsDomain
 * families. Each family hits the same API name and differs only in the online domain in its
 * annotation, so the caller picks the host by picking the method. Prepare is bound at version 2.0,
 * while every other call uses 1.0, and only prepare and keep-alive set needLogin.
 * VpsSessionLegacyApi mirrors every signature here against API names ending in .us.
 */
package com.galnetra.work.sdk.aichat.remote.command;

import android.nirvana.core.api.annotation.http.MtopRequestAnno;
import android.nirvana.core.api.annotation.http._HTTP_PARAM;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

public interface VpsSessionApi {
    /**
     * Seven-argument overload. Its twin below adds spaceTarget as an eighth key, and Java picks
     * between them by argument count, so a call with seven Strings never sends spaceTarget.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.vps.session.prepare", apiVersion = "2.0", needLogin = true, onlineDomain = "gateway.regional.example")
    MtopResponseWrapper prepareSessionWithAccioCnDomain(@_HTTP_PARAM("utdid") String utdid, @_HTTP_PARAM("deviceName") String deviceName, @_HTTP_PARAM("deviceOs") String deviceOs, @_HTTP_PARAM("srcTag") String srcTag, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion, @_HTTP_PARAM("connectionCycleId") String connectionCycleId) throws MtopException;

    /**
     * Same API name, version and domain as the overload above; spaceTarget is appended after
     * connectionCycleId, so the other keys keep their positions.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.vps.session.prepare", apiVersion = "2.0", needLogin = true, onlineDomain = "gateway.regional.example")
    MtopResponseWrapper prepareSessionWithAccioCnDomain(@_HTTP_PARAM("utdid") String utdid, @_HTTP_PARAM("deviceName") String deviceName, @_HTTP_PARAM("deviceOs") String deviceOs, @_HTTP_PARAM("srcTag") String srcTag, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion, @_HTTP_PARAM("connectionCycleId") String connectionCycleId, @_HTTP_PARAM("spaceTarget") String spaceTarget) throws MtopException;

    /**
     * The GlobalDomain pair matches the CnDomain pair argument for argument and only changes the
     * online domain in the annotation.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.vps.session.prepare", apiVersion = "2.0", needLogin = true, onlineDomain = "gateway.global.example")
    MtopResponseWrapper prepareSessionWithAccioGlobalDomain(@_HTTP_PARAM("utdid") String utdid, @_HTTP_PARAM("deviceName") String deviceName, @_HTTP_PARAM("deviceOs") String deviceOs, @_HTTP_PARAM("srcTag") String srcTag, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion, @_HTTP_PARAM("connectionCycleId") String connectionCycleId) throws MtopException;

    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.vps.session.prepare", apiVersion = "2.0", needLogin = true, onlineDomain = "gateway.global.example")
    MtopResponseWrapper prepareSessionWithAccioGlobalDomain(@_HTTP_PARAM("utdid") String utdid, @_HTTP_PARAM("deviceName") String deviceName, @_HTTP_PARAM("deviceOs") String deviceOs, @_HTTP_PARAM("srcTag") String srcTag, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion, @_HTTP_PARAM("connectionCycleId") String connectionCycleId, @_HTTP_PARAM("spaceTarget") String spaceTarget) throws MtopException;

    /**
     * The ForcedAcsDomain pair targets the domain that MetaApi, RcPairingApi and destroySession
     * also use, rather than the regional or global one.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.vps.session.prepare", apiVersion = "2.0", needLogin = true, onlineDomain = "gateway.primary.example")
    MtopResponseWrapper prepareSessionWithForcedAcsDomain(@_HTTP_PARAM("utdid") String utdid, @_HTTP_PARAM("deviceName") String deviceName, @_HTTP_PARAM("deviceOs") String deviceOs, @_HTTP_PARAM("srcTag") String srcTag, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion, @_HTTP_PARAM("connectionCycleId") String connectionCycleId) throws MtopException;

    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.vps.session.prepare", apiVersion = "2.0", needLogin = true, onlineDomain = "gateway.primary.example")
    MtopResponseWrapper prepareSessionWithForcedAcsDomain(@_HTTP_PARAM("utdid") String utdid, @_HTTP_PARAM("deviceName") String deviceName, @_HTTP_PARAM("deviceOs") String deviceOs, @_HTTP_PARAM("srcTag") String srcTag, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion, @_HTTP_PARAM("connectionCycleId") String connectionCycleId, @_HTTP_PARAM("spaceTarget") String spaceTarget) throws MtopException;

    /**
     * Keep-alive needs both sessionId and vpsDeviceId; unlike prepare, it has no spaceTarget
     * overload and stays at version 1.0.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.vps.session.keepalive", apiVersion = "1.0", needLogin = true, onlineDomain = "gateway.global.example")
    MtopResponseWrapper keepAliveWithAccioGlobalDomain(@_HTTP_PARAM("sessionId") String sessionId, @_HTTP_PARAM("vpsDeviceId") String vpsDeviceId, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion) throws MtopException;

    /**
     * Identical to the global keep-alive apart from the regional domain, which matches the
     * CnDomain prepare calls.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.vps.session.keepalive", apiVersion = "1.0", needLogin = true, onlineDomain = "gateway.regional.example")
    MtopResponseWrapper keepAliveWithAccioCnDomain(@_HTTP_PARAM("sessionId") String sessionId, @_HTTP_PARAM("vpsDeviceId") String vpsDeviceId, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion) throws MtopException;

    /**
     * Forced keep-alive, on the same domain as prepareSessionWithForcedAcsDomain.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.vps.session.keepalive", apiVersion = "1.0", needLogin = true, onlineDomain = "gateway.primary.example")
    MtopResponseWrapper keepAliveWithForcedAcsDomain(@_HTTP_PARAM("sessionId") String sessionId, @_HTTP_PARAM("vpsDeviceId") String vpsDeviceId, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion) throws MtopException;

    /**
     * Only one status call exists, fixed to the global domain whichever family prepare used, and
     * it takes srcTag rather than a session or device id.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.vps.session.status", apiVersion = "1.0", onlineDomain = "gateway.global.example")
    MtopResponseWrapper getSessionStatus(@_HTTP_PARAM("srcTag") String srcTag, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion) throws MtopException;

    /**
     * Destroy is keyed by vpsDeviceId alone, with no sessionId, and has a single fixed domain, so
     * it does not follow the domain family chosen for prepare.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.vps.session.destroy", apiVersion = "1.0", onlineDomain = "gateway.primary.example")
    MtopResponseWrapper destroySession(@_HTTP_PARAM("vpsDeviceId") String vpsDeviceId, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion) throws MtopException;

    /**
     * conversationId, requestId and fileName go out as separate keys. Like status, this call is
     * bound only to the global domain and does not set needLogin.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.phoenix.gateway.vps.upload.signature", apiVersion = "1.0", onlineDomain = "gateway.global.example")
    MtopResponseWrapper getUploadSignature(@_HTTP_PARAM("conversationId") String conversationId, @_HTTP_PARAM("requestId") String requestId, @_HTTP_PARAM("fileName") String fileName, @_HTTP_PARAM("source") String source, @_HTTP_PARAM("packageRegion") String packageRegion) throws MtopException;
}
