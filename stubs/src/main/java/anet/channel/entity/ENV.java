// Stand-in for the network SDK's environments.
package anet.channel.entity;

public enum ENV {
    ONLINE, PREPARE, TEST
}
