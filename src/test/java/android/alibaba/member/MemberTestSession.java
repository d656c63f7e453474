package android.alibaba.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.activity.ActivityMemberSignIn;
import android.alibaba.member.fragment.CnOneKeyLoginFragment;
import android.alibaba.member.interfaceimpl.MemberInterfaceImpl;
import android.alibaba.member.sdk.biz.BizMember;
import android.alibaba.member.sdk.pojo.LoginSession;

import android.app.Activity;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;

import com.ali.user.mobile.common.api.AliUserLogin;
import com.ali.user.mobile.icbu.login.ui.AliUserLoginActivity;
import com.ali.user.mobile.rpc.login.model.LoginReturnData;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopRuntime;
import com.taobao.login4android.Login;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import stubs.gateway.GatewayServer;
import stubs.gateway.MemberApis;
import unnamed.ClickThrottle;
import unnamed.LoginFlags;
import unnamed.MemberAccountCache;
import unnamed.PreferenceHelper;

/**
 * Test input: a gateway with one account, and a sign-in with it through the member module's
 * password login call (the step the login page's presenter takes).
 */
public final class MemberTestSession {
    public static final String EMAIL = "buyer@example.com";
    public static final String PASSWORD = "Secret123";

    public final GatewayServer gateway;
    public final MemberApis members;
    public final String aliId;
    /** The sign-in page the route opened (openSignInGuide), which answers the sign-in's result. */
    public ActivityController<ActivityMemberSignIn> signInPage;

    public MemberTestSession() throws Exception {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        // taps are throttled per key on the uptime clock, which starts again with each test
        java.lang.reflect.Field taps = ClickThrottle.class.getDeclaredField("lastAccepted");
        taps.setAccessible(true);
        ((java.util.Map<?, ?>) taps.get(null)).clear();
        gateway = GatewayServer.withAllApis().start(0);
        MtopRuntime runtime = new MtopRuntime();
        runtime.onlineDomain = gateway.getHost();
        MtopClient.init(RuntimeEnvironment.getApplication(), runtime);
        members = gateway.api(MemberApis.PASSWORD_LOGIN);
        aliId = members.addAccount(EMAIL, PASSWORD, "Ann", "Buyer");
        BizMember.getInstance().setAccountCache(new MemberAccountCache());
    }

    /** Idles the main looper until the condition holds (at most about 6 s). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The sign-in route (enalibaba://signin; the member routes registered) as the app opens it: the
     * sign-in page hands over to the login SDK's page, which opens on the CN one-key guide.
     */
    public AliUserLoginActivity openSignInGuide() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://signin");
        Intent signIn = shadowOf(from).getNextStartedActivity();
        assertNotNull(signIn);
        signInPage = Robolectric.buildActivity(ActivityMemberSignIn.class, signIn).setup();
        Intent[] login = new Intent[1];
        await(() -> (login[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull(login[0]);
        assertEquals(AliUserLoginActivity.class.getName(), login[0].getComponent().getClassName());
        AliUserLoginActivity page = Robolectric.buildActivity(AliUserLoginActivity.class, login[0]).setup().get();
        await(() -> page.getSupportFragmentManager().findFragmentByTag("aliuser_guide") instanceof CnOneKeyLoginFragment);
        return page;
    }

    public void signIn() throws Exception {
        BizMember biz = BizMember.getInstance();
        LoginReturnData data = biz.parseLoginResponse(biz.apiMember.emailLogin("App", EMAIL, PASSWORD, ""));
        Login.setSession(data.data);
        LoginSession session = new LoginSession();
        session.sid = Login.getSid();
        session.userId = Login.getUserId();
        session.nick = Login.getNick();
        session.email = Login.getEmail();
        biz.fetchAccountInfoAfterLogin(session, true);
    }

    public void close() {
        Login.logout();
        gateway.stop();
        // the facade builds the login appearance once per process and switches Google off in the CN app
        MemberInterfaceImpl.loginAppearance = null;
        AliUserLogin.setLoginAppreanceExtions(null);
        LoginFlags.isGoogleSnsEnabled = true;
        LoginFlags.oneTapEnabled = true;
        PreferenceHelper.resetCache();
    }
}
