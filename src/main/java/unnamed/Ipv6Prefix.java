/*
 * Pairs an IPv6 address with a prefix length; toString joins the host address and the length with
 * a slash, as in address/64.
 */
package unnamed;

import java.net.Inet6Address;

public class Ipv6Prefix
{
    public int prefixLength;
    public Inet6Address address;

    public Ipv6Prefix (Inet6Address address, int prefixLength) {
        this.prefixLength = prefixLength;
        this.address = address;
    }

    public String toString () {
        return address.getHostAddress() + "/" + prefixLength;
    }
}
