// Stand-in for the network SDK's host dispatcher: it only keeps the hosts it is told about (the
// real one asks a remote service for their addresses).
package anet.channel.strategy.dispatch;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class HttpDispatcher {
    private static final HttpDispatcher INSTANCE = new HttpDispatcher();
    private final Set<String> hosts = Collections.synchronizedSet(new LinkedHashSet<>());

    public static HttpDispatcher getInstance() {
        return INSTANCE;
    }

    public void addHosts(List<String> hostList) {
        if (hostList != null) {
            hosts.addAll(hostList);
        }
    }
}
