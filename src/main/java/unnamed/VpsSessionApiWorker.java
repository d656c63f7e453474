/*
 * Sends VPS session calls as mtop POST requests. Each call builds a new request with a fixed API
 * name and version 1.0 and adds its arguments as named parameters. It then clears
 * appendDefaultParams, sets a custom domain and passes the request to the inherited
 * executeMtopRequest, which yields a MtopResponseWrapper. Methods ending in Cn, Global and Forced
 * send the same API and parameters and differ only in domain. Keepalive and prepare calls mark the
 * request as needing login; destroy, status and upload-signature calls do not.
 */
package unnamed;

import com.galnetra.work.sdk.aichat.remote.command.VpsSessionLegacyApi;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;

public class VpsSessionApiWorker extends BaseApiWorker implements VpsSessionLegacyApi {

    /**
     * Targets the forced domain, unlike the status and upload-signature calls which use the global
     * one, and leaves the login flag unset.
     */
    @Override
    public MtopResponseWrapper destroySession(final String vpsDeviceId, final String source, final String packageRegion) throws MtopException {
        // Each argument is added under a key spelled like its parameter name, one call per
        // argument, in signature order.
        MtopRequestWrapper mtopRequestWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.vps.session.destroy.us", "1.0", "POST");
        mtopRequestWrapper.addRequestParameters("vpsDeviceId", vpsDeviceId);
        mtopRequestWrapper.addRequestParameters("source", source);
        mtopRequestWrapper.addRequestParameters("packageRegion", packageRegion);
        // Every method in the class clears this flag before executing; a new method should do the
        // same so its requests match the rest.
        mtopRequestWrapper.appendDefaultParams = false;
        // The domain is given as a plain host string, with the two remaining arguments null in
        // every method here.
        mtopRequestWrapper.setCustomDomain("acs.m.forced.example", null, null);
        // The response class makes the result a MtopResponseWrapper; MtopException from
        // executeMtopRequest is not caught here and reaches the caller.
        return executeMtopRequest(mtopRequestWrapper, MtopResponseWrapper.class);
    }

    /**
     * Looks up session status by srcTag on the global domain without the login flag; unlike
     * prepare it sends no device details.
     */
    @Override
    public MtopResponseWrapper getSessionStatus(final String srcTag, final String source, final String packageRegion) throws MtopException {
        MtopRequestWrapper mtopRequestWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.vps.session.status.us", "1.0", "POST");
        mtopRequestWrapper.addRequestParameters("srcTag", srcTag);
        mtopRequestWrapper.addRequestParameters("source", source);
        mtopRequestWrapper.addRequestParameters("packageRegion", packageRegion);
        mtopRequestWrapper.appendDefaultParams = false;
        // Global domain, shared with getUploadSignature, the global keepalive and both global
        // prepare overloads.
        mtopRequestWrapper.setCustomDomain("acs.m.global.example", null, null);
        return executeMtopRequest(mtopRequestWrapper, MtopResponseWrapper.class);
    }

    /**
     * Requests an upload signature for one file within a conversation and sends requestId and
     * fileName as given, on the global domain.
     */
    @Override
    public MtopResponseWrapper getUploadSignature(final String conversationId, final String requestId, final String fileName, final String source, final String packageRegion) throws MtopException {
        MtopRequestWrapper mtopRequestWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.vps.upload.signature.us", "1.0", "POST");
        mtopRequestWrapper.addRequestParameters("conversationId", conversationId);
        mtopRequestWrapper.addRequestParameters("requestId", requestId);
        mtopRequestWrapper.addRequestParameters("fileName", fileName);
        mtopRequestWrapper.addRequestParameters("source", source);
        mtopRequestWrapper.addRequestParameters("packageRegion", packageRegion);
        mtopRequestWrapper.appendDefaultParams = false;
        // Like every method here, the request also carries source and packageRegion, added after
        // the call-specific parameters.
        mtopRequestWrapper.setCustomDomain("acs.m.global.example", null, null);
        return executeMtopRequest(mtopRequestWrapper, MtopResponseWrapper.class);
    }

