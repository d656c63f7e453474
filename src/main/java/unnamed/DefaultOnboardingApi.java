package unnamed;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;
import com.galnetra.work.home.onboarding.AccioWorkOnboardingApi;

/**
 * The mtop call behind the onboarding repository, built like the other work home api workers.
 * The api name follows the method name; the tree names no other.
 */
public class DefaultOnboardingApi extends BaseApiWorker implements AccioWorkOnboardingApi {

    @Override
    public MtopResponseWrapper getHomePageConfig(String utdid, String language, String platform) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.work.getHomePageConfig", "1.0", "POST");
        request.addRequestParameters("utdid", utdid);
        request.addRequestParameters("language", language);
        request.addRequestParameters("platform", platform);
        request.appendDefaultParams = false;
        return executeMtopRequest(request, MtopResponseWrapper.class);
    }
}
