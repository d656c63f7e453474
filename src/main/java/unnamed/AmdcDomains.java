package unnamed;

/**
 * The AMDC (host-to-address service) domains the network layer asks, and for each domain, matched
 * by index, its fallback addresses (null when a domain has none).
 */
public class AmdcDomains {

    private static String[] sHosts = new String[0];
    private static String[][] sHostGroups = new String[0][];

    public static synchronized void setHosts(String[] hosts) {
        sHosts = hosts == null ? new String[0] : hosts.clone();
    }

    public static synchronized void setHostGroups(String[][] groups) {
        sHostGroups = groups == null ? new String[0][] : groups.clone();
    }
}
