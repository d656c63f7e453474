package com.alibaba.hermes.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.app.Activity;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.intl.android.routes.AccioHermesRouteProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.gateway.ChatFileApis;

/**
 * J045: the chatDocuments route opens the files sent in a chat and lists them.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatDocumentsActivityTest {
    private MemberTestSession session;

    @Before
    public void setUp() throws Exception {
        session = new MemberTestSession();
        session.signIn();
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void routeListsTheChatFiles() throws Exception {
        ChatFileApis files = ChatFileApis.registerAll(session.gateway);
        files.addFile("2200099", session.aliId, "price-list.xlsx", "xlsx", System.currentTimeMillis());

        AccioHermesRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://chatDocuments?selfAliId=" + session.aliId + "&targetAliId=2200099");
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(ChatDocumentsActivity.class.getName(), started.getComponent().getClassName());
        ChatDocumentsActivity page = Robolectric.buildActivity(ChatDocumentsActivity.class, started).setup().visible().get();

        View root = page.getWindow().getDecorView();
        for (int i = 0; i < 400 && !shows(root, "price-list.xlsx"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            Thread.sleep(25);
        }
        assertTrue("the chat's file is listed", shows(root, "price-list.xlsx"));
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
