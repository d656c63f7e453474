package com.taobao.android.sns4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ali.user.mobile.model.SNSSignInAccount;
import com.ali.user.mobile.rpc.RpcResponse;
import com.ali.user.mobile.rpc.login.model.LoginReturnData;
import com.taobao.login4android.broadcast.LoginAction;

import com.taobao.login4android.Login;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import stubs.gateway.SnsLoginApi;

/**
 * J024: the token a Google credential hands back (here the One Tap / Credential Manager result) is
 * exchanged through SNSAuth's SNS login for a session of an account of the token's email; a token the
 * gateway does not know ends in the result callback's error and the "SNS auth fail" broadcast with
 * its code. The CN build offers no Google button (Google sign-in is switched off there:
 * SnsGuideLoginPageTest), so no screen of this build reaches this step.
 */
@RunWith(RobolectricTestRunner.class)
public class SnsTokenLoginTest {
    private MemberTestSession session;
    private SnsLoginApi sns;
    private final AtomicReference<String> authSuccess = new AtomicReference<>();
    private final AtomicReference<RpcResponse<LoginReturnData>> error = new AtomicReference<>();
    private final AtomicReference<String> failBroadcastCode = new AtomicReference<>();
    private final SNSSignResultCallback callback = new SNSSignResultCallback() {
        @Override
        public void onAuthSuccess(String snsPlatform) {
            authSuccess.set(snsPlatform);
        }

        @Override
        public void onAuthFail(String snsPlatform, int errorCode, String message) {
        }

        @Override
        public void onError(RpcResponse<LoginReturnData> response, String snsPlatform) {
            error.set(response);
        }
    };

    @Before
    public void setUp() throws Exception {
        // SNSAuth keeps its host page in statics, which a fresh app process starts without; an earlier
        // class's sign-in page (left by MicrosoftSignInTest) would otherwise take this sign-in's result
        SNSAuth.clean();
        session = new MemberTestSession();
        sns = session.gateway.api(SnsLoginApi.SNS_LOGIN);
        SNSAuth.addSNSSignResultCallback(callback);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failBroadcastCode.set(intent.getStringExtra("errorCode"));
            }
        }, new IntentFilter(LoginAction.NOTIFY_SNS_AUTH_FAIL.name()));
    }

    @After
    public void tearDown() {
        SNSAuth.removeSNSSignResultCallback(callback);
        session.close();
    }

    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SNSSignInAccount credential(String token) {
        SNSSignInAccount account = new SNSSignInAccount();
        account.snsType = "GoogleOneTapSign";
        account.token = token;
        return account;
    }

    @Test
    public void googleTokenSignsUpThenUnknownTokenFails() throws Exception {
        String token = sns.issueToken("Google", "g-100", "new.buyer@example.com", "Neo", "Buyer");
        assertFalse(session.members.hasAccount("new.buyer@example.com"));

        // the host activity, as the One Tap presenter hands it (resolveActivity), takes the session
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SNSAuth.handleCredentialManagerSignIn(credential(token), host, true, Collections.singletonList("T1"));
        await(() -> session.members.hasAccount("new.buyer@example.com") && Login.checkSessionValid());
        assertEquals("GoogleOneTapSign", authSuccess.get());
        assertTrue(session.members.hasAccount("new.buyer@example.com"));
        // the session is the new account's
        assertTrue(Login.checkSessionValid());
        assertEquals("new.buyer@example.com", Login.getEmail());
        assertEquals(session.members.aliIdOf("new.buyer@example.com"), Login.getUserId());
        assertNull(error.get());
        assertNull(failBroadcastCode.get());

        SNSAuth.handleCredentialManagerSignIn(credential("not-a-google-token"), (Activity) null, true, null);
        await(() -> error.get() != null && failBroadcastCode.get() != null);
        assertNotNull(error.get());
        assertEquals(SnsLoginApi.TOKEN_INVALID, error.get().code);
        assertEquals(String.valueOf(SnsLoginApi.TOKEN_INVALID), failBroadcastCode.get());
    }
}
