/*
 * An immutable value: the constructor is private, so create() is the only way to build one, and
 * ConnectionMonitor.commit reads the public final fields directly. No field is checked, so nulls
 * pass through to the report.
 */
package unnamed;

/** One pre-built connection as the connection monitor reports it. */
public class ConnectionMonitorData {
    public final String host;
    public final String method;
    public final String status;
    public final long cost;
    public final String netType;

    private ConnectionMonitorData(String host, String method, String status, long cost, String netType) {
        this.host = host;
        this.method = method;
        this.status = status;
        this.cost = cost;
        this.netType = netType;
    }

    public static ConnectionMonitorData create(String host, String method, String status, long cost, String netType) {
        return new ConnectionMonitorData(host, method, status, cost, netType);
    }
}
