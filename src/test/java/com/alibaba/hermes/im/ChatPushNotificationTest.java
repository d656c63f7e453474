/*
 * Tests chat push notifications from the main page, against a gateway started for each case that
 * also maps the supplier's IM account ids. setUp registers that account, signs the buyer in and
 * runs InitNotificationTask. The case then signs out, stores privacy consent and opens the main
 * page. While the page is paused it signs the buyer in, and after resuming it sends texts from the
 * supplier and reads the shadow NotificationManager. tearDown signs out, resets the preference
 * cache and stops the gateway.
 */
package com.alibaba.hermes.im;

import static com.alibaba.hermes.im.ImTestAccounts.createConversation;
import static com.alibaba.hermes.im.ImTestAccounts.login;
import static com.alibaba.hermes.im.ImTestAccounts.sendText;
import static com.alibaba.hermes.im.ImTestAccounts.setMember;
import static com.alibaba.hermes.im.ImTestAccounts.startGateway;
import static com.alibaba.hermes.im.ImTestAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.base.MemberInterface;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.android.intl.privacy.PrivacyInterceptor;
import com.alibaba.hermes.HermesModule;
import com.alibaba.hermes.im.ImTestAccounts.SignedIn;
import com.alibaba.intl.android.apps.poseidon.app.boottask.InitNotificationTask;
import com.galnetra.android.app.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.util.List;

import stubs.gateway.GatewayServer;
import stubs.gateway.ImAccountIdsApi;
import unnamed.PreferenceHelper;
import unnamed.PrivacyControlImpl;

/**
 * The chat push presenter (PresenterPushImpl, held by the main page): while the main page runs, a
 * supplier's text to the buyer who signed in over it is shown as a chat notification with the text;
 * once the main page is gone, the presenter has stopped listening and a further text shows nothing new.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatPushNotificationTest {
    private static final String BUYER = "2200541";
    private static final String SUPPLIER = "2200542";
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        gateway = startGateway();
        gateway.<ImAccountIdsApi>api(ImAccountIdsApi.NAME).addAccount("supplier-" + SUPPLIER, SUPPLIER, SUPPLIER);
        setMember(new SignedIn(BUYER));
        new InitNotificationTask().run();
    }

    @After
    public void tearDown() throws Exception {
        setMember(null);
        PreferenceHelper.resetCache();
        gateway.stop();
    }

    @Test
    public void supplierTextWhileTheMainPageRunsIsNotified() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HermesModule.getInstance().onApplicationCreate(app, null);
        login(SUPPLIER);
        String cid = createConversation(SUPPLIER, BUYER);

        // the main page opens signed out; the sign-in page over it signs the buyer in and closes
        Constructor<?> signedOut = Class.forName(MemberInterface.class.getName() + "$SignedOut").getDeclaredConstructor();
        // The signed-out member type is reached by reflection through its declared no-argument
        // constructor.
        signedOut.setAccessible(true);
        setMember((MemberInterface) signedOut.newInstance());
        // Consent is stored before intercept is called, so the privacy gate does not hold back the
        // main page's start.
        new PrivacyControlImpl().onPrivacyAgreed(app);
        PrivacyInterceptor.intercept(app);
        Intent intent = new Intent(app, MainActivity.class).putExtra("toATM", true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Pausing before the sign-in and resuming after it mirrors a sign-in page covering the
        // main page, so the page is resumed with the buyer signed in.
        main.pause();
        setMember(new SignedIn(BUYER));
        login(BUYER);
        main.resume();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        sendText(SUPPLIER, BUYER, cid, "samples ship monday");
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // Exactly one notification is expected, carrying the text as its content on the chat
        // channel.
        assertEquals(1, shown.size());
        assertEquals("samples ship monday", String.valueOf(shadowOf(shown.get(0)).getContentText()));
        assertEquals("ali_trade_manager", shown.get(0).getChannelId());

        // With the main page destroyed, a second text is sent; the loop drains the main looper 40
        // times over about a second, so any notification it would cause has time to appear.
        main.pause().stop().destroy();
        sendText(SUPPLIER, BUYER, cid, "and the invoice");
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // There is still one notification, and it still carries the first text, so the second text
        // produced nothing new.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertTrue(String.valueOf(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText())
                .contains("samples ship monday"));
    }
}
