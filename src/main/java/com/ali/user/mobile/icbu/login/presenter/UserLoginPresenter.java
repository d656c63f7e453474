// Stand-in for the login SDK's UserLoginPresenter: the password login page's presenter, the SDK's
// BaseLoginPresenter (in this tree) as it is. Here (not in stubs/) because it extends that class.
package com.ali.user.mobile.icbu.login.presenter;

import com.ali.user.mobile.model.LoginParam;

public class UserLoginPresenter extends BaseLoginPresenter {
    public UserLoginPresenter(BaseLoginView viewer, LoginParam loginParam) {
        super(viewer, loginParam);
    }
}
