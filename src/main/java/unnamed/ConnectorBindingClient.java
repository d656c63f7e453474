/*
 * Each method builds a POST request to a fixed gateway API at version 1.0, adds every argument as
 * a request parameter, and runs it through the inherited executeMtopRequest, which returns the raw
 * response wrapper. Failures of the request itself surface as MtopException to the caller. query
 * reads the channel authorization state; startAuth begins authorization for one provider and
 * connector.
 */
package unnamed;

import com.galnetra.work.sdk.auth.ConnectorBindingApi;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;

/**
 * The connector binding API over mtop: each call sends its parameters under the keys
 * ConnectorBindingApi names, to the API that interface declares.
 */
public class ConnectorBindingClient extends BaseApiWorker implements ConnectorBindingApi {

    @Override
    public MtopResponseWrapper query(String source, String packageRegion, String ipRegion, String appVersion) throws MtopException {
        MtopRequestWrapper requestWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.channel.auth.query", "1.0", "POST");
        // All four arguments go unchanged under keys equal to their parameter names.
        requestWrapper.addRequestParameters("source", source);
        requestWrapper.addRequestParameters("packageRegion", packageRegion);
        requestWrapper.addRequestParameters("ipRegion", ipRegion);
        requestWrapper.addRequestParameters("appVersion", appVersion);
        return executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper startAuth(String source, String provider, String language, Boolean bindAccount, String appVersion, String connectorId) throws MtopException {
        MtopRequestWrapper requestWrapper = MtopRequestWrapper.build("mtop.alibaba.phoenix.gateway.connector.auth.start", "1.0", "POST");
        requestWrapper.addRequestParameters("source", source);
        requestWrapper.addRequestParameters("provider", provider);
        // The language argument is sent under the key "lang", the only key here that differs from
        // its parameter name.
        requestWrapper.addRequestParameters("lang", language);
        requestWrapper.addRequestParameters("bindAccount", bindAccount);
        requestWrapper.addRequestParameters("appVersion", appVersion);
        requestWrapper.addRequestParameters("connectorId", connectorId);
        return executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    }
}
