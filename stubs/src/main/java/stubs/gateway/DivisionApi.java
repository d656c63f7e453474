// Stand-in gateway (stubs.gateway): the administrative division list behind the country chooser.
// Countries and their states and cities are added to its store; a call lists the countries, or the
// divisions directly under the division code it names.
package stubs.gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DivisionApi implements GatewayApi {
    public static final String NAME = "mtop.alibaba.intl.i18n.administrative.division.list";
    private static final String ROOT = "";

    private final Map<String, List<JSONObject>> children = new ConcurrentHashMap<>();

    public void addCountry(String code, String name, String phoneCode, String currencyCode) {
        JSONObject country = division(code, name);
        country.put("phoneCode", phoneCode);
        country.put("currencyCode", currencyCode);
        add(ROOT, country);
    }

    /** A state under a country, or a city under a state. */
    public void addDivision(String parentCode, String code, String name) {
        add(parentCode, division(code, name));
    }

    /** The divisions directly under a country or state code (none when the code has none). */
    List<JSONObject> childrenOf(String code) {
        return new ArrayList<>(children.getOrDefault(code, new ArrayList<>()));
    }

    /** The code of the division (country or state) a state or city lies in, or null. */
    String parentOf(String code) {
        for (Map.Entry<String, List<JSONObject>> entry : children.entrySet()) {
            for (JSONObject division : entry.getValue()) {
                if (!entry.getKey().equals(ROOT) && code.equals(division.getString("code"))) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    private static JSONObject division(String code, String name) {
        JSONObject division = new JSONObject();
        division.put("code", code);
        division.put("name", name);
        return division;
    }

    private void add(String parent, JSONObject division) {
        children.computeIfAbsent(parent, key -> new CopyOnWriteArrayList<>()).add(division);
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        String type = call.requireParam("type");
        String parent;
        String title;
        switch (type) {
            case "COUNTRY":
                parent = ROOT;
                title = "Country/Region";
                break;
            case "STATE":
            case "CITY":
                parent = call.requireParam("divisionCode");
                title = type.equals("STATE") ? "State/Province" : "City";
                break;
            default:
                throw new GatewayError("FAIL_BIZ_PARAM_INVALID", "unknown division type " + type);
        }
        JSONObject data = new JSONObject();
        data.put("title", title);
        data.put("list", new JSONArray(new ArrayList<Object>(children.getOrDefault(parent, new ArrayList<>()))));
        return data;
    }
}
