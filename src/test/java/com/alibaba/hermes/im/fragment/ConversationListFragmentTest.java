package com.alibaba.hermes.im.fragment;

import static com.alibaba.hermes.im.ImTestAccounts.createConversation;
import static com.alibaba.hermes.im.ImTestAccounts.login;
import static com.alibaba.hermes.im.ImTestAccounts.sendText;
import static com.alibaba.hermes.im.ImTestAccounts.setMember;
import static com.alibaba.hermes.im.ImTestAccounts.startGateway;
import static com.alibaba.hermes.im.ImTestAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.intl.privacy.PrivacyInterceptor;
import com.alibaba.dingpaas.aim.AIMConvService;
import com.alibaba.hermes.HermesModule;
import com.alibaba.hermes.im.ImTestAccounts.SignedIn;
import com.alibaba.im.common.ImEngine;
import com.alibaba.openatm.model.ImMessage;
import com.galnetra.android.app.R;
import com.galnetra.android.app.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.gateway.ConversationListApi;
import stubs.gateway.GatewayServer;
import unnamed.PreferenceHelper;
import unnamed.PrivacyControlImpl;

/**
 * J040: the main page's Messenger tab (toATM) shows the signed-in buyer's conversation list: a
 * conversation tagged for the buyer's bound account, with a message in it, is a row that names
 * the partner's last text; a conversation whose first message arrives while the list is open joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationListFragmentTest {
    private static final String BUYER = "2200021";
    private static final String SUPPLIER = "2200022";
    private static final String SUPPLIER2 = "2200023";
    private static final String BOUND = "8800021";
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        gateway = startGateway();
        gateway.<ConversationListApi>api(ConversationListApi.BIND_QUERY).bind(BUYER, BOUND);
        setMember(new SignedIn(BUYER));
    }

    @After
    public void tearDown() throws Exception {
        setMember(null);
        PreferenceHelper.resetCache();
        gateway.stop();
    }

    @Test
    public void messengerTabListsTheConversation() throws Exception {
        HermesModule.getInstance().onApplicationCreate(RuntimeEnvironment.getApplication(), null);
        login(BUYER);
        login(SUPPLIER);
        String cid = createConversation(SUPPLIER, BUYER);
        assertTrue(AIMConvService.putServerExtension(cid, "accioSyncTag",
                "{\"accioBindMap\":{\"" + BOUND + "\":\"1\"}}"));
        List<ImMessage> received = new CopyOnWriteArrayList<>();
        ImEngine.withAliId(BUYER).getLoginService().registerMessagePushListener(received::add);
        sendText(SUPPLIER, BUYER, cid, "samples ship monday");
        waitFor(() -> !received.isEmpty());

        // a start after the user agreed to the privacy terms: the gate lets the main page build its tabs
        new PrivacyControlImpl().onPrivacyAgreed(RuntimeEnvironment.getApplication());
        PrivacyInterceptor.intercept(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("toATM", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        RecyclerView list = main.findViewById(R.id.rv_conversation_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);

        assertEquals(MainActivity.TAB_MESSENGER, main.getCurrentTab());
        TextView content = list.getChildAt(0).findViewById(R.id.cl_item_content);
        assertEquals("samples ship monday", content.getText().toString());

        // a second supplier writes while the list is open: its conversation joins the list, on top
        login(SUPPLIER2);
        String cid2 = createConversation(SUPPLIER2, BUYER);
        assertTrue(AIMConvService.putServerExtension(cid2, "accioSyncTag",
                "{\"accioBindMap\":{\"" + BOUND + "\":\"1\"}}"));
        sendText(SUPPLIER2, BUYER, cid2, "new quote attached");
        waitFor(() -> {
            // the list gathers conversation changes for 100 ms before it redraws: the clock goes on as the wait does
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            return list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2;
        });
        assertEquals("new quote attached", ((TextView) list.getChildAt(0).findViewById(R.id.cl_item_content)).getText().toString());
    }
}
