/*
 * Lists one Google Play product in BillingClient.STORE_PRODUCTS and calls launchBilling for
 * "pro#monthly" from a real activity. It then polls the main looper until the
 * SubscriptionResultCallback records an outcome. The test expects a cancel and the static
 * inProgress flag cleared. tearDown resets the billing store and calls clearInProgress so the
 * static product list and the lock do not carry into later tests.
 */
package android.alibaba.member.subscription.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.base.MemberInterface;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/**
 * J035 (the buy step): a Google Play purchase of a plan the store lists goes from the entry helper
 * through the purchase session and the billing client to the store's purchase sheet; the store
 * stand-in's user leaves it unpaid, so the caller hears a cancel and the purchase lock is released.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionEntryHelperTest {

    @After
    public void tearDown() {
        BillingClient.resetStore();
        SubscriptionEntryHelper.clearInProgress();
    }

    @Test
    public void googlePlayPurchaseEndsUnpaidAndReleasesTheLock() throws Exception {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        // Product "pro" with base plan "monthly" lines up with the two halves of the "pro#monthly"
        // id passed to launchBilling. The offer token is what the purchase sheet would be given.
        BillingClient.STORE_PRODUCTS.add(new ProductDetails("pro", Collections.singletonList(
                new ProductDetails.SubscriptionOfferDetails("monthly", null, "offer-token-pro-monthly",
                        Collections.singletonList(new ProductDetails.PricingPhase("US$19.99", "USD", 19_990_000L))))));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Each callback writes a distinct string, so the assert tells success, failure and cancel
        // apart, and a failure keeps its message.
        AtomicReference<String> outcome = new AtomicReference<>();

        SubscriptionEntryHelper.launchBilling(activity, "pro#monthly", null, "client", false, "secret",
                new MemberInterface.SubscriptionResultCallback() {
                    @Override
                    public void onSubscriptionSuccess() {
                        outcome.set("success");
                    }

                    @Override
                    public void onSubscriptionFailed(String message) {
                        outcome.set("failed: " + message);
                    }

                    @Override
                    public void onSubscriptionCancel() {
                        outcome.set("cancel");
                    }
                });
        // The loop polls up to 200 times at 10 ms, about 2 s. If nothing arrives, outcome stays
        // null and the equality assert fails.
        for (int i = 0; i < 200 && outcome.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals("cancel", outcome.get());
        // inProgress is a static field read directly, so this sees the lock's state right after
        // the callback.
        assertFalse(SubscriptionEntryHelper.inProgress);
    }
}
