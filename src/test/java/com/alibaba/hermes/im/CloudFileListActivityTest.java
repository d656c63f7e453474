package com.alibaba.hermes.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.sdk.pojo.AccountInfo;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.app.Activity;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.intl.android.routes.AccioHermesRouteProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.gateway.CloudDiskApis;

/**
 * J046: the cloudDiskFileList route opens the signed-in user's cloud disk and lists its files.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudFileListActivityTest {
    private MemberTestSession session;

    @Before
    public void setUp() throws Exception {
        session = new MemberTestSession();
        session.signIn();
        setMember(new SignedIn(session.aliId));
    }

    @After
    public void tearDown() throws Exception {
        setMember(null);
        session.close();
    }

    @Test
    public void routeListsTheDiskFiles() throws Exception {
        CloudDiskApis disk = CloudDiskApis.registerAll(session.gateway);
        disk.addFile(session.aliId, "spec-sheet.pdf", 2048, System.currentTimeMillis());

        AccioHermesRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://cloudDiskFileList");
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(CloudFileListActivity.class.getName(), started.getComponent().getClassName());
        CloudFileListActivity page = Robolectric.buildActivity(CloudFileListActivity.class, started).setup().visible().get();

        View root = page.getWindow().getDecorView();
        for (int i = 0; i < 400 && !shows(root, "spec-sheet.pdf"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            Thread.sleep(25);
        }
        assertTrue("the disk's file is listed", shows(root, "spec-sheet.pdf"));
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void setMember(MemberInterface member) throws Exception {
        java.lang.reflect.Field field = MemberInterface.class.getDeclaredField("sInstance");
        field.setAccessible(true);
        field.set(null, member);
    }

    private static final class SignedIn extends MemberInterface {
        private final String aliId;

        SignedIn(String aliId) {
            this.aliId = aliId;
        }

        @Override public AccountInfo getCurrentAccountInfo() {
            AccountInfo info = new AccountInfo();
            info.aliId = aliId;
            info.loginId = "buyer-" + aliId;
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
        @Override public String getLoginIdByAliId(String id) { return null; }
        @Override public String getAliIdByLoginId(String loginId) { return null; }
        @Override public void startMemberSignInPage(Context context) { }
        @Override public void startMemberSignInPageWithBundle(Bundle options) { }
        @Override public void invokeMemberSignIn(Intent intent) { }
        @Override public void logout(Context context) { }
    }
}
