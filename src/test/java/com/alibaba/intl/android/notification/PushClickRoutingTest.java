/*
 * Follows a push from the building of its tap intent, or from its arrival, to what a tap opens.
 * Robolectric shadows are used to read the intents saved in PendingIntents and to see which
 * activities were started. The first test builds the analytic content intent, runs the trampoline
 * activity with it, and checks that the click was recorded and the landing intent started. The
 * second feeds raw messages to PushCenter, opens each shown notification's tap intent in
 * ActivityPushMessageHandler, and checks which registered handler took it.
 */
package com.alibaba.intl.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.notification.activity.ActivityPushMessageHandler;
import com.alibaba.intl.android.notification.pojo.PushMessageExts;
import com.alibaba.intl.android.notification.pojo.PushObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * J006: a tapped notification goes through the trampoline, which records the click and then
 * opens the landing page the notification was built for.
 */
@RunWith(RobolectricTestRunner.class)
public class PushClickRoutingTest {

    @Test
    public void tapOpensLandingPageAfterRecordingTheClick() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SourcingBase.getInstance().setApplicationContext(app);
        final List<String> clickedTypes = new ArrayList<>();
        // The listener collects the first argument of each save call, which is what the trampoline
        // reports when a click is recorded.
        NotificationActivityIdManager.getInstance().setNotificationActivityIdListener(new NotificationActivityIdListener() {
            @Override
            public void cleanPushActivityId() {
            }

            @Override
            public void savePushActivityId(String messageType, String activityIdName, String activityId) {
                clickedTypes.add(messageType);
            }
        });
        // The landing target is a plain Activity with a url extra, compared after the trampoline
        // starts it.
        Intent landing = new Intent(app, Activity.class).putExtra("url", "enalibaba://msgBoxList");
        PushMessageExts exts = new PushMessageExts();
        exts.MT = "icbu_sc_market_push";
        exts.uuid = "push-1";

        // The pending intent is built with tag "tag-1" for this message type and exts.
        PendingIntent contentIntent = PushTrackUtils.buildAnalyticPendingIntent(app, landing,
                "icbu_sc_market_push", "tag-1", false, exts);
        // The PendingIntent wraps an intent to the trampoline, not the landing intent itself.
        Intent trampoline = shadowOf(contentIntent).getSavedIntent();
        assertEquals(new ComponentName(app, NotificationTrampolinesActivity.class), trampoline.getComponent());

        // Only create() is run; the click is recorded and the landing started during it.
        Robolectric.buildActivity(NotificationTrampolinesActivity.class, trampoline).create();

        assertEquals(1, clickedTypes.size());
        // The recorded value is the tag passed to buildAnalyticPendingIntent.
        assertEquals("tag-1", clickedTypes.get(0));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Activity.class.getName(), opened.getComponent().getClassName());
        assertEquals("enalibaba://msgBoxList", opened.getStringExtra("url"));
    }

    @Test
    public void tappedPushIsHandedToTheHandlerOfItsType() {
        Application app = RuntimeEnvironment.getApplication();
        SourcingBase.getInstance().setApplicationContext(app);
        final List<String> handled = new ArrayList<>();
        PushCenter center = PushCenter.getInstance();
        // The schema-type handler records messages by their SC value, and the market-push handler
        // records them by title.
        center.registerMessageHandler(new MessageHandler() {
            @Override
            public boolean handleMessage(Context context, PushObject message) {
                handled.add("schema:" + message.exts.SC);
                return true;
            }
        }, PushCenter._MESSAGE_SCHEMA_TYPE);
        center.registerMessageHandler(new MessageHandler() {
            @Override
            public boolean handleMessage(Context context, PushObject message) {
                handled.add("type:" + message.title);
                return true;
            }
        }, "icbu_sc_market_push");

        // This message has no SC value, so exts.MT sends it to the market-push handler.
        center.onReceiveMessage(app, "{\"title\":\"Deal\",\"exts\":{\"MT\":\"icbu_sc_market_push\"}}");
        // This one carries an SC value, and it reaches the schema handler even though its
        // agooMessageType names the market-push type.
        center.onReceiveMessage(app, "{\"title\":\"Order\",\"agooMessageType\":\"icbu_sc_market_push\","
                + "\"exts\":{\"SC\":\"enalibaba://orderDetail?id=1\"}}");
        // Text that is not a push message posts no notification, which is why two are shown.
        center.onReceiveMessage(app, "not a push");

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(2, shown.size());
        for (Notification notification : shown) {
            // Each tap intent targets ActivityPushMessageHandler, and creating that activity hands
            // the message to a handler.
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(ActivityPushMessageHandler.class.getName(), tap.getComponent().getClassName());
            Robolectric.buildActivity(ActivityPushMessageHandler.class, tap).create();
        }
        // Exactly one handler takes each message, so there are two entries in all.
        assertEquals(2, handled.size());
        assertTrue(handled.contains("type:Deal"));
        assertTrue(handled.contains("schema:enalibaba://orderDetail?id=1"));
    }
}
