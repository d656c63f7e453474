package unnamed;

import android.content.Context;

/**
 * The uploader environment ArupInitTask picks (0 online, 1 prepared, as it registers them with
 * UploaderGlobal). The uploader reads it through ArupConfigHandler.
 */
public class ArupEnvConfig {
    private final Context context;
    private volatile int environment;

    public ArupEnvConfig(Context context) {
        this.context = context;
    }

    public void setEnvironment(int environment) {
        this.environment = environment;
    }

    public int getEnvironment() {
        return environment;
    }
}
