/*
 * Builds a full URL by prefixing the host config's base URL.
 */
package unnamed;

public class BaseUrlUtils {

    public static String prependBaseUrl(String urlPath) {
        return HostConfig.getInstance().getBaseUrl() + urlPath;
    }

}
