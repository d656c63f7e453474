/*
 * Wraps Braintree PayPal calls for a hybrid page. It builds checkout and vault requests from a
 * JSON options map and packs nonces, device data and failures into flat JSON results with result,
 * errorMessage and statusCode keys. It also sends enter and exit tracking events that share the
 * same _name_ values. The request builders read flags through getBooleanOption, which defaults to
 * true, and the intent through parseIntent, which falls back to SALE. The engine and the debug
 * flag are static fields shared by every caller, and isDebug computes the flag once and reuses it.
 */
package unnamed;

import android.alibaba.support.hybird.paypal.PayPalEngine;
import android.alibaba.support.hybird.paypal.exception.NoResultException;
import android.alibaba.support.hybird.paypal.exception.UserCancelException;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSONObject;
import com.braintreepayments.api.paypal.PayPalAccountNonce;
import com.braintreepayments.api.paypal.PayPalCheckoutRequest;
import com.braintreepayments.api.paypal.PayPalPaymentIntent;
import com.braintreepayments.api.paypal.PayPalPaymentUserAction;
import com.braintreepayments.api.paypal.PayPalVaultRequest;

/**
 * <p>
 * PayPal wrapper layer for Braintree.
 * <p>
 * 简化已有的{@link PayPalEngine}引擎，方便得到PayPal nonce和设备数据。
 * <p>
 * 包含数据埋点上报，logger功能。
 *
 *
 */
@SuppressWarnings("unused")
public class PayPalTracker {

    /**
     * One engine shared by all callers; setEngine replaces it, and getEngine returns whatever was
     * set last, or null before any set.
     */
    public static PayPalEngine engine;

    public static final String TAG = "AscPayPal";

    // 是否是调试环境
    public static Boolean debugEnabled = null;

    public static void setEngine(PayPalEngine engine) {
        PayPalTracker.engine = engine;
    }

    public static PayPalEngine getEngine() {
        return engine;
    }

    //region BusinessTracker interface

    /**
     * 构建popPaypal的失败结果
     */
    public static JSONObject buildPopPaypalError(Exception e) {
        final JSONObject result = new JSONObject();
        // 失败结果
        String error = null;
        // UserCancelException and NoResultException both map to userCancel, and every other
        // exception maps to pageError. A null e fails both checks and then throws
        // NullPointerException at e.toString().
        if (e instanceof UserCancelException || e instanceof NoResultException) {
            // 用户取消支付
            error = "popPaypal fail result: USER-CANCELED. " + e.toString();
            result.put("statusCode", "userCancel");
        } else {
            error = "popPaypal fail result: PAGE-ERROR. " + e.toString();
            result.put("statusCode", "pageError");
        }

        // 失败结果
        result.put("result", "false");
        // result is the string false rather than a boolean, and errorMessage carries the prefix
        // plus the exception text.
        result.put("errorMessage", error);

        return result;
    }

    /**
     * 构建popPaypal的结果,出错时返回失败结果
     */
    public static JSONObject buildPopPaypalResult(PayPalAccountNonce nonce, String deviceData) {
        // result starts null but is rebuilt in the catch, so the method never returns null. Any
        // exception while reading the nonce, for example a null nonce at getString, discards the
        // partly filled map and returns a fresh three-key pageError failure.
        JSONObject result = null;

        try {
            result = new JSONObject();
            result.put("result", "true");
            result.put("errorMessage", "");
            // Success carries a null statusCode; only the failure builders set one.
            result.put("statusCode", null);
            result.put("nonce", nonce.getString());
            result.put("billingCountryCode", nonce.getBillingAddress().getCountryCodeAlpha2());
            result.put("email", nonce.getEmail());
            result.put("deviceData", deviceData);

        } catch (Exception e) {

            // 失败原因
            final String error = "popPaypal fail result:" + e.toString();
            // 失败结果
            result = new JSONObject();
            result.put("result", "false");
            result.put("errorMessage", error);
            result.put("statusCode", "pageError");
        }

        return result;
    }

    /**
     * Unlike buildPopPaypalError, errorMessage is the bare e.toString() with no prefix, and
     * statusCode is always deviceDataError.
     */
    public static JSONObject buildDeviceDataError(Exception e) {
        // 失败原因
        final String error = e.toString();
        final JSONObject result = new JSONObject();
        // 失败结果
        result.put("result", "false");
        result.put("errorMessage", error);
        result.put("statusCode", "deviceDataError");

        return result;
    }

