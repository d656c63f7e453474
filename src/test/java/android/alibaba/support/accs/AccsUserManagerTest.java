/*
 * Exercises AccsUserManager's static user bookkeeping and the start of the push channel. setUp
 * hands SourcingBase the application context and empties the bound and pending user sets, which
 * are reached statically and would otherwise carry over between tests. Three tests look only at
 * those sets: binding twice, rebinding then unbinding, and an empty id. The host test swaps
 * AccsEnvConfig's static host arrays and restores them in finally. The last test points every host
 * at a local GatewayServer, binds a user before initialize, and follows one delivered message
 * through AccsDispatcherService to a business data listener.
 */
package android.alibaba.support.accs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.android.intl.accs.interfaces.AccsConnectInfo;
import com.alibaba.android.intl.accs.interfaces.AccsInterface;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.taobao.accs.ACCSClient;
import com.taobao.accs.AccsClientConfig;
import com.taobao.accs.base.TaoBaseService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.gateway.GatewayServer;
import unnamed.AccsEnvConfig;
import unnamed.AccsInitializer;

/**
 * J101: the signed-in user is bound to push as an alias and unbound on sign-out; the channel
 * starts against the stand-in gateway, binds the users that waited for it, and hands pushed
 * business data to the business listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class AccsUserManagerTest {

    private Context context;

    @Before
    public void setUp() {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        context = RuntimeEnvironment.getApplication();
        AccsUserManager.clearBoundUserIds();
        AccsUserManager.clearPendingUserIds();
    }

    @Test
    public void aliasIsBoundOnceAndDroppedWhenAllAreUnbound() {
        // The same id is bound twice, and the size check below proves the set keeps it only once.
        AccsUserManager.bindAgooAlias(context, "aliId-7");
        AccsUserManager.bindAgooAlias(context, "aliId-7");

        assertTrue(AccsUserManager.getBoundUserIds().contains("aliId-7"));
        assertEquals(1, AccsUserManager.getBoundUserIds().size());

        AccsUserManager.unbindAllAgooAliases(context);

        assertFalse(AccsUserManager.getBoundUserIds().contains("aliId-7"));
    }

    @Test
    public void signedOutUserIsNoLongerPendingAfterARebind() {
        // Both defer flags are off before binding; the test then checks that unbinding after a
        // MODE_BOTH rebind leaves no pending entry for the user.
        AccsUserManager.setDeferAccsBind(false);
        AccsUserManager.setDeferAgooBind(false);
        AccsInterface.getInstance().bindAgooUser(context, "aliId-5");
        AccsUserManager.rebindUsers(context, AccsUserManager.MODE_BOTH);
        AccsInterface.getInstance().unbindAgooUser(context, "aliId-5");

        assertFalse(AccsUserManager.pendingUserIds.contains("aliId-5"));
    }

    @Test
    public void emptyUserIsNeitherPendingNorBound() {
        // An empty id must reach neither the bound set nor the pending set.
        AccsUserManager.bindAgooAlias(context, "");

        assertTrue(AccsUserManager.getBoundUserIds().isEmpty());
        assertTrue(AccsUserManager.pendingUserIds.isEmpty());
    }

    @Test
    public void givenChannelAndCenterHostsEachReachTheirOwnHost() throws Exception {
        // setDefaultHosts writes into these static arrays, so copies are taken first and their
        // three entries are copied back in finally.
        String[] inapp = AccsEnvConfig.inappHosts.clone();
        String[] channel = AccsEnvConfig.channelHosts.clone();
        try {
            // The channel and center hosts differ, which shows each config value comes from its
            // own array: the channel host from the first, the inapp host from the second.
            AccsInitializer.setDefaultHosts(new String[]{"channel.test", "channel.test", "channel.test"},
                    new String[]{"center.test", "center.test", "center.test"});
            AccsClientConfig config = AccsInitializer.buildAccsClientConfig((Application) context,
                    SourcingBase.getInstance().getRuntimeContext(), 0, true);
            assertEquals("center.test", config.getInappHost());
            assertEquals("channel.test", config.getChannelHost());
        } finally {
            System.arraycopy(inapp, 0, AccsEnvConfig.inappHosts, 0, 3);
            System.arraycopy(channel, 0, AccsEnvConfig.channelHosts, 0, 3);
        }
    }

    @Test
    public void channelStartsOnTheGatewayAndBindsTheWaitingUser() throws Exception {
        // Every default host points at the local gateway, so the channel connects to it alone.
        GatewayServer gateway = GatewayServer.withAllApis().start(0);
        try {
            String[] hosts = {gateway.getHost(), gateway.getHost(), gateway.getHost()};
            AccsInitializer.setDefaultHosts(hosts, hosts);
            AccsInterface accs = AccsInterface.getInstance();
            // The user is bound before initialize, so the assertions after initialize show that it
            // binds users who waited.
            accs.bindAccsUser(context, "aliId-9");

            accs.initialize((Application) context, true);

            assertEquals("aliId-9", ACCSClient.getAccsClient("default").getBoundUserId());
            assertTrue(AccsUserManager.isAppBound());
            assertTrue(AccsUserManager.getBoundUserIds().contains("aliId-9"));
            // Connection info appears later, so this polls up to 50 times at 50 ms (about 2.5 s)
            // before reading it.
            for (int i = 0; i < 50 && accs.getCurrentAccsConnectInfo() == null; i++) {
                Thread.sleep(50);
            }
            AccsConnectInfo info = accs.getCurrentAccsConnectInfo();
            assertTrue(info.connected);
            assertEquals(gateway.getHost(), info.host);
            assertTrue(accs.isAccsConnected("default"));

            List<String> arrived = new ArrayList<>();
            // Each delivery is recorded as serviceId/businessType/data/userId, so one list
            // equality checks all four fields.
            AccsInterface.registerAccsBusinessDataListener((ctx, serviceId, businessType, dataId, data, userId) ->
                    arrived.add(serviceId + "/" + businessType + "/" + new String(data) + "/" + userId));
            accs.registerServiceId("im", AccsDispatcherService.class.getName());
            // The TYPE_BUSINESS header value "chat" is what the listener receives as businessType.
            assertTrue(ACCSClient.getAccsClient("default").deliver(context, "im", "d1", "hello".getBytes(),
                    Collections.singletonMap(TaoBaseService.ExtHeaderType.TYPE_BUSINESS, "chat")));
            // the application starts services asked for before its start is done 10 s later
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            // Robolectric records started services without running them, so the test takes the
            // recorded intent and runs AccsDispatcherService by hand.
            Intent started = shadowOf((Application) context).getNextStartedService();
            Robolectric.buildService(AccsDispatcherService.class, started).create().startCommand(0, 1);
            assertEquals(Collections.singletonList("im/chat/hello/aliId-9"), arrived);
        } finally {
            // The gateway is stopped in finally, so a failed assertion does not leave it running.
            gateway.stop();
        }
    }
}