    /**
     * One of three keepalive variants. All three send sessionId, vpsDeviceId, source and
     * packageRegion to the same keepalive API with the login flag set; this one uses the cn
     * domain.
     */
    @Override
    public MtopResponseWrapper keepAliveWithAccioCnDomain(final String sessionId, final String vpsDeviceId, final String source, final String packageRegion) throws MtopException {
        MtopRequestWrapper mtopRequestWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.vps.session.keepalive.us", "1.0", "POST");
        mtopRequestWrapper.addRequestParameters("sessionId", sessionId);
        mtopRequestWrapper.addRequestParameters("vpsDeviceId", vpsDeviceId);
        mtopRequestWrapper.addRequestParameters("source", source);
        mtopRequestWrapper.addRequestParameters("packageRegion", packageRegion);
        // Set before execution, unlike the destroy, status and upload-signature calls, which leave
        // the flag at its default.
        mtopRequestWrapper.setNeedLogin(true);
        mtopRequestWrapper.appendDefaultParams = false;
        // Cn domain; only the methods with Cn in their name use it: this keepalive and both cn
        // prepare overloads.
        mtopRequestWrapper.setCustomDomain("acs.m.cn.example", null, null);
        return executeMtopRequest(mtopRequestWrapper, MtopResponseWrapper.class);
    }

    /**
     * Same request as the cn keepalive except for the global domain passed to setCustomDomain.
     */
    @Override
    public MtopResponseWrapper keepAliveWithAccioGlobalDomain(final String sessionId, final String vpsDeviceId, final String source, final String packageRegion) throws MtopException {
        MtopRequestWrapper mtopRequestWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.vps.session.keepalive.us", "1.0", "POST");
        mtopRequestWrapper.addRequestParameters("sessionId", sessionId);
        mtopRequestWrapper.addRequestParameters("vpsDeviceId", vpsDeviceId);
        mtopRequestWrapper.addRequestParameters("source", source);
        mtopRequestWrapper.addRequestParameters("packageRegion", packageRegion);
        mtopRequestWrapper.setNeedLogin(true);
        mtopRequestWrapper.appendDefaultParams = false;
        mtopRequestWrapper.setCustomDomain("acs.m.global.example", null, null);
        return executeMtopRequest(mtopRequestWrapper, MtopResponseWrapper.class);
    }

    /**
     * Same request as the other keepalives, sent to the forced domain that destroySession also
     * uses.
     */
    @Override
    public MtopResponseWrapper keepAliveWithForcedAcsDomain(final String sessionId, final String vpsDeviceId, final String source, final String packageRegion) throws MtopException {
        MtopRequestWrapper mtopRequestWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.vps.session.keepalive.us", "1.0", "POST");
        mtopRequestWrapper.addRequestParameters("sessionId", sessionId);
        mtopRequestWrapper.addRequestParameters("vpsDeviceId", vpsDeviceId);
        mtopRequestWrapper.addRequestParameters("source", source);
        mtopRequestWrapper.addRequestParameters("packageRegion", packageRegion);
        mtopRequestWrapper.setNeedLogin(true);
        mtopRequestWrapper.appendDefaultParams = false;
        mtopRequestWrapper.setCustomDomain("acs.m.forced.example", null, null);
        return executeMtopRequest(mtopRequestWrapper, MtopResponseWrapper.class);
    }

