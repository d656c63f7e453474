// Stand-in for the login SDK's OnRegisterFormSNS (written from the register form's calls): tells the
// form whether it registers a social account and which one.
package com.ali.user.mobile.icbu.register;

import com.ali.user.mobile.model.SNSSignInAccount;

public interface OnRegisterFormSNS {
    boolean isRegisterWithSNS();

    SNSSignInAccount getSNSSignInAccount();
}