    public static JSONObject buildDeviceDataResult(String deviceData) {

        JSONObject result = null;
        // Same shape as the popPaypal result: success puts deviceData, result true, an empty
        // errorMessage and a null statusCode. The catch rebuilds a deviceDataError failure with a
        // prefixed message.
        try {
            result = new JSONObject();

            // 成功结果
            result.put("deviceData", deviceData);
            result.put("result", "true");
            result.put("errorMessage", "");
            result.put("statusCode", null);
        } catch (Exception e) {
            // 失败原因
            final String error = "getPaypalDeviceData fail result:" + e.toString();
            // 失败结果
            result = new JSONObject();
            result.put("result", "false");
            result.put("errorMessage", error);
            result.put("statusCode", "deviceDataError");
        }

        return result;
    }

    public static JSONObject buildInitResult(String deviceData) {

        JSONObject result = null;
        // Matches buildDeviceDataResult key for key; only the failure prefix and the initError
        // status differ.
        try {
            result = new JSONObject();

            // 成功结果
            result.put("deviceData", deviceData);
            result.put("result", "true");
            result.put("errorMessage", "");
            result.put("statusCode", null);
        } catch (Exception e) {
            // 失败原因
            final String error = "initPaypal with deviceData fail result:" + e.toString();
            // 失败结果
            result = new JSONObject();
            result.put("result", "false");
            result.put("errorMessage", error);
            result.put("statusCode", "initError");
        }

        return result;
    }

    /**
     * 构建默认的PayPal请求,用于处理buildPayPalCheckoutRequest.
     *
     * @param clientToken 客户端token
     * @param options     请求参数,如:<br>
     *                    "currency": "USD", <br>
     *                    "paymentIntent": ..., <br>
     *                    "requestBillingAgreement": true, <br>
     *                    "enableShippingAddress": true, <br>
     *                    "shippingAddressEditable": true, <br>
     *                    "locale": "en_US", <br>
     *                    "displayName": "test pay"
     * @return 返回可用于PayPal客户端的请求
     */
    public static PayPalCheckoutRequest buildPayPalCheckoutRequest(String clientToken, JSONObject options) {

        // A null map is rejected up front because every setting below is read from it.
        if (options == null) {
            throw new IllegalArgumentException("buildPayPalCheckoutRequest with a null object!!!!");
        }

        final PayPalCheckoutRequest request = new PayPalCheckoutRequest(clientToken, false);

        final String currency = options.getString("currency");
        // Missing flags default to true, so an empty options map asks for a billing agreement and
        // a required, editable shipping address. Missing strings such as currency, locale or
        // displayName come back null and are passed to the setters as null.
        final boolean requestBillingAgreement = getBooleanOption("requestBillingAgreement", options);
        final boolean enableShippingAddress = getBooleanOption("enableShippingAddress", options);
        final boolean shippingAddressEditable = getBooleanOption("shippingAddressEditable", options);
        final String locale = options.getString("locale");
        final String displayName = options.getString("displayName");

        request.setCurrencyCode(currency);
        // A missing, empty or unrecognised paymentIntent becomes SALE.
        request.setIntent(parseIntent(options.getString("paymentIntent")));
        // The user action is fixed to commit whatever the options say.
        request.setUserAction(PayPalPaymentUserAction.USER_ACTION_COMMIT);
        request.setShouldRequestBillingAgreement(requestBillingAgreement);
        request.setShippingAddressRequired(enableShippingAddress);
        request.setShippingAddressEditable(shippingAddressEditable);
        request.setLocaleCode(locale);
        request.setDisplayName(displayName);

        return request;
    }

