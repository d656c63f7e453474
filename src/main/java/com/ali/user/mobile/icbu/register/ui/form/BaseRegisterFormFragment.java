/*
 * Runs a registration form fragment: it collects first name, last name and password, shows an
 * optional country picker, submits the entered data for registration, and then logs the new
 * account in. onCreate reads the country, site, verified email and its session id from the
 * arguments and creates both presenters. initViews wires the fields and prefills names from a
 * RegisterForm or a social sign-in account. A submit click validates every field and stores the
 * trimmed values, builds an OceanRegisterParam, copies it into a PasskeyRegisterParam and hands it
 * to the RegisterFormPresenter. The presenter answers through the view callbacks: success starts a
 * password login with the same credentials, failure shows an alert or toast, and a verification
 * request opens a verification screen, each of which dismisses the progress shown at submit.
 */
package com.ali.user.mobile.icbu.register.ui.form;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;

import com.galnetra.android.app.R;
import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.base.helper.BroadCastHelper;
import com.ali.user.mobile.base.helper.LoginDataHelper;
import com.ali.user.mobile.callback.RpcRequestCallback;
import com.ali.user.mobile.icbu.base.ui.BaseFragmentMaterial;
import com.ali.user.mobile.icbu.base.ui.IcbuBaseActivity;
import com.ali.user.mobile.icbu.login.data.LoginResponseAssembler;
import com.ali.user.mobile.icbu.login.policy.LoginRegionPolicy;
import com.ali.user.mobile.icbu.login.presenter.BaseLoginPresenter;
import com.ali.user.mobile.icbu.login.presenter.TemporarySession;
import com.ali.user.mobile.icbu.login.ui.AliUserLoginFragment;
import com.ali.user.mobile.icbu.login.ui.LoginRegionMismatchAlert;
import com.ali.user.mobile.icbu.navigation.NavigatorManager;
import com.ali.user.mobile.icbu.register.OnRegisterFormSNS;
import com.ali.user.mobile.icbu.register.presenter.RegisterFormPresenter;
import com.ali.user.mobile.icbu.register.presenter.TokenLoginPresenter;
import com.ali.user.mobile.icbu.ui.AliUserVerificationActivity;
import com.ali.user.mobile.icbu.utils.RegParamVerifyUtil;
import com.ali.user.mobile.log.AppMonitorAdapter;
import com.ali.user.mobile.log.TLogAdapter;
import com.ali.user.mobile.log.UserTrackAdapter;
import com.ali.user.mobile.login.service.impl.UserLoginServiceImpl;
import com.ali.user.mobile.model.LoginParam;
import com.ali.user.mobile.model.OceanRegisterParam;
import com.ali.user.mobile.model.PasskeyRegisterParam;
import com.ali.user.mobile.model.SNSSignInAccount;
import com.ali.user.mobile.model.UrlParam;
import com.ali.user.mobile.rpc.RpcResponse;
import com.ali.user.mobile.rpc.login.model.LoginReturnData;
import com.ali.user.mobile.rpc.register.model.OceanRegisterResult;
import com.ali.user.mobile.rpc.register.model.RegisterCountryModel;
import com.ali.user.mobile.service.NavigatorService;
import com.ali.user.mobile.service.ServiceFactory;
import com.alibaba.fastjson.JSON;
import com.google.android.material.textfield.TextInputLayout;
import com.taobao.login4android.constants.LoginConstants;
import com.taobao.login4android.constants.LoginStatus;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Serves as the register form view and the token login view for its two presenters, and listens to
 * its own three text fields and its click targets.
 */
public class BaseRegisterFormFragment extends BaseFragmentMaterial implements TextWatcher, RegisterFormView, View.OnClickListener, TokenLoginView {

    public static final String TAG = "login.BaseRegisterFormFragment";
    public static String EMAIL_PWD_REG_FRAGMENT = "emailPwdRegister";

    public final String URL_AGREEMENT = "https://rules.example/rule/detail/2042.htm";

    protected RegisterFormPresenter mPresenter;
    protected TokenLoginPresenter mTokenLoginPresenter;

    public EditText mFirstNameET;
    public EditText mLastNameET;
    public EditText mPasswordET;
    /**
     * Copied into the request only when non-empty; it is not assigned anywhere in this class.
     */
    protected String smsVerifiedToken;

    public TextInputLayout mFirstNameTIL;
    public TextInputLayout mLastNameTIL;
    public TextInputLayout mPasswordTIL;

