package unnamed;

import android.alibaba.support.base.service.api.ApiSourcingBaseService;

import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;

/**
 * Asks the gateway which country the request itself comes from (by its IP).
 */
public class DefaultCountryApi extends BaseApiWorker {

    public MtopResponseWrapper getDefaultCountry() throws Exception {
        return executeMtopRequest(MtopRequestWrapper.build(ApiSourcingBaseService.API_DEFAULT_COUNTRY, "1.0", "GET"),
                MtopResponseWrapper.class);
    }
}
