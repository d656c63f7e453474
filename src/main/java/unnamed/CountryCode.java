/*
 * Holds one country code string, set directly or read from the countryCode field of a JSON object,
 * and hands it back through getCountryCode.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.zzi;

import org.json.JSONException;
import org.json.JSONObject;

@zzi
public final class CountryCode {
    public final String countryCode;


    public static CountryCode forCountryCode(String countryCode) {
        return new CountryCode(null, countryCode);
    }

    public CountryCode(String json) throws JSONException {
        // The JSONObject constructor throws JSONException when the text is not a JSON object.
        this.countryCode = new JSONObject(json).optString("countryCode");
    }

    public CountryCode(@Nullable String source, String countryCode) {
        this.countryCode = countryCode;
    }

    @NonNull
    public String getCountryCode() {
        return countryCode;
    }
}
