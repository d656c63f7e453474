// Stand-in gateway (stubs.gateway): the event-pack tickets of each user. Tickets are issued into its
// store per user; a query answers the signed-in user's tickets in issue order.
package stubs.gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventpackApi implements GatewayApi {
    public static final String NAME = "mtop.alibaba.intl.buyeragent.eventpack.getTickets";

    private final Map<String, List<JSONObject>> tickets = new ConcurrentHashMap<>();

    public void issue(String userId, String ticketId, String title, String qrData) {
        JSONObject ticket = new JSONObject();
        ticket.put("ticketId", ticketId);
        ticket.put("title", title);
        ticket.put("qrData", qrData);
        tickets.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(ticket);
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        String user = call.requireUser();
        JSONArray list = new JSONArray();
        for (JSONObject ticket : tickets.getOrDefault(user, List.of())) {
            list.add(new JSONObject(new java.util.LinkedHashMap<>(ticket)));
        }
        JSONObject data = new JSONObject();
        data.put("tickets", list);
        return data;
    }
}
