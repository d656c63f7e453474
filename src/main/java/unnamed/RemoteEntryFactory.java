/*
 * Wraps a Slice in a new credentials-framework RemoteEntry.
 */
package unnamed;

import android.app.slice.Slice;
import android.service.credentials.RemoteEntry;

public final class RemoteEntryFactory {
    public static RemoteEntry create(Slice slice) {
        return new RemoteEntry(slice);
    }
}
