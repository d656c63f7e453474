/*
 * Feeds push intents straight to TaobaoIntentService and reads what Robolectric's
 * NotificationManager recorded. A well-formed body becomes one notification on the channel named
 * by its exts type, and a body that is not JSON becomes none. Each test first gives SourcingBase
 * the application and runs InitNotificationTask.
 */
package com.galnetra.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.apps.poseidon.app.boottask.InitNotificationTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** J005: an offline push handed to the Agoo service is shown as a system notification of its type. */
@RunWith(RobolectricTestRunner.class)
public class TaobaoIntentServiceTest {

    @Test
    public void offlinePushIsShownAsNotification() {
        Application app = RuntimeEnvironment.getApplication();
        SourcingBase.getInstance().setApplicationContext(app);
        // Runs before the service, so whatever notification setup it does is in place when the
        // push is handled.
        new InitNotificationTask().run();

        // The exts type MT differs from the intent's type extra, so the channel assertion shows
        // which of the two is used.
        String body = "{\"title\":\"Spring sale\",\"text\":\"Up to 30% off\","
                + "\"exts\":{\"MT\":\"icbu_sc_market_push\",\"SC\":\"enalibaba://aboutAccio\",\"uuid\":\"p-1\"},"
                + "\"style\":\"big\"}";
        Intent push = new Intent().putExtra("body", body).putExtra("type", "common-push")
                .putExtra("id", "agoo-1").putExtra("message_source", "accs");
        // Calls onHandleIntent on the test thread, and the idle that follows runs anything the
        // service posted to the main looper.
        Robolectric.buildIntentService(TaobaoIntentService.class, push).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        // the exts type wins over the intent's type
        assertEquals("icbu_sc_market_push", shown.get(0).getChannelId());
        assertTrue(shadowOf(shown.get(0)).getContentTitle().toString().contains("Spring sale"));
    }

    @Test
    public void unreadableBodyShowsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        SourcingBase.getInstance().setApplicationContext(app);
        new InitNotificationTask().run();

        // Uses the same type as the first test but a body that fails to parse, and gives only the
        // body and type extras.
        Intent push = new Intent().putExtra("body", "not json").putExtra("type", "common-push");
        Robolectric.buildIntentService(TaobaoIntentService.class, push).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }
}
