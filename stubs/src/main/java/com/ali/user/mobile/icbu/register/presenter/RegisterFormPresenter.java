// Stand-in for the login SDK's RegisterFormPresenter (written from the register form's calls). There
// is no register service on this machine: a submitted registration is answered, on the main thread, as
// a failed register step with the message the service gives when it is unreachable.
package com.ali.user.mobile.icbu.register.presenter;

import android.os.Handler;
import android.os.Looper;

import com.ali.user.mobile.icbu.register.ui.form.RegisterFormView;
import com.ali.user.mobile.model.OceanRegisterParam;

public class RegisterFormPresenter {

    public static final int STEP_REGISTER = 100001;

    private RegisterFormView view;

    public RegisterFormPresenter(RegisterFormView view) {
        this.view = view;
    }

    public void registerWithEmailVerified(OceanRegisterParam param) {
        new Handler(Looper.getMainLooper()).post(() -> {
            RegisterFormView v = view;
            if (v != null && v.isActive()) {
                v.onRegisterFail(STEP_REGISTER, "The register service is not available");
            }
        });
    }

    public void onDestory() {
        view = null;
    }
}
