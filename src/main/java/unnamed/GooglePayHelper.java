/*
 * Builds the Google Pay API request bodies as JSON, plus the client that sends them. Both request
 * builders start from baseRequest and add one CARD method from cardPaymentMethod. Only the payment
 * data request adds a tokenization spec, the transaction totals and a merchant name. Each builder
 * returns an empty Optional instead of throwing when building the JSON fails.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Optional;

/**
 * Google Pay requests for the googlePay module: the client, and the request bodies used when a
 * page asks for mock data (a card paid through a test gateway, amounts in cents).
 */
public class GooglePayHelper {

    /** Cents in one currency unit. */
    public static final long UNIT_MILLIS = 100;

    /**
     * Sent with the currency code as the transactionInfo of each payment data request.
     */
    public static final String CURRENCY_CODE = "USD";
    public static final String COUNTRY_CODE = "US";

    /**
     * Returns GoogleApiAvailability's status code, which is ConnectionResult.SUCCESS when Play
     * services can be used; callers compare against that code rather than getting a boolean.
     */
    public static int checkGooglePlayServices(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    /**
     * environment is a Wallet environment constant (test or production), and it decides which
     * Google Pay backend the returned client talks to.
     */
    public static PaymentsClient createPaymentsClient(Activity activity, int environment) {
        Wallet.WalletOptions options = new Wallet.WalletOptions.Builder().setEnvironment(environment).build();
        return Wallet.getPaymentsClient(activity, options);
    }

    /**
     * Every request begins with Google Pay API version 2.0.
     */
    private static JSONObject baseRequest() throws JSONException {
        return new JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0);
    }

    /**
     * The card may be checked by plain card number or by a 3DS cryptogram, on the Amex, Mastercard
     * and Visa networks.
     */
    private static JSONObject cardPaymentMethod(boolean withTokenization) throws JSONException {
        JSONObject parameters = new JSONObject()
                .put("allowedAuthMethods", new JSONArray().put("PAN_ONLY").put("CRYPTOGRAM_3DS"))
                .put("allowedCardNetworks", new JSONArray().put("AMEX").put("MASTERCARD").put("VISA"));
        JSONObject method = new JSONObject().put("type", "CARD").put("parameters", parameters);
        // The readiness check is built without tokenization. The payment data request needs the
        // gateway spec so that Google Pay knows how to tokenize the card it returns.
        if (withTokenization) {
            method.put("tokenizationSpecification", new JSONObject()
                    .put("type", "PAYMENT_GATEWAY")
                    .put("parameters", new JSONObject()
                            .put("gateway", "example")
                            .put("gatewayMerchantId", "exampleGatewayMerchantId")));
        }
        return method;
    }

    /**
     * The JSON here holds only constant, non-null values, so the empty branch is reached only if
     * org.json itself throws.
     */
    public static Optional<JSONObject> getIsReadyToPayRequest() {
        try {
            return Optional.of(baseRequest().put("allowedPaymentMethods", new JSONArray().put(cardPaymentMethod(false))));
        } catch (JSONException e) {
            return Optional.empty();
        }
    }

    /**
     * @param priceCents total price in cents, written as a decimal price with two places
     */
    public static Optional<JSONObject> getPaymentDataRequest(long priceCents) {
        try {
            // The division by 100 is exact, so HALF_EVEN never changes a digit. For example, 1999
            // cents gives "19.99", 5 gives "0.05" and -250 gives "-2.50". The text always has two
            // decimal places.
            String price = new BigDecimal(priceCents).divide(new BigDecimal(UNIT_MILLIS), 2, RoundingMode.HALF_EVEN).toString();
            JSONObject transactionInfo = new JSONObject()
                    .put("totalPrice", price)
                    .put("totalPriceStatus", "FINAL")
                    .put("countryCode", COUNTRY_CODE)
                    .put("currencyCode", CURRENCY_CODE);
            // With totalPriceStatus FINAL, the total shown on the payment sheet is the amount
            // charged.
            return Optional.of(baseRequest()
                    .put("allowedPaymentMethods", new JSONArray().put(cardPaymentMethod(true)))
                    .put("transactionInfo", transactionInfo)
                    .put("merchantInfo", new JSONObject().put("merchantName", "Example Merchant")));
        } catch (JSONException e) {
            return Optional.empty();
        }
    }
}
