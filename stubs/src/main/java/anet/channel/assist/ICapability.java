// Stand-in for the network SDK's optional capability: whether it is turned on.
package anet.channel.assist;

public interface ICapability {
    boolean isEnable();
}
