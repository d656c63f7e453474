/*
 * Tests the chat history page and message search against a gateway server started for each case,
 * with IM accounts logged in through the shared test helpers. Some cases send real messages
 * through the IM and then search or open the history. Others seed the first history page into
 * BizChat's cache, so the page shows it without asking the chat service. The page is reached
 * through the router's imhistory deep link or through a direct intent. historyPage waits for the
 * fragment's view before a case reads the presenter's messages. tearDown clears the cached first
 * page, signs out and stops the gateway, so no seeded page reaches a later case.
 */
package com.alibaba.hermes.im;

import static com.alibaba.hermes.im.ImTestAccounts.createConversation;
import static com.alibaba.hermes.im.ImTestAccounts.login;
import static com.alibaba.hermes.im.ImTestAccounts.sendText;
import static com.alibaba.hermes.im.ImTestAccounts.setMember;
import static com.alibaba.hermes.im.ImTestAccounts.showing;
import static com.alibaba.hermes.im.ImTestAccounts.showsSoon;
import static com.alibaba.hermes.im.ImTestAccounts.startGateway;
import static com.alibaba.hermes.im.ImTestAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.hermes.HermesModule;
import com.alibaba.hermes.im.ImTestAccounts.SignedIn;
import com.alibaba.hermes.im.adapter.ChatHistoryAdapter;
import com.alibaba.hermes.im.fragment.ChatHistoryFragment;
import com.alibaba.hermes.im.model.ChattingMultiItem;
import com.alibaba.hermes.im.sdk.biz.BizChat;
import com.alibaba.hermes.im.sdk.pojo.ChatHistoryItem;
import com.alibaba.hermes.im.sdk.pojo.ChatHistoryList;
import com.alibaba.im.common.ImEngine;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.routes.AccioHermesRouteProvider;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.model.ImMessage;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.gateway.ChatHistoryApis;
import stubs.gateway.GatewayServer;

