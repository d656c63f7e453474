/*
 * Sends the app-update check as one POST request. The request has a fixed API name at version 1.0
 * and six caller-supplied strings as parameters. It is run through the executor inherited from
 * BaseApiWorker, which returns the raw response wrapper, and any MtopException from execution
 * reaches the caller unchanged.
 */
package unnamed;

import com.galnetra.android.home.settings.appupdate.sdk.api.ApiAppUpdate;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;

public class AppUpdateApiWorker extends BaseApiWorker implements ApiAppUpdate {
    @Override
    public MtopResponseWrapper onVersionUpdateCheck(String versionCode,
                                                    String language,
                                                    String deviceId,
                                                    String opVersion,
                                                    String opSdkLevel,
                                                    String channel) throws MtopException {
        MtopRequestWrapper requestWrapper = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.getAppUpdateInfo", "1.0", "POST");
        // Each value is stored under a key spelled like its argument and is passed as given, so a
        // null argument goes straight to addRequestParameters.
        requestWrapper.addRequestParameters("versionCode", versionCode);
        requestWrapper.addRequestParameters("language", language);
        requestWrapper.addRequestParameters("deviceId", deviceId);
        requestWrapper.addRequestParameters("opVersion", opVersion);
        requestWrapper.addRequestParameters("opSdkLevel", opSdkLevel);
        requestWrapper.addRequestParameters("channel", channel);
        // The flag is switched off after the parameters are added and before the request is handed
        // to executeMtopRequest.
        requestWrapper.appendDefaultParams = false;
        return executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    }
}
