package unnamed;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/** Hostname verifiers: DEFAULT checks the name against the peer's certificate as the platform does. */
public final class HostnameVerifiers {
    public static final HostnameVerifier DEFAULT = HttpsURLConnection.getDefaultHostnameVerifier();

    private HostnameVerifiers() {
    }
}
