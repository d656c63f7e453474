package com.alibaba.hermes.im.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.track.base.model.TrackFrom;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.intl.imbase.chat.pojo.BaseChatParam;
import com.alibaba.android.intl.privacy.PrivacyInterceptor;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.dingpaas.aim.AIMConvService;
import com.alibaba.hermes.HermesModule;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.message.ImMsgInfo;
import com.alibaba.im.common.message.MessageSendCallback;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopRuntime;
import com.alibaba.openatm.callback.AtmCallback;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.exception.ImException;
import com.alibaba.openatm.model.ImConversation;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImTarget;
import com.galnetra.android.app.R;
import com.galnetra.android.app.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.gateway.ConversationListApi;
import stubs.gateway.GatewayServer;
import unnamed.PreferenceHelper;
import unnamed.PrivacyControlImpl;

/**
 * J040: the main page's Messenger tab (toATM) shows the signed-in buyer's conversation list: a
 * conversation tagged for the buyer's bound account, with a message in it, is a row that names
 * the partner's last text.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationListFragmentTest {
    private static final String BUYER = "2200021";
    private static final String SUPPLIER = "2200022";
    private static final String BOUND = "8800021";
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        gateway = GatewayServer.withAllApis().start(0);
        MtopRuntime runtime = new MtopRuntime();
        runtime.onlineDomain = gateway.getHost();
        MtopClient.init(RuntimeEnvironment.getApplication(), runtime);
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
        List<ImConversation> conversations = new CopyOnWriteArrayList<>();
        ImEngine.withAliId(SUPPLIER).getImConversationService().createConversation(new BaseChatParam() {
            {
                selfAliId = SUPPLIER;
                targetAliId = BUYER;
            }
        }, new ImCallback<ImConversation>() {
            @Override
            public void onSuccess(ImConversation result) {
                conversations.add(result);
            }

            @Override
            public void onError(Throwable throwable, String errorMsg) {
                throw new AssertionError(errorMsg, throwable);
            }
        }, new TrackFrom("test"));
        waitFor(() -> !conversations.isEmpty());
        String cid = conversations.get(0).getId();
        assertTrue(AIMConvService.putServerExtension(cid, "accioSyncTag",
                "{\"accioBindMap\":{\"" + BOUND + "\":\"1\"}}"));
        List<ImMessage> sent = new CopyOnWriteArrayList<>();
        List<ImMessage> received = new CopyOnWriteArrayList<>();
        ImEngine.withAliId(BUYER).getLoginService().registerMessagePushListener(received::add);
        ImEngine.withAliId(SUPPLIER).getImMessageService().sendText("samples ship monday",
                ImTarget.create(SUPPLIER, BUYER, cid), new ImMsgInfo(new TrackFrom("test")),
                new MessageSendCallback() {
                    @Override
                    public void onProgress(ImMessage sendMsg, int progress) {
                    }

                    @Override
                    public void onSendMsgSuccess(ImMessage sendMsg) {
                        sent.add(sendMsg);
                    }

                    @Override
                    public void onSendMsgError(ImMessage errMsg, Throwable e, String reason) {
                        throw new AssertionError(reason, e);
                    }
                });
        waitFor(() -> !sent.isEmpty() && !received.isEmpty());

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
    }

    private void login(String aliId) throws Exception {
        List<Boolean> done = new CopyOnWriteArrayList<>();
        ImEngine.withAliId(aliId).getLoginService().login(new AtmCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result, String curImChannel) {
                done.add(true);
            }

            @Override
            public void onError(ImException exception, String curImChannel) {
                done.add(false);
            }
        }, new TrackFrom("test"));
        waitFor(() -> !done.isEmpty());
        assertTrue("login of " + aliId, done.get(0));
    }

    private static void setMember(MemberInterface member) throws Exception {
        java.lang.reflect.Field field = MemberInterface.class.getDeclaredField("sInstance");
        field.setAccessible(true);
        field.set(null, member);
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static final class SignedIn extends MemberInterface {
        private final String aliId;

        SignedIn(String aliId) {
            this.aliId = aliId;
        }

        @Override public void init(Application application) { }
        @Override public boolean isLoggedIn() { return true; }
        @Override public boolean isLoggedInForAccount(String accId) { return aliId.equals(accId); }
        @Override public String getAliId() { return aliId; }
        @Override public String getLoginId() { return "buyer-" + aliId; }
        @Override public String getMemberId() { return aliId; }
        @Override public String getSid() { return "sid-" + aliId; }
        @Override public String getAccessToken() { return "token-" + aliId; }
        @Override public String getEmail() { return aliId + "@example.invalid"; }
        @Override public String getLoginIdByAliId(String id) { return null; }
        @Override public String getAliIdByLoginId(String loginId) { return null; }
        @Override public void startMemberSignInPage(Context context) { }
        @Override public void startMemberSignInPageWithBundle(Bundle options) { }
        @Override public void invokeMemberSignIn(Intent intent) { }
        @Override public void logout(Context context) { }
    }
}
