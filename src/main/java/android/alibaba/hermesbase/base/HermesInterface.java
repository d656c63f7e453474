package android.alibaba.hermesbase.base;

/**
 * The messaging module's settings seen from outside it. The work is done by the messaging
 * module's implementation (com.alibaba.hermes.HermesInterfaceImpl); without it no remote
 * configuration is known, so each switch answers its default.
 */
public abstract class HermesInterface {

    private static final String DEFAULT_IMPL = "com.alibaba.hermes.HermesInterfaceImpl";

    private static volatile HermesInterface sInstance;

    public static HermesInterface getInstance() {
        if (sInstance == null) {
            synchronized (HermesInterface.class) {
                if (sInstance == null) {
                    HermesInterface instance;
                    try {
                        instance = (HermesInterface) Class.forName(DEFAULT_IMPL).getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException | LinkageError e) {
                        instance = new NoRemoteConfig();
                    }
                    sInstance = instance;
                }
            }
        }
        return sInstance;
    }

    /**
     * @return the remote switch key of group, or defaultValue when it is not configured
     */
    public abstract boolean enableByOrangeConfig(String group, String key, boolean defaultValue);

    /**
     * How long (ms) a trade-manager check made before a chat opens stays valid; 0 when no remote
     * configuration names it.
     */
    public long getRequestTmBeforeChatValidTime() {
        return 0L;
    }

    private static final class NoRemoteConfig extends HermesInterface {

        @Override
        public boolean enableByOrangeConfig(String group, String key, boolean defaultValue) {
            return defaultValue;
        }
    }
}
