/*
 * Wraps an Android Slice in a credential-service CreateEntry through its public constructor.
 */
package unnamed;

import android.app.slice.Slice;
import android.service.credentials.CreateEntry;

public final class CreateEntryFactory {
    public static CreateEntry toCreateEntry(Slice slice) {
        return new CreateEntry(slice);
    }
}
