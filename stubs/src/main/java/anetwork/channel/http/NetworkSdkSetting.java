// Stand-in for the network SDK's global setting: the context it was started with (null before),
// and the rule all network stand-ins keep: only hosts on this machine are reached.
package anetwork.channel.http;

import android.content.Context;

public class NetworkSdkSetting {
    private static volatile Context sContext;

    public static void init(Context context) {
        if (context != null) {
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * Loopback names and addresses only ("localhost", 127.x.x.x, ::1, with or without a port),
     * judged from the text so that no lookup is made.
     */
    public static boolean isHostOnThisMachine(String hostAndPort) {
        if (hostAndPort == null || hostAndPort.isEmpty()) {
            return false;
        }
        String host = hostAndPort;
        if (host.startsWith("[")) {
            host = host.substring(1, Math.max(1, host.indexOf(']')));
        } else if (host.indexOf(':') > 0 && host.indexOf(':') == host.lastIndexOf(':')) {
            host = host.substring(0, host.indexOf(':'));
        }
        return "localhost".equalsIgnoreCase(host) || host.startsWith("127.") || "::1".equals(host);
    }
}