    /**
     * 构建默认的PayPal请求,用于处理buildPayPalVaultRequest.
     *
     * @param options 请求参数,如:<br>
     *                "billingAgreementDescription": ..., <br>
     *                "enableShippingAddress": true, <br>
     *                "shippingAddressEditable": true, <br>
     *                "locale": "en_US", <br>
     *                "displayName": "test pay"
     * @return 返回可用于PayPal客户端的请求
     */
    public static PayPalVaultRequest buildPayPalVaultRequest(JSONObject options) {

        if (options == null) {
            throw new IllegalArgumentException("buildPayPalVaultedRequest with a null object!!!!");
        }

        // Unlike checkout, no token, currency, intent or billing-agreement flag is read. Only the
        // description, the two shipping flags, locale and display name come from options, and the
        // two flags default to true.
        final PayPalVaultRequest request = new PayPalVaultRequest(true);

        final boolean enableShippingAddress = getBooleanOption("enableShippingAddress", options);
        final boolean shippingAddressEditable = getBooleanOption("shippingAddressEditable", options);
        final String locale = options.getString("locale");
        final String displayName = options.getString("displayName");

        request.setBillingAgreementDescription(options.getString("billingAgreementDescription"));
        request.setShippingAddressRequired(enableShippingAddress);
        request.setShippingAddressEditable(shippingAddressEditable);
        request.setLocaleCode(locale);
        request.setDisplayName(displayName);

        return request;
    }

    /**
     * PayPal数据埋点
     */
    public static void trackGetDeviceData() {
        // Every enter event goes under enterPaypalH5Api, and every exit event under
        // exitPaypalH5Api, with _name_ set to getDeviceData, initPaypal or popPaypal. This lets
        // each call's enter and exit be matched by name.
        TrackMap trackMap = new TrackMap();
        trackMap.addMap("_name_", "getDeviceData");
        BusinessTrackInterface.getInstance().sendCustomEvent("enterPaypalH5Api", trackMap);
    }

    public static void trackInitPaypal(String clientToken) {
        TrackMap trackMap = new TrackMap();
        trackMap.addMap("_name_", "initPaypal");
        trackMap.addMap("clientToken", clientToken);
        BusinessTrackInterface.getInstance().sendCustomEvent("enterPaypalH5Api", trackMap);
    }

    /**
     * The three flags are passed to addMap as boolean values, while amount and the other fields
     * are strings.
     */
    public static void trackPopPaypal(String clientToken, String amount, String currency, boolean requestBillingAgreement, boolean enableShippingAddress, boolean shippingAddressEditable, String locale, String displayName, String scene) {
        TrackMap trackMap = new TrackMap();
        trackMap.addMap("_name_", "popPaypal");
        trackMap.addMap("clientToken", clientToken);
        trackMap.addMap("amount", amount);
        trackMap.addMap("currency", currency);
        trackMap.addMap("requestBillingAgreement", requestBillingAgreement);
        trackMap.addMap("enableShippingAddress", enableShippingAddress);
        trackMap.addMap("shippingAddressEditable", shippingAddressEditable);
        trackMap.addMap("locale", locale);
        trackMap.addMap("displayName", displayName);
        trackMap.addMap("scene", scene);
        BusinessTrackInterface.getInstance().sendCustomEvent("enterPaypalH5Api", trackMap);
    }

    /**
     * The result, statusCode and errorMessage arguments match the keys of the JSON from
     * buildDeviceDataResult and buildDeviceDataError.
     */
    public static void trackGetDeviceDataResult(String result, String statusCode, String errorMessage, String deviceData) {
        TrackMap trackMap = new TrackMap();
        trackMap.addMap("_name_", "getDeviceData");
        trackMap.addMap("result", result);
        trackMap.addMap("statusCode", statusCode);
        trackMap.addMap("errorMessage", errorMessage);
        trackMap.addMap("deviceData", deviceData);
        BusinessTrackInterface.getInstance().sendCustomEvent("exitPaypalH5Api", trackMap);
    }

    public static void trackInitPaypalResult(String result, String statusCode, String errorMessage, String deviceData) {
        TrackMap trackMap = new TrackMap();
        trackMap.addMap("_name_", "initPaypal");
        trackMap.addMap("result", result);
        trackMap.addMap("statusCode", statusCode);
        trackMap.addMap("errorMessage", errorMessage);
        trackMap.addMap("deviceData", deviceData);
        BusinessTrackInterface.getInstance().sendCustomEvent("exitPaypalH5Api", trackMap);
    }

