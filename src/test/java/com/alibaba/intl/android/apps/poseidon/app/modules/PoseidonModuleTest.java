package com.alibaba.intl.android.apps.poseidon.app.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.alibaba.member.authlife.AuthLifecycleListener;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.sdk.pojo.AccountInfo;
import android.app.Application;
import android.os.Looper;

import com.alibaba.android.sourcingbase.BaseModule;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.mtop.SourcingInterceptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import mtopsdk.mtop.intf.Mtop;
import unnamed.LoginManager;

/**
 * J103: the main-process module keeps the network session in step with the account: a sign-in
 * registers the account's mtop session and sets the x-mid header to the member id; signing out
 * drops both.
 */
@RunWith(RobolectricTestRunner.class)
public class PoseidonModuleTest {

    private MemberTestSession session;
    private PoseidonModule module;

    /** The member module's own implementation (earlier tests may have put stand-ins there). */
    private static void resetMemberInterface() throws Exception {
        Field instance = MemberInterface.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        resetMemberInterface();
        session = new MemberTestSession();
        module = new PoseidonModule();
        // as SourcingBase does for a registered module when the application is created
        Method attach = BaseModule.class.getDeclaredMethod("attach", Application.class);
        attach.setAccessible(true);
        attach.invoke(module, app);
        module.onApplicationCreate(app, SourcingBase.getInstance().getRuntimeContext());
    }

    @After
    public void tearDown() throws Exception {
        Field listener = PoseidonModule.class.getDeclaredField("mAuthLifecycleListener");
        listener.setAccessible(true);
        MemberInterface.S().removeAuthLifecycleListener((AuthLifecycleListener) listener.get(module));
        SourcingInterceptor.removeMtopRequestHeader("x-mid");
        session.close();
        resetMemberInterface();
    }

    @Test
    public void signInAndOutMoveTheNetworkSession() throws Exception {
        session.signIn();
        // the member module's announcement of a finished sign-in
        LoginManager.getInstance().onLoginSuccess(MemberTestSession.EMAIL, "password");

        AccountInfo account = MemberInterface.S().getAccountInfo();
        assertNotNull(account.memberId);
        assertEquals(account.memberId, SourcingInterceptor.getMtopRequestHeaders().get("x-mid"));
        Mtop mtop = Mtop.instance(null, null, null);
        assertArrayEquals(new String[] {account.accessToken, account.aliId}, mtop.getSession(account.aliId));

        MemberInterface.S().logout(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(SourcingInterceptor.getMtopRequestHeaders().containsKey("x-mid"));
        assertNull(mtop.getSession(account.aliId));
    }
}
