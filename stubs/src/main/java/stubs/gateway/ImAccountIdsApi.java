// Stand-in gateway (stubs.gateway): the IM account id lookup. Accounts are added to its store;
// a call maps the comma-separated "ids" (type 0: login ids, type 1: ali ids) to the accounts found,
// as {"list":[{"loginId","aliId","aliMemberId"}]}. Unknown ids are left out of the list.
package stubs.gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImAccountIdsApi implements GatewayApi {
    public static final String NAME = "mtop.alibaba.icbu.im.account.ids.get";

    private final List<JSONObject> accounts = new CopyOnWriteArrayList<>();

    public void addAccount(String loginId, String aliId, String aliMemberId) {
        JSONObject account = new JSONObject();
        account.put("loginId", loginId);
        account.put("aliId", aliId);
        account.put("aliMemberId", aliMemberId);
        accounts.add(account);
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        String type = call.requireParam("type");
        String key;
        if ("0".equals(type)) {
            key = "loginId";
        } else if ("1".equals(type)) {
            key = "aliId";
        } else {
            throw new GatewayError("FAIL_BIZ_PARAM_INVALID", "type must be 0 or 1");
        }
        JSONArray list = new JSONArray();
        for (String id : call.requireParam("ids").split(",")) {
            for (JSONObject account : accounts) {
                if (id.trim().equals(account.getString(key))) {
                    list.add(new JSONObject(new java.util.LinkedHashMap<>(account)));
                }
            }
        }
        JSONObject data = new JSONObject();
        data.put("list", list);
        return data;
    }
}
