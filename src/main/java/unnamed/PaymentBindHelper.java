/*
 * Binds a payment method through an MTOP subscription call and reports the outcome to a
 * PaymentBindCallback. bindPayment runs the request as a background job and treats as failure
 * anything other than a successful API result whose data field reads "true". It maps thrown errors
 * to onFailure, and extractData finds that data field.
 */
package unnamed;

import android.alibaba.member.subscription.data.api.PaymentBindCallback;
import android.alibaba.member.subscription.data.api.PaymentBindMtopInterface;
import android.nirvana.core.async.TaskFactory;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

import org.json.JSONException;

public final class PaymentBindHelper {
    public final PaymentBindMtopInterface api = new PaymentBindMtopInterfaceImpl();

    /**
     * Looks first in the already parsed data object and parses the raw data string with fastjson
     * only when that "data" string is empty or absent. Returns null for a null response or when
     * neither source has a value.
     */
    public final String extractData(MtopResponseWrapper response) throws JSONException {
        if (response == null) {
            return null;
        }
        String data = null;
        if (response.getDataJsonObject() != null) {
            data = response.getDataJsonObject().getString("data");
        }
        if (!TextUtils.isEmpty(data)) {
            return data;
        }

        JSONObject dataObject = JSON.parseObject(response.getDataAsJsonString());
        if (dataObject != null) {
            return dataObject.getString("data");
        }
        return null;
    }

    public void bindPayment(String provider, String paymentMethod, String paymentToken, PaymentBindCallback callback) {
        TaskFactory.forJob(() -> {
            MtopResponseWrapper response = api.subscribeWithToken(provider, paymentMethod, "ANDROID", paymentToken);
            // A null response or a non-success result is thrown so the onError branch reports it,
            // with the server's message when there is one.
            if (response == null || !response.isApiSuccess()) {
                throw new RuntimeException(response != null ? response.getRetMsg() : "null response");
            }
            // Requires the exact text "true"; "false", "TRUE", null or any other value fails the
            // bind.
            if (!TextUtils.equals(extractData(response), "true")) {
                throw new RuntimeException("data is false");
            }
            return null;
        }).onSuccess(result -> {
            if (callback != null) {
                // Success always reports 0; with a null callback both outcomes are dropped.
                callback.onSuccess(0);
            }
        }).onError(error -> {
            if (callback != null) {
                callback.onFailure(error != null ? error.getMessage() : "unknown error");
            }
        }).execute();
    }
}
