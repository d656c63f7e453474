/*
 * Reads a signed-in member's membership through DefaultSubscriptionRepository backed by the
 * session's gateway. The load helper turns the repository's callback into a blocking return by
 * idling the main looper. The test changes the membership on the gateway between loads and
 * compares what unforced and forced loads return.
 */
package android.alibaba.member.subscription.data.repository;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import stubs.gateway.SubscriptionApis;
import unnamed.MembershipInfo;

/**
 * The membership the subscription screens read: fetched from the gateway once, then served from
 * the one-day cache until a forced refresh asks again.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultSubscriptionRepositoryTest {
    private MemberTestSession session;
    private SubscriptionApis subscriptions;

    @Before
    public void setUp() throws Exception {
        session = new MemberTestSession();
        session.signIn();
        subscriptions = session.gateway.api(SubscriptionApis.CURRENT);
    }

    @After
    public void tearDown() {
        session.close();
    }

    /**
     * Blocking wrapper: success stores the MembershipInfo and error stores the message string. The
     * loop idles up to 200 times with 20 ms sleeps, about 4 s. An error answer makes the cast
     * throw ClassCastException, and no answer returns null, so either one fails the test where the
     * result is used.
     */
    private static MembershipInfo load(DefaultSubscriptionRepository repository, boolean force) throws InterruptedException {
        AtomicReference<Object> answer = new AtomicReference<>();
        repository.getCurrentStatus(force, new SubscriptionRepository.Callback<MembershipInfo>() {
            @Override
            public void onSuccess(MembershipInfo result) {
                answer.set(result);
            }

            @Override
            public void onError(String message) {
                answer.set(message);
            }
        });
        for (int i = 0; i < 200 && answer.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return (MembershipInfo) answer.get();
    }

    @Test
    public void cachedMembershipUntilForcedRefresh() throws Exception {
        DefaultSubscriptionRepository repository = new DefaultSubscriptionRepository(RuntimeEnvironment.getApplication());
        // Clearing first keeps a cache left by another run from answering the first load.
        repository.clear();
        MembershipInfo first = load(repository, false);
        assertEquals("FREE", first.getPlanName());
        assertEquals(true, first.isFreeUser());

        // The last argument is what creditRemaining reports after the forced refresh (120 below).
        subscriptions.setMembership(session.aliId, "Pro", "PRO", 500, 120);
        // This load is unforced, so it still reports FREE although the gateway now holds Pro.
        assertEquals("FREE", load(repository, false).getPlanName());

        MembershipInfo refreshed = load(repository, true);
        assertEquals("Pro", refreshed.getPlanName());
        assertEquals(true, refreshed.isPaidUser());
        assertEquals(Integer.valueOf(120), refreshed.creditRemaining);
    }
}
