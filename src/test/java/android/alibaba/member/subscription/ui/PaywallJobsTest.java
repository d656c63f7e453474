/*
 * Drives the paywall, the CN paywall and the coupon page on the member module's
 * MemberInterfaceImpl with a signed-in session. The gateway has a published pro#monthly plan, and
 * the billing client lists the matching store product. Each page is reached through a route or
 * facade call made from a plain activity, then built from the intent that activity started. Each
 * test uses waitFor to idle the main looper until the page reaches the state it checks, and reads
 * the UI through small view-tree helpers. Static state (the MemberInterface singleton, the billing
 * store and the purchase lock) is reset in setUp or tearDown.
 */
package android.alibaba.member.subscription.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.alibaba.member.activity.SubscriptionCouponActivity;
import android.alibaba.member.subscription.facade.SubscriptionEntryHelper;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.interfaceimpl.MemberInterfaceImpl;
import android.app.Dialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.android.billingclient.api.Purchase;
import org.robolectric.shadows.ShadowDialog;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import unnamed.MembershipInfo;
import android.app.Activity;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alibaba.intl.android.routes.AccioMemberRouteProvider;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.galnetra.android.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import stubs.gateway.SubscriptionApis;

/**
 * J034-J037 on the member module's own facade (MemberInterfaceImpl, signed in to the gateway), the
 * gateway's plans and the unpaid store stand-in, through the routes the app opens: the paywall
 * (iapPay) shows the store's price; its buy opens the store's sheet for the plan's offer and, left
 * unpaid, leaves the user on the paywall; a purchase the test pays is bound to the account, the
 * page says so and closes on Continue, and the facade then answers the new plan. The CN paywall
 * (iapPayCN, where MemberInterface.openSubscriptionPage leads in this CN build) creates a pre-order
 * and opens Alipay. The coupon page (subscribeCoupon) sends the coupon's store offer to the sheet
 * and, left unpaid, stays to be tried again.
 */
@RunWith(RobolectricTestRunner.class)
public class PaywallJobsTest {
    /**
     * Shared by setUp's store product and the tests that rebuild STORE_PRODUCTS, so all of them
     * list the same monthly offer and token.
     */
    private static final ProductDetails.SubscriptionOfferDetails MONTHLY = new ProductDetails.SubscriptionOfferDetails(
            "monthly", null, "offer-token-pro-monthly",
            Collections.singletonList(new ProductDetails.PricingPhase("US$19.99", "USD", 19_990_000L)));
    /**
     * JUnit builds a new instance per test method, so each test gets its own session.
     */
    private final MemberTestSession session = new MemberTestSession();
    private SubscriptionApis subscriptions;
    private Activity from;

