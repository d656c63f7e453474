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
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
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
import com.taobao.login4android.Login;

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
 * J035-J037 through the routes the app opens, on the unpaid store and the gateway's plans: the
 * paywall (iapPay) shows the store's price and its buy step ends unpaid; the CN paywall (iapPayCN,
 * what the entry helper opens in this CN build) creates a pre-order and opens Alipay by its jump
 * schema; the coupon page (subscribeCoupon) shows the code and its redeem ends unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PaywallJobsTest {
    private final MemberTestSession session = new MemberTestSession();
    private SubscriptionApis subscriptions;
    private Activity from;

    public PaywallJobsTest() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
        session.signIn();
        setMember(new SignedIn());
        subscriptions = session.gateway.api(SubscriptionApis.PLANS);
        subscriptions.publishPlan("pro#monthly", "Pro", "PRO", "MONTHLY", "$25.00");
        BillingClient.STORE_PRODUCTS.add(new ProductDetails("pro", Collections.singletonList(
                new ProductDetails.SubscriptionOfferDetails("monthly", null, "offer-token-pro-monthly",
                        Collections.singletonList(new ProductDetails.PricingPhase("US$19.99", "USD", 19_990_000L))))));
        AccioMemberRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        from = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        BillingClient.STORE_PRODUCTS.clear();
        SubscriptionEntryHelper.clearInProgress();
        setMember(null);
        session.close();
    }

    private static void setMember(MemberInterface member) throws Exception {
        Field field = MemberInterface.class.getDeclaredField("sInstance");
        field.setAccessible(true);
        field.set(null, member);
    }

    /** The member module's implementation is not in the build: a signed-in member for the pages. */
    private static final class SignedIn extends MemberInterface {
        @Override public void init(Application application) { }
        @Override public boolean isLoggedIn() { return true; }
        @Override public boolean isLoggedInForAccount(String accId) { return true; }
        @Override public String getAliId() { return Login.getUserId(); }
        @Override public String getLoginId() { return MemberTestSession.EMAIL; }
        @Override public String getMemberId() { return Login.getUserId(); }
        @Override public String getSid() { return Login.getSid(); }
        @Override public String getAccessToken() { return Login.getSid(); }
        @Override public String getEmail() { return MemberTestSession.EMAIL; }
        @Override public String getLoginIdByAliId(String id) { return null; }
        @Override public String getAliIdByLoginId(String loginId) { return null; }
        @Override public void startMemberSignInPage(Context context) { }
        @Override public void startMemberSignInPageWithBundle(Bundle options) { }
        @Override public void invokeMemberSignIn(Intent intent) { }
        @Override public void logout(Context context) { }
    }

    @Test
    public void paywallShowsStorePriceAndBuyEndsUnpaid() throws Exception {
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://iapPay?src=settings&traceId=t-35");
        SubscriptionPaywallActivity page = open(SubscriptionPaywallActivity.class);
        View buy = page.findViewById(R.id.btnPrimary);
        ViewGroup cycles = page.findViewById(R.id.cycleContainer);
        waitFor(() -> buy.getVisibility() == View.VISIBLE && texts(cycles).contains("19.99"));
        assertTrue(texts(cycles), texts(cycles).contains("19.99"));

        buy.performClick();
        waitFor(() -> false);
        assertFalse(page.isFinishing());
    }

    @Test
    public void cnPaywallOpensAlipayByTheJumpSchema() throws Exception {
        SubscriptionEntryHelper.show(from, "settings", "t-36");
        SubscriptionPaywallCNActivity page = open(SubscriptionPaywallCNActivity.class);
        View subscribe = page.findViewById(R.id.btnPrimary);
        waitFor(() -> subscribe.getVisibility() == View.VISIBLE);
        ((CheckBox) page.findViewById(R.id.cb_auto_renewal)).setChecked(true);

        subscribe.performClick();
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent alipay = shadowOf(page).getNextStartedActivity();
        assertNotNull(alipay);
        assertEquals(Intent.ACTION_VIEW, alipay.getAction());
        assertTrue(alipay.getDataString(), alipay.getDataString().startsWith("alipays://platformapi/startapp?orderId="));
    }

    @Test
    public void couponPageShowsTheCodeAndRedeemEndsUnpaid() throws Exception {
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://subscribeCoupon?id=pro%23monthly&coupon=save10");
        SubscriptionCouponActivity page = open(SubscriptionCouponActivity.class);
        assertEquals("SAVE10", ((TextView) page.findViewById(R.id.tvCode)).getText().toString());

        page.findViewById(R.id.btn_redeem).performClick();
        assertTrue(SubscriptionEntryHelper.inProgress);
        waitFor(() -> !SubscriptionEntryHelper.inProgress);
        assertFalse(SubscriptionEntryHelper.inProgress);
        assertFalse(page.isFinishing());
    }

    private <T extends Activity> T open(Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing opened", started);
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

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

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
