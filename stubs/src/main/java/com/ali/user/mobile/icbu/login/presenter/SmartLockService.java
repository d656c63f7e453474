// Stand-in for the login SDK's SmartLockService: saved credentials (Google Smart Lock) a login page
// can offer and save.
package com.ali.user.mobile.icbu.login.presenter;

import android.content.Intent;

public interface SmartLockService {
    interface OnSmartLockListener {
        void onSmartLockShowSuccess();

        void onSmartLockShowFail();

        void onSmartLockFailed(int requestCode);

        void onSmartLockSuccess(String account, String pwd);
    }

    void setOnSmartLockListener(OnSmartLockListener listener);

    void setSmartLockEnabled(boolean enabled);

    void requestCredentials(boolean showHint, boolean autoSignIn);

    void saveCredentialIfConnected(String account, String password);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestory();
}
