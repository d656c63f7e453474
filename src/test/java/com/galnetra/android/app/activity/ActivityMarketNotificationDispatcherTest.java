/*
 * Robolectric tests that launch ActivityMarketNotificationDispatcher with push extras and check
 * where it sends the user. Each test points SourcingBase at the Robolectric application and marks
 * boot finished before building the dispatcher through its full lifecycle. It then drains the main
 * looper so that routing the dispatcher posted has run before the assertions. The market test
 * checks the started activity, finishing and the stored read id; the meeting test checks finishing
 * alone.
 */
package com.galnetra.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.HermesModule;
import com.alibaba.intl.android.routes.RouteSchemeRegistrar;
import com.galnetra.android.home.settings.about.AboutAccioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J004: a tapped market push opens the app through the dispatcher, which marks the message read
 * and routes the wrapped enalibaba:// link to its page.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityMarketNotificationDispatcherTest {

    @Test
    public void marketPushOpensItsLinkAndMarksTheMessageRead() {
        Application app = RuntimeEnvironment.getApplication();
        SourcingBase.getInstance().setApplicationContext(app);
        // The final assertion needs the aboutAccio link to resolve to AboutAccioActivity through
        // the shared RouteConfig this call registers with.
        RouteSchemeRegistrar.registerRouteSchemes(RouteConfig.getInstance(), AboutAccioActivity.class.getName());
        // The flag is set before the activity is built, so the dispatcher sees it from its first
        // lifecycle call.
        SourcingBase.getInstance().getRuntimeContext().setBootFinish(true);

        Intent push = new Intent(app, ActivityMarketNotificationDispatcher.class)
                .putExtra("msgId", "m-1")
                .putExtra("msgType", "icbu_sc_market_push")
                .putExtra(ActivityMarketNotificationDispatcher.INTENT_EXTRA_SC_NATIVE_SCHEMA, "enalibaba://aboutAccio");
        Activity dispatcher = Robolectric.buildActivity(ActivityMarketNotificationDispatcher.class, push).setup().get();
        // Runs the work the dispatcher posted, so the started intent and the preference write
        // exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AboutAccioActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(dispatcher.isFinishing());
        // Read ids sit in a string set whose key is read_push_ids_ followed by the message type.
        // With a null default, a missing set makes this line throw rather than report false.
        assertTrue(app.getSharedPreferences("msgbox_settings", Context.MODE_PRIVATE)
                .getStringSet("read_push_ids_icbu_sc_market_push", null).contains("m-1"));
    }

    @Test
    public void meetingPushClosesTheDispatcher() {
        Application app = RuntimeEnvironment.getApplication();
        SourcingBase.getInstance().setApplicationContext(app);
        SourcingBase.getInstance().getRuntimeContext().setBootFinish(true);
        // Unlike the market test, no route schemes are registered here; HermesModule is created
        // with the application and a null second argument instead.
        HermesModule.getInstance().onApplicationCreate(app, null);

        // This intent carries only the schema extra, with no msgId or msgType.
        Intent push = new Intent(app, ActivityMarketNotificationDispatcher.class).putExtra(ActivityMarketNotificationDispatcher.INTENT_EXTRA_SC_NATIVE_SCHEMA, "enalibaba://multiMeeting?id=1");
        Activity dispatcher = Robolectric.buildActivity(ActivityMarketNotificationDispatcher.class, push).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Only finishing is asserted; which screen the meeting link started is not checked.
        assertTrue(dispatcher.isFinishing());
    }
}
