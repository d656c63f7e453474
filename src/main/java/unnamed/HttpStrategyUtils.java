/*
 * Looks up the connection strategies known for a host in StrategyCenter and wraps each one in
 * ConnStrategyWrapper, which gives its IP, port and protocol. There are two lookup paths,
 * getConnStrategyListByHost and getConnStrategyListWithoutWait. Each has a first-entry form and a
 * list form that can drop entries whose getIpSource() is 1. The class also reports the outcome of
 * a connection for a strategy back to StrategyCenter, and passes host lists on to HttpDispatcher.
 */
package unnamed;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import anet.channel.strategy.IConnStrategy;
import anet.channel.strategy.StrategyCenter;
import anet.channel.strategy.dispatch.HttpDispatcher;

import java.util.ArrayList;
import java.util.List;

public class HttpStrategyUtils {

    public static final class ConnStrategyWrapper {
        public final IConnStrategy strategy;

        public ConnStrategyWrapper(IConnStrategy strategy) {
            this.strategy = strategy;
        }

        /**
         * @return 是否是非http ip
         */
        public boolean isNonHttp() {
            // The match ignores case but must be exact: "HTTPS" is an HTTP protocol, while a name
            // such as "http2" counts as non-HTTP.
            String protocolName = strategy.getProtocol().protocol;
            return !protocolName.equalsIgnoreCase("http") && !protocolName.equalsIgnoreCase("https");
        }

        /**
         * ip地址
         */
        public String getIp2() {
            return strategy.getIp();
        }

        /**
         * 端口号
         */
        public int getPort() {
            return strategy.getPort();
        }

        /**
         * 协议名称
         */
        public String getProtocolName() {
            return strategy.getProtocol().protocol;
        }

        @Override
        public String toString() {
            return strategy.toString();
        }
    }

    /**
     * Returns null when there is no strategy; otherwise returns the IP of the first entry in the
     * list.
     */
    public static String getFirstIp(String host) {
        List<IConnStrategy> strategies = StrategyCenter.getInstance().getConnStrategyListByHost(host);
        if (strategies.isEmpty()) {
            return null;
        }
        IConnStrategy strategy = strategies.get(0);
        return strategy.getIp();
    }

    @Nullable
    public static ConnStrategyWrapper getFirstStrategy(String host) {
        List<IConnStrategy> strategies = StrategyCenter.getInstance().getConnStrategyListByHost(host);
        if (strategies.isEmpty()) {
            return null;
        }
        IConnStrategy strategy = strategies.get(0);
        return new ConnStrategyWrapper(strategy);
    }

    /**
     * Unlike the waiting lookups, this one also treats a null list as empty.
     */
    public static ConnStrategyWrapper getFirstStrategyWithoutWait(String host) {
        List<IConnStrategy> strategies = StrategyCenter.getInstance().getConnStrategyListWithoutWait(host);
        if (strategies == null || strategies.size() == 0) {
            return null;
        }
        IConnStrategy strategy = strategies.get(0);
        return new ConnStrategyWrapper(strategy);
    }

    public static ArrayList<ConnStrategyWrapper> getStrategies(String host) {
        // Passing true keeps every entry, so the result is never filtered.
        return getStrategies(host, true);
    }

    /**
     * Returns null when the lookup finds nothing, but returns an empty list when every entry is
     * filtered out. For example, with nonHttpIps false and every strategy having getIpSource()
     * equal to 1, the result is an empty list.
     */
    public static ArrayList<ConnStrategyWrapper> getStrategies(String host, boolean nonHttpIps) {
        List<IConnStrategy> strategies = StrategyCenter.getInstance().getConnStrategyListByHost(host);
        if (strategies.isEmpty()) {
            return null;
        }
        ArrayList<ConnStrategyWrapper> result = new ArrayList<>(strategies.size());
        for (IConnStrategy strategy : strategies) {
            // The entry is skipped only when nonHttpIps is false and the IP source equals 1;
            // otherwise it is kept.
            if (!nonHttpIps && strategy.getIpSource() == 1) {
                continue;
            }
            result.add(new ConnStrategyWrapper(strategy));
        }
        return result;
    }

    public static ArrayList<ConnStrategyWrapper> getStrategiesWithoutWait(String host) {
        return getStrategiesWithoutWait(host, true);
    }

    public static ArrayList<ConnStrategyWrapper> getStrategiesWithoutWait(String host, boolean nonHttpIps) {
        List<IConnStrategy> strategies = StrategyCenter.getInstance().getConnStrategyListWithoutWait(host);
        if (strategies == null || strategies.size() == 0) {
            return null;
        }
        ArrayList<ConnStrategyWrapper> result = new ArrayList<>(strategies.size());
        for (IConnStrategy strategy : strategies) {
            if (!nonHttpIps && strategy.getIpSource() == 1) {
                continue;
            }
            result.add(new ConnStrategyWrapper(strategy));
        }
        return result;
    }

    /**
     * Reports the event only when the host string is non-empty, the wrapper is non-null and
     * HostFilter accepts the host. The event info carries only the success flag b and goes out
     * with the wrapped strategy.
     */
    public static void notifyConnEvent2(String ipv6, ConnStrategyWrapper wrapper, boolean b) {
        if (!TextUtils.isEmpty(ipv6) && wrapper != null && HostFilter.accept(ipv6)) {
            ConnEventInfo connInfo = new ConnEventInfo();
            connInfo.isSuccess = b;
            StrategyCenter.getInstance().notifyConnEvent(ipv6, wrapper.strategy, connInfo);
        }
    }

    public static void warmUpHosts(ArrayList<String> list) {
        HttpDispatcher.getInstance().addHosts(list);
    }
}
