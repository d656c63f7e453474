package unnamed;

/** Notes that the IM notification channels were registered in this process (ImSettingsUtils.createImChannel). */
public final class ChannelRegistrar {
    private static volatile boolean registered;

    private ChannelRegistrar() {
    }

    public static void register() {
        registered = true;
    }
}
