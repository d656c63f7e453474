package com.alibaba.android.intl.privacy.interfaces;

import android.app.Activity;
import android.content.Context;

/**
 * What the privacy gate asks of the app: whether the user has agreed, how to ask, and what to do
 * once the user has answered.
 */
public interface PrivacyControlInterface {

    boolean isPrivacyAgreed(Context context);

    /** Asks the user on the given screen; the answer goes to the callback. */
    void showPrivacyDialog(Activity activity, PrivacyCallback callback);

    void onPrivacyAgreed(Context context);

    interface PrivacyCallback {
        void onAgree();

        void onDisagree();
    }
}
