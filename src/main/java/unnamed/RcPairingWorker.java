/*
 * Sends five remote-connection pairing calls to a gateway: fetching a connection token, listing PC
 * devices, listing trusted pairs, requesting authorization and revoking a trusted pair. Each
 * method builds a POST request at API version 1.0 with its arguments as named request parameters,
 * disables appendDefaultParams and sets a fixed custom domain. It then runs the request through
 * executeMtopRequest inherited from BaseApiWorker and returns the response wrapper, with failures
 * surfacing to the caller as MtopException.
 */
package unnamed;

import com.galnetra.work.sdk.aichat.remote.command.RcPairingApi;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;

public class RcPairingWorker extends BaseApiWorker implements RcPairingApi {

    /**
     * 获取RC的连接[connectionToken]
     */
    @Override
    public MtopResponseWrapper getConnectionToken(final String targetDeviceId,
            final String deviceName,
            final String deviceOs,
            final String source,
            final String packageRegion) throws MtopException {

        // Each parameter is sent under the same name as its Java argument. No argument is checked
        // for null or emptiness before it is added.
        MtopRequestWrapper mtopWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.rc.getConnectionToken", "1.0", "POST");
        mtopWrapper.addRequestParameters("targetDeviceId", targetDeviceId);
        mtopWrapper.addRequestParameters("deviceName", deviceName);
        mtopWrapper.addRequestParameters("deviceOs", deviceOs);
        mtopWrapper.addRequestParameters("source", source);
        mtopWrapper.addRequestParameters("packageRegion", packageRegion);
        // Disables appendDefaultParams for this request. Like the custom domain, it has to be set
        // before executeMtopRequest is called to affect the request that is sent.
        mtopWrapper.appendDefaultParams = false;
        mtopWrapper.setCustomDomain("acs.mobile-gateway.example", null, null);
        // The response is parsed as MtopResponseWrapper and returned without any success check
        // here, so callers must inspect it themselves.
        return executeMtopRequest(mtopWrapper, MtopResponseWrapper.class);

    }

    /**
     * 查询PC设备列表
     */
    @Override
    public MtopResponseWrapper queryPcDeviceList(final String source,
            final String packageRegion) throws MtopException {

        // Only source and packageRegion are sent; otherwise the request is set up exactly as in
        // getConnectionToken.
        MtopRequestWrapper mtopWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.rc.queryPcDeviceList", "1.0", "POST");
        mtopWrapper.addRequestParameters("source", source);
        mtopWrapper.addRequestParameters("packageRegion", packageRegion);
        mtopWrapper.appendDefaultParams = false;
        mtopWrapper.setCustomDomain("acs.mobile-gateway.example", null, null);
        return executeMtopRequest(mtopWrapper, MtopResponseWrapper.class);

    }

    /**
     * 查询信任设备列表
     */
    @Override
    public MtopResponseWrapper queryTrustPairList(final String source,
            final String packageRegion) throws MtopException {

        // Same setup and parameters as queryPcDeviceList, under a different API name.
        MtopRequestWrapper mtopWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.rc.queryTrustPairList", "1.0", "POST");
        mtopWrapper.addRequestParameters("source", source);
        mtopWrapper.addRequestParameters("packageRegion", packageRegion);
        mtopWrapper.appendDefaultParams = false;
        mtopWrapper.setCustomDomain("acs.mobile-gateway.example", null, null);
        return executeMtopRequest(mtopWrapper, MtopResponseWrapper.class);

    }

    /**
     * 请求授权
     */
    @Override
    public MtopResponseWrapper requestAuthorization(final String targetDeviceId,
            final String deviceName,
            final String deviceOs,
            final String source,
            final String packageRegion) throws MtopException {

        // Sends the same five parameters as getConnectionToken, under a different API name.
        MtopRequestWrapper mtopWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.rc.requestAuthorization", "1.0", "POST");
        mtopWrapper.addRequestParameters("targetDeviceId", targetDeviceId);
        mtopWrapper.addRequestParameters("deviceName", deviceName);
        mtopWrapper.addRequestParameters("deviceOs", deviceOs);
        mtopWrapper.addRequestParameters("source", source);
        mtopWrapper.addRequestParameters("packageRegion", packageRegion);
        mtopWrapper.appendDefaultParams = false;
        mtopWrapper.setCustomDomain("acs.mobile-gateway.example", null, null);
        return executeMtopRequest(mtopWrapper, MtopResponseWrapper.class);

    }

    /**
     * 撤销信任配对
     */
    @Override
    public MtopResponseWrapper revokeTrustPair(final String pairId,
            final String source,
            final String packageRegion) throws MtopException {

        // pairId is the only parameter beyond the source and packageRegion shared by every call in
        // this class.
        MtopRequestWrapper mtopWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.rc.revokeTrustPair", "1.0", "POST");
        mtopWrapper.addRequestParameters("pairId", pairId);
        mtopWrapper.addRequestParameters("source", source);
        mtopWrapper.addRequestParameters("packageRegion", packageRegion);
        mtopWrapper.appendDefaultParams = false;
        mtopWrapper.setCustomDomain("acs.mobile-gateway.example", null, null);
        return executeMtopRequest(mtopWrapper, MtopResponseWrapper.class);

    }

}
