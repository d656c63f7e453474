// Stand-in for the login SDK's AliUserRegisterStep2: the register form's second step, the same
// register page opened with the first step's extras.
package com.ali.user.mobile.icbu.register.ui.form;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class AliUserRegisterStep2 extends AliUserRegisterActivity {
    public static Intent createIntent(Context context, Bundle bundle) {
        Intent intent = new Intent(context, AliUserRegisterStep2.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        return intent;
    }
}
