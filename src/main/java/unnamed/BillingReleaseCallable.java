/*
 * Wraps the static call a on the held client as a Callable so it can be submitted to an executor,
 * and it always returns null.
 */
package unnamed;

import com.android.billingclient.api.g;

import java.util.concurrent.Callable;

public final class BillingReleaseCallable implements Callable {
    public final g client;

    public BillingReleaseCallable(g client) {
        this.client = client;
    }

    @Override
    public final Object call() {
        g.a(this.client);
        return null;
    }
}
