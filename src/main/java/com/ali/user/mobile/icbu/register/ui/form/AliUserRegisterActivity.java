// Stand-in for the login SDK's AliUserRegisterActivity: the register page. It hosts the register
// fragment of the app's login appearance (LoginApprearanceExtensionsForICBU) with the extras it was
// opened with; the SNS account to register, when there is one, goes along as JSON ("snsAccount").
// Like the SDK's other login pages it observes the login success broadcast, so it closes once the
// registered account is signed in.
package com.ali.user.mobile.icbu.register.ui.form;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ali.user.mobile.common.api.AliUserLogin;
import com.ali.user.mobile.icbu.base.ui.IcbuBaseActivity;
import com.ali.user.mobile.icbu.common.api.LoginApprearanceExtensionsForICBU;
import com.ali.user.mobile.model.SNSSignInAccount;
import com.alibaba.fastjson.JSON;
import com.galnetra.android.app.R;

public class AliUserRegisterActivity extends IcbuBaseActivity {

    public static Intent getCallingIntent(Context context, SNSSignInAccount snsAccount) {
        Intent intent = new Intent(context, AliUserRegisterActivity.class);
        if (snsAccount != null) {
            intent.putExtra("snsAccount", JSON.toJSONString(snsAccount));
        }
        return intent;
    }

    public static Intent getCallingIntent(Context context, Bundle bundle) {
        Intent intent = new Intent(context, AliUserRegisterActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        isLoginObserver = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getLayoutContent() {
        return R.layout.aliuser_activity_frame_content;
    }

    @Override
    public void initViews() {
        super.initViews();
        if (getSupportFragmentManager().findFragmentByTag("aliuser_register") != null) {
            return;
        }
        Fragment fragment = registerFragment();
        if (fragment != null) {
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.aliuser_content_frame, fragment, "aliuser_register").commitAllowingStateLoss();
        }
    }

    private Fragment registerFragment() {
        if (!(AliUserLogin.mAppreanceExtentions instanceof LoginApprearanceExtensionsForICBU)) {
            return null;
        }
        Class<?> type = ((LoginApprearanceExtensionsForICBU) AliUserLogin.mAppreanceExtentions).getCustomRegisterForeignFragment();
        try {
            return type == null ? null : (Fragment) type.newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The register form's country changed: kept as the page's country. The one form serves every
     * country, so no other form replaces it (false: the form updates itself).
     */
    public boolean onChangeCountry(com.ali.user.mobile.rpc.register.model.RegisterCountryModel country) {
        getIntent().putExtra("PARAM_COUNTRY_DATA", country);
        return false;
    }
}
