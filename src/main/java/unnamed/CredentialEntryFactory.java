package unnamed;

import android.app.slice.Slice;
import android.service.credentials.BeginGetCredentialOption;
import android.service.credentials.CredentialEntry;

/**
 * Factory for creating a {@link CredentialEntry} instance.
 */
public final class CredentialEntryFactory {

    /** Creates a {@link CredentialEntry} instance. */
    public static CredentialEntry create(BeginGetCredentialOption beginGetCredentialOption, Slice slice) {
        // Both arguments go to the platform constructor unchanged, with no checks.
        return new CredentialEntry(beginGetCredentialOption, slice);
    }
}
