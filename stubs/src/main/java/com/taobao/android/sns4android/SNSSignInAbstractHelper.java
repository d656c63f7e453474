// Stand-in for the sign-in SDK's SNSSignInAbstractHelper: the base of a platform's sign-in helper,
// holding the listener its outcome goes to.
package com.taobao.android.sns4android;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public abstract class SNSSignInAbstractHelper {
    protected SNSSignInListener snsSignInListener;

    public void setSNSSignInListener(SNSSignInListener listener) {
        snsSignInListener = listener;
    }

    public abstract void signIn(Activity activity);

    public abstract void signIn(Fragment fragment);

    public abstract void signOut(Activity activity);

    public abstract void signOut(Fragment fragment);

    /** Signs in to learn the account only: the outcome goes to this listener from now on. */
    public void auth(Activity activity, SNSSignInListener listener) {
        setSNSSignInListener(listener);
        signIn(activity);
    }

    public void setBindMode(boolean bindMode) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
