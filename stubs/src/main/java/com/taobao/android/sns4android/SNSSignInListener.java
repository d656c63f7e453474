// Stand-in for the sign-in SDK's SNSSignInListener: a platform helper's outcome.
package com.taobao.android.sns4android;

import com.ali.user.mobile.model.SNSSignInAccount;

public interface SNSSignInListener {
    void onSucceed(SNSSignInAccount account);
    void onError(String snsPlatform, int errorCode, String message);
    void onCancel(String snsPlatform);
}
