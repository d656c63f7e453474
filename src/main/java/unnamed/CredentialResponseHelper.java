/*
 * Wraps one Credential in a new GetCredentialResponse through a single static helper.
 */
package unnamed;

import android.credentials.Credential;
import android.credentials.GetCredentialResponse;

public final class CredentialResponseHelper {

    public static GetCredentialResponse wrapCredential(Credential credential) {
        return new GetCredentialResponse(credential);
    }

}
