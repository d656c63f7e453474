// Stand-in for the login SDK's AliUserRegisterActivity: the register page. It hosts the register
// fragment of the app's login appearance (LoginApprearanceExtensionsForICBU) with the extras it was
// opened with; the SNS account to register, when there is one, goes along as JSON ("snsAccount").
// Like the SDK's other login pages it observes the login success broadcast, so it closes once the
// registered account is signed in.
// The form needs a verified e-mail and the verify's sessionId. Opened without them, the page shows
// the SDK's first step in its plainest form: an e-mail field and continue, which asks the gateway
// for the e-mail's send-code token (BizMember.applyEmailCodeToken) and opens the app's verify page
// (nativeVerifyEmail, actionType=register) with this page's own route as its target; the verify
// page opens that target with the e-mail and sessionId, and the form shows on it. The SNS account
// goes along in the target's query ("snsAccount"), and the page hands it to the form
// (OnRegisterFormSNS), which then registers that social account.
package com.ali.user.mobile.icbu.register.ui.form;

import android.alibaba.member.sdk.biz.BizMember;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.bus.route.RouteConfig;
import android.nirvana.core.bus.route.annotation.RouteScheme;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.ali.user.mobile.common.api.AliUserLogin;
import com.ali.user.mobile.icbu.base.ui.IcbuBaseActivity;
import com.ali.user.mobile.icbu.common.api.LoginApprearanceExtensionsForICBU;
import com.ali.user.mobile.icbu.register.OnRegisterFormSNS;
import com.ali.user.mobile.model.SNSSignInAccount;
import com.alibaba.fastjson.JSON;
import com.galnetra.android.app.R;

@RouteScheme(scheme_host = "aliuserRegister")
public class AliUserRegisterActivity extends IcbuBaseActivity implements OnRegisterFormSNS {
    /** The verify page's target: this page's route (a stand-in value of the SDK's own). */
    public static final String TARGET_URL = "enalibaba://aliuserRegister";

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
        Uri data = getIntent().getData();
        if (data != null && data.isHierarchical() && "register".equals(data.getQueryParameter("actionType"))) {
            getIntent().putExtra("PARAM_EMAIL", data.getQueryParameter("email"));
            getIntent().putExtra("sessionId", data.getQueryParameter("sessionId"));
            if (data.getQueryParameter("snsAccount") != null) {
                getIntent().putExtra("snsAccount", data.getQueryParameter("snsAccount"));
            }
        }
        if (TextUtils.isEmpty(getIntent().getStringExtra("PARAM_EMAIL"))
                || TextUtils.isEmpty(getIntent().getStringExtra("sessionId"))) {
            showEmailStep();
            return;
        }
        Fragment fragment = registerFragment();
        if (fragment != null) {
            fragment.setArguments(getIntent().getExtras());
            if (fragment instanceof BaseRegisterFormFragment) {
                ((BaseRegisterFormFragment) fragment).setOnRegisterFormSNS(this);
            }
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.aliuser_content_frame, fragment, "aliuser_register").commitAllowingStateLoss();
        }
    }

    private void showEmailStep() {
        View step = getLayoutInflater().inflate(R.layout.aliuser_register_email_step,
                (android.view.ViewGroup) findViewById(R.id.aliuser_content_frame), true);
        EditText email = step.findViewById(R.id.aliuser_register_email_et);
        View next = step.findViewById(R.id.aliuser_register_email_continue_btn);
        step.findViewById(R.id.aliuser_custom_sign_back).setOnClickListener(v -> finish());
        Uri.Builder target = Uri.parse(TARGET_URL).buildUpon();
        if (isRegisterWithSNS()) {
            target.appendQueryParameter("snsAccount", getIntent().getStringExtra("snsAccount"));
        }
        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                next.setEnabled(Patterns.EMAIL_ADDRESS.matcher(s.toString().trim()).matches());
            }
        });
        next.setOnClickListener(v -> {
            String address = email.getText().toString().trim();
            next.setEnabled(false);
            TaskFactory.forJob(() -> BizMember.getInstance().applyEmailCodeToken(address)).success(token -> {
                next.setEnabled(true);
                if (TextUtils.isEmpty(token)) {
                    toast(getString(R.string.aliuser_network_error), 0);
                    return;
                }
                RouteConfig.getInstance().getRouter().jumpPage(this, new Uri.Builder().scheme("enalibaba")
                        .authority("nativeVerifyEmail").appendQueryParameter("email", address)
                        .appendQueryParameter("sendCodeToken", token).appendQueryParameter("actionType", "register")
                        .appendQueryParameter("targetUrl", target.build().toString()).build().toString());
            }).error(e -> {
                next.setEnabled(true);
                toast(getString(R.string.aliuser_network_error), 0);
            }).fire();
        });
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

    @Override
    public boolean isRegisterWithSNS() {
        return !TextUtils.isEmpty(getIntent().getStringExtra("snsAccount"));
    }

    @Override
    public SNSSignInAccount getSNSSignInAccount() {
        return isRegisterWithSNS() ? JSON.parseObject(getIntent().getStringExtra("snsAccount"), SNSSignInAccount.class) : null;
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
