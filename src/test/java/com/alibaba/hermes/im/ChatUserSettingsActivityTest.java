/*
 * Tests the chat settings page opened by the chatSingleSetting deep link, with a gateway started
 * for each case and the buyer set as the member. The case starts the chat module, logs the buyer
 * into the IM and creates a conversation. It then routes to the page with that conversation's id,
 * taps the pin row and polls the IM's conversation service until the conversation reads as pinned.
 * tearDown signs out and stops the gateway.
 */
package com.alibaba.hermes.im;

import static com.alibaba.hermes.im.ImTestAccounts.callback;
import static com.alibaba.hermes.im.ImTestAccounts.createConversation;
import static com.alibaba.hermes.im.ImTestAccounts.jumpTo;
import static com.alibaba.hermes.im.ImTestAccounts.login;
import static com.alibaba.hermes.im.ImTestAccounts.setMember;
import static com.alibaba.hermes.im.ImTestAccounts.startGateway;
import static com.alibaba.hermes.im.ImTestAccounts.waitFor;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.hermes.im.ImTestAccounts.SignedIn;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.hermes.HermesModule;
import com.alibaba.im.common.ImEngine;
import com.alibaba.openatm.model.ImConversation;
import com.galnetra.android.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.gateway.GatewayServer;

/**
 * J048: the chatSingleSetting route opens the contact's chat settings; tapping the pin row pins
 * the conversation in the IM.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatUserSettingsActivityTest {
    private static final String BUYER = "2200031";
    private static final String SUPPLIER = "2200032";
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        gateway = startGateway();
        setMember(new SignedIn(BUYER));
    }

    @After
    public void tearDown() throws Exception {
        setMember(null);
        gateway.stop();
    }

    @Test
    public void routeOpensSettingsAndPinRowPins() throws Exception {
        HermesModule.getInstance().onApplicationCreate(RuntimeEnvironment.getApplication(), null);
        login(BUYER);
        String cid = createConversation(BUYER, SUPPLIER);

        // The conversation id is URI-encoded because it goes into the query string, where some
        // characters could break the query.
        Intent started = jumpTo("enalibaba://chatSingleSetting?selfAliId=" + BUYER
                + "&targetAliId=" + SUPPLIER + "&conversationId=" + android.net.Uri.encode(cid), ChatUserSettingsActivity.class);
        ChatUserSettingsActivity page = Robolectric.buildActivity(ChatUserSettingsActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        page.findViewById(R.id.pin2top_layout_activity_user_profile).performClick();
        List<ImConversation> after = new CopyOnWriteArrayList<>();
        // Each poll asks the conversation service afresh and its callback adds to a thread-safe
        // list; the wait ends once any collected copy is marked as top.
        waitFor(() -> {
            ImEngine.withAliId(BUYER).getImConversationService().getConversationById(cid, callback(after), null);
            return after.stream().anyMatch(ImConversation::isTop);
        });
    }
}
