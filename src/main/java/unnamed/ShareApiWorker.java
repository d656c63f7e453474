/*
 * Sends a share-creation request to a remote gateway and returns the raw response wrapper.
 */
package unnamed;

import com.galnetra.work.sdk.aichat.share.ShareApi;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;

public class ShareApiWorker extends BaseApiWorker implements ShareApi {

    @Override
    public MtopResponseWrapper create(String bizId, String innerId, String bizType,
                                             String shareName, String shareType,
                                             String shareDataJson, String source,
                                             String packageRegion) throws MtopException {


            // The API name, version 1.0 and POST method are fixed, and each of the eight arguments
            // is sent as a request parameter under its own name.
            MtopRequestWrapper requestWrapper = MtopRequestWrapper.build("mtop.accio.phoenix.gateway.share.create", "1.0", "POST");
            requestWrapper.addRequestParameters("bizId", bizId);
            requestWrapper.addRequestParameters("innerId", innerId);
            requestWrapper.addRequestParameters("bizType", bizType);
            requestWrapper.addRequestParameters("shareName", shareName);
            requestWrapper.addRequestParameters("shareType", shareType);
            requestWrapper.addRequestParameters("shareDataJson", shareDataJson);
            requestWrapper.addRequestParameters("source", source);
            requestWrapper.addRequestParameters("packageRegion", packageRegion);
            // Default parameters are switched off and a custom domain is set before executing;
            // executeMtopRequest returns the reply as an MtopResponseWrapper and may throw the
            // declared MtopException.
            requestWrapper.appendDefaultParams = false;
            requestWrapper.setCustomDomain("gateway.example", null, null);
            return executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    }
}
