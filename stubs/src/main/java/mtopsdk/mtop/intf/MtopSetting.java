// Stand-in for the mtop SDK's global settings: the gateway domain per environment, and a gateway
// host that, when set, takes every call whatever the domains (set later too) and custom domains say.
package mtopsdk.mtop.intf;

public final class MtopSetting {

    private MtopSetting() {
    }

    /** A null domain leaves that environment's domain as it was. */
    public static void setMtopDomain(String instanceId, String onlineDomain, String preDomain, String dailyDomain) {
        Mtop mtop = Mtop.instance(instanceId, null, null);
        synchronized (mtop) {
            String[] values = {onlineDomain, preDomain, dailyDomain};
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null && !values[i].isEmpty()) {
                    mtop.domains[i] = values[i];
                }
            }
        }
    }

    /** Every call goes to this host (host[:port]) from now on; null gives the calls their domains again. */
    public static void setGatewayHost(String host) {
        Mtop.gatewayHost = host == null || host.isEmpty() ? null : host;
    }
}
