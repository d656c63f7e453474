package com.alibaba.im.common;

import static com.alibaba.hermes.im.ImTestAccounts.createConversation;
import static com.alibaba.hermes.im.ImTestAccounts.login;
import static com.alibaba.hermes.im.ImTestAccounts.sendText;
import static com.alibaba.hermes.im.ImTestAccounts.startGateway;
import static com.alibaba.hermes.im.ImTestAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.sdk.biz.BizMember;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.HermesModule;
import com.alibaba.intl.android.apps.poseidon.app.modules.ModulesConfig;
import com.galnetra.work.WorkSignInKt;
import com.alibaba.openatm.model.ImMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.gateway.GatewayServer;
import unnamed.MainProcessInitializer;
import unnamed.PreferenceHelper;
import unnamed.PrivacyControlImpl;

/**
 * J051 (IM engine services): once the IM module has started the engine, two accounts sign in through their
 * engines' login services, one opens the conversation with the other, and a text it sends through
 * its message service reaches the other's message push listener. J040: after the app's start, the
 * member's sign-in logs the account in to the IM, and so does the next start that finds the account signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class ImEngineMessagingTest {
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        gateway = startGateway();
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
        String cid = createConversation("2200011", "2200012");

        sendText("2200011", "2200012", cid, "hello supplier");
        waitFor(() -> !received.isEmpty());

        assertEquals("hello supplier", received.get(0).getMessageElement().content());
        assertEquals("2200011", received.get(0).getAuthor().getAliId());
    }

    @Test
    public void memberSignInLogsTheImIn() throws Exception {
        new PrivacyControlImpl().onPrivacyAgreed(RuntimeEnvironment.getApplication());
        RuntimeEnvironment.getApplication().onCreate();
        gateway.stop();
        gateway = startGateway();
        try {
            WorkSignInKt.signIn(gateway, "2200013");
            waitFor(() -> ImEngine.withAliId("2200013").getLoginService().isLogin());
        } finally {
            WorkSignInKt.signOut();
            PreferenceHelper.resetCache();
        }
    }

    @Test
    public void signedInStartLogsTheImIn() throws Exception {
        new PrivacyControlImpl().onPrivacyAgreed(RuntimeEnvironment.getApplication());
        startMainProcess();
        gateway.stop();
        gateway = startGateway();
        try {
            WorkSignInKt.signIn(gateway, "2200014");
            waitFor(() -> ImEngine.withAliId("2200014").getLoginService().isLogin());
            // the next start, as a new process has it: the IM logged out, the member module's memory empty
            ImEngine.withAliId("2200014").getLoginService().imLogout(null, null);
            waitFor(() -> !ImEngine.withAliId("2200014").getLoginService().isLogin());
            startMainProcess();
            assertTrue(MemberInterface.getInstance().hasAccountLogin());
            waitFor(() -> ImEngine.withAliId("2200014").getLoginService().isLogin());
        } finally {
            WorkSignInKt.signOut();
            PreferenceHelper.resetCache();
        }
    }

    /**
     * The main process's part of the application's start in a new process (the member module's memory empty): its
     * modules, their start, the Work start.
     */
    private static void startMainProcess() {
        BizMember.getInstance().accountInfo = null;
        BizMember.getInstance().accountCache = null;
        ModulesConfig.getInstance().registerApplicationBundles(RuntimeEnvironment.getApplication(), true);
        SourcingBase.getInstance().onApplicationCreate();
        MainProcessInitializer.init(RuntimeEnvironment.getApplication());
    }
}