    protected Button mSubmitBtn;
    protected View mCountryLayout;
    protected ImageView mCountryIV;
    protected TextView mCountryTV;

    /**
     * Country chosen for the form; while null, the country row is not updated and the request
     * carries no country code or area code.
     */
    protected RegisterCountryModel mCountryData;

    /**
     * Overwritten from the PARAM_SITE argument in onCreate, keeping 29 when the key is absent.
     */
    protected int mRegistSite = 29;
    /**
     * These name and password strings hold the trimmed input captured by the verify methods, not
     * live text; buildRegisterParam reads them, so they reflect the last validation run.
     */
    protected String mFirstNameStr;
    protected String mLastNameStr;
    protected String mCompanyNameStr;
    protected String mPasswordStr;

    //register email and verify sessionId passed in through the arguments
    private String mRegisterEmail;
    /**
     * Together with mRegisterEmail this comes only from the arguments and is sent unchanged as the
     * request's email and sessionId.
     */
    private String mEmailVerifySessionId;
    protected RegisterForm mRegisterForm;
    protected OnRegisterFormSNS onRegisterFormSNS;  //如果有sns的参数传递进来，说明要使用sns注册


    @Override
    public int getLayoutContent() {
        return R.layout.aliuser_fragment_register_foreign_form;
    }


    @Override
    public void initViews(View returnView){
        // The parent sets up the base views before the form fields are looked up.
        super.initViews(returnView);
        mCountryLayout = returnView.findViewById(R.id.aliuser_country_select_layout);
        // The country row is optional in the layout; when it is missing, the flag and name views
        // stay null and updateCountryDisplay returns early.
        if(mCountryLayout != null){
            mCountryLayout.setOnClickListener(this);
            mCountryIV = returnView.findViewById(R.id.aliuser_country_flag_iv);
            mCountryTV = returnView.findViewById(R.id.aliuser_country_name_tv);
        }

        mSubmitBtn = returnView.findViewById(R.id.aliuser_register_submit_btn);
        mSubmitBtn.setOnClickListener(this);

        mFirstNameET = returnView.findViewById(R.id.aliuser_register_first_name_et);
        mFirstNameET.addTextChangedListener(this);
        mLastNameET = returnView.findViewById(R.id.aliuser_register_last_name_et);
        mLastNameET.addTextChangedListener(this);
        mPasswordET = returnView.findViewById(R.id.aliuser_register_password_et);
        mPasswordET.addTextChangedListener(this);
        // Starts with the hide icon as the end drawable; the touch listener reads this drawable's
        // width to find its hit area.
        Drawable drawableRight = ContextCompat.getDrawable(getContext(), R.drawable.ic_hide_pwd);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(mPasswordET, null, null, drawableRight, null);
        mPasswordET.setOnTouchListener(new OnPasswordTouchListener());
        // Returning false from onCreateActionMode cancels the selection action mode, so no copy or
        // paste toolbar opens on the password field.
        mPasswordET.setCustomSelectionActionModeCallback(new android.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {

            }
        });

        mFirstNameTIL = returnView.findViewById(R.id.aliuser_register_first_name);
        mLastNameTIL = returnView.findViewById(R.id.aliuser_register_last_name);
        mPasswordTIL = returnView.findViewById(R.id.aliuser_register_password);

        // The register form is applied first and the SNS account second, so a non-empty SNS name
        // replaces the form's name; empty values are skipped and leave the field's current text.
        if(null != mRegisterForm){
            setTextIfNotNull(mFirstNameET, mRegisterForm.firstName);
            setTextIfNotNull(mLastNameET, mRegisterForm.lastName);
        }

        if (onRegisterFormSNS != null && onRegisterFormSNS.isRegisterWithSNS()) {
            SNSSignInAccount snsSignInAccount = onRegisterFormSNS.getSNSSignInAccount();
            if (snsSignInAccount != null) {
                setTextIfNotNull(mFirstNameET, snsSignInAccount.firstName);
                setTextIfNotNull(mLastNameET, snsSignInAccount.lastName);
            }
        }

