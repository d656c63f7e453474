/*
 * Supplies a new, unconfigured builder for Android ad services Topics requests.
 */
package unnamed;

import android.adservices.topics.GetTopicsRequest;

public final class TopicsRequests {

    /**
     * Creates a topics request builder.
     */
    public static GetTopicsRequest.Builder createTopicsRequestBuilder() {
        return new GetTopicsRequest.Builder();
    }
}
