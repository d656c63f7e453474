/*
 * Sends the dynamic-copy query as one MTOP call: a POST to the queryDynamicCopy API, version 1.0,
 * carrying language and positionKeys. The call requires a logged-in user and has
 * appendDefaultParams turned off. It runs through the base worker, which returns the response
 * wrapper or throws MtopException.
 */
package unnamed;

import com.galnetra.work.home.dynamiccopy.AccioWorkDynamicCopyApi;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;

public class DynamicCopyApiWorker extends BaseApiWorker implements AccioWorkDynamicCopyApi {


    @Override
    public MtopResponseWrapper queryDynamicCopy(String language, String positionKeys) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.user.account.subscription.queryDynamicCopy", "1.0", "POST");
        request.addRequestParameters("language", language);
        request.addRequestParameters("positionKeys", positionKeys);
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        return executeMtopRequest(request,MtopResponseWrapper.class);
    }
}
