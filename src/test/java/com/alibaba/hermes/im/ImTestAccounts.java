package com.alibaba.hermes.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.sdk.pojo.AccountInfo;
import android.alibaba.track.base.model.TrackFrom;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.alibaba.android.intl.imbase.chat.pojo.BaseChatParam;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.message.ImMsgInfo;
import com.alibaba.im.common.message.MessageSendCallback;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopRuntime;
import com.alibaba.intl.android.routes.AccioHermesRouteProvider;
import com.alibaba.openatm.callback.AtmCallback;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.exception.ImException;
import com.alibaba.openatm.model.ImConversation;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImTarget;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stubs.gateway.GatewayServer;

/**
 * The IM page tests' shared pieces: the gateway, an IM login of an account, a conversation, a sent text, a
 * signed-in member facade, a page opened by its route, a page's text, waiting on the main looper.
 */
public final class ImTestAccounts {

    private ImTestAccounts() {
    }

    static ImCallback<ImConversation> callback(List<ImConversation> into) {
        return new ImCallback<ImConversation>() {
            @Override
            public void onSuccess(ImConversation result) {
                if (result != null) {
                    into.add(result);
                }
            }

            @Override
            public void onError(Throwable throwable, String errorMsg) {
                throw new AssertionError(errorMsg, throwable);
            }
        };
    }

    public static void login(String aliId) throws Exception {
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

    /** The loopback gateway with every API, as the mtop client's online domain. */
    public static GatewayServer startGateway() throws IOException {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        GatewayServer gateway = GatewayServer.withAllApis().start(0);
        MtopRuntime runtime = new MtopRuntime();
        runtime.onlineDomain = gateway.getHost();
        MtopClient.init(RuntimeEnvironment.getApplication(), runtime);
        return gateway;
    }

    /** Opens the conversation of a signed-in IM account with another, waiting until it is there; returns its id. */
    public static String createConversation(String self, String target) throws Exception {
        List<ImConversation> conversations = new CopyOnWriteArrayList<>();
        ImEngine.withAliId(self).getImConversationService().createConversation(new BaseChatParam() {
            {
                selfAliId = self;
                targetAliId = target;
            }
        }, callback(conversations), new TrackFrom("test"));
        waitFor(() -> !conversations.isEmpty());
        return conversations.get(0).getId();
    }

    /** Opens the url by the app's router from a plain activity; returns the intent it started, which opens the page. */
    static Intent jumpTo(String url, Class<? extends Activity> page) {
        AccioHermesRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RouteConfig.getInstance().getRouter().jumpPage(from, url);
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(page.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Measures and lays out the view on a 720x1280 screen. */
    static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
    }

    /** Whether a text view in the view's tree shows the text. */
    static boolean shows(View view, String text) {
        return showing(view, text) != null;
    }

    /** The text view in the view's tree that shows the text, or null. */
    static TextView showing(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = showing(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether the page's root shows the text, laid out again while the main looper runs (10 s at the most). */
    static boolean showsSoon(View root, String text) throws InterruptedException {
        for (int i = 0; i < 400 && !shows(root, text); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            layOut(root);
            Thread.sleep(25);
        }
        return shows(root, text);
    }

    /** Sends a text from one signed-in IM account to the other in the conversation, waiting until it is sent. */
    public static void sendText(String from, String to, String cid, String text) throws Exception {
        List<ImMessage> sent = new CopyOnWriteArrayList<>();
        ImEngine.withAliId(from).getImMessageService().sendText(text, ImTarget.create(from, to, cid),
                new ImMsgInfo(new TrackFrom("test")), new MessageSendCallback() {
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

    public static void setMember(MemberInterface member) throws Exception {
        java.lang.reflect.Field field = MemberInterface.class.getDeclaredField("sInstance");
        field.setAccessible(true);
        field.set(null, member);
    }

    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A signed-in member; like the member module, it knows its own login id by its ali id. */
    public static final class SignedIn extends MemberInterface {
        private final String aliId;

        public SignedIn(String aliId) {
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
}
