package unnamed;

import android.adservices.customaudience.JoinCustomAudienceRequest;

/**
 * This class contains methods to build a {@link JoinCustomAudienceRequest}.
 */
public final class CustomAudienceBuilders {
    /** @return a {@link JoinCustomAudienceRequest.Builder}. */
    public static JoinCustomAudienceRequest.Builder newBuilder() {
        // Returns a new, empty builder on every call.
        return new JoinCustomAudienceRequest.Builder();
    }
}
