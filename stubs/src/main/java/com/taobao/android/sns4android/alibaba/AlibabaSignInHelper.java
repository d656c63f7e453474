// Stand-in for the sign-in SDK's AlibabaSignInHelper (sign-in with a maker-site account through the
// maker's app). That app is not on this device: every sign-in ends with an error.
package com.taobao.android.sns4android.alibaba;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.taobao.android.sns4android.SNSPlatform;
import com.taobao.android.sns4android.SNSSignInAbstractHelper;

public class AlibabaSignInHelper extends SNSSignInAbstractHelper {
    public static final int ERROR_NOT_INSTALLED = -2;
    private static final AlibabaSignInHelper instance = new AlibabaSignInHelper();

    public static AlibabaSignInHelper getInstance() {
        return instance;
    }

    @Override
    public void signIn(Activity activity) {
        fail();
    }

    @Override
    public void signIn(Fragment fragment) {
        fail();
    }

    @Override
    public void signOut(Activity activity) {
    }

    @Override
    public void signOut(Fragment fragment) {
    }

    private void fail() {
        if (snsSignInListener != null) {
            snsSignInListener.onError(SNSPlatform.PLATFORM_ALIBABA.getPlatform(), ERROR_NOT_INSTALLED, "app not installed");
        }
    }
}
