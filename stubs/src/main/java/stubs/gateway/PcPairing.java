// Stand-in gateway (stubs.gateway): the pairing of a user's PCs with the work app, beside WsGateway's
// agent sockets. A PC runs the desktop client signed in with one account; it is paired with that
// account's app only once the user at the PC confirms the code the app shows. rc.queryPcDeviceList
// lists the account's PCs: paired ones (a trust pair) with paired:true, and PCs signed in with the
// account but not paired yet with paired:false. rc.requestAuthorization asks such a PC to trust the
// account and answers the code to show; confirmOnPc is its user entering that code, which creates the
// trust pair. Until then rc.getConnectionToken (WsGateway) refuses the PC with DEVICE_UNPAIRED.
package stubs.gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PcPairing {
    private final WsGateway agents;
    private final Map<Long, WsGateway.Device> devices;
    private final Map<Long, WsGateway.Device> trustPairs;
    private final AtomicLong pairIds;
    /** The account each PC's desktop client is signed in with, by device id. */
    private final Map<Long, String> signedIn = new ConcurrentHashMap<>();
    /** Verification codes waiting for the PC's confirmation, by device id: {userId, code}. */
    private final Map<Long, String[]> pendingAuth = new ConcurrentHashMap<>();

    PcPairing(WsGateway agents, Map<Long, WsGateway.Device> devices, Map<Long, WsGateway.Device> trustPairs,
              AtomicLong pairIds) {
        this.agents = agents;
        this.devices = devices;
        this.trustPairs = trustPairs;
        this.pairIds = pairIds;
    }

    /** A PC running the desktop client signed in with [userId]'s account, not paired with it yet. */
    public long installPc(String userId, String... agentIds) {
        long id = agents.pairPc(null, agentIds);
        signedIn.put(id, userId);
        return id;
    }

    /**
     * The user at the PC enters the code the app shows; a match pairs the PC with the account that
     * asked. Returns whether it paired.
     */
    public boolean confirmOnPc(long deviceId, String verifyCode) {
        String[] pending = pendingAuth.get(deviceId);
        WsGateway.Device pc = devices.get(deviceId);
        if (pending == null || pc == null || !pending[1].equals(verifyCode)) {
            return false;
        }
        pendingAuth.remove(deviceId);
        pc.userId = pending[0];
        trustPairs.put(pairIds.incrementAndGet(), pc);
        return true;
    }

    JSONObject queryPcDevices(GatewayCall call) throws GatewayError {
        String userId = call.requireUser();
        JSONArray list = new JSONArray();
        for (WsGateway.Device device : devices.values()) {
            boolean paired = userId.equals(device.userId);
            if (device.kind.equals("pc") && (paired || device.userId == null && userId.equals(signedIn.get(device.id)))) {
                JSONObject item = new JSONObject();
                item.put("deviceId", device.id);
                item.put("deviceName", "PC-" + device.id);
                item.put("online", device.online);
                item.put("paired", paired);
                item.put("userId", userId);
                item.put("packageRegion", call.param("packageRegion"));
                list.add(item);
            }
        }
        JSONObject data = new JSONObject();
        data.put("data", list);
        return data;
    }

    /** Asks a PC signed in with this account to trust it; the PC pairs once its user enters the code. */
    JSONObject requestAuthorization(GatewayCall call) throws GatewayError {
        String userId = call.requireUser();
        WsGateway.Device pc;
        try {
            pc = devices.get(Long.parseLong(call.requireParam("targetDeviceId")));
        } catch (NumberFormatException e) {
            pc = null;
        }
        if (pc == null || !pc.kind.equals("pc")
                || !userId.equals(pc.userId) && !userId.equals(signedIn.get(pc.id))) {
            throw new GatewayError("DEVICE_OFFLINE", "no such PC");
        }
        JSONObject data = new JSONObject();
        if (!pc.online) {
            data.put("code", "CONNECTION_REFUSED");
            data.put("message", "PC is offline");
            JSONObject wait = new JSONObject();
            wait.put("retryAfterSeconds", 30);
            data.put("data", wait);
            return data;
        }
        String code = String.valueOf(100000 + Math.floorMod(UUID.randomUUID().getLeastSignificantBits(), 900000L));
        pendingAuth.put(pc.id, new String[]{userId, code});
        JSONObject request = new JSONObject();
        request.put("authRequestId", UUID.randomUUID().toString().replace("-", ""));
        request.put("verifyCode", code);
        data.put("code", "SUCCESS");
        data.put("data", request);
        return data;
    }
}
