package unnamed;

import android.os.OutcomeReceiver;

/**
 * Helper to deliver result to {@link OutcomeReceiver}.
 */
public final class OutcomeHelper {

    /**
     * Deliver result to OutcomeReceiver
     *
     * @param receiver The result receiver.
     * @param result The result
     */
    public static void deliverResult(OutcomeReceiver receiver, Object result) {
        // receiver must not be null. result is passed as is, so its type must match what the
        // receiver expects.
        receiver.onResult(result);
    }
}
