package unnamed;

/**
 * Environment of the ACCS push channel: the environment index (0 online, 1 pre, 2 daily) that
 * picks one of the hosts below, and the log switches. InitPushTask and ApplicationRuntimeConfig fill
 * it before AccsInitializer reads it.
 */
public class AccsEnvConfig {
    private static final AccsEnvConfig INSTANCE = new AccsEnvConfig();

    /** Hosts per environment index; AccsInitializer.setDefaultHosts replaces them. */
    public static final String[] inappHosts = {"localhost", "localhost", "localhost"};
    public static final String[] channelHosts = {"localhost", "localhost", "localhost"};

    public static final String[] dcdnModes = {"dcdn", "direct"};
    public static String dcdnMode = dcdnModes[1];

    public boolean debug;
    public boolean enableTlog;
    public int env;

    public static AccsEnvConfig getInstance() {
        return INSTANCE;
    }

    public int getEnvironmentType() {
        return env;
    }
}
