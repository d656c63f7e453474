// Stand-in gateway (stubs.gateway): the member's credit bills (the usage list of the usage plan sheet),
// newest first, page by page. A member nobody added bills for has none.
package stubs.gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UsageBillApis implements GatewayApi {
    public static final String LIST = "mtop.alibaba.intl.buyeragent.user.account.credit.bill.list";

    private final Map<String, List<JSONObject>> billsByUser = new ConcurrentHashMap<>();

    public static UsageBillApis registerAll(GatewayServer gateway) {
        UsageBillApis apis = new UsageBillApis();
        gateway.register(LIST, apis);
        return apis;
    }

    /** Adds a bill at the top of the member's list. */
    public void addBill(String userId, String useScene, String messageId, String consumedCredit, String refundCredit,
                        long billDate, String modelName) {
        JSONObject bill = new JSONObject();
        bill.put("useScene", useScene);
        bill.put("messageId", messageId);
        bill.put("consumedCredit", consumedCredit);
        bill.put("refoundCredit", refundCredit);
        bill.put("billDate", billDate);
        bill.put("modelName", modelName);
        List<JSONObject> bills = billsByUser.computeIfAbsent(userId, k -> new ArrayList<>());
        synchronized (bills) {
            bills.add(0, bill);
        }
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        String userId = call.requireUser();
        int page = Math.max(1, call.params.getIntValue("pageNo"));
        int pageSize = call.params.getIntValue("pageSize") > 0 ? call.params.getIntValue("pageSize") : 20;
        List<JSONObject> bills = billsByUser.getOrDefault(userId, new ArrayList<>());
        JSONArray pageBills = new JSONArray();
        boolean hasMore;
        synchronized (bills) {
            int from = Math.min((page - 1) * pageSize, bills.size());
            int to = Math.min(from + pageSize, bills.size());
            pageBills.addAll(bills.subList(from, to));
            hasMore = to < bills.size();
        }
        JSONObject data = new JSONObject();
        data.put("bills", pageBills);
        data.put("hasMore", hasMore);
        return data;
    }
}
