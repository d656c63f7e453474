package unnamed;

import android.app.Application;

/**
 * What the uploader asks the app once it is set up (UploaderGlobal.d): the application and the
 * environment to upload to.
 */
public class ArupConfigHandler {
    private final Application application;
    private final ArupEnvConfig envConfig;

    public ArupConfigHandler(Application application, ArupEnvConfig envConfig) {
        this.application = application;
        this.envConfig = envConfig;
    }

    public Application getApplication() {
        return application;
    }

    public int getEnvironment() {
        return envConfig.getEnvironment();
    }
}