/**
 * J044: past messages of a chat. A message sent earlier in a conversation is found by a search of
 * that conversation; the history route (the hand-over with a message time) opens the history page,
 * whose presenter lists the page of past messages the chat service answers. An inquiry's history
 * route lists the periods of the inquiry's chat and, in a period, the messages the IM server holds.
 * The buyer's own messages show on the right, as in the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryActivityTest {
    private static final String BUYER = "2200441";
    private static final String SUPPLIER = "2200442";
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        gateway = startGateway();
        setMember(new SignedIn(BUYER));
        // Runs the chat module's application start-up for each case, after the buyer has been set
        // as the member.
        HermesModule.getInstance().onApplicationCreate(RuntimeEnvironment.getApplication(), null);
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the cache keeps the page seeded by historyRouteListsThePastMessages from
        // answering another case's history request.
        BizChat.getInstance().clearHistoryFirstPageCache();
        setMember(null);
        gateway.stop();
    }

    @Test
    public void searchFindsMessageSentEarlier() throws Exception {
        login(BUYER);
        login(SUPPLIER);
        String cid = createConversation(BUYER, SUPPLIER);
        // Only the first message contains the search word; the search below asks for "QUARTZ" in
        // upper case, so its single hit shows that matching ignores case.
        sendText(BUYER, SUPPLIER, cid, "Do you stock quartz slabs?");
        sendText(BUYER, SUPPLIER, cid, "Thanks");

        List<ImMessage> hits = search(SUPPLIER, "QUARTZ", cid);
        assertEquals(1, hits.size());
        assertEquals("Do you stock quartz slabs?", hits.get(0).getMessageElement().content());
        assertEquals(BUYER, hits.get(0).getAuthor().getAliId());
        // A word found in neither message must give an empty list and not an error, since onError
        // in search fails the test.
        assertTrue(search(SUPPLIER, "granite", cid).isEmpty());
    }

    @Test
    public void historyRouteListsThePastMessages() throws Exception {
        // The same msgTime goes into the cache entry and into the route below, so the page's
        // first-page request is keyed like the seeded entry.
        String msgTime = "1700000000000";
        BizChat.getInstance().setChatHistoryFirstPageCache(BUYER, SUPPLIER, BUYER, msgTime, page(
                item("m1", BUYER, SUPPLIER, true, 1699990000000L, "Do you ship to Lisbon?"),
                item("m2", BUYER, SUPPLIER, false, 1699990600000L, "Yes, by sea freight.")));

        // Registering the route provider lets the router map imhistory to ChatHistoryActivity; the
        // shadow only records the started intent, which the case then builds itself.
        AccioHermesRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://imhistory?_self_aliId=" + BUYER
                + "&sellerAliId=" + SUPPLIER + "&buyerAliId=" + BUYER + "&msgTime=" + msgTime);
        // Draining the main looper carries out the router's start before the next started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(ChatHistoryActivity.class.getName(), started.getComponent().getClassName());
        ChatHistoryActivity page = Robolectric.buildActivity(ChatHistoryActivity.class, started).setup().get();

        ChatHistoryFragment fragment = historyPage(page);
        RecyclerView list = (RecyclerView) fragment.getView();
        List<String> texts = new ArrayList<>();
        // The list is rebuilt on each poll and skips texts already seen, so rows that repeat a
        // message's text count once; the wait ends when both texts are present.
        waitFor(() -> {
            texts.clear();
            ChatHistoryAdapter adapter = (ChatHistoryAdapter) list.getAdapter();
            if (adapter != null && adapter.getArrayList() != null) {
                for (ChattingMultiItem<ImMessage> row : adapter.getArrayList()) {
                    ImMessage message = row.getData();
                    if (message != null && message.getMessageElement() != null && !texts.contains(message.getMessageElement().content())) {
                        texts.add(message.getMessageElement().content());
                    }
                }
            }
            return texts.size() == 2;
        });
        assertEquals(Arrays.asList("Do you ship to Lisbon?", "Yes, by sea freight."), texts);
        // The presenter keeps time order: the buyer's earlier message first, then the supplier's
        // reply.
        List<ImMessage> loaded = fragment.getPresenter().listAllMessages();
        assertEquals(BUYER, loaded.get(0).getAuthor().getAliId());
        assertEquals(SUPPLIER, loaded.get(1).getAuthor().getAliId());
    }

    @Test
    public void historyHandedOverByTheChatListsTheExchangedMessages() throws Exception {
        String seller = "2200443"; // a pair of its own: the IM stand-in's store outlives each case
        login(BUYER);
        login(seller);
        String cid = createConversation(BUYER, seller);
        sendText(BUYER, seller, cid, "Can you send a sample?");
        sendText(seller, BUYER, cid, "Yes, next week.");
        // Opens a gateway session for the buyer and registers it with the MTOP client, so the
        // history page's server calls go out as the buyer.
        MtopClient.registerMultiAccountSession(gateway.sessions().open(BUYER), BUYER);

        AccioHermesRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // A msgTime one minute ahead of now places both messages just sent before the requested
        // time.
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://imhistory?sellerAliId=" + seller
                + "&buyerAliId=" + BUYER + "&msgTime=" + (System.currentTimeMillis() + 60000));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(from).getNextStartedActivity();
        ChatHistoryActivity page = Robolectric.buildActivity(ChatHistoryActivity.class, started).setup().get();
        ChatHistoryFragment fragment = historyPage(page);
        waitFor(() -> fragment.getPresenter().listAllMessages().size() == 2);
        List<ImMessage> loaded = fragment.getPresenter().listAllMessages();
        assertEquals("Can you send a sample?", loaded.get(0).getMessageElement().content());
        assertEquals(seller, loaded.get(1).getAuthor().getAliId());

        // the buyer's own message shows on the right of the screen, readable
        View root = page.getWindow().getDecorView();
        assertTrue(showsSoon(root, "Can you send a sample?"));
        TextView mine = showing(root, "Can you send a sample?");
        int[] at = new int[2];
        // Fills at with the text view's screen x and y; only x is used below.
        mine.getLocationOnScreen(at);
        // The text must be laid out with a nonzero width and lie fully inside the root
        // horizontally.
        assertTrue(mine.getWidth() > 0 && at[0] >= 0 && at[0] + mine.getWidth() <= root.getWidth());
        // The bubble's centre must lie right of the screen's middle: for example, a root 480 wide
        // and a bubble at x 300 with width 120 give a centre of 360, which is more than 240.
        assertTrue(at[0] + mine.getWidth() / 2 > root.getWidth() / 2);
    }

    @Test
    public void inquiryHistoryListsTheStoredMessages() throws Exception {
        login(BUYER);
        login(SUPPLIER);
        String cid = createConversation(BUYER, SUPPLIER);
        sendText(BUYER, SUPPLIER, cid, "Do you ship to Lisbon?");
        sendText(SUPPLIER, BUYER, cid, "Yes, by sea freight.");
        // Records inquiry inq1 with assignment as1 between the buyer and the supplier, so the
        // inquiry route below can list that chat's periods.
        gateway.<ChatHistoryApis>api(ChatHistoryApis.PERIODS).assign("inq1", "as1", BUYER, SUPPLIER, "Sea Supplier");
        MtopClient.registerMultiAccountSession(gateway.sessions().open(BUYER), BUYER);

        // No router here: the inquiry deep link is set directly as the intent's data.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatHistoryActivity.class)
                .setData(android.net.Uri.parse("enalibaba://imhistory?inquiryId=inq1&assignId=as1"));
        ChatHistoryActivity page = Robolectric.buildActivity(ChatHistoryActivity.class, intent).setup().get();
        ChatHistoryFragment fragment = historyPage(page);
        waitFor(() -> fragment.getPresenter().listAllMessages().size() == 2);
        List<ImMessage> loaded = fragment.getPresenter().listAllMessages();
        assertEquals("Do you ship to Lisbon?", loaded.get(0).getMessageElement().content());
        assertEquals(SUPPLIER, loaded.get(1).getAuthor().getAliId());
    }

    @Test
    public void failedFirstPageLeavesTheHistoryEmpty() throws Exception {
        // This case seeds no messages, no cache entry and no client session, and expects the first
        // page to fail.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatHistoryActivity.class);
        intent.setData(android.net.Uri.parse("enalibaba://imhistory?_self_aliId=" + BUYER
                + "&sellerAliId=" + SUPPLIER + "&buyerAliId=" + BUYER + "&msgTime=1700000000001"));
        ChatHistoryActivity page = Robolectric.buildActivity(ChatHistoryActivity.class, intent).setup().get();
        ChatHistoryFragment fragment = historyPage(page);
        // With no condition to poll for, the case waits a fixed 300 ms and then drains the main
        // looper before checking that the page index stayed at 0.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, fragment.getPresenter().getPageIndex());
        assertTrue(fragment.getPresenter().listAllMessages().isEmpty());
    }

    private static ChatHistoryFragment historyPage(ChatHistoryActivity page) throws Exception {
        // Waits for a ChatHistoryFragment that has a view, since the cases cast that view to the
        // message list.
        waitFor(() -> page.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ChatHistoryFragment && f.getView() != null));
        return (ChatHistoryFragment) page.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ChatHistoryFragment).findFirst().get();
    }

    /**
     * Builds an answer of one page (page 1 of 1) holding the given items in their given order.
     */
    private static ChatHistoryList page(ChatHistoryItem... items) {
        ChatHistoryList list = new ChatHistoryList();
        list.object = new ChatHistoryList.Data();
        list.object.atmchatList = new ArrayList<>(Arrays.asList(items));
        list.object.currentPage = 1;
        list.object.totalPage = 1;
        return list;
    }

    /**
     * Builds one history entry from its id, sender, contact, sent flag, time and text; every entry
     * built here has msgType 0.
     */
    private static ChatHistoryItem item(String id, String aliId, String contactAliId, boolean send, long time, String text) {
        ChatHistoryItem item = new ChatHistoryItem();
        item.uuid = id;
        item.aliId = aliId;
        item.contactAliId = contactAliId;
        item.send = send;
        item.gmtChatLong = time;
        item.msgType = 0;
        item.content = text;
        return item;
    }


    /**
     * Runs the IM search on behalf of aliId and blocks until the callback answers, then returns
     * its first result; a thread-safe list takes the result because the callback may run on
     * another thread, and an error is rethrown as an AssertionError.
     */
    private static List<ImMessage> search(String aliId, String keyword, String cid) throws Exception {
        List<ArrayList<ImMessage>> result = new CopyOnWriteArrayList<>();
        ImEngine.withAliId(aliId).getImMessageService().searchMessage(keyword, cid, new ImCallback<ArrayList<ImMessage>>() {
            @Override
            public void onSuccess(ArrayList<ImMessage> messages) {
                result.add(messages);
            }

            @Override
            public void onError(Throwable throwable, String errorMsg) {
                throw new AssertionError(errorMsg, throwable);
            }
        });
        waitFor(() -> !result.isEmpty());
        return result.get(0);
    }
}
