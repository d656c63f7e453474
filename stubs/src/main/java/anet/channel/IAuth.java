// Stand-in for the network SDK's session authenticator (a long-lived session asks it before use).
// No session here is ever authenticated, so it has no members.
package anet.channel;

public interface IAuth {
}
