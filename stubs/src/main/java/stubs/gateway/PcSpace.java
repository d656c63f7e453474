// Stand-in gateway (stubs.gateway): the PC side of the app's PC link telling the app which space the PC
// works in. When the app's /ws/rc/app link to a PC opens, the PC sends a "space.switched" frame with its
// current space (the form the app's space parser reads: kind, teamId, accountId, storageKey); the app's
// WsClient hands that frame to the manager's space-snapshot route. space.current (WsGateway) answers the same space.
package stubs.gateway;

import com.alibaba.fastjson.JSONObject;

final class PcSpace {
    private PcSpace() {
    }

    /** Sends the PC's current space on the app's PC link. */
    static void announce(WsServer.Connection connection, JSONObject space) {
        JSONObject payload = new JSONObject();
        payload.put("space", space);
        JSONObject frame = new JSONObject();
        frame.put("type", "space.switched");
        frame.put("payload", payload);
        connection.send(frame.toJSONString());
    }
}
