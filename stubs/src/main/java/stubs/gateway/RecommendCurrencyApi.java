// Stand-in gateway (stubs.gateway): the recommended country and currency for a device's country.
// Countries are kept in its store by code; a query answers the device country's entry, and a
// country the store does not know is refused.
package stubs.gateway;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RecommendCurrencyApi implements GatewayApi {
    public static final String NAME = "mtop.alibaba.intl.buyeragent.getRecommendCurrency";

    private final Map<String, JSONObject> countries = new ConcurrentHashMap<>();

    public void addCountry(String countryCode, String countryName, String countryIcon, String phoneCode) {
        JSONObject country = new JSONObject();
        country.put("countryCode", countryCode);
        country.put("countryName", countryName);
        country.put("countryIcon", countryIcon);
        country.put("phoneCode", phoneCode);
        countries.put(countryCode.toUpperCase(java.util.Locale.ROOT), country);
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        String deviceCountry = call.requireParam("deviceCountry");
        JSONObject country = countries.get(deviceCountry.toUpperCase(java.util.Locale.ROOT));
        if (country == null) {
            throw new GatewayError("FAIL_BIZ_COUNTRY_UNKNOWN", "no country " + deviceCountry);
        }
        return new JSONObject(country);
    }
}
