package unnamed;

/**
 * The file provider authority the web container hands files out through.
 */
public class FileProviderHelper {
    private static volatile String authority;

    public static void setAuthority(String value) {
        authority = value;
    }

    public static String getAuthority() {
        return authority;
    }
}
