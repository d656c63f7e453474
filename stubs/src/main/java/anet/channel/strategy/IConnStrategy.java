// Stand-in for the network SDK's connection strategy of a host: an address, port, protocol and where the address came from.
package anet.channel.strategy;

public interface IConnStrategy {
    String getIp();

    int getPort();

    ConnProtocol getProtocol();

    /** 0 = from the dispatch service, 1 = from local DNS. */
    int getIpSource();
}
