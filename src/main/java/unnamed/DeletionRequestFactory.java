package unnamed;

import android.adservices.measurement.DeletionRequest;

/**
 * Hands out a fresh DeletionRequest.Builder for callers to fill in.
 */
public final class DeletionRequestFactory {

    public static DeletionRequest.Builder createBuilder() {
        return new DeletionRequest.Builder();
    }
}
