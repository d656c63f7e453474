/*
 * Sets the start instant on a measurement DeletionRequest builder and returns the builder so calls
 * can be chained.
 */
package unnamed;

import android.adservices.measurement.DeletionRequest;

import java.time.Instant;

public final class DeletionRequestHelper {

    public static DeletionRequest.Builder setStartInstant(DeletionRequest.Builder builder, Instant instant) {
        return builder.setStart(instant);
    }
}
