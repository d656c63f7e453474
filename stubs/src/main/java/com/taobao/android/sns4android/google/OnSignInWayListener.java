// Stand-in for the sign-in SDK's listener (com.taobao.android.sns4android.google.OnSignInWayListener)
// told when a sign-in should go on with an account and password handed over by another page.
package com.taobao.android.sns4android.google;

public interface OnSignInWayListener {
    void onSignInByPwd(String loginName, String password);
}
