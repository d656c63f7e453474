// Stand-in for the network SDK's channel configuration (the SDK's own short name): g is the
// process's default configuration; env is the server environment it talks to.
package anet.channel;

import anet.channel.entity.ENV;

public class b {
    public static final b g = new b();

    private ENV env = ENV.ONLINE;

    public ENV getEnv() {
        return env;
    }
}