        // Shows the country passed in through the arguments, if there is one.
        updateCountryDisplay();
    }

    /**
     * Toggles the password between masked and visible when the end icon is tapped, mirroring the
     * hit area for right-to-left layouts.
     */
    public class OnPasswordTouchListener implements View.OnTouchListener {
        private OnPasswordTouchListener() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!(v instanceof EditText)) {
                return false;
            }
            EditText editText = (EditText) v;

            // Index 2 of the relative compound drawables is the end drawable, which is on the
            // right in LTR and on the left in RTL.
            final int DRAWABLE_RIGHT = 2;
            // The selection is read before any toggle so the cursor can be put back after the
            // transformation method is swapped.
            int mSelectorEnd = editText.getSelectionEnd();
            // Raw X minus the view's screen X gives the touch position inside the view; for a 400
            // px wide field with a 48 px icon, LTR accepts x of 352 and above and RTL accepts x of
            // 48 and below.
            int[] location = new int[2];
            v.getLocationOnScreen(location); // 获取相对屏幕坐标
            int direction = ViewCompat.getLayoutDirection(v);
            // Consuming ACTION_DOWN on the icon keeps the EditText from handling the press, for
            // example by moving the cursor; the toggle itself waits for ACTION_UP.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (direction == View.LAYOUT_DIRECTION_LTR) {
                    if (event.getRawX() - location[0] >= editText.getWidth() - TextViewCompat.getCompoundDrawablesRelative(editText)[DRAWABLE_RIGHT].getBounds().width()) {
                        return true;
                    }
                } else if (direction == View.LAYOUT_DIRECTION_RTL) {
                    if (event.getRawX() - location[0] <= TextViewCompat.getCompoundDrawablesRelative(editText)[DRAWABLE_RIGHT].getBounds().width()) {
                        return true;
                    }
                }
            }

            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (direction == View.LAYOUT_DIRECTION_LTR) {
                    if (event.getRawX() - location[0] >= editText.getWidth() - TextViewCompat.getCompoundDrawablesRelative(editText)[DRAWABLE_RIGHT].getBounds().width()) {
                        // A PasswordTransformationMethod means the text is currently masked, so
                        // this branch reveals it and shows the show icon; the else branch masks it
                        // again with the hide icon.
                        if (editText.getTransformationMethod() instanceof PasswordTransformationMethod) {
                            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_show_pwd);
                            if (drawable != null) {
                                // Each newly loaded icon is tinted with the on-primary color using
                                // SRC_IN, so only the icon's shape keeps its alpha.
                                drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.accio_on_primary), PorterDuff.Mode.SRC_IN);
                            }
                            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(editText, null, null, drawable, null);
                            //显示密码
                            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            editText.setSelection(mSelectorEnd);
                        } else {
                            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_hide_pwd);
                            if (drawable != null) {
                                drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.accio_on_primary), PorterDuff.Mode.SRC_IN);
                            }
                            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(editText, null, null, drawable, null);

                            //隐藏密码
                            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());

                            editText.setSelection(mSelectorEnd);
                        }
                        return true;
                    }
                } else if (direction == View.LAYOUT_DIRECTION_RTL) {
                    if (event.getRawX() - location[0] <= TextViewCompat.getCompoundDrawablesRelative(editText)[DRAWABLE_RIGHT].getBounds().width()) {
                        if (editText.getTransformationMethod() instanceof PasswordTransformationMethod) {
                            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_show_pwd);
                            if (drawable != null) {
                                drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.accio_on_primary), PorterDuff.Mode.SRC_IN);
                            }
                            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(editText, null, null, drawable, null);

                            //显示密码
                            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

                            editText.setSelection(mSelectorEnd);
                        } else {
                            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_hide_pwd);
                            if (drawable != null) {
                                drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.accio_on_primary), PorterDuff.Mode.SRC_IN);
                            }
                            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(editText, null, null, drawable, null);

                            //隐藏密码
                            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());

                            editText.setSelection(mSelectorEnd);
                        }
                        return true;
                    }
                }
            }
            // Touches outside the icon, and events other than down and up, fall through to the
            // EditText's normal handling.
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, the country stays null, the site keeps 29, and the email and session
        // id stay null, so isFromEmailVerified is false.
        if(getArguments() != null){
            mCountryData = getArguments().getParcelable("PARAM_COUNTRY_DATA");
            mRegistSite = getArguments().getInt("PARAM_SITE", mRegistSite);
            mRegisterEmail = getArguments().getString("PARAM_EMAIL");
            mEmailVerifySessionId = getArguments().getString("sessionId");
        }
        // Both presenters receive this fragment as their view; their results come back through the
        // callback methods below.
        mPresenter = new RegisterFormPresenter(this);
        mTokenLoginPresenter = new TokenLoginPresenter(this);
    }

    @Override
    public void onDestroy() {
        // The presenter is released before the parent's teardown.
        mPresenter.onDestory();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result with request code 1992 is handled; a cancelled result or
        // another code leaves the form untouched.
        if (resultCode == Activity.RESULT_OK){
            // result of the country list page
            if(requestCode == 1992){
                RegisterCountryModel data1 = (RegisterCountryModel) data.getParcelableExtra("PARAM_COUNTRY_DATA");
                // A missing country extra is ignored, so the previous country and the form
                // contents stay.
                if (data1 != null) {
                    this.mCountryData = data1;
                    updateCountryDisplay();
                    //国家地区选择后，清空注册表单的信息
                    resetRegisterForm();
                }
            }
        }
    }

    /**
     * Loads the flag image from the country's base URL through the shared image loader and shows
     * the country name.
     */
    public void updateCountryDisplay(){
        if(this.mCountryData == null || this.mCountryLayout == null){
            return;
        }
        DataProviderFactory.getDataProvider().getImageLoader().show(getContext(), this.mCountryIV, this.mCountryData.countryFlagBaseUrl);
        this.mCountryTV.setText(mCountryData.countryName);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The country row opens the country list; its result arrives in onActivityResult.
        if(id == R.id.aliuser_country_select_layout){
            UserTrackAdapter.sendControlUT("ICBU_Page_Reg", "Btn_CountrySelect");
            NavigatorManager.getInstance().navToCountryListPage(getActivity(), false);
        } else if (id == R.id.aliuser_register_submit_btn) {
            submit();
        }
    }

    @Override
    public void onH5(String url) {
        // Opens the given URL in a web view page with an empty scene and the data provider's
        // current site.
        UrlParam urlParam = new UrlParam();
        urlParam.scene = "";
        urlParam.url = url;
        urlParam.site = DataProviderFactory.getDataProvider().getSite();
        ServiceFactory.getService(NavigatorService.class).openWebViewPage(mAttachedActivity, urlParam);
    }

    /**
     * set onRegisterFormSNS
     * @param onRegisterFormSNS
     */
    public void setOnRegisterFormSNS(OnRegisterFormSNS onRegisterFormSNS){
        this.onRegisterFormSNS = onRegisterFormSNS;
    }
    /**
     * set registerForm
     * @param registerForm
     */
    public void setRegisterForm(RegisterForm registerForm){
        this.mRegisterForm = registerForm;
    }

    /**
     * whether a verified email and its verify sessionId were passed in
     */
    public boolean isFromEmailVerified() {
        // Both values must be non-empty; a session id without an email gives false.
        return !TextUtils.isEmpty(mEmailVerifySessionId) && !TextUtils.isEmpty(mRegisterEmail);
    }

    /**
     * extract RegisterForm value from user input
     */
    public OceanRegisterParam buildRegisterParam() {
        // Must run after submitFormatValidation, because it reads the trimmed strings that the
        // verify methods stored rather than the EditTexts.
        OceanRegisterParam param = new OceanRegisterParam();

        param.firstName = this.mFirstNameStr;
        param.lastName = this.mLastNameStr;
        param.companyName = this.mCompanyNameStr;
        // The email and session id come from the arguments and are null when none were passed.
        param.email = this.mRegisterEmail;
        param.sessionId = this.mEmailVerifySessionId;

        if (this.mCountryData != null) {
            param.countryCode = this.mCountryData.countryCode;
            param.mobileAreaCode = this.mCountryData.areaCode;
        }

        param.password = this.mPasswordStr;
        if (!TextUtils.isEmpty(smsVerifiedToken)) {
            param.smsVerifiedToken = smsVerifiedToken;
        }

        // The SNS type and user id are sent only when an SNS helper is set and reports SNS
        // registration; otherwise both stay unset.
        if (null != onRegisterFormSNS) {
            if (onRegisterFormSNS.isRegisterWithSNS()) {
                param.thirdType = onRegisterFormSNS.getSNSSignInAccount().snsType;
                param.thirdUserId = onRegisterFormSNS.getSNSSignInAccount().userId;
            }
        }

        return param;
    }

    /**
     * Submit data after all the detection is successful
     */
    public boolean submitRegisterForm(OceanRegisterParam param) {
        // verified never changes, so this always returns true; the real outcome arrives later
        // through onRegisterSuccess, onRegisterFail or onNeedVerification.
        boolean verified = true;

        // The progress stays visible until one of those callbacks dismisses it.
        showLoading();

        PasskeyRegisterParam passkeyRegisterParam = convertToPasskeyRegisterParam(param);

        this.mPresenter.registerWithEmailVerified(passkeyRegisterParam);

        return verified;
    }

    /**
     * Copies field by field, so a field added to OceanRegisterParam but not listed here is not
     * sent. locale, checkCode, the nc fields, haveCompany, edmAgreement, voice and agreementIds
     * are not set by this class's buildRegisterParam, so they carry OceanRegisterParam's defaults.
     */
    private PasskeyRegisterParam convertToPasskeyRegisterParam(OceanRegisterParam oceanParam) {
        PasskeyRegisterParam passkeyRegisterParam = new PasskeyRegisterParam();
        passkeyRegisterParam.locale = oceanParam.locale;
        passkeyRegisterParam.checkCode = oceanParam.checkCode;
        passkeyRegisterParam.countryCode = oceanParam.countryCode;
        passkeyRegisterParam.mobileAreaCode = oceanParam.mobileAreaCode;
        passkeyRegisterParam.mobileNum = oceanParam.mobileNum;
        passkeyRegisterParam.email = oceanParam.email;
        passkeyRegisterParam.password = oceanParam.password;
        passkeyRegisterParam.firstName = oceanParam.firstName;
        passkeyRegisterParam.lastName = oceanParam.lastName;
        passkeyRegisterParam.companyName = oceanParam.companyName;
        passkeyRegisterParam.thirdUserId = oceanParam.thirdUserId;
        passkeyRegisterParam.thirdType = oceanParam.thirdType;
        passkeyRegisterParam.sessionId = oceanParam.sessionId;
        passkeyRegisterParam.ncSessionId = oceanParam.ncSessionId;
        passkeyRegisterParam.ncToken = oceanParam.ncToken;
        passkeyRegisterParam.ncSignature = oceanParam.ncSignature;
        passkeyRegisterParam.haveCompany = oceanParam.haveCompany;
        passkeyRegisterParam.edmAgreement = oceanParam.edmAgreement;
        passkeyRegisterParam.smsVerifiedToken = oceanParam.smsVerifiedToken;
        passkeyRegisterParam.voice = oceanParam.voice;
        passkeyRegisterParam.agreementIds = oceanParam.agreementIds;
        return passkeyRegisterParam;
    }

    /**
     * Submission step 1
     */
    public void submit() {
        // A detached or finishing activity stops the submission before any tracking is sent.
        if(!this.isActivityAvaiable()){
            return;
        }

        // The slider check is always reported as passed ("T"), tagged with the client locale when
        // one is known.
        Properties propertie = new Properties();
        propertie.setProperty("result", "T");
        Locale clientLocale = DataProviderFactory.getDataProvider().getCurrentLanguage();
        if(clientLocale != null){
            propertie.setProperty("app_language", clientLocale.toString());
        }
        UserTrackAdapter.sendUT("ICBU_Page_Reg", "Check_Slider_Result", propertie);

        //点击后可以编辑
        setFormEditTextEnabled(true);

        // On validation failure, a "Check_Info_Result" event with "F" is sent and nothing is
        // submitted; the failing fields already show their errors.
        if(!submitFormatValidation()){
            Properties properties = new Properties();
            properties.setProperty("result", "F");
            if(clientLocale != null){
                properties.setProperty("app_language", clientLocale.toString());
            }
            UserTrackAdapter.sendUT("ICBU_Page_Reg", "Check_Info_Result", properties);

            return;
        }

        Properties propertie1 = new Properties();
        propertie1.setProperty("result", "T");
        if(clientLocale != null){
            propertie1.setProperty("app_language", clientLocale.toString());
        }
        UserTrackAdapter.sendUT("ICBU_Page_Reg", "Check_Info_Result", propertie1);

        // The phone number is set after the param is built because buildRegisterParam does not
        // fill it.
        OceanRegisterParam registerParam = buildRegisterParam();
        registerParam.mobileNum = getPhoneNum();
        submitRegisterForm(registerParam);
    }

    public String getPhoneNum() {
        // Returns an empty string in this class, so the request's mobile number is empty unless a
        // subclass overrides this.
        return "";
    }

    /**
     * set token login data
     * @param phoneNum
     * @param service
     */
    public void setSnsToken(String phoneNum, String service) {

    }

    /**
     * submit Format Validation
     */
    public boolean submitFormatValidation() {
        // Runs all three checks without stopping early, so every invalid field shows its error and
        // sends its own tracking event at once.
        View focusView = null;

        // Each verify method returns null when valid, or a pair whose first value is the tracking
        // result and whose second is the message shown under the field.
        Pair<String, String> firstNameResult = verifyFirstName();
        if (firstNameResult != null) {
            // set edittext get focus
            focusView = this.mFirstNameET;
            utFormError(firstNameResult.first, true);
            this.mFirstNameTIL.setError(firstNameResult.second);
        }

        Pair<String, String> lastNameResult = verifyLastName();
        if (lastNameResult != null) {
            // set edittext get focus
            focusView = this.mLastNameET;
            utFormError(lastNameResult.first, true);
            this.mLastNameTIL.setError(lastNameResult.second);
        }
        Pair<String, String> PasswordResult = verifyPassword();
        if (PasswordResult != null) {
            // set edittext get focus
            focusView = this.mPasswordET;
            utFormError(PasswordResult.first, true);
            this.mPasswordTIL.setError(PasswordResult.second);
        }

        // Focus goes to the last failing field in the order first name, last name, password; if
        // the first name and password both fail, the password field gets focus. Errors on fields
        // that pass are not cleared here but in onTextChanged.
        if (focusView != null) {
            focusView.requestFocus();
            return false;
        }
        return true;
    }


    public void utFormError(String result, boolean isSubmitForm){
        Properties propertie = new Properties();
        // With an empty result the event is still sent, but with no properties.
        if(!TextUtils.isEmpty(result)){
            propertie.setProperty("result", result);
            propertie.setProperty("isSubmitForm", String.valueOf(isSubmitForm));
        }
        UserTrackAdapter.sendUT("ICBU_Page_Reg", "Check_Info_Fail", "", propertie);
    }

    public Pair<String, String> verifyFirstName(){
        // Each verify method stores the trimmed text in its field as a side effect, so " Ann " is
        // checked and later sent as "Ann".
        mFirstNameStr = mFirstNameET.getText().toString().trim();
        return RegParamVerifyUtil.verifyFirstName(this.getContext(), mFirstNameStr);
    }
    public Pair<String, String> verifyLastName(){
        mLastNameStr = mLastNameET.getText().toString().trim();
        return RegParamVerifyUtil.verifyLastName(this.getContext(), mLastNameStr);
    }

    public Pair<String, String> verifyPassword(){
        this.mPasswordStr = mPasswordET.getText().toString().trim();
        return RegParamVerifyUtil.verifyPassword(this.getContext(), this.mPasswordStr);
    }

    /**
     * change edit status
     * @param enable
     */
    public void setFormEditTextEnabled(boolean enable) {
        // Only the three text fields are toggled; the submit button and country row stay as they
        // are.
        this.mFirstNameET.setEnabled(enable);
        this.mLastNameET.setEnabled(enable);
        this.mPasswordET.setEnabled(enable);
    }

    @Override
    public void onNeedVerification(String VerificationData, int requestCode) {
        // The requestCode argument is ignored; the verification screen always starts with request
        // code 1001.
        dismissLoading();
        AliUserVerificationActivity.startVerifyActivity(this, VerificationData, 1001);
    }

    private void setTextIfNotNull(EditText editText, String text) {
        // Empty or null text is skipped, so an existing value in the field is never blanked.
        if (!TextUtils.isEmpty(text)) {
            editText.setText(text);
        }
    }

    @Override
    public void onRegisterCNSMS(OceanRegisterResult registResult) {
        // only foreign register
        throw new UnsupportedOperationException("onRegisterCNSMS");
    }

    @Override
    public void onRegisterForeignSMS(OceanRegisterParam registerParam, OceanRegisterResult registResult) {
        // The progress is dismissed before the exception is thrown.
        dismissLoading();
        // only foreign register
        throw new UnsupportedOperationException("onRegisterForeignSMS");
    }

    @Override
    public void onRegisterSuccess(String snsType, OceanRegisterParam registerParam) {
        // Sends the success event first; the progress from submit stays visible through the
        // following login.
        registerSuccessHit(snsType);

        LoginParam loginParam = new LoginParam();
        if (!TextUtils.isEmpty(snsType)) {
            loginParam.snsType = snsType;
        }
        // Logs in with the email and password that were just registered, plus the SNS type when
        // one is given.
        loginParam.loginAccount = registerParam.email;
        loginParam.loginPassword = registerParam.password;
        UserLoginServiceImpl.getInstance().unifyLogin(loginParam, new RpcRequestCallback() {
            @Override
            public void onSuccess(RpcResponse response) {
                // The response is converted with the same login param and then handled as a manual
                // login through onSuccess.
                LoginResponseAssembler.convertLoginReturnData(loginParam, response);
                BaseRegisterFormFragment.this.onSuccess(LoginConstants.LoginSuccessType.TBLoginTypeManualLogin.getType(), response);
            }

            @Override
            public void onError(RpcResponse response) {
                // login failed, navigate to login page
                dismissLoading();
                // On either error type, the login page opens with the login param as JSON so the
                // account is carried over, and this activity finishes.
                ServiceFactory.getService(NavigatorService.class).navToLoginPage(mAttachedActivity, JSON.toJSONString(loginParam), true, true);
                mAttachedActivity.finish();
            }

            @Override
            public void onSystemError(RpcResponse response) {
                // login failed, navigate to login page
                dismissLoading();
                ServiceFactory.getService(NavigatorService.class).navToLoginPage(mAttachedActivity, JSON.toJSONString(loginParam), true, true);
                mAttachedActivity.finish();
            }
        });
    }


    /**
     * The event name is "Register_Result_" followed by the source, so an empty source gives
     * "Register_Result_" and a null source gives "Register_Result_null".
     */
    public void registerSuccessHit(String source){
        Properties propertie = new Properties();
        propertie.setProperty("result","continueLoginToken");
        Locale clientLocale = DataProviderFactory.getDataProvider().getCurrentLanguage();
        if(clientLocale != null){
            propertie.setProperty("app_language", clientLocale.toString());
        }
        UserTrackAdapter.sendUT("ICBU_Page_Reg", "Register_Result_" + source, propertie);

        AppMonitorAdapter.commitSuccess("Page_Member_Register", "Register_Result_" + source);
    }


    @Override
    public void onRegisterFail(int registStepCode, String s) {
        // Hides the progress and re-enables the fields so the user can correct the input and
        // submit again.
        dismissLoading();

        Properties properties = new Properties();
        properties.setProperty("result", "false");
        if (!TextUtils.isEmpty(s)) {
            properties.setProperty("regFailMsg", s);
        }
        // The event name gains "_" plus the SNS type only when an SNS account is present; the step
        // code is sent as the event's argument.
        UserTrackAdapter.sendUT("ICBU_Page_Reg", "Register_Result" + (onRegisterFormSNS != null && onRegisterFormSNS.getSNSSignInAccount() != null ? "_" + onRegisterFormSNS.getSNSSignInAccount().snsType : ""), String.valueOf(registStepCode), properties);

        setFormEditTextEnabled(true);

        // The code is compared as a string, so only the integer 100007 matches; it shows a dialog
        // whose confirm button opens the login page.
        if ("100007".equals(String.valueOf(registStepCode))) {
            // Email 存在，跳转登陆页
            alert("", s, getString(R.string.aluLogin), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    UserTrackAdapter.sendUT("ICBU_Page_Reg", "Alireg_emailpopup_Login", null);
                    LoginParam param = new LoginParam();
                    param.loginAccount = "";
                    // The login page receives an empty account and site 29, not the email that was
                    // entered.
                    param.loginSite = 29;
                    ServiceFactory.getService(NavigatorService.class).navToLoginPage(mAttachedActivity, JSON.toJSONString(param), true, true);
                }
            }, getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                    UserTrackAdapter.sendUT("ICBU_Page_Reg", "Alireg_emailpopup_cancel", null);
                }
            });

            return;
        } else if (!TextUtils.isEmpty(s)) {
            toast(s, 0);
        } else {
            toast(getString(R.string.aliuser_sever_error), 0);
        }
    }

    // region TokenLoginView

    public void onLoginSuccess(String loginType, RpcResponse<LoginReturnData> loginReturnDataRpcResponse) {
        // A null response or return value does nothing, so no broadcast is sent and no alert is
        // shown.
        if (loginReturnDataRpcResponse != null && loginReturnDataRpcResponse.returnValue != null) {
            LoginReturnData returnValue = loginReturnDataRpcResponse.returnValue;
            Map<String, String> mappingCode = new HashMap<>();
            // An empty login type falls back to the manual login type.
            if (!TextUtils.isEmpty(loginType)) {
                mappingCode.put("loginType", loginType);
            } else {
                mappingCode.put("loginType", LoginConstants.LoginSuccessType.TBLoginTypeManualLogin.getType());
            }
            // When the return data is accepted, a local success broadcast is sent and its result
            // is logged.
            if (LoginDataHelper.processLoginReturnData(false, returnValue, mappingCode)) {
                boolean broadResult = BroadCastHelper.sendLocalBroadCast(new Intent("com.ali.user.sdk.login.SUCCESS"));
                TLogAdapter.d(TAG, "send login success broadcast finish:sendResult = " + broadResult);
            } else {
                // When it is rejected, the login flag is reset, and the region mismatch alert is
                // shown only if the region policy blocks this return data.
                LoginStatus.resetLoginFlag();
                if (LoginRegionPolicy.isBlocked(returnValue)) {
                    LoginRegionMismatchAlert.show(getActivity());
                }
            }
        }

    }

    public void beforeLoginSuccess(TemporarySession temporarySession, AliUserLoginFragment.LoginResultCallback loginResultCallback) {
        // Completes at once; an override can run an extra step before calling the callback.
        loginResultCallback.onSuccess();
    }

    public void onSuccess(final String loginType, final RpcResponse unifyLoginRes) {
        // Builds a temporary session from the login response; both outcomes hide the progress, but
        // only success processes the login data.
        beforeLoginSuccess(BaseLoginPresenter.createTemporarySession(unifyLoginRes), new AliUserLoginFragment.LoginResultCallback() {
            @Override
            public void onSuccess() {
                dismissLoading();
                onLoginSuccess(loginType, unifyLoginRes);
            }

            @Override
            public void onFail() {
                dismissLoading();
            }
        });
    }

    @Override
    public IcbuBaseActivity getBaseActivity(){
        return this.mAttachedActivity;
    }

    public ActionBar getActionBar() {
        return this.getSupportActionBar();
    }

    @Override
    public void showLoading() {
        showProgress("");
    }

    @Override
    public void dismissLoading() {
        // Progress is dismissed only while the activity exists and is not finishing.
        if(getActivity() != null && !getActivity().isFinishing()){
            dismissProgress();
        }
    }

    @Override
    public boolean isActive() {
        return this.isActivityAvaiable();
    }

    @Override
    public void toast(String messageTipAfterResult,int error) {
        super.toast(messageTipAfterResult,error);
    }

    // region TextWatcher

    /**
     * 输入完之后
     */
    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * 输入之前
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * 输入的过程中的操作
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Finds the changed field by comparing the hash code of each field's Editable with the
        // changed text, checking password, then last name, then first name.
        if (mPasswordET.getText().hashCode() == s.hashCode()) {
            // An error is cleared only when one is currently shown and the field now passes;
            // rechecking also refreshes the stored trimmed value.
            if (mPasswordTIL.isErrorEnabled() && verifyPassword() == null) {
                mPasswordTIL.setErrorEnabled(false);
                mPasswordTIL.setError("");
            }

        } else if (mLastNameET.getText().hashCode() == s.hashCode()) {
            if (mLastNameTIL.isErrorEnabled() && verifyLastName() == null) {
                mLastNameTIL.setErrorEnabled(false);
                mLastNameTIL.setError("");
            }

        } else if (mFirstNameET.getText().hashCode() == s.hashCode()) {
            if (mFirstNameTIL.isErrorEnabled() && verifyFirstName() == null) {
                mFirstNameTIL.setErrorEnabled(false);
                mFirstNameTIL.setError("");
            }
        }


    }

    public void resetRegisterForm() {
        // Each view is null-checked because this can run before initViews; only the password and
        // the error messages are cleared, so the names stay.
        if (mPasswordET != null) {
            mPasswordET.setText("");
        }
        if (mFirstNameTIL != null) {
            mFirstNameTIL.setError("");
        }
        if (mLastNameTIL != null) {
            mLastNameTIL.setError("");
        }
        if (mPasswordTIL != null) {
            mPasswordTIL.setError("");
        }
    }

    /**
     * Returns false in this class.
     */
    public boolean isChinaForm() {
        return false;
    }
    // endregion

}
