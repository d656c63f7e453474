/*
 * Wraps the construction of an android.credentials.Credential from a type string and a Bundle of
 * extras.
 */
package unnamed;

import android.credentials.Credential;
import android.os.Bundle;

public final class CredentialFactory {
    public static Credential createCredential(String type, Bundle extras) {
        Credential credential = new Credential(type, extras);
        return credential;
    }
}
