// Stand-in for the network SDK's connection protocol record (its name, e.g. "http", "https", "http3").
package anet.channel.strategy;

public class ConnProtocol {
    public final String protocol;

    public ConnProtocol(String protocol) {
        this.protocol = protocol;
    }
}
