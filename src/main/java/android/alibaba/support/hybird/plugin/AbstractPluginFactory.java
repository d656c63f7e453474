package android.alibaba.support.hybird.plugin;

/**
 * Gives the hybrid facade the app's native side of the common bridge (see AliPlugin).
 */
public interface AbstractPluginFactory {
    AliPlugin createAliPlugin();
}
