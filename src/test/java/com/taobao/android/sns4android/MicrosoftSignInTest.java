package com.taobao.android.sns4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.microsoft.identity.client.PublicClientApplication;
import com.taobao.login4android.Login;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import stubs.gateway.SnsLoginApi;

/**
 * J025: a Microsoft sign-in (SNSAuth with a page to answer) hands the account's token to SNSAuth,
 * which exchanges it for a session of an account made for the token's email. The CN build's login
 * pages offer no Microsoft button (their channels: SnsGuideLoginPageTest), so the sign-in is
 * started here the way a channel button starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MicrosoftSignInTest {
    private final MemberTestSession session = new MemberTestSession();

    public MicrosoftSignInTest() throws Exception {
    }

    @After
    public void tearDown() {
        PublicClientApplication.setHostAccount(null, null, null);
        session.close();
    }

    @Test
    public void microsoftAccountSignsIn() throws Exception {
        SnsLoginApi sns = session.gateway.api(SnsLoginApi.SNS_LOGIN);
        String token = sns.issueToken("microsoft", "ms-1", "ms.buyer@example.com", "Mia", "Soft");
        PublicClientApplication.setHostAccount("ms-1", token,
                Collections.singletonMap("email", "ms.buyer@example.com"));

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment page = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(page, "login").commitNow();
        SNSAuth.init(SNSPlatform.PLATFORM_MICROSOFT, "", "");
        shadowOf(Looper.getMainLooper()).idle();

        SNSAuth.signIn(SNSPlatform.PLATFORM_MICROSOFT, page, true, Collections.singletonList("T1"));
        for (int i = 0; i < 300 && !session.members.hasAccount("ms.buyer@example.com"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(session.members.hasAccount("ms.buyer@example.com"));
        for (int i = 0; i < 100 && Login.getSid() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("ms.buyer@example.com", Login.getEmail());
    }
}
