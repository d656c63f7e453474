/*
 * Parses the JSON string once in the constructor and keeps its externalTransactionToken; optString
 * yields an empty string when the key is missing, and malformed JSON throws JSONException.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.android.billingclient.api.zzh;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the {@code externalTransactionToken} read from a JSON string.
 */
@zzh
public final class PaymentToken {
  public final String externalTransactionToken;

  public PaymentToken(String originalJson) throws JSONException {
    JSONObject object = new JSONObject(originalJson);
    externalTransactionToken = object.optString("externalTransactionToken");
  }

  @NonNull
  public String getExternalTransactionToken() {
    return externalTransactionToken;
  }
}
