/*
 * Checks forwarding and the identity of forward targets. The first test logs in both accounts,
 * creates their conversation and sends a text into the forward page through the route used by the
 * chat's forward action, then picks the first listed conversation, confirms, and waits for the
 * supplier's push listener to receive the text. The second test checks that a checked target can
 * be removed from a set by a different instance carrying the same id.
 */
package com.alibaba.hermes.im;

import static com.alibaba.hermes.im.ImTestAccounts.createConversation;
import static com.alibaba.hermes.im.ImTestAccounts.layOut;
import static com.alibaba.hermes.im.ImTestAccounts.login;
import static com.alibaba.hermes.im.ImTestAccounts.setMember;
import static com.alibaba.hermes.im.ImTestAccounts.startGateway;
import static com.alibaba.hermes.im.ImTestAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.hermes.im.ImTestAccounts.SignedIn;
import android.app.Activity;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.hermes.AliSourcingHermesRouteImpl;
import com.alibaba.hermes.HermesModule;
import com.alibaba.hermes.im.control.forward.ForwardCheckedItem;
import com.alibaba.im.common.message.ForwardMessage;
import com.alibaba.im.common.ImEngine;
import com.alibaba.intl.android.routes.AccioHermesRouteProvider;
import com.alibaba.openatm.model.ImMessage;
import com.galnetra.android.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.gateway.GatewayServer;

/**
 * J049: a text shared into the forward page (as the chat's forward action opens it) goes to the
 * recent conversation the user picks and confirms.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardActivityTest {
    /**
     * Ali ids distinct from the chat tests' accounts; the buyer forwards and the supplier
     * receives.
     */
    private static final String BUYER = "2200051";
    private static final String SUPPLIER = "2200052";
    /**
     * Started in setUp and stopped in tearDown, after the member has been cleared.
     */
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
    public void pickedConversationReceivesTheText() throws Exception {
        HermesModule.getInstance().onApplicationCreate(RuntimeEnvironment.getApplication(), null);
        login(BUYER);
        login(SUPPLIER);
        List<ImMessage> received = new CopyOnWriteArrayList<>();
        ImEngine.withAliId(SUPPLIER).getLoginService().registerMessagePushListener(received::add);
        // The conversation is created only so it appears among the buyer's recent conversations on
        // the forward page.
        createConversation(BUYER, SUPPLIER);

        // Registers the routes so jumpToPageForward can resolve; its intent is recorded by the
        // shadow of a bare Activity.
        AccioHermesRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ForwardMessage message = new ForwardMessage("shared text");
        // selfAliId tells the forward page which account is sending.
        message.selfAliId = BUYER;
        AliSourcingHermesRouteImpl.jumpToPageForward(from, message);
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(ForwardActivity.class.getName(), started.getComponent().getClassName());
        ForwardActivity page = Robolectric.buildActivity(ForwardActivity.class, started).setup().visible().get();

        androidx.recyclerview.widget.RecyclerView list = page.findViewById(R.id.id_hermes_search_contacts);
        // Lays out the contacts list on each poll until a row is bound.
        waitFor(() -> {
            layOut(list);
            return list.getChildCount() > 0;
        });
        // Clicks the first row, which should be the supplier conversation, since it is the only
        // one created.
        list.getChildAt(0).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Confirms by clicking the view whose text matches the OK string, ignoring case, in the
        // latest dialog.
        clickText(confirm.getWindow().getDecorView(), page.getString(R.string.common_ok));
        waitFor(() -> received.stream().anyMatch(m -> "shared text".equals(m.getMessageElement().content())));
    }

    @Test
    public void checkedTargetIsFoundInASetByItsId() {
        // The two items share only the id: icon and name differ, yet remove must succeed, and
        // setting check after the add must not lose the stored item.
        ForwardCheckedItem stored = new ForwardCheckedItem(null, SUPPLIER, "a.png", "Supplier", "Co");
        Set<ForwardCheckedItem> targets = new HashSet<>();
        targets.add(stored);
        stored.check = true;
        assertTrue(targets.remove(new ForwardCheckedItem(null, SUPPLIER, null, "Supplier Ltd", "Co")));
    }

    /**
     * A depth-first search that clicks the first TextView whose text equals the given text,
     * ignoring case; if performClick returns false, the search goes on to later siblings.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()))) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
