// Stand-in for the mtop SDK's client instance: holds the environment, the gateway domain of each
// environment and the login sessions of the signed-in accounts; build() makes one call.
package mtopsdk.mtop.intf;

import android.content.Context;

import anetwork.channel.http.NetworkSdkSetting;

import java.util.HashMap;
import java.util.Map;

import mtopsdk.mtop.domain.MtopRequest;

public class Mtop {
    public static final int ENV_ONLINE = 0;
    public static final int ENV_PREPARE = 1;
    public static final int ENV_TEST = 2;

    private static final String DEFAULT_INSTANCE_ID = "INNER";
    private static final Map<String, Mtop> INSTANCES = new HashMap<>();

    /** The host every call goes to when set (MtopSetting.setGatewayHost). */
    static volatile String gatewayHost;

    private String ttid;
    private volatile int envMode = ENV_ONLINE;
    final String[] domains = new String[3];
    /** userInfo (account) -> {sid, userId}; currentUserInfo is the account calls use by default. */
    private final Map<String, String[]> sessions = new HashMap<>();
    private String currentUserInfo;

    public static synchronized Mtop instance(String instanceId, Context context, String ttid) {
        String id = instanceId == null ? DEFAULT_INSTANCE_ID : instanceId;
        Mtop mtop = INSTANCES.get(id);
        if (mtop == null) {
            mtop = new Mtop();
            INSTANCES.put(id, mtop);
        }
        if (context != null) {
            NetworkSdkSetting.init(context);
        }
        if (ttid != null) {
            mtop.ttid = ttid;
        }
        return mtop;
    }

    public MtopBuilder build(MtopRequest request, String ttid) {
        return new MtopBuilder(this, request, ttid != null ? ttid : this.ttid);
    }

    public void switchEnvMode(int envMode) {
        this.envMode = envMode;
    }

    public int getEnvMode() {
        return envMode;
    }

    /** The gateway host (with optional port) of the current environment. */
    public synchronized String getDomain() {
        if (gatewayHost != null) {
            return gatewayHost;
        }
        return domains[envMode >= 0 && envMode < domains.length ? envMode : ENV_ONLINE];
    }

    public synchronized void registerMultiAccountSession(String userInfo, String sid, String userId) {
        sessions.put(userInfo, new String[]{sid, userId});
        currentUserInfo = userInfo;
    }

    public synchronized void logoutMultiAccountSession(String userInfo) {
        sessions.remove(userInfo);
        if (userInfo == null ? currentUserInfo == null : userInfo.equals(currentUserInfo)) {
            currentUserInfo = null;
        }
    }

    /** {sid, userId} of the given account, or of the current one when userInfo is null. */
    public synchronized String[] getSession(String userInfo) {
        return sessions.get(userInfo != null ? userInfo : currentUserInfo);
    }
}