    /**
     * Besides the status fields, the exit event records the nonce, billing country code, email and
     * device data, the same values buildPopPaypalResult puts in its success JSON, plus the scene.
     */
    public static void trackPopPaypalResult(String result, String statusCode, String errorMessage, String nonce, String billingCountryCode, String email, String deviceData, String scene) {
        TrackMap trackMap = new TrackMap();
        trackMap.addMap("_name_", "popPaypal");
        trackMap.addMap("result", result);
        trackMap.addMap("statusCode", statusCode);
        trackMap.addMap("errorMessage", errorMessage);
        trackMap.addMap("nonce", nonce);
        trackMap.addMap("billingCountryCode", billingCountryCode);
        trackMap.addMap("email", email);
        trackMap.addMap("deviceData", deviceData);
        trackMap.addMap("scene", scene);
        BusinessTrackInterface.getInstance().sendCustomEvent("exitPaypalH5Api", trackMap);
    }

    //endregion

    //region helpers

    public static boolean getBooleanOption(String key, JSONObject options) {
        // Only the key's presence decides the default. A key present with a null value is read
        // through getBooleanValue and does not get the true default.
        if (options.containsKey(key)) {
            return options.getBooleanValue(key);
        }

        // 默认是true
        return true;
    }

    /**
     * 解析传入的payment intent值
     *
     * @param intentString intent字段
     * @return 返回intent字段
     */
    @SuppressLint("RestrictedApi")
    public static PayPalPaymentIntent parseIntent(String intentString) {
        // A null or empty string, or a null from fromString, ends in SALE, so the method never
        // returns null.
        if (TextUtils.isEmpty(intentString)) {
            return PayPalPaymentIntent.SALE;
        }

        final PayPalPaymentIntent intent = PayPalPaymentIntent.fromString(intentString);

        if (intent == null) {
            return PayPalPaymentIntent.SALE;
        } else {
            return intent;
        }
    }

    /**
     * A null nonce becomes the text null. Otherwise each getter result is appended in order,
     * string fields wrapped in single quotes and the address and credit financing objects written
     * through their own string form, with a null one written as null.
     */
    public static String nonceToString(PayPalAccountNonce nonce) {
        if (nonce == null) {
            return "null";
        }

        StringBuffer nonceJSONString = new StringBuffer("PayPalAccountNonce{")
                .append("clientMetadataId='").append(nonce.getClientMetadataId()).append('\'')
                .append(", billingAddress=").append(nonce.getBillingAddress())
                .append(", shippingAddress=").append(nonce.getShippingAddress())
                .append(", firstName='").append(nonce.getFirstName()).append('\'')
                .append(", lastName='").append(nonce.getLastName()).append('\'')
                .append(", phone='").append(nonce.getPhone()).append('\'')
                .append(", email='").append(nonce.getEmail()).append('\'')
                .append(", payerId='").append(nonce.getPayerId()).append('\'')
                .append(", creditFinancing=").append(nonce.getCreditFinancing())
                .append(", authenticateUrl='").append(nonce.getAuthenticateUrl()).append('\'')
                .append('}');

        return nonceJSONString.toString();
    }

    public static boolean isDebug() {
        // The field is a boxed Boolean so that null can mean not yet computed. The first call sets
        // it from the runtime context's debug, monkey or HTTPS-hook flags, and later calls return
        // the cached value even if the context changes. Because the field is public, a value
        // assigned before the first call skips the lookup.
        if (debugEnabled == null) {
            final RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
            debugEnabled = runtimeContext.isDebug() || runtimeContext.isMonkeyEnable() || runtimeContext.isHttpsHook();
        }

        return debugEnabled;
    }

    /**
     * AscPayPal的logger,目前是调试功能
     *
     * @param error    Throwable
     * @param messages String
     */
    public static void logError(Throwable error, String... messages) {
        // Nothing happens unless debug is on and at least one message is given. The messages are
        // joined with a comma and a space, so a, b and c become a, b, c.
        if (isDebug() && messages != null) {
            if (messages.length == 0) {
                return;
            }

            final StringBuffer buffer = new StringBuffer();
            buffer.append(messages[0]);

            for (int i = 1; i < messages.length; i++) {
                buffer.append(", ").append(messages[i]);
            }


        }
    }

    /**
     * AscPayPal的logger,目前是调试功能
     *
     * @param messages Strings
     */
    public static void log(String... messages) {
        // Joins messages exactly as logError does; the only difference is the missing Throwable
        // argument.
        if (isDebug() && messages != null) {
            if (messages.length == 0) {
                return;
            }

            final StringBuffer buffer = new StringBuffer();
            buffer.append(messages[0]);

            for (int i = 1; i < messages.length; i++) {
                buffer.append(", ").append(messages[i]);
            }


        }
    }

    //endregion
}
