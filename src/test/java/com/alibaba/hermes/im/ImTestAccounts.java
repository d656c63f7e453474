package com.alibaba.hermes.im;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.sdk.pojo.AccountInfo;
import android.alibaba.track.base.model.TrackFrom;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import com.alibaba.im.common.ImEngine;
import com.alibaba.openatm.callback.AtmCallback;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.exception.ImException;
import com.alibaba.openatm.model.ImConversation;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The IM page tests' shared pieces: an IM login of an account, a signed-in member facade, waiting on the main looper. */
final class ImTestAccounts {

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

    static void login(String aliId) throws Exception {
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

    static void setMember(MemberInterface member) throws Exception {
        java.lang.reflect.Field field = MemberInterface.class.getDeclaredField("sInstance");
        field.setAccessible(true);
        field.set(null, member);
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static final class SignedIn extends MemberInterface {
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
