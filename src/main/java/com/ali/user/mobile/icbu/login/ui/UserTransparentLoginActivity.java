// Stand-in for the login SDK's UserTransparentLoginActivity: the login page as a pop-up over the
// caller (a login param holding "_pop_"): the same page in the transparent frame.
package com.ali.user.mobile.icbu.login.ui;

import com.galnetra.android.app.R;

public class UserTransparentLoginActivity extends AliUserLoginActivity {
    @Override
    public int getLayoutContent() {
        return R.layout.aliuser_activity_transparent_frame_content;
    }
}
