// Stand-in for the network SDK's strategy center (here in src/main/java: it takes the app's
// unnamed.ConnEventInfo). There is no dispatch service here, so no host has strategies; connection
// events are kept per host.
package anet.channel.strategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ConnEventInfo;

public class StrategyCenter {
    private static final StrategyCenter INSTANCE = new StrategyCenter();
    private final Map<String, List<ConnEventInfo>> events = new HashMap<>();

    public static StrategyCenter getInstance() {
        return INSTANCE;
    }

    public List<IConnStrategy> getConnStrategyListByHost(String host) {
        return new ArrayList<>();
    }

    public List<IConnStrategy> getConnStrategyListWithoutWait(String host) {
        return new ArrayList<>();
    }

    public synchronized void notifyConnEvent(String host, IConnStrategy strategy, ConnEventInfo event) {
        events.computeIfAbsent(host, k -> new ArrayList<>()).add(event);
    }

    public synchronized List<ConnEventInfo> getConnEvents(String host) {
        List<ConnEventInfo> list = events.get(host);
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }
}
