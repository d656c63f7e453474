package unnamed;

/**
 * The crash SDK's app id and whether native crashes are caught too.
 */
public class CrashConfig {
    public final String appId;
    public final boolean catchNative;

    public CrashConfig(String appId, boolean catchNative) {
        this.appId = appId;
        this.catchNative = catchNative;
    }
}