    /**
     * The empty constructor declares Exception so the session field's initializer may throw a
     * checked one.
     */
    public PaywallJobsTest() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
        session.signIn();
        setMember(null); // the next MemberInterface.getInstance() loads the member module's own
        subscriptions = session.gateway.api(SubscriptionApis.PLANS);
        // The gateway's "$25.00" differs from the store's "US$19.99", so the cycle checks can tell
        // which source a card shows.
        subscriptions.publishPlan("pro#monthly", "Pro", "PRO", "MONTHLY", "$25.00");
        BillingClient.STORE_PRODUCTS.add(new ProductDetails("pro", Collections.singletonList(MONTHLY)));
        // Without the member routes, jumpPage has nothing to resolve iapPay or subscribeCoupon to.
        AccioMemberRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        // Every route or facade call starts its page from this activity, and open() takes that
        // start back from its shadow.
        from = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // STORE_PRODUCTS and OPENED_SHEETS are static, so they are reset here or the next test
        // would see this one's products and sheets.
        BillingClient.resetStore();
        SubscriptionEntryHelper.clearInProgress();
        setMember(null);
        session.close();
    }

    /**
     * Writes the private static sInstance by reflection. Clearing it in both setUp and tearDown
     * keeps one test's facade out of the next.
     */
    private static void setMember(MemberInterface member) throws Exception {
        Field field = MemberInterface.class.getDeclaredField("sInstance");
        field.setAccessible(true);
        field.set(null, member);
    }

    private SubscriptionPaywallActivity openPaywall() throws Exception {
        // Guards that the reset in setUp took effect, so the paywall runs on the module's own
        // facade.
        assertTrue(MemberInterface.getInstance() instanceof MemberInterfaceImpl);
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://iapPay?src=settings&traceId=t-35");
        SubscriptionPaywallActivity page = open(SubscriptionPaywallActivity.class);
        View buy = page.findViewById(R.id.btnPrimary);
        ViewGroup cycles = page.findViewById(R.id.cycleContainer);
        // The wait needs both the visible buy button and a card with the store price 19.99. The
        // assert after it repeats the price check with the card texts as its failure message.
        waitFor(() -> buy.getVisibility() == View.VISIBLE && texts(cycles).contains("19.99"));
        assertTrue(texts(cycles), texts(cycles).contains("19.99"));
        return page;
    }

    @Test
    public void paywallBuyLeftUnpaidKeepsTheUserOnThePaywall() throws Exception {
        SubscriptionPaywallActivity page = openPaywall();
        View buy = page.findViewById(R.id.btnPrimary);
        assertEquals("Get Pro", ((TextView) buy).getText().toString());
        assertTrue(texts(page.findViewById(R.id.featureList)), texts(page.findViewById(R.id.featureList)).contains("Credits"));
        // each feature row lays its name out in the card, before the row's values
        ViewGroup features = page.findViewById(R.id.featureList);
        for (int i = 0; i < features.getChildCount(); i++) {
            View name = features.getChildAt(i).findViewById(R.id.tvFeatureName);
            // The name must start inside the row, have width, and end at or before the status
            // column's left edge.
            assertTrue(name.getLeft() >= 0 && name.getWidth() > 0
                    && name.getRight() <= features.getChildAt(i).findViewById(R.id.tvTargetStatus).getLeft());
        }

        buy.performClick();
        // The wait needs both an opened sheet and the loading fragment gone, so the checks below
        // see the settled state.
        waitFor(() -> !BillingClient.OPENED_SHEETS.isEmpty() && !loading(page));
        assertEquals(1, BillingClient.OPENED_SHEETS.size());
        // The token is the monthly offer's, so the sheet was given the offer of the published
        // pro#monthly plan.
        assertEquals("offer-token-pro-monthly", BillingClient.OPENED_SHEETS.get(0).productDetailsParams.get(0).offerToken);
        // unpaid: no bind, no status dialog; the paywall stays with its buy button
        assertFalse(ShadowDialog.getLatestDialog() instanceof SubscriptionStatusDialog);
        assertFalse(loading(page));
        assertFalse(page.isFinishing());
        assertTrue(buy.isShown() && buy.isEnabled());
    }

    @Test
    public void eachCycleCardShowsTheStorePriceOfItsOwnBasePlan() throws Exception {
        subscriptions.publishPlan("pro#annually", "Pro", "PRO", "ANNUALLY", "$250.00");
        // Rebuilt so the single "pro" product carries both offers, monthly first.
        BillingClient.STORE_PRODUCTS.clear();
        BillingClient.STORE_PRODUCTS.add(new ProductDetails("pro", Arrays.asList(MONTHLY,
                new ProductDetails.SubscriptionOfferDetails("annually", null, "offer-token-pro-annually",
                        Collections.singletonList(new ProductDetails.PricingPhase("US$199.99", "USD", 199_990_000L))))));
        SubscriptionPaywallActivity page = openPaywall();
        ViewGroup cycles = page.findViewById(R.id.cycleContainer);
        waitFor(() -> texts(cycles).contains("199.99"));

        assertTrue(texts(cycles), texts(cycles).contains("$19.99"));
        assertTrue(texts(cycles), texts(cycles).contains("$199.99"));
        // Besides both store prices the cards must show "$16.7". For scale, 199.99 over twelve
        // months is 16.67.
        assertTrue(texts(cycles), texts(cycles).contains("$16.7"));
    }

    @Test
    public void paidPurchaseIsBoundAndThePaywallClosesOnContinue() throws Exception {
        SubscriptionPaywallActivity page = openPaywall();
        // Queues a purchase in the PURCHASED state for the next sheet, so this buy completes
        // instead of being left unpaid.
        BillingClient.payNextPurchase(new Purchase("gp-token-1", "GPA.0001", Collections.singletonList("pro"),
                Purchase.PurchaseState.PURCHASED, false));

        page.findViewById(R.id.btnPrimary).performClick();
        // statusDialog() returns null until a showing SubscriptionStatusDialog is the latest
        // dialog, so it is read again inside the condition.
        waitFor(() -> statusDialog() != null
                && statusDialog().getCurrentStatus() == SubscriptionStatusDialog.Status.SUCCESS);
        SubscriptionStatusDialog status = statusDialog();
        assertEquals(SubscriptionStatusDialog.Status.SUCCESS, status.getCurrentStatus());
        assertTrue(texts(status.getWindow().getDecorView()),
                texts(status.getWindow().getDecorView()).contains(page.getString(R.string.subscription_status_success)));
        // The success status alone does not close the page; the Continue tap below does.
        assertFalse(page.isFinishing());

        // clickText taps every view whose text equals the Continue string, not only the first.
        clickText(status.getWindow().getDecorView(), page.getString(R.string.subscription_status_continue));
        waitFor(page::isFinishing);
        assertTrue(page.isFinishing());
        AtomicReference<MembershipInfo> info = new AtomicReference<>();
        // true forces a refresh, so the answer comes after the bind rather than from anything
        // loaded before the purchase.
        MemberInterface.getInstance().getSubscriptionInfo(true, new MemberInterface.SubscriptionInfoCallback() {
            @Override public void onSubscriptionInfoLoaded(MembershipInfo data) { info.set(data); }
            @Override public void onSubscriptionInfoError(String message) { }
        });
        waitFor(() -> info.get() != null);
        assertEquals("Pro", info.get().getPlanName());
        // The bound subscription records GOOGLE_PLAY as its channel, unlike the APPLE_PAY case
        // elsewhere that is routed to store guidance.
        assertEquals("GOOGLE_PLAY", info.get().subscription.paymentChannel);
    }

    @Test
    public void subscriptionPageOpensTheCnPaywallWhichOpensAlipay() throws Exception {
        MemberInterface.getInstance().openSubscriptionPage(from, "settings");
        // open() asserts that the started intent names the CN activity, so a wrong target fails
        // here.
        SubscriptionPaywallCNActivity page = open(SubscriptionPaywallCNActivity.class);
        View subscribe = page.findViewById(R.id.btnPrimary);
        waitFor(() -> subscribe.getVisibility() == View.VISIBLE);
        assertEquals("Get Pro", ((TextView) subscribe).getText().toString());
        waitFor(() -> texts(page.findViewById(R.id.cycleContainer)).contains("USD / month"));
        assertTrue(texts(page.findViewById(R.id.cycleContainer)), texts(page.findViewById(R.id.cycleContainer)).contains("USD / month"));
        ((CheckBox) page.findViewById(R.id.cb_auto_renewal)).setChecked(true);

        subscribe.performClick();
        // peek leaves the intent queued, so the getNextStartedActivity call after it still returns
        // it.
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent alipay = shadowOf(page).getNextStartedActivity();
        assertNotNull(alipay);
        assertEquals(Intent.ACTION_VIEW, alipay.getAction());
        // The orderId query parameter shows that a pre-order was created before Alipay was opened.
        assertTrue(alipay.getDataString(), alipay.getDataString().startsWith("alipays://platformapi/startapp?orderId="));
    }

    @Test
    public void couponOfferReachesTheStoreSheetAndUnpaidRedeemCanBeRetried() throws Exception {
        // the coupon's offer first: without an exact match the last offer of the base plan is taken
        BillingClient.STORE_PRODUCTS.clear();
        // The save10 offer comes before MONTHLY, so a fallback to the last offer would pick the
        // monthly token and fail the token check below.
        BillingClient.STORE_PRODUCTS.add(new ProductDetails("pro", Arrays.asList(
                new ProductDetails.SubscriptionOfferDetails("monthly", "save10", "offer-token-pro-save10",
                        Collections.singletonList(new ProductDetails.PricingPhase("US$17.99", "USD", 17_990_000L))),
                MONTHLY)));
        // %23 is the URL-encoded '#', so the id decodes to pro#monthly#save10.
        RouteConfig.getInstance().getRouter().jumpPage(from,
                "enalibaba://subscribeCoupon?id=pro%23monthly%23save10&coupon=save10");
        SubscriptionCouponActivity page = open(SubscriptionCouponActivity.class);
        TextView code = page.findViewById(R.id.tvCode);
        // The page shows the code in upper case although the route passed save10.
        assertEquals("SAVE10", code.getText().toString());

        View redeem = page.findViewById(R.id.btn_redeem);
        redeem.performClick();
        // This check runs right after the click, before any idling, so the lock is seen set while
        // the purchase is under way.
        assertTrue(SubscriptionEntryHelper.inProgress);
        // The lock is released once the unpaid sheet is answered, and that release ends the wait.
        waitFor(() -> !SubscriptionEntryHelper.inProgress);
        assertEquals(1, BillingClient.OPENED_SHEETS.size());
        assertEquals("offer-token-pro-save10", BillingClient.OPENED_SHEETS.get(0).productDetailsParams.get(0).offerToken);
        // unpaid: the coupon page stays as it was, and redeem opens the sheet again
        assertFalse(page.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog() instanceof SubscriptionStatusDialog);
        assertEquals("SAVE10", code.getText().toString());
        // A second redeem reaches the sheet only because the lock was released, which the count of
        // 2 confirms.
        redeem.performClick();
        waitFor(() -> !SubscriptionEntryHelper.inProgress);
        assertEquals(2, BillingClient.OPENED_SHEETS.size());
        assertFalse(page.isFinishing());
    }

    /**
     * Returns true while any LoadingDialogFragment is attached to the page's fragment manager.
     */
    private static boolean loading(FragmentActivity page) {
        for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LoadingDialogFragment) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the latest dialog is of another type or is no longer showing.
     */
    private static SubscriptionStatusDialog statusDialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest instanceof SubscriptionStatusDialog && latest.isShowing() ? (SubscriptionStatusDialog) latest : null;
    }

    /**
     * The recursion continues through siblings after a match, so every TextView with that text is
     * clicked.
     */
    private static void clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /**
     * Takes the next start queued on from, so it must follow the call that opened the page. It
     * fails if nothing started or another activity did, then builds the page from that exact
     * intent.
     */
    private <T extends Activity> T open(Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing opened", started);
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /**
     * Collects the text of every TextView in the tree depth first, each followed by a space. Views
     * that are neither TextView nor ViewGroup add nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /**
     * Runs up to 250 rounds of idling with 20 ms sleeps, about 5 s, then idles once more. On
     * timeout it returns quietly, so the caller's own assert reports the failure.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
