// Stand-in gateway (stubs.gateway): the address form's lookups. Provinces of a country and cities
// of a province come from the division store (DivisionApi); the store here keeps the address tags
// per type, the zip codes of each city and the map places. The zip query answers a city's zip
// codes; the post-code query answers each city of the country holding the zip, with its province;
// the fuzzy place query answers the places of the country whose street holds the search text (any
// case) as suggestions (main text: the street; secondary: city, province, country); the actual
// place query answers the place picked. Every answer is {"result": ...}.
package stubs.gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AddressLookupApis implements GatewayApi {
    public static final String PROVINCES = "mtop.intl.alibaba.address.province.query";
    public static final String CITIES = "mtop.intl.alibaba.address.city.query";
    public static final String TAGS = "mtop.intl.alibaba.address.consignee.tags.query";
    public static final String ZIPS = "mtop.intl.alibaba.address.zip.query";
    public static final String DIVISIONS_BY_ZIP = "mtop.intl.alibaba.address.zip.queryDivisionsByPostCode";
    public static final String FUZZY_PLACE = "mtop.intl.alibaba.address.google.map.place.fuzzy.query";
    public static final String ACTUAL_PLACE = "mtop.intl.alibaba.address.google.map.place.actual.query";

    private final GatewayServer gateway;
    private final Map<String, List<JSONObject>> tagsByType = new ConcurrentHashMap<>();
    private final Map<String, List<String>> zipsByCity = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> places = new ConcurrentHashMap<>();

    AddressLookupApis(GatewayServer gateway) {
        this.gateway = gateway;
    }

    static void registerAll(GatewayServer gateway) {
        AddressLookupApis apis = new AddressLookupApis(gateway);
        for (String name : new String[]{PROVINCES, CITIES, TAGS, ZIPS, DIVISIONS_BY_ZIP, FUZZY_PLACE, ACTUAL_PLACE}) {
            gateway.register(name, apis);
        }
    }

    /** A tag an address of this type (e.g. "consignee") can have. */
    public void addTag(String type, String code, String name) {
        JSONObject tag = new JSONObject();
        tag.put("code", code);
        tag.put("name", name);
        tagsByType.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(tag);
    }

    /** The zip codes of a city (its division code). */
    public void addZipCodes(String cityCode, String... zips) {
        zipsByCity.computeIfAbsent(cityCode, k -> new CopyOnWriteArrayList<>()).addAll(Arrays.asList(zips));
    }

    /**
     * A map place: its street, the country ({"code", "name", "phoneCode"}), province and city
     * ({"code", "name"}) and zip, as the actual place query answers it.
     */
    public void addPlace(String placeId, String address1, JSONObject country, JSONObject province, JSONObject city, String zip) {
        JSONObject place = new JSONObject();
        place.put("address1", address1);
        place.put("country", country);
        place.put("province", province);
        place.put("city", city);
        place.put("zip", zip);
        places.put(placeId, place);
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        if (!ZIPS.equals(call.api)) {
            call.requireUser();
        }
        DivisionApi divisions = gateway.api(DivisionApi.NAME);
        Object result;
        switch (call.api) {
            case PROVINCES:
                result = new JSONArray(new ArrayList<Object>(divisions.childrenOf(call.requireParam("iso"))));
                break;
            case CITIES:
                result = new JSONArray(new ArrayList<Object>(divisions.childrenOf(call.requireParam("provinceId"))));
                break;
            case TAGS:
                result = new JSONArray(new ArrayList<Object>(tagsByType.getOrDefault(call.requireParam("type"), new ArrayList<>())));
                break;
            case ZIPS:
                result = new JSONArray(new ArrayList<Object>(zipsByCity.getOrDefault(call.requireParam("divisionId"), new ArrayList<>())));
                break;
            case DIVISIONS_BY_ZIP:
                result = regionsOf(divisions, call.requireParam("countryCode"), call.requireParam("postCode"));
                break;
            case FUZZY_PLACE:
                result = suggestions(call.requireParam("country"), call.requireParam("searchText"));
                break;
            default: {
                JSONObject place = places.get(call.requireParam("placeId"));
                if (place == null) {
                    throw new GatewayError("FAIL_BIZ_PLACE_NOT_FOUND", "no place " + call.param("placeId"));
                }
                result = place;
            }
        }
        JSONObject data = new JSONObject();
        data.put("result", result);
        return data;
    }

    private JSONArray regionsOf(DivisionApi divisions, String countryCode, String postCode) {
        JSONArray regions = new JSONArray();
        for (Map.Entry<String, List<String>> city : zipsByCity.entrySet()) {
            String provinceCode = divisions.parentOf(city.getKey());
            if (!city.getValue().contains(postCode.trim()) || provinceCode == null
                    || !countryCode.equals(divisions.parentOf(provinceCode))) {
                continue;
            }
            JSONObject region = new JSONObject();
            region.put("zip", postCode.trim());
            region.put("province", find(divisions.childrenOf(countryCode), provinceCode));
            region.put("city", find(divisions.childrenOf(provinceCode), city.getKey()));
            regions.add(region);
        }
        return regions;
    }

    private static JSONObject find(List<JSONObject> divisions, String code) {
        for (JSONObject division : divisions) {
            if (code.equals(division.getString("code"))) {
                return division;
            }
        }
        return null;
    }

    private JSONArray suggestions(String countryCode, String searchText) {
        String text = searchText.trim().toLowerCase(Locale.ROOT);
        JSONArray suggestions = new JSONArray();
        for (Map.Entry<String, JSONObject> entry : places.entrySet()) {
            JSONObject place = entry.getValue();
            if (!countryCode.equals(place.getJSONObject("country").getString("code"))
                    || !place.getString("address1").toLowerCase(Locale.ROOT).contains(text)) {
                continue;
            }
            List<String> area = new ArrayList<>();
            for (String part : new String[]{"city", "province", "country"}) {
                JSONObject division = place.getJSONObject(part);
                if (division != null && division.getString("name") != null) {
                    area.add(division.getString("name"));
                }
            }
            JSONObject suggestion = new JSONObject();
            suggestion.put("mainText", place.getString("address1"));
            suggestion.put("secondaryText", String.join(", ", area));
            suggestion.put("placeId", entry.getKey());
            suggestions.add(suggestion);
        }
        return suggestions;
    }
}
