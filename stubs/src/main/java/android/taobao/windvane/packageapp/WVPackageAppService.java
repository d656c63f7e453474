// Stand-in for WindVane's package-app service: keeps the config object the app registers.
package android.taobao.windvane.packageapp;

public class WVPackageAppService {
    private static volatile Object config;

    public static void registerWvPackageAppConfig(Object packageAppConfig) {
        config = packageAppConfig;
    }

    public static Object getWvPackageAppConfig() {
        return config;
    }
}
