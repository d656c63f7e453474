/*
 * Packs one call to the billing client's static A1 into a Callable so it can be run later or on
 * another thread: the constructor captures the client, bundle, activity and result receiver, and
 * call forwards exactly those four values and returns null.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.concurrent.Callable;

public final class BillingResultCallable implements Callable {
    public final com.android.billingclient.api.a billingClient;
    public final Bundle bundle;
    public final Activity activity;
    public final ResultReceiver resultReceiver;

    public BillingResultCallable(com.android.billingclient.api.a billingClient, Bundle bundle, Activity activity, ResultReceiver resultReceiver) {
        this.billingClient = billingClient;
        this.bundle = bundle;
        this.activity = activity;
        this.resultReceiver = resultReceiver;
    }

    @Override
    public final Object call() {
        com.android.billingclient.api.a.A1(this.billingClient, this.bundle, this.activity, this.resultReceiver);
        return null;
    }
}
