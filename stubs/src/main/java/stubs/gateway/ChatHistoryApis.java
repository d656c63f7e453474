// Stand-in gateway (stubs.gateway): an inquiry's chat history (call names of this build's own, see
// BizChat.getChatHistoryPeriodList / getChatHistoryList / getChatHistoryPull). The seller members
// who handle an inquiry's assignment in turn (assign) each make a period of the buyer's chat with
// that seller; a period's messages are the text messages the IM stand-in's server holds between the
// two (AIMMsgService.storedBetween). Pages run oldest first (pageIndex 0 the oldest); a pull answers
// the newest pageSize messages before "anchor" (ms; empty: "timePeriod"). Only a side of the chat is
// answered; the sender ids of each row are the caller's, "send" tells whether the caller wrote it.
package stubs.gateway;

import com.alibaba.dingpaas.aim.AIMMessage;
import com.alibaba.dingpaas.aim.AIMMsgContentType;
import com.alibaba.dingpaas.aim.AIMMsgService;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatHistoryApis implements GatewayApi {
    public static final String PERIODS = "mtop.alibaba.icbu.im.chat.history.period.list";
    public static final String LIST = "mtop.alibaba.icbu.im.chat.history.list";
    public static final String PULL = "mtop.alibaba.icbu.im.chat.history.pull";

    /** Periods by inquiryId + "/" + assignId, in the order the sellers took the assignment. */
    private final Map<String, List<JSONObject>> periods = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> periodsById = new ConcurrentHashMap<>();

    static void registerAll(GatewayServer gateway) {
        ChatHistoryApis apis = new ChatHistoryApis();
        gateway.register(PERIODS, apis);
        gateway.register(LIST, apis);
        gateway.register(PULL, apis);
    }

    /** The seller member takes the buyer's inquiry assignment; returns the period's id. */
    public String assign(String inquiryId, String assignId, String buyerAliId, String sellerAliId, String sellerName) {
        JSONObject period = new JSONObject();
        period.put("chatPeriodId", inquiryId + "/" + assignId + "/" + sellerAliId);
        period.put("name", sellerName);
        period.put("buyer", buyerAliId);
        period.put("seller", sellerAliId);
        periods.computeIfAbsent(inquiryId + "/" + assignId, k -> new CopyOnWriteArrayList<>()).add(period);
        periodsById.put(period.getString("chatPeriodId"), period);
        return period.getString("chatPeriodId");
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        String user = call.requireUser();
        JSONObject object = new JSONObject();
        if (PERIODS.equals(call.api)) {
            JSONArray list = new JSONArray();
            for (JSONObject period : periods.getOrDefault(call.requireParam("inquiryId") + "/" + call.requireParam("assignId"), new ArrayList<>())) {
                if (side(user, period.getString("buyer"), period.getString("seller"))) {
                    List<AIMMessage> messages = texts(period.getString("buyer"), period.getString("seller"));
                    JSONObject item = new JSONObject();
                    item.put("chatPeriodId", period.getString("chatPeriodId"));
                    item.put("name", period.getString("name"));
                    item.put("startTimeLong", messages.isEmpty() ? 0 : messages.get(0).createdAt);
                    item.put("endTimeLong", messages.isEmpty() ? 0 : messages.get(messages.size() - 1).createdAt);
                    list.add(item);
                }
            }
            object.put("chatPeriodList", list);
        } else if (LIST.equals(call.api)) {
            JSONObject period = periodsById.get(call.requireParam("chatPeriodId"));
            if (period == null || !side(user, period.getString("buyer"), period.getString("seller"))) {
                throw new GatewayError("FAIL_BIZ_NO_PERMISSION", "not a side of the chat");
            }
            List<AIMMessage> messages = texts(period.getString("buyer"), period.getString("seller"));
            int size = Math.max(1, number(call, "pageSize"));
            int index = number(call, "pageIndex");
            int from = Math.min(messages.size(), index * size);
            object.put("atmchatList", rows(user, messages.subList(from, Math.min(messages.size(), from + size))));
            object.put("currentPage", index + 1);
            object.put("totalPage", (messages.size() + size - 1) / size);
        } else {
            String seller = call.requireParam("sellerAliId");
            String buyer = call.requireParam("buyerAliId");
            if (!side(user, buyer, seller)) {
                throw new GatewayError("FAIL_BIZ_NO_PERMISSION", "not a side of the chat");
            }
            String anchor = call.param("anchor") == null || call.param("anchor").isEmpty() ? call.requireParam("timePeriod") : call.param("anchor");
            long before;
            try {
                before = Long.parseLong(anchor);
            } catch (NumberFormatException e) {
                throw new GatewayError("FAIL_BIZ_PARAM_ERROR", "not a number: " + anchor);
            }
            List<AIMMessage> earlier = new ArrayList<>();
            for (AIMMessage message : texts(buyer, seller)) {
                if (message.createdAt < before) {
                    earlier.add(message);
                }
            }
            int size = Math.max(1, number(call, "pageSize"));
            object.put("atmchatList", rows(user, earlier.subList(Math.max(0, earlier.size() - size), earlier.size())));
            object.put("currentPage", 1);
            object.put("totalPage", 1);
        }
        JSONObject data = new JSONObject();
        data.put("object", object);
        return data;
    }

    private static boolean side(String user, String buyer, String seller) {
        return user.equals(buyer) || user.equals(seller);
    }

    private static int number(GatewayCall call, String name) throws GatewayError {
        try {
            return Integer.parseInt(call.requireParam(name));
        } catch (NumberFormatException e) {
            throw new GatewayError("FAIL_BIZ_PARAM_ERROR", "not a number: " + name);
        }
    }

    private static List<AIMMessage> texts(String buyer, String seller) {
        List<AIMMessage> texts = new ArrayList<>();
        for (AIMMessage message : AIMMsgService.storedBetween(buyer, seller)) {
            if (!message.isRecall && message.content != null && message.content.contentType == AIMMsgContentType.CONTENT_TYPE_TEXT
                    && message.content.textContent != null) {
                texts.add(message);
            }
        }
        return texts;
    }

    private static JSONArray rows(String user, List<AIMMessage> messages) {
        JSONArray rows = new JSONArray();
        for (AIMMessage message : messages) {
            boolean send = user.equals(message.sender.uid);
            JSONObject row = new JSONObject();
            row.put("uuid", message.mid);
            row.put("aliId", user);
            row.put("contactAliId", send ? message.receivers.get(0).uid : message.sender.uid);
            row.put("send", send);
            row.put("gmtChatLong", message.createdAt);
            row.put("msgType", 0);
            row.put("content", message.content.textContent.text);
            rows.add(row);
        }
        return rows;
    }
}
