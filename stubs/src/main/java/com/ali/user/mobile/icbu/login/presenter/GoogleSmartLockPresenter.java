// Stand-in for the login SDK's GoogleSmartLockPresenter (Google Smart Lock for passwords). There
// are no Google Play services here: no credential is ever saved or offered, so a request ends in
// "show failed" and saving keeps nothing.
package com.ali.user.mobile.icbu.login.presenter;

import android.app.Activity;
import android.content.Intent;

public class GoogleSmartLockPresenter implements SmartLockService {
    private OnSmartLockListener listener;
    private boolean enabled;

    public GoogleSmartLockPresenter(Activity activity, boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void setOnSmartLockListener(OnSmartLockListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSmartLockEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void requestCredentials(boolean showHint, boolean autoSignIn) {
        if (listener != null) {
            listener.onSmartLockShowFail();
        }
    }

    @Override
    public void saveCredentialIfConnected(String account, String password) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onDestory() {
        listener = null;
    }
}