    /**
     * Seven-argument prepare, sent to the cn domain with the login flag. It carries utdid,
     * deviceName and deviceOs, then srcTag, source, packageRegion and connectionCycleId.
     */
    @Override
    public MtopResponseWrapper prepareSessionWithAccioCnDomain(final String utdid, final String deviceName, final String deviceOs, final String srcTag, final String source, final String packageRegion, final String connectionCycleId) throws MtopException {
        MtopRequestWrapper mtopRequestWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.vps.session.prepare.us", "1.0", "POST");
        mtopRequestWrapper.addRequestParameters("utdid", utdid);
        mtopRequestWrapper.addRequestParameters("deviceName", deviceName);
        mtopRequestWrapper.addRequestParameters("deviceOs", deviceOs);
        mtopRequestWrapper.addRequestParameters("srcTag", srcTag);
        mtopRequestWrapper.addRequestParameters("source", source);
        mtopRequestWrapper.addRequestParameters("packageRegion", packageRegion);
        // Last parameter in the seven-argument prepare overloads; the eight-argument ones add
        // spaceTarget after it.
        mtopRequestWrapper.addRequestParameters("connectionCycleId", connectionCycleId);
        mtopRequestWrapper.setNeedLogin(true);
        mtopRequestWrapper.appendDefaultParams = false;
        mtopRequestWrapper.setCustomDomain("acs.m.cn.example", null, null);
        return executeMtopRequest(mtopRequestWrapper, MtopResponseWrapper.class);
    }

    /**
     * Same as the cn seven-argument prepare, sent to the global domain.
     */
    @Override
    public MtopResponseWrapper prepareSessionWithAccioGlobalDomain(final String utdid, final String deviceName, final String deviceOs, final String srcTag, final String source, final String packageRegion, final String connectionCycleId) throws MtopException {
        MtopRequestWrapper mtopRequestWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.vps.session.prepare.us", "1.0", "POST");
        mtopRequestWrapper.addRequestParameters("utdid", utdid);
        mtopRequestWrapper.addRequestParameters("deviceName", deviceName);
        mtopRequestWrapper.addRequestParameters("deviceOs", deviceOs);
        mtopRequestWrapper.addRequestParameters("srcTag", srcTag);
        mtopRequestWrapper.addRequestParameters("source", source);
        mtopRequestWrapper.addRequestParameters("packageRegion", packageRegion);
        mtopRequestWrapper.addRequestParameters("connectionCycleId", connectionCycleId);
        mtopRequestWrapper.setNeedLogin(true);
        mtopRequestWrapper.appendDefaultParams = false;
        mtopRequestWrapper.setCustomDomain("acs.m.global.example", null, null);
        return executeMtopRequest(mtopRequestWrapper, MtopResponseWrapper.class);
    }

    /**
     * Same seven-argument prepare, sent to the forced domain.
     */
    @Override
    public MtopResponseWrapper prepareSessionWithForcedAcsDomain(final String utdid, final String deviceName, final String deviceOs, final String srcTag, final String source, final String packageRegion, final String connectionCycleId) throws MtopException {
        MtopRequestWrapper mtopRequestWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.vps.session.prepare.us", "1.0", "POST");
        mtopRequestWrapper.addRequestParameters("utdid", utdid);
        mtopRequestWrapper.addRequestParameters("deviceName", deviceName);
        mtopRequestWrapper.addRequestParameters("deviceOs", deviceOs);
        mtopRequestWrapper.addRequestParameters("srcTag", srcTag);
        mtopRequestWrapper.addRequestParameters("source", source);
        mtopRequestWrapper.addRequestParameters("packageRegion", packageRegion);
        mtopRequestWrapper.addRequestParameters("connectionCycleId", connectionCycleId);
        mtopRequestWrapper.setNeedLogin(true);
        mtopRequestWrapper.appendDefaultParams = false;
        mtopRequestWrapper.setCustomDomain("acs.m.forced.example", null, null);
        return executeMtopRequest(mtopRequestWrapper, MtopResponseWrapper.class);
    }

