// Stand-in gateway (stubs.gateway): the address form's per-country configuration (field order,
// labels and check rules). Forms are kept in its store by country code; a query answers the
// destination country's form, else the "default" one, else no form.
package stubs.gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AddressFormConfigApi implements GatewayApi {
    public static final String NAME = "mtop.intl.alibaba.address.queryAddressLocalizationFormConfig";

    private final Map<String, JSONObject> formsByCountry = new ConcurrentHashMap<>();

    /** Keeps the form ({"countryCode", "formFields": [...], ...}) under its country code. */
    public void putForm(JSONObject form) {
        formsByCountry.put(form.getString("countryCode"), form);
    }

    @Override
    public JSONObject call(GatewayCall call) {
        String country = call.param("destCountryCode");
        JSONObject form = country == null ? null : formsByCountry.get(country);
        if (form == null) {
            form = formsByCountry.get("default");
        }
        JSONArray forms = new JSONArray();
        if (form != null) {
            forms.add(form);
        }
        JSONObject config = new JSONObject();
        config.put("forms", forms);
        JSONObject data = new JSONObject();
        data.put("result", config);
        return data;
    }
}
