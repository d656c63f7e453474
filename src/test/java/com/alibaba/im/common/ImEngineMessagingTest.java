package com.alibaba.im.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.track.base.model.TrackFrom;
import android.os.Looper;

import com.alibaba.android.intl.imbase.chat.pojo.BaseChatParam;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.HermesModule;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.gateway.GatewayServer;

/**
 * J051 (IM engine services): once the IM module has started the engine, two accounts sign in through their
 * engines' login services, one opens the conversation with the other, and a text it sends through
 * its message service reaches the other's message push listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ImEngineMessagingTest {
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        gateway = GatewayServer.withAllApis().start(0);
        MtopRuntime runtime = new MtopRuntime();
        runtime.onlineDomain = gateway.getHost();
        MtopClient.init(RuntimeEnvironment.getApplication(), runtime);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void textReachesTheOtherAccount() throws Exception {
        HermesModule.getInstance().onApplicationCreate(RuntimeEnvironment.getApplication(), null);
        login("2200011");
        login("2200012");
        List<ImMessage> received = new CopyOnWriteArrayList<>();
        ImEngine.withAliId("2200012").getLoginService().registerMessagePushListener(received::add);
        List<ImConversation> conversations = new CopyOnWriteArrayList<>();
        ImEngine.withAliId("2200011").getImConversationService().createConversation(new BaseChatParam() {
            {
                selfAliId = "2200011";
                targetAliId = "2200012";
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
        List<ImMessage> sent = new CopyOnWriteArrayList<>();

        ImEngine.withAliId("2200011").getImMessageService().sendText("hello supplier",
                ImTarget.create("2200011", "2200012", conversations.get(0).getId()), new ImMsgInfo(new TrackFrom("test")),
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

        assertEquals("hello supplier", received.get(0).getMessageElement().content());
        assertEquals("2200011", received.get(0).getAuthor().getAliId());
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

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
