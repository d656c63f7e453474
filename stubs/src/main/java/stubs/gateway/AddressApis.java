// Stand-in gateway (stubs.gateway): the consignee address APIs. Each member's addresses live in
// this store; list answers them ({"result":[...]}), delete removes one of the caller's own, and
// create/update take the address as JSON ("contactAddress"). The first address is the default.
// Corrections kept by street: a save that has not chosen yet (no "correctionOperationType") of an
// address whose street has a correction is not stored but answered with "addressCorrectedInfo"
// (the sent address, the corrected one, the changed field keys); the save after the choice is.
package stubs.gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AddressApis implements GatewayApi {
    public static final String LIST = "mtop.intl.alibaba.address.consignee.address.list.query";
    public static final String DELETE = "mtop.intl.alibaba.address.consignee.address.delete";
    public static final String CREATE = "mtop.intl.alibaba.address.consignee.address.create";
    public static final String UPDATE = "mtop.intl.alibaba.address.consignee.address.update";

    private final Map<String, List<JSONObject>> addressesByUser = new ConcurrentHashMap<>();
    private final Map<String, String[]> correctionsByStreet = new ConcurrentHashMap<>();

    static void registerAll(GatewayServer gateway) {
        AddressApis apis = new AddressApis();
        for (String name : new String[]{LIST, DELETE, CREATE, UPDATE}) {
            gateway.register(name, apis);
        }
    }

    /** Adds an address for a member; returns its id. */
    public String addAddress(String userId, String contactPerson, String mobileNumber, String address1,
                             String cityName, String countryName, String zip) {
        JSONObject address = new JSONObject();
        address.put("contactPerson", contactPerson);
        address.put("mobileNumber", mobileNumber);
        address.put("address1", address1);
        address.put("cityName", cityName);
        address.put("countryName", countryName);
        address.put("zip", zip);
        return save(userId, address);
    }

    /** The address service corrects this street (any case) to the street and zip given. */
    public void addCorrection(String street, String correctedStreet, String correctedZip) {
        correctionsByStreet.put(street.trim().toLowerCase(java.util.Locale.ROOT), new String[]{correctedStreet, correctedZip});
    }

    /** The correction of the sent address, or null when it needs none or the choice was made. */
    private JSONObject correctionOf(JSONObject sent) {
        JSONObject address = sent.getJSONObject("address");
        String street = address == null ? null : address.getString("address");
        String[] rule = street == null ? null : correctionsByStreet.get(street.trim().toLowerCase(java.util.Locale.ROOT));
        String choice = sent.getString("correctionOperationType");
        if (rule == null || (choice != null && !choice.isEmpty())) {
            return null;
        }
        JSONObject corrected = new JSONObject(new java.util.LinkedHashMap<>(address));
        corrected.put("address", rule[0]);
        corrected.put("zip", rule[1]);
        JSONArray changed = new JSONArray();
        if (!rule[0].equals(street)) {
            changed.add("address.address1");
        }
        if (!rule[1].equals(address.getString("zip"))) {
            changed.add("address.postCode");
        }
        if (changed.isEmpty()) {
            return null;
        }
        JSONObject info = new JSONObject();
        info.put("srcAddress", address);
        info.put("correctedAddress", corrected);
        info.put("changedFields", changed);
        return info;
    }

    public int count(String userId) {
        return listOf(userId).size();
    }

    private List<JSONObject> listOf(String userId) {
        return addressesByUser.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>());
    }

    private synchronized String save(String userId, JSONObject address) {
        List<JSONObject> list = listOf(userId);
        String id = address.getString("addressSnapshotId");
        if (id != null) {
            for (int i = 0; i < list.size(); i++) {
                if (id.equals(list.get(i).getString("addressSnapshotId"))) {
                    address.put("isDefault", list.get(i).getBooleanValue("isDefault"));
                    list.set(i, address);
                    return id;
                }
            }
        }
        id = UUID.randomUUID().toString().replace("-", "");
        address.put("addressSnapshotId", id);
        address.put("isDefault", list.isEmpty());
        list.add(address);
        return id;
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        String userId = call.requireUser();
        JSONObject data = new JSONObject();
        switch (call.api) {
            case LIST:
                data.put("result", new JSONArray(new java.util.ArrayList<Object>(listOf(userId))));
                return data;
            case DELETE: {
                String id = call.requireParam("id");
                boolean removed = listOf(userId).removeIf(a -> id.equals(a.getString("addressSnapshotId")));
                if (!removed) {
                    throw new GatewayError("FAIL_BIZ_ADDRESS_NOT_FOUND", "no address " + id);
                }
                List<JSONObject> left = listOf(userId);
                if (!left.isEmpty() && left.stream().noneMatch(a -> a.getBooleanValue("isDefault"))) {
                    left.get(0).put("isDefault", true);
                }
                data.put("result", true);
                return data;
            }
            default: {
                JSONObject address = JSON.parseObject(call.requireParam("contactAddress"));
                if (address == null) {
                    throw new GatewayError("FAIL_BIZ_PARAM_INVALID", "contactAddress is not an address");
                }
                JSONObject correction = correctionOf(address);
                if (correction != null) {
                    data.put("addressCorrectedInfo", correction);
                    return data;
                }
                data.put("result", save(userId, address));
                return data;
            }
        }
    }
}
