/*
 * Adjusts two specific MTOP APIs by name, records tracking parameters for every request, and then
 * delegates execution to MemberAccountApi.
 */
package unnamed;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;

import java.util.Map;

public class MtopRequestInterceptor extends MemberAccountApi {
    @Override
    public <T> T executeMtopRequest(MtopRequestWrapper request, Class<T> clazz) throws MtopException {
        String apiName = request.getApiName();
        if("mtop.alibaba.intl.buyeragent.user.app.integrated.onekey.login".equals(apiName)){
            // Both matched APIs get a retry count of -1 before the request is sent.
            request.setRetryTimes(-1);
        }
        if("mtop.alibaba.intl.buyeragent.user.commerce.preferences.save".equals(apiName)){
            request.setRetryTimes(-1);
            // For the preferences-save API, an empty currency is replaced by a null value, while
            // an empty deliverTo is removed entirely.
            Map<String, String > params = request.getRequestParametersAsStringMap();
            if("".equals(params.get("currency"))){
                params.put("currency", null);
            }

            if("".equals(params.get("deliverTo"))){
                params.remove("deliverTo");
            }
        }
        // Tracking runs for every API after the edits above.
        TrackCommonParams.getInstance().track(request);
        return super.executeMtopRequest(request, clazz);
    }
}
