/*
 * Sends the 1688 seller login-id query as one POST through the mtop gateway and returns the
 * response wrapper unparsed.
 */
package unnamed;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;
import com.galnetra.work.sdk.ali1688.Ali1688ChatApi;

/**
 * The 1688 seller login-id query of {@link Ali1688ChatApi}, sent as its annotation names it.
 */
public class LoginIdApi extends BaseApiWorker implements Ali1688ChatApi {

    @Override
    public MtopResponseWrapper queryLoginId(long id) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.icbu.workbench.alibaba1688.account.loginid.query", "1.0", "POST");
        // The numeric id travels as text under the havanaId parameter.
        request.addRequestParameters("havanaId", String.valueOf(id));
        request.setCustomDomain("acs.m.alibaba.com", null, null);
        request.setNeedLogin(true);
        // executeMtopRequest comes from BaseApiWorker; an MtopException it throws passes straight
        // to the caller.
        return executeMtopRequest(request, MtopResponseWrapper.class);
    }
}
