// Stand-in for the network SDK's session heartbeat (keeps a long-lived session open).
// No session here is kept alive by heartbeats, so it has no members.
package anet.channel.heartbeat;

public interface IHeartbeat {
}
