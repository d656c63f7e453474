// Stand-in for the network SDK's cancel handle (anet.channel.request.Cancelable): what a started
// request hands back so that its caller can cancel it.
package anet.channel.request;

public interface Cancelable {
    void cancel();
}
