/*
 * Tests the chat documents page reached through its deep link, with a signed-in member session
 * whose gateway answers file-list calls through the registered chat-file handlers. Each case seeds
 * files for the chat between the session's member and one contact, routes to the page and builds
 * it with Robolectric. It then checks either the rows shown or how many list requests the gateway
 * answered. setUp signs in before each case, and tearDown closes the session so the next case does
 * not inherit it.
 */
package com.alibaba.hermes.im;

import static com.alibaba.hermes.im.ImTestAccounts.jumpTo;
import static com.alibaba.hermes.im.ImTestAccounts.showsSoon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galnetra.android.app.R;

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

        Intent started = jumpTo("enalibaba://chatDocuments?selfAliId=" + session.aliId + "&targetAliId=2200099", ChatDocumentsActivity.class);
        ChatDocumentsActivity page = Robolectric.buildActivity(ChatDocumentsActivity.class, started).setup().visible().get();

        View root = page.getWindow().getDecorView();
        assertTrue("the chat's file is listed", showsSoon(root, "price-list.xlsx"));
    }

    @Test
    public void scrollingOnWhileTheNextPageLoadsAsksForItOnce() throws Exception {
        ChatFileApis files = ChatFileApis.registerAll(session.gateway);
        // Forty-five files, each one second older than the last, are enough that the case expects
        // scrolling to need exactly one further page.
        for (int i = 0; i < 45; i++) {
            files.addFile("2200099", session.aliId, "doc-" + i + ".pdf", "file", System.currentTimeMillis() - i * 1000L);
        }
        Intent started = jumpTo("enalibaba://chatDocuments?selfAliId=" + session.aliId + "&targetAliId=2200099", ChatDocumentsActivity.class);
        ChatDocumentsActivity page = Robolectric.buildActivity(ChatDocumentsActivity.class, started).setup().visible().get();
        assertTrue(showsSoon(page.getWindow().getDecorView(), "doc-0.pdf"));

        RecyclerView list = page.findViewById(R.id.id_rv_file_list);
        // Many small scroll steps hit the end of the list again and again while the next page may
        // still be loading; the count below shows these repeats ask for that page only once.
        for (int i = 0; i < 400; i++) {
            list.scrollBy(0, 10);
        }
        // Polls up to 200 times at 25 ms (about five seconds) until a second list request is
        // answered; the extra 300 ms after that gives any duplicate request time to arrive before
        // the count is taken.
        for (int i = 0; i < 200 && session.gateway.answered().stream().filter(ChatFileApis.CHAT_LIST::equals).count() < 2; i++) {
            Thread.sleep(25);
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, session.gateway.answered().stream().filter(ChatFileApis.CHAT_LIST::equals).count());
    }
}
