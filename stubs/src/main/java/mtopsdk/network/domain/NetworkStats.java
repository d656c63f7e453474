// Stand-in for the mtop SDK's network statistics of one call.
package mtopsdk.network.domain;

public class NetworkStats {
    /** Server time in ms as reported by the gateway's "s-rt" header, 0 if absent. */
    public long serverRT;
    public String host;
    public int resultCode;
}
