// Stand-in for the login SDK's RegisterFormView (written from the register form's overrides): what the
// register presenter tells its form.
package com.ali.user.mobile.icbu.register.ui.form;

import com.ali.user.mobile.icbu.base.BaseView;
import com.ali.user.mobile.model.OceanRegisterParam;
import com.ali.user.mobile.rpc.register.model.OceanRegisterResult;

public interface RegisterFormView extends BaseView {
    void onH5(String url);

    void onNeedVerification(String verificationData, int requestCode);

    void onRegisterCNSMS(OceanRegisterResult registerResult);

    void onRegisterForeignSMS(OceanRegisterParam registerParam, OceanRegisterResult registerResult);

    void onRegisterSuccess(String snsType, OceanRegisterParam registerParam);

    void onRegisterFail(int registerStepCode, String message);
}