    /**
     * Eight-argument overload: identical to the seven-argument cn prepare plus a spaceTarget
     * parameter, so both overloads call the same prepare API.
     */
    @Override
    public MtopResponseWrapper prepareSessionWithAccioCnDomain(final String utdid, final String deviceName, final String deviceOs, final String srcTag, final String source, final String packageRegion, final String connectionCycleId, final String spaceTarget) throws MtopException {
        MtopRequestWrapper mtopRequestWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.vps.session.prepare.us", "1.0", "POST");
        mtopRequestWrapper.addRequestParameters("utdid", utdid);
        mtopRequestWrapper.addRequestParameters("deviceName", deviceName);
        mtopRequestWrapper.addRequestParameters("deviceOs", deviceOs);
        mtopRequestWrapper.addRequestParameters("srcTag", srcTag);
        mtopRequestWrapper.addRequestParameters("source", source);
        mtopRequestWrapper.addRequestParameters("packageRegion", packageRegion);
        mtopRequestWrapper.addRequestParameters("connectionCycleId", connectionCycleId);
        // Only difference from the seven-argument request; parameter order, login flag and domain
        // otherwise match.
        mtopRequestWrapper.addRequestParameters("spaceTarget", spaceTarget);
        mtopRequestWrapper.setNeedLogin(true);
        mtopRequestWrapper.appendDefaultParams = false;
        mtopRequestWrapper.setCustomDomain("acs.m.cn.example", null, null);
        return executeMtopRequest(mtopRequestWrapper, MtopResponseWrapper.class);
    }

    /**
     * Global-domain counterpart of the eight-argument prepare, also carrying spaceTarget.
     */
    @Override
    public MtopResponseWrapper prepareSessionWithAccioGlobalDomain(final String utdid, final String deviceName, final String deviceOs, final String srcTag, final String source, final String packageRegion, final String connectionCycleId, final String spaceTarget) throws MtopException {
        MtopRequestWrapper mtopRequestWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.vps.session.prepare.us", "1.0", "POST");
        mtopRequestWrapper.addRequestParameters("utdid", utdid);
        mtopRequestWrapper.addRequestParameters("deviceName", deviceName);
        mtopRequestWrapper.addRequestParameters("deviceOs", deviceOs);
        mtopRequestWrapper.addRequestParameters("srcTag", srcTag);
        mtopRequestWrapper.addRequestParameters("source", source);
        mtopRequestWrapper.addRequestParameters("packageRegion", packageRegion);
        mtopRequestWrapper.addRequestParameters("connectionCycleId", connectionCycleId);
        mtopRequestWrapper.addRequestParameters("spaceTarget", spaceTarget);
        mtopRequestWrapper.setNeedLogin(true);
        mtopRequestWrapper.appendDefaultParams = false;
        mtopRequestWrapper.setCustomDomain("acs.m.global.example", null, null);
        return executeMtopRequest(mtopRequestWrapper, MtopResponseWrapper.class);
    }

    /**
     * Forced-domain counterpart of the eight-argument prepare, also carrying spaceTarget; last of
     * the three domain variants.
     */
    @Override
    public MtopResponseWrapper prepareSessionWithForcedAcsDomain(final String utdid, final String deviceName, final String deviceOs, final String srcTag, final String source, final String packageRegion, final String connectionCycleId, final String spaceTarget) throws MtopException {
        MtopRequestWrapper mtopRequestWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.vps.session.prepare.us", "1.0", "POST");
        mtopRequestWrapper.addRequestParameters("utdid", utdid);
        mtopRequestWrapper.addRequestParameters("deviceName", deviceName);
        mtopRequestWrapper.addRequestParameters("deviceOs", deviceOs);
        mtopRequestWrapper.addRequestParameters("srcTag", srcTag);
        mtopRequestWrapper.addRequestParameters("source", source);
        mtopRequestWrapper.addRequestParameters("packageRegion", packageRegion);
        mtopRequestWrapper.addRequestParameters("connectionCycleId", connectionCycleId);
        mtopRequestWrapper.addRequestParameters("spaceTarget", spaceTarget);
        mtopRequestWrapper.setNeedLogin(true);
        mtopRequestWrapper.appendDefaultParams = false;
        // Same domain string as in destroySession, keepAliveWithForcedAcsDomain and the other
        // forced prepare, so changing the forced host means editing all four.
        mtopRequestWrapper.setCustomDomain("acs.m.forced.example", null, null);
        return executeMtopRequest(mtopRequestWrapper, MtopResponseWrapper.class);
    }
}
