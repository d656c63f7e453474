/*
 * Runs the country look-ups as gateway calls. Each builds a GET request wrapper for an API
 * constant at version "1.0" and passes it to the inherited executeMtopRequest, which returns the
 * response or throws.
 */
package unnamed;

import android.alibaba.support.base.service.api.ApiSourcingBaseService;

import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;

/**
 * Sends the country look-ups to the gateway.
 */
public class ApiSourcingBaseServiceImpl extends BaseApiWorker implements ApiSourcingBaseService {

    @Override
    public MtopResponseWrapper getCountryInfoByLongitudeAndLatitude(double latitude, double longitude) throws Exception {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(API_COUNTRY_BY_LOCATION, "1.0", "GET");
        // Despite the method name, latitude comes first among its parameters; each value is sent
        // under its own key.
        wrapper.addRequestParameters("latitude", latitude);
        wrapper.addRequestParameters("longitude", longitude);
        return executeMtopRequest(wrapper, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper getDefaultCountry() throws Exception {
        return executeMtopRequest(MtopRequestWrapper.build(API_DEFAULT_COUNTRY, "1.0", "GET"), MtopResponseWrapper.class);
    }
}
