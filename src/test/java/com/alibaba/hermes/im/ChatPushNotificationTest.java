package com.alibaba.hermes.im;

import static com.alibaba.hermes.im.ImTestAccounts.callback;
import static com.alibaba.hermes.im.ImTestAccounts.login;
import static com.alibaba.hermes.im.ImTestAccounts.setMember;
import static com.alibaba.hermes.im.ImTestAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.sdk.pojo.AccountInfo;
import android.alibaba.track.base.model.TrackFrom;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.android.intl.imbase.chat.pojo.BaseChatParam;
import com.alibaba.android.intl.privacy.PrivacyInterceptor;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.HermesModule;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.message.ImMsgInfo;
import com.alibaba.im.common.message.MessageSendCallback;
import com.alibaba.intl.android.apps.poseidon.app.boottask.InitNotificationTask;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopRuntime;
import com.alibaba.openatm.model.ImConversation;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImTarget;
import com.galnetra.android.app.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.gateway.GatewayServer;
import stubs.gateway.ImAccountIdsApi;
import unnamed.PreferenceHelper;
import unnamed.PrivacyControlImpl;

/**
 * The chat push presenter (PresenterPushImpl, held by the main page): while the main page runs, a
 * supplier's text to the signed-in buyer is shown as a chat notification with the text; once the
 * main page is gone, the presenter has stopped listening and a further text shows nothing new.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatPushNotificationTest {
    private static final String BUYER = "2200541";
    private static final String SUPPLIER = "2200542";
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        gateway = GatewayServer.withAllApis().start(0);
        MtopRuntime runtime = new MtopRuntime();
        runtime.onlineDomain = gateway.getHost();
        MtopClient.init(RuntimeEnvironment.getApplication(), runtime);
        gateway.<ImAccountIdsApi>api(ImAccountIdsApi.NAME).addAccount("supplier-" + SUPPLIER, SUPPLIER, SUPPLIER);
        setMember(new Buyer(BUYER));
        new InitNotificationTask().run();
    }

    @After
    public void tearDown() throws Exception {
        setMember(null);
        PreferenceHelper.resetCache();
        gateway.stop();
    }

    @Test
    public void supplierTextWhileTheMainPageRunsIsNotified() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HermesModule.getInstance().onApplicationCreate(app, null);
        login(BUYER);
        login(SUPPLIER);
        List<ImConversation> conversations = new CopyOnWriteArrayList<>();
        ImEngine.withAliId(SUPPLIER).getImConversationService().createConversation(new BaseChatParam() {
            {
                selfAliId = SUPPLIER;
                targetAliId = BUYER;
            }
        }, callback(conversations), new TrackFrom("test"));
        waitFor(() -> !conversations.isEmpty());
        String cid = conversations.get(0).getId();

        new PrivacyControlImpl().onPrivacyAgreed(app);
        PrivacyInterceptor.intercept(app);
        Intent intent = new Intent(app, MainActivity.class).putExtra("toATM", true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        send(cid, "samples ship monday");
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("samples ship monday", String.valueOf(shadowOf(shown.get(0)).getContentText()));

        main.pause().stop().destroy();
        send(cid, "and the invoice");
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertTrue(String.valueOf(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText())
                .contains("samples ship monday"));
    }

    /** The signed-in buyer; like the member module, it knows its own login id by its ali id. */
    private static final class Buyer extends MemberInterface {
        private final String aliId;

        Buyer(String aliId) {
            this.aliId = aliId;
        }

        @Override public AccountInfo getCurrentAccountInfo() {
            AccountInfo info = new AccountInfo();
            info.aliId = aliId;
            info.loginId = getLoginId();
            return info;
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
        @Override public String getLoginIdByAliId(String id) { return aliId.equals(id) ? getLoginId() : null; }
        @Override public String getAliIdByLoginId(String loginId) { return getLoginId().equals(loginId) ? aliId : null; }
        @Override public void startMemberSignInPage(Context context) { }
        @Override public void startMemberSignInPageWithBundle(Bundle options) { }
        @Override public void invokeMemberSignIn(Intent intent) { }
        @Override public void logout(Context context) { }
    }

    private void send(String cid, String text) throws Exception {
        List<ImMessage> sent = new CopyOnWriteArrayList<>();
        ImEngine.withAliId(SUPPLIER).getImMessageService().sendText(text,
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
        waitFor(() -> !sent.isEmpty());
    }
}
