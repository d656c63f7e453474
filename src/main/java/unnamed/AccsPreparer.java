package unnamed;

import anet.channel.entity.ENV;

/**
 * The network layer's runtime settings that ACCS and the session code read: the server
 * environment the connections go to (online unless a debug switch chose prepare).
 */
public class AccsPreparer {

    private static volatile ENV sEnvironment = ENV.ONLINE;

    public static void setEnvironment(ENV env) {
        if (env != null) {
            sEnvironment = env;
        }
    }
}
