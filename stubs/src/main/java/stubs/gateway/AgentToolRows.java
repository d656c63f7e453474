// Stand-in (stubs.gateway): the rows a tool call leaves in the stand-in agent's turn (WsGateway), in the
// frames the app parses: the assistant row that calls the tool (its finalize carrying toolCalls
// [{id, name, arguments}]) before the agent asks leave for it, and once the user answered, the tool's
// tool.result (the tool ran; a denied call ends as an error result). The calling row comes whole in one
// finalize, without a start: the app's message store keys an assistant row that calls tools by its calls
// (ChatMessage.mergeKey "tc:..."), so a start row (keyed by its row id) finalized with calls would stay
// beside it as a second, empty row; a finalize for a row it has not seen is kept as that row.
package stubs.gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.function.BiConsumer;

final class AgentToolRows {
    private AgentToolRows() {
    }

    /** The assistant row of [requestId] that calls [tool] with [args] under [callId]; [send] emits (method, payload). */
    static void call(BiConsumer<String, JSONObject> send, String conversationId, String requestId, String agentId,
                     String callId, String tool, JSONObject args) {
        JSONObject call = new JSONObject();
        call.put("id", callId);
        call.put("name", tool);
        call.put("arguments", args);
        JSONArray calls = new JSONArray();
        calls.add(call);
        JSONObject finalize = row(conversationId, requestId);
        finalize.put("rowId", "row-" + callId);
        if (agentId != null) {
            finalize.put("agentId", agentId);
        }
        finalize.put("finalContent", "");
        finalize.put("toolCalls", calls);
        finalize.put("status", "ok");
        send.accept("finalize", finalize);
    }

    /** The result of the call [callId]: the tool ran (exit code 0), or (not [allowed]) it was denied and did not. */
    static void result(BiConsumer<String, JSONObject> send, String conversationId, String requestId, String callId,
                       String tool, boolean allowed) {
        JSONObject result = row(conversationId, requestId);
        result.put("toolCallId", callId);
        result.put("toolName", tool);
        result.put("isError", !allowed);
        if (allowed) {
            result.put("content", "exit code 0");
        } else {
            result.put("content", "");
            result.put("errorMessage", "Permission denied");
        }
        send.accept("tool.result", result);
    }

    private static JSONObject row(String conversationId, String requestId) {
        JSONObject payload = new JSONObject();
        payload.put("conversationId", conversationId);
        payload.put("requestId", requestId);
        payload.put("messageId", "msg-" + requestId);
        payload.put("ts", System.currentTimeMillis());
        return payload;
    }
}
