package android.alibaba.member;

import android.alibaba.member.interfaceimpl.MemberInterfaceImpl;
import android.alibaba.member.sdk.biz.BizMember;
import android.alibaba.member.sdk.pojo.LoginSession;

import com.ali.user.mobile.common.api.AliUserLogin;
import com.ali.user.mobile.rpc.login.model.LoginReturnData;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopRuntime;
import com.taobao.login4android.Login;

import org.robolectric.RuntimeEnvironment;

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
