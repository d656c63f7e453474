package unnamed;

import android.text.TextUtils;

/**
 * Which hosts connection events are reported for: a bare host name or address, without a scheme,
 * path, port or spaces.
 */
public class HostFilter {

    public static boolean accept(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == ':' || c == '[' || c == ']')) {
                return false;
            }
        }
        return !host.contains("://");
    }
}
