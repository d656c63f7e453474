package unnamed;

import android.content.Context;
import android.nirvana.core.async.TaskFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.container.base.Result;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;

import java.util.Map;

/**
 * The container-style "accountBinding" call: asks the gateway whether the signed-in account is bound
 * for a scene (the call's parameters go as request parameters) and answers on the main thread with
 * {"data": the gateway's data}; callers read data.success. The API name is this build's own: the
 * tree names none. Another method name, or a failed call, answers a failure.
 */
public class AccountBindingCall extends BaseApiWorker {

    public static final String API_NAME = "mtop.alibaba.intl.buyeragent.user.account.binding";

    public interface ResultCallback {
        void onResult(Result result);
    }

    public void onMethodCall(Context context, String method, JSONObject params, ResultCallback callback) {
        if (!ModuleKeys.ACCOUNT_BINDING_KEY.equals(method)) {
            callback.onResult(Result.setResultFail("unknown method " + method));
            return;
        }
        TaskFactory.forJob(() -> {
            MtopRequestWrapper request = MtopRequestWrapper.build(API_NAME, "1.0", "POST");
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    request.addRequestParameters(entry.getKey(), entry.getValue());
                }
            }
            request.setNeedLogin(true);
            MtopResponseWrapper response = executeMtopRequest(request, MtopResponseWrapper.class);
            if (response == null || !response.isApiSuccess()) {
                return Result.setResultFail(response == null ? "no response" : response.getRetMsg());
            }
            JSONObject body = new JSONObject();
            String data = response.getDataAsJsonString();
            body.put("data", data == null ? new JSONObject() : JSON.parseObject(data));
            return Result.setResultSuccess(body);
        }).success(callback::onResult)
                .error(e -> callback.onResult(Result.setResultFail(String.valueOf(e.getMessage()))))
                .fireNetworkAsync();
    }
}
