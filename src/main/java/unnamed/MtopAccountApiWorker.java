/*
 * Issues four remote MTOP calls. Each method builds a POST request for a fixed API name at version
 * 1.0, adds its arguments as request parameters and turns off default parameters. It then runs the
 * request through executeMtopRequest, which returns a MtopResponseWrapper or throws MtopException.
 * The three pass-auth methods mark their request as needing login, and queryPageVersionList does
 * not.
 */
package unnamed;

import android.alibaba.support.hybird.sdk.api.ApiHybrid;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;

public class MtopAccountApiWorker extends BaseApiWorker implements ApiHybrid {
    @Override
    public MtopResponseWrapper passAuthApp2Web(int site, String returnUrl) throws MtopException {
        MtopRequestWrapper requestWrapper = MtopRequestWrapper.build("mtop.alibaba.intl.common.passAuthApp2Web", "1.0", "POST");
        requestWrapper.addRequestParameters("site", site);
        requestWrapper.addRequestParameters("returnUrl", returnUrl);
        // Requires a logged-in session; passAuthApp2WebNew sends the same parameters and differs
        // only in API name.
        requestWrapper.setNeedLogin(true);
        requestWrapper.appendDefaultParams = false;

        return executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper passAuthApp2WebNew(int site, String returnUrl) throws MtopException {
        MtopRequestWrapper requestWrapper = MtopRequestWrapper.build("mtop.alibaba.enlogin.passauthapp2web", "1.0", "POST");
        requestWrapper.addRequestParameters("site", site);
        requestWrapper.addRequestParameters("returnUrl", returnUrl);
        requestWrapper.setNeedLogin(true);
        requestWrapper.appendDefaultParams = false;

        return executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper passAuthApp2WebNewForAccio(String deviceType) throws MtopException {
        // Sends only the device type; neither site nor return URL is part of this request.
        MtopRequestWrapper requestWrapper = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.user.app.apply.passport.token", "1.0", "POST");
        requestWrapper.addRequestParameters("deviceType", deviceType);
        requestWrapper.setNeedLogin(true);
        requestWrapper.appendDefaultParams = false;

        return executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper queryPageVersionList(int modelId, String urlList) throws MtopException {
        // Goes through a generic gateway API without the login flag, and urlList is passed on as
        // one string unchanged.
        MtopRequestWrapper requestWrapper = MtopRequestWrapper.build("mtop.icbu.buyer.gateway", "1.0", "POST");
        requestWrapper.addRequestParameters("modelId", modelId);
        requestWrapper.addRequestParameters("urlList", urlList);

        requestWrapper.appendDefaultParams = false;
        return executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    }
}
