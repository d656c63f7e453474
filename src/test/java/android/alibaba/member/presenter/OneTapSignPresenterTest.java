/*
 * Runs the one-tap presenter's Google sign-in inside a Robolectric activity with no client id
 * configured, and reads the failure broadcast it sends. A local-broadcast receiver keeps the
 * intent it is given. The presenter is driven through a view stub whose agreement step accepts at
 * once. The main looper is idled so queued work and the broadcast are delivered before the extras
 * are read.
 */
package android.alibaba.member.presenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.alibaba.member.contract.OneTapSignContract;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ali.user.mobile.rpc.RpcResponse;
import com.taobao.android.sns4android.SNSPlatform;
import com.taobao.login4android.broadcast.LoginAction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * J024 rule: One Tap needs a Google server client id from the SNS sign-in options; with none
 * configured the attempt ends at once in the "SNS auth fail" broadcast (code 711, sns_code -1).
 */
@RunWith(RobolectricTestRunner.class)
public class OneTapSignPresenterTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own session,
     * which tearDown closes.
     */
    private final MemberTestSession session = new MemberTestSession();

    /**
     * The empty constructor declares Exception so the session field's initializer may throw a
     * checked one.
     */
    public OneTapSignPresenterTest() throws Exception {
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void oneTapWithoutClientIdReportsAuthFail() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // An AtomicReference lets the anonymous receiver store into an effectively final local. If
        // no failure broadcast arrives it stays null, and the asserts then fail with a
        // NullPointerException.
        AtomicReference<Intent> fail = new AtomicReference<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                fail.set(intent);
            }
        }, new IntentFilter(LoginAction.NOTIFY_SNS_AUTH_FAIL.name()));

        OneTapSignPresenterImpl presenter = new OneTapSignPresenterImpl(new OneTapSignContract.OneTapSignView() {
            @Override
            public Lifecycle getLifecycle() {
                return activity.getLifecycle();
            }

            @Override
            public void showHelpCenterDialog(RpcResponse response) {
            }

            @Override
            public void runAfterAgreementAccepted(OneTapSignContract.AgreementCallback callback) {
                // Accepting at once lets signIn pass the agreement gate without any UI; null is
                // handed over as the accepted argument.
                callback.onAccepted(null);
            }
        });
        presenter.signIn(SNSPlatform.PLATFORM_GOOGLE_ONE_TAP, activity);
        // LocalBroadcastManager.sendBroadcast delivers through a main-looper handler, so without
        // this idle the receiver may not have run yet.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("711", fail.get().getStringExtra("errorCode"));
        assertEquals("-1", fail.get().getStringExtra("sns_code"));
        // This comes after the asserts, so a failing assert skips it.
        presenter.onDestroy();
    }
}
