// Stand-in for the login SDK's AliUserEmailLoginActivity: the login page opened straight on the
// login fragment (e-mail sign-in), with the login param and the source it came from.
package com.ali.user.mobile.icbu.login.ui;

import android.content.Context;
import android.content.Intent;

public class AliUserEmailLoginActivity extends AliUserLoginActivity {
    public static Intent getCallingIntent(Context context, String loginParam, String source) {
        Intent intent = new Intent(context, AliUserEmailLoginActivity.class);
        intent.putExtra("launchLoginFragment", true);
        intent.putExtra("PARAM_LOGIN_PARAM", loginParam);
        intent.putExtra("loginFrom", source);
        return intent;
    }
}
