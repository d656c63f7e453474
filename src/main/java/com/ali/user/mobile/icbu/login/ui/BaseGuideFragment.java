// Stand-in for the login SDK's BaseGuideFragment: the base of the login guide pages (the channel
// choice). A login finished from a guide page is taken as the SDK's presenter takes it
// (UserLoginPresenter.onLoginSuccess: session kept, success broadcast). Here (not in stubs/)
// because it extends BaseFragmentMaterial.
package com.ali.user.mobile.icbu.login.ui;

import com.ali.user.mobile.icbu.base.ui.BaseFragmentMaterial;
import com.ali.user.mobile.icbu.login.presenter.UserLoginPresenter;
import com.ali.user.mobile.rpc.RpcResponse;

public class BaseGuideFragment extends BaseFragmentMaterial {

    @SuppressWarnings("unchecked")
    public void onSuccess(String type, RpcResponse response) {
        dismissProgress();
        new UserLoginPresenter(null, null).onLoginSuccess(type, response);
    }
}
