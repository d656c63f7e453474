// Stand-in for the sign-in SDK's AlibabaSignInHelper (sign-in with a maker-site account through the
// maker's app). There is no maker's app or site here: a sign-in hands back the token the host's
// maker app holds for its signed-in account (setHostToken, none by default), which the SNS login
// then exchanges at the gateway; with no such app on the device every sign-in ends with an error.
package com.taobao.android.sns4android.alibaba;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.taobao.android.sns4android.SNSPlatform;
import com.taobao.android.sns4android.SNSSignInAbstractHelper;
import com.ali.user.mobile.model.SNSSignInAccount;

public class AlibabaSignInHelper extends SNSSignInAbstractHelper {
    public static final int ERROR_NOT_INSTALLED = -2;
    private static final AlibabaSignInHelper instance = new AlibabaSignInHelper();
    private static volatile String hostToken;

    public static AlibabaSignInHelper getInstance() {
        return instance;
    }

    /** The token the maker's app on this device hands back for its account (null: no such app). */
    public static void setHostToken(String token) {
        hostToken = token;
    }

    @Override
    public void signIn(Activity activity) {
        answer();
    }

    @Override
    public void signIn(Fragment fragment) {
        answer();
    }

    @Override
    public void signOut(Activity activity) {
    }

    @Override
    public void signOut(Fragment fragment) {
    }

    private void answer() {
        final String token = hostToken;
        // the maker's app answers after the sign-in call returns, as an app switch does
        new Handler(Looper.getMainLooper()).post(() -> {
            if (snsSignInListener == null) {
                return;
            }
            if (token == null) {
                snsSignInListener.onError(SNSPlatform.PLATFORM_ALIBABA.getPlatform(), ERROR_NOT_INSTALLED, "app not installed");
                return;
            }
            SNSSignInAccount account = new SNSSignInAccount();
            account.snsType = SNSPlatform.PLATFORM_ALIBABA.getPlatform();
            account.token = token;
            snsSignInListener.onSucceed(account);
        });
    }
}
