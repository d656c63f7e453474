/*
 * Wraps a set of gateway session calls: each method builds a POST request for one named API, adds
 * its arguments as request parameters, turns off default parameter appending, pins a custom host
 * and hands the request to the inherited executeMtopRequest, which returns an MtopResponseWrapper
 * or throws MtopException. Keep-alive and prepare each come in three variants that differ only in
 * host, so the caller picks the host by picking the method; those variants also call
 * setNeedLogin(true), while destroy, status and upload-signature do not. The methods share no
 * state, so they need no call order here.
 */
package unnamed;

import com.galnetra.work.sdk.aichat.remote.command.VpsSessionApi;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;

public class VpsSessionApiImpl extends BaseApiWorker implements VpsSessionApi {

    /**
     * Ends the session for a device id, on the same host the ForcedAcs variants use, with API
     * version 1.0 and without setNeedLogin.
     */
    @Override
    public MtopResponseWrapper destroySession(final String vpsDeviceId, final String source, final String packageRegion) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.vps.session.destroy", "1.0", "POST");
        request.addRequestParameters("vpsDeviceId", vpsDeviceId);
        request.addRequestParameters("source", source);
        request.addRequestParameters("packageRegion", packageRegion);
        // Set on every request in this class, after the parameters are added and before execution,
        // so what is sent is limited to the explicitly added parameters as far as the wrapper
        // honours this flag.
        request.appendDefaultParams = false;
        request.setCustomDomain("gateway.example", null, null);
        return executeMtopRequest(request, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper getSessionStatus(final String srcTag, final String source, final String packageRegion) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.vps.session.status", "1.0", "POST");
        request.addRequestParameters("srcTag", srcTag);
        request.addRequestParameters("source", source);
        request.addRequestParameters("packageRegion", packageRegion);
        request.appendDefaultParams = false;
        request.setCustomDomain("global-gateway.example", null, null);
        return executeMtopRequest(request, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper getUploadSignature(final String conversationId, final String requestId, final String fileName, final String source, final String packageRegion) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.vps.upload.signature", "1.0", "POST");
        request.addRequestParameters("conversationId", conversationId);
        request.addRequestParameters("requestId", requestId);
        request.addRequestParameters("fileName", fileName);
        request.addRequestParameters("source", source);
        request.addRequestParameters("packageRegion", packageRegion);
        request.appendDefaultParams = false;
        request.setCustomDomain("global-gateway.example", null, null);
        return executeMtopRequest(request, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper keepAliveWithAccioCnDomain(final String sessionId, final String vpsDeviceId, final String source, final String packageRegion) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.vps.session.keepalive", "1.0", "POST");
        request.addRequestParameters("sessionId", sessionId);
        request.addRequestParameters("vpsDeviceId", vpsDeviceId);
        request.addRequestParameters("source", source);
        request.addRequestParameters("packageRegion", packageRegion);
        // Unlike destroy, status and upload-signature, every keep-alive and prepare request asks
        // the wrapper to require a logged-in user.
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        request.setCustomDomain("cn-gateway.example", null, null);
        return executeMtopRequest(request, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper keepAliveWithAccioGlobalDomain(final String sessionId, final String vpsDeviceId, final String source, final String packageRegion) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.vps.session.keepalive", "1.0", "POST");
        request.addRequestParameters("sessionId", sessionId);
        request.addRequestParameters("vpsDeviceId", vpsDeviceId);
        request.addRequestParameters("source", source);
        request.addRequestParameters("packageRegion", packageRegion);
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        request.setCustomDomain("global-gateway.example", null, null);
        return executeMtopRequest(request, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper keepAliveWithForcedAcsDomain(final String sessionId, final String vpsDeviceId, final String source, final String packageRegion) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.vps.session.keepalive", "1.0", "POST");
        request.addRequestParameters("sessionId", sessionId);
        request.addRequestParameters("vpsDeviceId", vpsDeviceId);
        request.addRequestParameters("source", source);
        request.addRequestParameters("packageRegion", packageRegion);
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        request.setCustomDomain("gateway.example", null, null);
        return executeMtopRequest(request, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper prepareSessionWithAccioCnDomain(final String utdid, final String deviceName, final String deviceOs, final String srcTag, final String source, final String packageRegion, final String connectionCycleId) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.vps.session.prepare", "2.0", "POST");
        request.addRequestParameters("utdid", utdid);
        request.addRequestParameters("deviceName", deviceName);
        request.addRequestParameters("deviceOs", deviceOs);
        request.addRequestParameters("srcTag", srcTag);
        request.addRequestParameters("source", source);
        request.addRequestParameters("packageRegion", packageRegion);
        request.addRequestParameters("connectionCycleId", connectionCycleId);
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        request.setCustomDomain("cn-gateway.example", null, null);
        return executeMtopRequest(request, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper prepareSessionWithAccioGlobalDomain(final String utdid, final String deviceName, final String deviceOs, final String srcTag, final String source, final String packageRegion, final String connectionCycleId) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.vps.session.prepare", "2.0", "POST");
        request.addRequestParameters("utdid", utdid);
        request.addRequestParameters("deviceName", deviceName);
        request.addRequestParameters("deviceOs", deviceOs);
        request.addRequestParameters("srcTag", srcTag);
        request.addRequestParameters("source", source);
        request.addRequestParameters("packageRegion", packageRegion);
        request.addRequestParameters("connectionCycleId", connectionCycleId);
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        request.setCustomDomain("global-gateway.example", null, null);
        return executeMtopRequest(request, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper prepareSessionWithForcedAcsDomain(final String utdid, final String deviceName, final String deviceOs, final String srcTag, final String source, final String packageRegion, final String connectionCycleId) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.vps.session.prepare", "2.0", "POST");
        request.addRequestParameters("utdid", utdid);
        request.addRequestParameters("deviceName", deviceName);
        request.addRequestParameters("deviceOs", deviceOs);
        request.addRequestParameters("srcTag", srcTag);
        request.addRequestParameters("source", source);
        request.addRequestParameters("packageRegion", packageRegion);
        request.addRequestParameters("connectionCycleId", connectionCycleId);
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        request.setCustomDomain("gateway.example", null, null);
        return executeMtopRequest(request, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper prepareSessionWithAccioCnDomain(final String utdid, final String deviceName, final String deviceOs, final String srcTag, final String source, final String packageRegion, final String connectionCycleId, final String spaceTarget) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.vps.session.prepare", "2.0", "POST");
        request.addRequestParameters("utdid", utdid);
        request.addRequestParameters("deviceName", deviceName);
        request.addRequestParameters("deviceOs", deviceOs);
        request.addRequestParameters("srcTag", srcTag);
        request.addRequestParameters("source", source);
        request.addRequestParameters("packageRegion", packageRegion);
        request.addRequestParameters("connectionCycleId", connectionCycleId);
        request.addRequestParameters("spaceTarget", spaceTarget);
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        request.setCustomDomain("cn-gateway.example", null, null);
        return executeMtopRequest(request, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper prepareSessionWithAccioGlobalDomain(final String utdid, final String deviceName, final String deviceOs, final String srcTag, final String source, final String packageRegion, final String connectionCycleId, final String spaceTarget) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.vps.session.prepare", "2.0", "POST");
        request.addRequestParameters("utdid", utdid);
        request.addRequestParameters("deviceName", deviceName);
        request.addRequestParameters("deviceOs", deviceOs);
        request.addRequestParameters("srcTag", srcTag);
        request.addRequestParameters("source", source);
        request.addRequestParameters("packageRegion", packageRegion);
        request.addRequestParameters("connectionCycleId", connectionCycleId);
        request.addRequestParameters("spaceTarget", spaceTarget);
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        request.setCustomDomain("global-gateway.example", null, null);
        return executeMtopRequest(request, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper prepareSessionWithForcedAcsDomain(final String utdid, final String deviceName, final String deviceOs, final String srcTag, final String source, final String packageRegion, final String connectionCycleId, final String spaceTarget) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.vps.session.prepare", "2.0", "POST");
        request.addRequestParameters("utdid", utdid);
        request.addRequestParameters("deviceName", deviceName);
        request.addRequestParameters("deviceOs", deviceOs);
        request.addRequestParameters("srcTag", srcTag);
        request.addRequestParameters("source", source);
        request.addRequestParameters("packageRegion", packageRegion);
        request.addRequestParameters("connectionCycleId", connectionCycleId);
        request.addRequestParameters("spaceTarget", spaceTarget);
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        request.setCustomDomain("gateway.example", null, null);
        return executeMtopRequest(request, MtopResponseWrapper.class);
    }
}
