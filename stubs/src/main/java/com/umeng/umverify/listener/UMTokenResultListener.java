// Stand-in for the Umeng verify (carrier one-key login) SDK: told a check's or a token's outcome,
// as the SDK's JSON answer ({"code","msg","token"}).
package com.umeng.umverify.listener;

public interface UMTokenResultListener {
    void onTokenSuccess(String result);

    void onTokenFailed(String result);
}
