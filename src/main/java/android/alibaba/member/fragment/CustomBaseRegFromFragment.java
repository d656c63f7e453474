/*
 * Runs a sign-up form with first name, last name, password, country and a terms widget on top of
 * the inherited register form, and reports most steps to an analytics tracker. Focus changes and
 * text edits run the validators, recolor the field borders, show a shared name tip line and keep
 * the submit button enabled only while the form is complete. A name that fails validation is first
 * sent through a background Latin transliteration. Register and login results come back through
 * overridden callbacks; a login builds a LoginSession, hands it to BizMember and waits for its
 * account-info callback, which then answers the stored LoginResultCallback. Page appear and
 * disappear events are kept paired by the isPageAppear flag, and most events pass through
 * wrapCommonArgs, which adds the from and scene extras read from the launching intent.
 */
package android.alibaba.member.fragment;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.data.MemberFeedBack;
import android.alibaba.member.sdk.biz.BizMember;
import android.alibaba.member.sdk.pojo.LoginSession;
import android.alibaba.member.view.PasswordErrorView;
import android.alibaba.member.view.SignUpPrivacyWidget;
import android.alibaba.support.analytics.UTPageTrackInfo;
import android.alibaba.support.func.AFunc1;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.UTBaseContext;
import android.alibaba.track.base.model.TrackMap;
import android.alibaba.track.base.model.TrackPageInfo;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.nirvana.core.async.TaskFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.galnetra.android.app.R;
import com.galnetra.android.dialog.AccioConfirmDialog;
import com.ali.user.mobile.icbu.login.presenter.BaseLoginPresenter;
import com.ali.user.mobile.icbu.login.presenter.TemporarySession;
import com.ali.user.mobile.icbu.login.presenter.UserLoginPresenter;
import com.ali.user.mobile.icbu.login.ui.AliUserLoginFragment;
import com.ali.user.mobile.icbu.login.ui.UserLoginView;
import com.ali.user.mobile.icbu.register.ui.form.AliUserRegisterActivity;
import com.ali.user.mobile.icbu.register.ui.form.BaseRegisterFormFragment;
import com.ali.user.mobile.log.UserTrackAdapter;
import com.ali.user.mobile.model.LoginParam;
import com.ali.user.mobile.model.OceanRegisterParam;
import com.ali.user.mobile.rpc.RpcResponse;
import com.ali.user.mobile.rpc.login.model.LoginReturnData;
import com.ali.user.mobile.rpc.register.model.OceanRegisterResult;
import com.ali.user.mobile.rpc.register.model.RegisterCountryModel;
import com.ali.user.mobile.service.NavigatorService;
import com.ali.user.mobile.service.ServiceFactory;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.alibaba.intl.android.i18n.CountryChooserBuilder;
import com.alibaba.intl.android.i18n.CountryChooserItem;
import com.alibaba.intl.android.i18n.base.CountryChooserInterface;
import com.alibaba.intl.android.i18n.base.LanguageInterface;
import com.alibaba.intl.android.kpswitch.util.KeyboardUtil;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.login.LoginContextProvider;
import com.alibaba.intl.android.mtop.login.LoginInfo;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.google.android.material.textfield.TextInputEditText;
import com.taobao.android.sns4android.OauthOnClickListener;
import com.taobao.android.sns4android.SNSPlatform;
import com.ut.mini.UTAnalytics;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import unnamed.TrackCommonParams;
import unnamed.RegisterFormValidator;
import unnamed.LocalBroadcastHelper;
import unnamed.ToastHelper;
import unnamed.DensityUtil;
import unnamed.ColorHelper;
import unnamed.ExecutorRegistry;

/**
 * Base register form
 *
 */
public class CustomBaseRegFromFragment extends BaseRegisterFormFragment implements View
    .OnFocusChangeListener, UserLoginView, BizMember.OnAskAccountInfoListener, CompoundButton
    .OnCheckedChangeListener, OauthOnClickListener, UTBaseContext {

    /**
     * Holds SHA-256 digests of the server sid (added in beforeLoginSuccess) and the local sid
     * (added in setLocalSidToTrack) for one login attempt. trackSidExpired sends it when the
     * account-info request fails, and onAskAccountInfoSuccess clears it. Because wrapCommonArgs
     * writes into the map it is given, the from_page, scene and common keys also end up stored in
     * this field when it is sent.
     */
    private final TrackMap sidTrackMap = new TrackMap();
    PasswordErrorView mPasswordErrorView;
    /**
     * Created in initViews after super.initViews; onError and the success path of onSuccess call
     * it without a null check, so they rely on initViews having run.
     */
    protected UserLoginPresenter mUserLoginPresenter;
    protected ImageView mBackView; //toolbar返回
    /**
     * Login type from the latest onSuccess call. getLoginType and isSnsDirectLogin read it when
     * the BizMember callbacks arrive, so it is stored before beforeLoginSuccess starts.
     */
    private String mLoginType;
    /**
     * Text of the first or last name field right after a Latin conversion that changed it, or null
     * when the last conversion made no change. commitLatinChangeTrackData compares it with the
     * field text at submit time.
     */
    private String mFirstNameLatinValue = null;
    private String mLastNameLatinValue = null;
    private SignUpPrivacyWidget mSignUpPrivacyWidget; //多子协议
    /**
     * Set by beforeLoginSuccess and answered from onAskAccountInfoSuccess or
     * onAskAccountInfoFailed; a null argument there keeps the earlier callback.
     */
    private AliUserLoginFragment.LoginResultCallback mLoginResultCallback;
    /**
     * True between a reported pageAppear and its pageDisappear, so repeated resume, hint or hidden
     * signals produce only one event of each kind.
     */
    private boolean isPageAppear;
    /**
     * Becomes true on the first traceRegisterHandle call and is never reset; until then
     * feedBackRegisterLocalFail reports nothing.
     */
    private boolean mActiveRegister;
    /**
     * Filled from intent extras in onCreate; Bundle.getString gives null for a missing key, and
     * parseStringParamByKey gives an empty string when there is no activity, intent or extras
     * bundle.
     */
    private String mScene;
    private String mFrom;
    private TextView mNameTipsTextView;
    /**
     * Last value returned by buildRegisterParam; onRegisterFail (code 10001) describes it and
     * onRegisterSuccess reads its email.
     */
    private OceanRegisterParam mRegisterParam;
    private RelativeLayout mFirstNameContentLayoutView;
    private RelativeLayout mLastNameContentLayoutView;
    private RelativeLayout mPasswordContenteLayoutView;
    /**
     * Lets onResume move focus to mFocusView only on the first resume; later resumes keep whatever
     * field had focus.
     */
    boolean isFirst=true;
    private View mFocusView;

    private View mFirstNameSuccessTagView;
    private View mLastNameSuccessTagView;
    private View mPasswordSuccessTagView;

    /**
     * Updates the analytics user account only when the session has a userId; a null nick is passed
     * as an empty string, and any error from the analytics call is ignored.
     */
    private void ensureUtUserAccount(LoginSession session) {
        if (session == null || TextUtils.isEmpty(session.userId)) {
            return;
        }
        try {
            String nick = session.nick;
            UTAnalytics.getInstance().updateUserAccount(nick == null ? "" : nick, session.userId);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Hex-encodes the SHA-256 digest of the sid. Null or empty input is returned unchanged, so an
     * empty local sid stays empty. Each of the 32 digest bytes becomes two lowercase hex digits,
     * giving 64 characters; a byte of -1 is masked to 255 and written as "ff". If SHA-256 is
     * unavailable the result is an empty string.
     */
    private static String digestSid(String sid) {
        if (TextUtils.isEmpty(sid)) {
            return sid;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(sid.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Serializes the register parameters with fastjson for the reg_sdk_illegal event. The filter
     * replaces any property value equal to mPasswordStr (the trimmed password last stored by
     * verifyPassword) with null; when that string is empty, nothing is filtered.
     */
    private String describeRegisterParam(OceanRegisterParam param) {
        final String password = mPasswordStr;
        return JSON.toJSONString(param, (ValueFilter) (object, name, value) ->
            (!TextUtils.isEmpty(password) && password.equals(value)) ? null : value);
    }

    /**
     * Closes the host only when it is an AliUserRegisterActivity; in any other host the back
     * button and setSnsToken leave the activity open.
     */
    private void finishActivity() {
        Activity activity = getActivity();
        if (activity instanceof AliUserRegisterActivity) {
            activity.finish();
        }
    }

    /**
     * Returns NameConvert2LatinBingo when the field still holds exactly the converted text, and
     * NameConvert2LatinMiss when it was edited afterwards. For example, if "Li" was stored and the
     * field now reads "Lee", the result is Miss. It returns null when no converted value is stored
     * or the field is null.
     */
    @Nullable
    private String getLatinEventName(@Nullable String latinValue, @Nullable EditText editText) {
        if (editText != null && !TextUtils.isEmpty(latinValue)) {
            if (latinValue.equals(editText.getText().toString())) {
                return "NameConvert2LatinBingo";
            }
            return "NameConvert2LatinMiss";
        }
        return null;
    }


    /**
     * Builds the default country from the selected language country. With no selection or an empty
     * code it falls back to United States, code "US", area code "1". Otherwise every "+" is
     * stripped from the phone code, so "+44" becomes "44". It returns null only when the
     * application context is missing.
     */
    @Nullable
    private RegisterCountryModel getLocalDefaultCountyData() {
        Context application = SourcingBase.getInstance().getApplicationContext();
        if (application == null) {
            return null;
        }
        CountryChooserItem chooserItem = LanguageInterface.getInstance().getSelectedCountryModel(application);
        RegisterCountryModel countryModel = new RegisterCountryModel();
        if (chooserItem == null || TextUtils.isEmpty(chooserItem.code)) {
            countryModel.countryName = application.getResources().getString(R.string.albbUnitedStates);
            countryModel.countryCode = "US";
            countryModel.areaCode = "1";
        } else {
            countryModel.countryName = chooserItem.name;
            countryModel.countryCode = chooserItem.code;
            String areaCode = chooserItem.phoneCode;
            if (!TextUtils.isEmpty(areaCode) && areaCode.startsWith("+")) {
                areaCode = areaCode.replace("+", "");
            }
            countryModel.areaCode = areaCode;
        }
        return countryModel;
    }

    /**
     * Maps mLoginType to a lowercase tracking value: "GoogleOneTapSign" becomes "one_tap_google";
     * an empty type falls back to the SNS account's snsType, then to "email". The one-tap mapping
     * is checked only against mLoginType, so an snsType of "GoogleOneTapSign" is returned as
     * "googleonetapsign".
     */
    private String getLoginType() {
        String loginType = mLoginType;
        if ("GoogleOneTapSign".equals(loginType)) {
            return "one_tap_google";
        } else if (TextUtils.isEmpty(loginType)) {
            // sns login
            if (onRegisterFormSNS != null && onRegisterFormSNS.getSNSSignInAccount() != null) {
                loginType = onRegisterFormSNS.getSNSSignInAccount().snsType;
            }
        }
        if (TextUtils.isEmpty(loginType)) {
            return "email";
        }
        return loginType.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Hides the support action bar of an AliUserRegisterActivity host, since initToolbarView draws
     * this screen's own back button and title.
     */
    private void hideSupportActionbar() {
        Activity activity = getActivity();
        if (activity instanceof AliUserRegisterActivity) {
            ActionBar supportActionBar = ((AliUserRegisterActivity)activity).getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.hide();
            }
        }
    }

    /**
     * Wires the in-layout back button to send a click event and then finishActivity, binds its
     * tracking name "close" and tints it with the adapted color_value_6 when a context exists.
     */
    private void initToolbarView(View root) {
        mBackView = root.findViewById(R.id.aliuser_custom_sign_back);
        mBackView.setOnClickListener(v -> {
            CustomBaseRegFromFragment.this.onClickTrack(mBackView, true);
            CustomBaseRegFromFragment.this.finishActivity();
        });
        bindViewTrackData(mBackView, "close");
        onAutoExpoTrack(mBackView);
        TextView title = root.findViewById(R.id.aliuser_custom_sign_title);
        title.setText(getString(R.string.sign_up));
        if(getContext()!=null){
            mBackView.setColorFilter(ColorHelper.adaptColor(ContextCompat.getColor(getContext(),
                    R.color.color_value_6)), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns false, so onRegisterSuccess always broadcasts with "pwd_reg_success".
     */
    private boolean isFromSNS() {
        return false;
    }

    /**
     * False whenever an SNS sign-in account is present on the form; otherwise true for any
     * non-empty login type other than "password". It chooses between the SNS and plain login
     * events in onError and the account-info callbacks.
     */
    private boolean isSnsDirectLogin() {
        if (onRegisterFormSNS != null && onRegisterFormSNS.getSNSSignInAccount() != null) {
            return false;
        }
        return !TextUtils.isEmpty(mLoginType) && !TextUtils.equals("password", mLoginType);
    }

    /**
     * Reports once per visible period, and only while the user-visible hint is true. When there is
     * no activity it returns before setting the flag, so a later signal can retry. Pages with no
     * name or with version 1 set the flag but send no tracking calls.
     */
    private void onPageAppear() {
        if (getUserVisibleHint() && !isPageAppear) {
            if (getActivity() == null) {
                return;
            }
            isPageAppear = true;
            TrackPageInfo trackInfo = getPageInfo();
            if (trackInfo != null && !TextUtils.isEmpty(trackInfo.getPageName()) && !(trackInfo.getVersion() == 1)) {
                BusinessTrackInterface.getInstance().pageAppear(getActivity());
                BusinessTrackInterface.getInstance().updatePageProperties(getActivity(), this, wrapCommonArgs(null));
            }
        }
    }

    /**
     * Clears the flag before the name and version checks, so a page that was never reported still
     * returns to the not-appeared state.
     */
    private void onPageDisAppear() {
        if (isPageAppear) {
            isPageAppear = false;
            TrackPageInfo trackInfo = getPageInfo();
            if (trackInfo != null && !TextUtils.isEmpty(trackInfo.getPageName()) && !(trackInfo.getVersion() == 1)) {
                BusinessTrackInterface.getInstance().pageDisappear(getActivity());
            }
        }
    }

    /**
     * Shared entry for onResume, onPause, onHiddenChanged and setUserVisibleHint; the isPageAppear
     * flag in the two handlers keeps these paired.
     */
    private void onVisibilityChanged(boolean isVisible) {
        if (isVisible) {
            onPageAppear();
        } else {
            onPageDisAppear();
        }
    }

    private void parseIntentParams() {
        mFrom = parseStringParamByKey("from");
        mScene = parseStringParamByKey("scene");
    }

    /**
     * Reads a string extra from the host activity's intent. The empty default covers only a
     * missing activity, intent or bundle; a missing key yields null from Bundle.getString.
     */
    private String parseStringParamByKey(String key) {
        Activity activity = getActivity();
        if (activity != null && activity.getIntent() != null) {
            Intent intent = activity.getIntent();
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                return bundle.getString(key);
            }
        }
        return "";
    }

    /**
     * Digests the sid of the current login context as local_sid. It is called after
     * BizMember.onLoginSuccess, so it records the sid seen at that point; with no provider, login
     * info or sid it stores an empty string.
     */
    private void setLocalSidToTrack() {
        String localSid = "";
        LoginContextProvider contextProvider = MtopClient.getLoginContextProvider();
        if (contextProvider != null) {
            LoginInfo loginInfo = contextProvider.getCurrentLoginInfo();
            if (loginInfo != null && !TextUtils.isEmpty(loginInfo.sid)) {
                localSid = loginInfo.sid;
            }
        }
        sidTrackMap.addMap("local_sid", digestSid(localSid));
    }

    private void showSoftKeyboard(View v) {
        KeyboardUtil.showKeyboard(v);
    }


    /**
     * Sends login_fail with a lowercase page_type and the code only when they are non-empty. msg
     * is always put, even when null, and the error type is always NET_ERROR.
     */
    private void trackLoginFail(String pt, String code, String msg) {
        TrackMap map = new TrackMap();
        if (!TextUtils.isEmpty(pt)) map.put("page_type", pt.toLowerCase(Locale.ENGLISH));
        if (!TextUtils.isEmpty(code)) map.put("code", code);
        map.put("msg", msg);
        map.put("ub_tag", MemberFeedBack.UbTag.LOGIN_ERROR);
        map.put("error_type", MemberFeedBack.ErrorType.NET_ERROR);
        BusinessTrackInterface.getInstance().commitCustomEvent(this, "login_fail", wrapCommonArgs(map));
    }

    private void trackLoginSuccess(String pt, String authType) {
        TrackMap map = new TrackMap();
        if (!TextUtils.isEmpty(pt)) map.put("page_type", pt.toLowerCase(Locale.ENGLISH));
        if (!TextUtils.isEmpty(authType)) map.put("auth_process_type", authType);
        BusinessTrackInterface.getInstance().commitCustomEvent(this, "login_success", wrapCommonArgs(map));
    }

    /**
     * Unlike the login variants, the code is an int and is always added; page_type comes from
     * getRegisterType, which is already lowercase.
     */
    private void trackRegisterFail(int code, String msg) {
        TrackMap map = new TrackMap();
        map.addMap("ub_tag", MemberFeedBack.UbTag.REGISTER_ERROR);
        map.addMap("code", code); //服务端错误码
        map.addMap("msg", msg);
        String registerType = getRegisterType();
        if (!TextUtils.isEmpty(registerType)) {
            map.addMap("page_type", registerType);
        }
        map.addMap("error_type", MemberFeedBack.ErrorType.NET_ERROR); //网络失败
        BusinessTrackInterface.getInstance().commitCustomEvent(this, "reg_fail", wrapCommonArgs(map));
    }

    private void trackRegisterSuccess() {
        TrackMap map = new TrackMap();
        String registerType = getRegisterType();
        if (!TextUtils.isEmpty(registerType)) {
            map.addMap("page_type", registerType);
        }
        BusinessTrackInterface.getInstance().commitCustomEvent(this, "reg_success", wrapCommonArgs(map));
    }

    /**
     * Same shape as trackLoginFail, keyed by sns_type instead of page_type and sent as
     * sns_login_fail.
     */
    private void trackSNSLoginFail(String type, String code, String msg) {
        TrackMap map = new TrackMap();
        if (!TextUtils.isEmpty(type)) map.put("sns_type", type.toLowerCase(Locale.ENGLISH));
        if (!TextUtils.isEmpty(code)) map.put("code", code);//服务端错误码
        map.put("msg", msg);
        map.put("ub_tag", MemberFeedBack.UbTag.LOGIN_ERROR);
        map.put("error_type", MemberFeedBack.ErrorType.NET_ERROR); //错误
        BusinessTrackInterface.getInstance().commitCustomEvent(this, "sns_login_fail", wrapCommonArgs(map));
    }

    private void trackSNSLoginSuccess(String type, String authType) {
        TrackMap map = new TrackMap();
        if (!TextUtils.isEmpty(type)) map.put("sns_type", type.toLowerCase(Locale.ENGLISH));
        if (!TextUtils.isEmpty(authType)) map.put("auth_process_type", authType);
        BusinessTrackInterface.getInstance().commitCustomEvent(this, "sns_login_success", wrapCommonArgs(map));
    }

    /**
     * Sends the sid map collected during this login attempt; it is called only from
     * onAskAccountInfoFailed.
     */
    private void trackSidExpired() {
        BusinessTrackInterface.getInstance().commitEvent(this, "sid_expired", wrapCommonArgs(sidTrackMap));
    }

    private void trackSnsRegSuccess(String type) {
        TrackMap map = new TrackMap();
        if (!TextUtils.isEmpty(type)) {
            map.put("sns_type", type.toLowerCase(Locale.ENGLISH));
        }
        BusinessTrackInterface.getInstance().commitCustomEvent(this, "sns_reg_success", wrapCommonArgs(map));
    }

    /**
     * 根据输入框内容与焦点调整其上下内边距
     *
     * @param editText
     * @param isForce  当前是否获得焦点
     */
    private void updateExiTextViewParams(@NonNull View editText, boolean isForce) {
        // Only TextInputEditText views are changed; the password error view, which is also
        // registered as a focus listener, returns here unchanged.
        if (!(editText instanceof TextInputEditText)) {
            return;
        }
        boolean useCHMLang = (editText.getId() == R.id.aliuser_register_first_name_et
            || editText.getId() == R.id.aliuser_register_last_name_et);
        // mustUp is true whenever the field has text or focus, and false only for an empty,
        // unfocused field.
        boolean mustUp = (TextUtils.isEmpty(((TextInputEditText)editText).getText()) && !isForce) ? false : true;
        int paddingBottom = DensityUtil.dp2px(mustUp ? 6.0F : 10.0F);

        // Top padding is 0 unless the field is an empty, unfocused first or last name, in which
        // case the current top padding is kept. For example, an empty first name losing focus
        // keeps its top padding and gets 10dp at the bottom, while a focused one gets 0 and 6dp.
        int paddingTop = (!(!mustUp && useCHMLang)) ? 0 : editText.getPaddingTop();
        editText.setPadding(editText.getPaddingLeft(), paddingTop, editText.getPaddingRight(),
            paddingBottom);
    }

    /**
     * convert name to latin
     */
    private void verifyLatinAndChange(EditText editText, AFunc1<Boolean> callback) {
        // Empty text skips conversion: it sends ConvertLatinNoNeed and calls the callback with
        // false immediately, on the caller's thread.
        if (editText.getText().length() > 0) {
            final String before = editText.getText().toString();
            BusinessTrackInterface.getInstance().commitEvent(this, "ConvertLatinBegin", wrapCommonArgs(null));
            // Transliteration runs as a fragment-bound job on the default queue, so the callback
            // always arrives later than onFocusChange returns.
            TaskFactory.forSupportFragmentJob(this, () -> {
                return LanguageInterface.getInstance().getIcu4jTransString(before);
            }).onSuccess(s -> {
                // When the activity or fragment is gone, the result is dropped without calling the
                // callback or sending the success event.
                if (!isActivityAvaiable() || !isAdded()) {
                    return;
                }
                if (!TextUtils.isEmpty(s)) {
                    s = s.trim();
                }
                // A result that is equal to the input after trimming counts as unchanged. For
                // example, input "Anna" returning " Anna " trims to "Anna", so the field is left
                // alone and the callback gets false.
                boolean tmpChanged = !TextUtils.equals(before, s);
                if (tmpChanged && !TextUtils.isEmpty(s)) {
                    // Setting the text goes through onTextChanged, which hides the name tip; the
                    // conversion notice is set after that, so it stays visible.
                    editText.setText(s);
                    // The notice fills {{0}} with the original text and {{1}} with the converted
                    // text, and uses the non-error color.
                    setTipsTextViewText(mNameTipsTextView, getString(R.string.aliuser_name_transformed).replace("{{0}}", before).replace("{{1}}", s), false);
                } else {
                    tmpChanged = false;
                }
                if (callback != null) {
                    callback.call(tmpChanged);
                }
                BusinessTrackInterface.getInstance().commitEvent(CustomBaseRegFromFragment.this, "ConvertLatinSuccess", wrapCommonArgs(null));
            }).onError(e -> {
                if (callback != null) {
                    callback.call(false);
                }
                BusinessTrackInterface.getInstance().commitEvent(CustomBaseRegFromFragment.this, "ConvertLatinFailed", wrapCommonArgs(null));
            }).fire(ExecutorRegistry.getDefaultQueue());
        } else {
            BusinessTrackInterface.getInstance().commitEvent(this, "ConvertLatinNoNeed", wrapCommonArgs(null));
            if (callback != null) {
                callback.call(false);
            }
        }
    }

    @Override
    public void alert(String arg0, String arg1, String arg2, DialogInterface.OnClickListener arg3, String arg4, DialogInterface.OnClickListener arg5) {
        super.alert(arg0, arg1, arg2, arg3, arg4, arg5);
    }

    /**
     * 登录前置操作
     *
     * @param temporarySession
     * @param callback
     */
    @Override
    public void beforeLoginSuccess(TemporarySession temporarySession, final AliUserLoginFragment
        .LoginResultCallback callback) {
        // With no usable activity the session is not built and the callback is neither stored nor
        // answered, so the caller receives no result.
        if (!isActivityAvaiable()) {
            return;
        }
        LoginSession session = new LoginSession();
        session.userId = temporarySession.userId;
        session.sid = temporarySession.sid;
        session.loginToken = temporarySession.autoLoginToken;
        session.email = temporarySession.email;
        session.oneTimeToken = temporarySession.havanaSsoToken;
        session.nick = temporarySession.nick;
        session.authProcessType = temporarySession.authProcessType;
        // Stores only a digest of the server sid; setLocalSidToTrack adds the matching local value
        // after the handover.
        sidTrackMap.addMap("server-sid", digestSid(session.sid));

        showLoading();
        // A null callback keeps whatever callback was stored earlier. It is stored first: BizMember
        // may answer within onLoginSuccess.
        if (callback != null) {
            mLoginResultCallback = callback;
        }
        // Registers this fragment for the account-info result before the session is handed over;
        // onDestroy removes the registration.
        BizMember.getInstance().setAskAccountInfoListener(this);
        BizMember.getInstance().onLoginSuccess(session);
        setLocalSidToTrack();
    }

    /**
     * Binds a control name and the common tracking arguments to a view; the tracker uses them for
     * later click and exposure events.
     */
    public void bindViewTrackData(View view, String ctrlName) {
        BusinessTrackInterface.getInstance().bindViewTrack(view, this, ctrlName, "", wrapCommonArgs(null));
    }

    /**
     * Keeps the built parameters so onRegisterFail and onRegisterSuccess can read them later.
     */
    @Override
    public OceanRegisterParam buildRegisterParam() {
        mRegisterParam = super.buildRegisterParam();
        return mRegisterParam;
    }

    /**
     * 校验对应的信息是否完整、格式是否合法
     */
    public boolean checkRegisterInfoCompletable() {
        // All three validators run even after one fails, so each one refreshes its stored trimmed
        // value. A missing privacy widget counts as agreed.
        boolean canCompleted = true;
        if (verifyFirstName() != null) {
            canCompleted = false;
        }
        if (verifyLastName() != null) {
            canCompleted = false;
        }
        if (verifyPassword() != null) {
            canCompleted = false;
        }
        if (mSignUpPrivacyWidget != null && !mSignUpPrivacyWidget.isAgree()) {
            canCompleted = false;
        }
        return canCompleted;
    }

    @Override
    public void clearPasswordInput() {
    }

    /**
     * Sends one UT event per name field that had a Latin conversion; getLatinEventName returns
     * null for the others. Any failure here is ignored so that submission continues.
     */
    public void commitLatinChangeTrackData() {
        try {
            String eventName = getLatinEventName(mFirstNameLatinValue, mFirstNameET);
            if (eventName != null) {
                UserTrackAdapter.sendUT("ICBU_Page_Reg", eventName, "firstName", null);
            }
            eventName = getLatinEventName(mLastNameLatinValue, mLastNameET);
            if (eventName != null) {
                UserTrackAdapter.sendUT("ICBU_Page_Reg", eventName, "secondName", null);
            }
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void dismissAlertDialog() {
        super.dismissAlertDialog();
    }

    /**
     * track register local fail
     * @param screen                本地注册错误关联click事件所在页面名称
     * @param msg                   错误信息
     * @param code                  错误码
     * @param errorType             错误类型
     * @param checkFormatOnDismiss  是否在离开页面时候做的校验失败
     */
    public void feedBackRegisterLocalFail(String screen, String msg, int code, String errorType, boolean checkFormatOnDismiss) {
        // 用户尚未操作表单时不上报
        if (!mActiveRegister) {
            return;
        }
        // Builds a check_info_fail event with the caller's screen name; on_page_dismiss tells
        // whether the check ran as the page closed.
        TrackMap map = new TrackMap();
        map.addMap("ub_tag", MemberFeedBack.UbTag.REGISTER_ERROR);
        map.addMap("code", code);
        map.addMap("msg", msg);
        String registerType = getRegisterType();
        if (!TextUtils.isEmpty(registerType)) {
            map.addMap("page_type", registerType);
        }
        if (!TextUtils.isEmpty(errorType)) {
            map.addMap("error_type", errorType); //本地错误
        }
        // 是否离开页面时做的表单校验
        map.addMap("on_page_dismiss", String.valueOf(checkFormatOnDismiss));
        BusinessTrackInterface.getInstance().commitEventWithScreen(this, "check_info_fail", screen, wrapCommonArgs(map));
    }

    @Override
    public int getLayoutContent() {
        return R.layout.layout_custom_register_foreign_form_crop;
    }

    /**
     * The page name is always page_email_register; only the page type changes, for example
     * "facebook" for a Facebook sign-in account.
     */
    @Override
    public TrackPageInfo getPageInfo() {
        UTPageTrackInfo pageTrackInfo = new UTPageTrackInfo("page_email_register");
        String registerType = getRegisterType();
        if (!TextUtils.isEmpty(registerType)) {
            pageTrackInfo.setPageType(registerType.toLowerCase(Locale.ENGLISH));
        }
        return pageTrackInfo;
    }

    public String getRegisterScreen() {
        return "register";
    }

    /**
     * Uses the SNS account's snsType when an account exists, otherwise "email". "GoogleOneTapSign"
     * maps to "one_tap_google", an empty type falls back to "email", and anything else is
     * lowercased.
     */
    public String getRegisterType() {
        String registerType = onRegisterFormSNS != null && onRegisterFormSNS.getSNSSignInAccount() != null ?
            onRegisterFormSNS.getSNSSignInAccount().snsType : "email";
        if ("GoogleOneTapSign".equals(registerType)) {
            return "one_tap_google";
        }
        if (TextUtils.isEmpty(registerType)) {
            return "email";
        }
        return registerType.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Finds this screen's own views before super.initViews, which fills the inherited fields such
     * as mFirstNameET, mPasswordET and mSubmitBtn; the steps after it depend on those fields.
     */
    @Override
    public void initViews(View root) {
        mSignUpPrivacyWidget = root.findViewById(R.id.signup_privacy_widget);
        // Agreeing to or withdrawing from the terms re-runs the completeness check for the submit
        // button.
        mSignUpPrivacyWidget.setOnTermAgreedListener(v -> resetSubmitBtnEnableStatus());
        // mCountryData is filled in onCreate, which runs before view creation, so the agreement
        // matches the starting country.
        if (mCountryData != null) {
            mSignUpPrivacyWidget.updateAgreement(mCountryData.countryCode);
        }
        mNameTipsTextView = (TextView) root.findViewById(R.id.id_tv_custom_reg_name_tips);
        mFirstNameSuccessTagView = root.findViewById(R.id.aliuser_first_name_success);
        mLastNameSuccessTagView = root.findViewById(R.id.aliuser_last_name_success);
        mPasswordSuccessTagView = root.findViewById(R.id.aliuser_pwd_success);
        mFirstNameContentLayoutView = root.findViewById(R.id.aliuser_first_name_content_layout);
        mLastNameContentLayoutView = root.findViewById(R.id.aliuser_last_name_content_layout);
        mPasswordContenteLayoutView = root.findViewById(R.id.aliuser_register_password_content_layout);
        super.initViews(root);
        // The presenter is passed this fragment as its view; its results come back through
        // onSuccess, onError and the other view callbacks.
        mUserLoginPresenter = new UserLoginPresenter(this, null);
        mFirstNameET.setOnFocusChangeListener(this);
        mLastNameET.setOnFocusChangeListener(this);
        mPasswordErrorView = (PasswordErrorView) root.findViewById(R.id.id_pev_register_form);
        mPasswordErrorView.setEditText(mPasswordET);
        // The password error view is also a focus listener, and updateExiTextViewParams ignores it
        // because it is not a TextInputEditText.
        mPasswordErrorView.setOnFocusChangeListener(this);
        // Target for the initial focus request in onResume.
        mFocusView=root.findViewById(R.id.aliuser_focus_view);
        hideSupportActionbar();
        initToolbarView(root);
        viewBindTrackData();
    }


    @Override
    public boolean isAnalyticsPage() {
        return true;
    }

    @Override
    public boolean isBindMode() {
        return false;
    }

    /**
     * Attaches the host activity to the tracker once the activity exists.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BusinessTrackInterface.getInstance().attachActivity(getActivity());
    }

    /**
     * Forwards every activity result to the login presenter after the base class has handled it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mUserLoginPresenter != null) {
            mUserLoginPresenter.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The callback failure and the error toast happen only when a callback was stored; tracking
     * always runs. The code is the fixed value -99, and the message comes from the exception.
     */
    @Override
    public void onAskAccountInfoFailed(Exception exception) {
        if (mLoginResultCallback != null) {
            mLoginResultCallback.onFail();
            if (isActivityAvaiable()) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    ToastHelper.show(activity, R.string.severerror, Toast.LENGTH_SHORT);
                }
            }
        }
        // The digested sids collected for this attempt are sent with the failure.
        if (isSnsDirectLogin()) {
            trackSNSLoginFail(getLoginType(), String.valueOf(-99), exception.getMessage());
        } else {
            trackLoginFail(getLoginType(), String.valueOf(-99), exception.getMessage());
        }
        trackSidExpired();
    }

    /**
     * The callback runs first and lets the login presenter finish the login; any exception from it
     * or from tracking is swallowed, which also skips clearing the sid map.
     */
    @Override
    public void onAskAccountInfoSuccess(LoginSession session) {
        try {
            if (mLoginResultCallback != null) {
                mLoginResultCallback.onSuccess();
            }
            boolean directLogin = isSnsDirectLogin();
            if (directLogin) {
                // Only the SNS direct-login path updates the analytics user account from the
                // session.
                ensureUtUserAccount(session);
                trackSNSLoginSuccess(getLoginType(), session.authProcessType);
            } else {
                trackLoginSuccess(getLoginType(), session.authProcessType);
            }
            sidTrackMap.clear();
        } catch (Exception e) {
        }
    }

    public void onAutoExpoTrack(View view) {
        BusinessTrackInterface.getInstance().autoExposeView(view);
    }

    /**
     * Checking the no-company box counts as form activity and sends the "company" action.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.id_cb_custom_reg_no_company) {
            traceRegisterHandle("Company");
        }
    }

    @Override
    public void onClick(View view, SNSPlatform snsPlatform) {
    }

    public void onClickTrack(View view, boolean isCommit) {
        BusinessTrackInterface.getInstance().clickView(view, isCommit);
    }

    /**
     * The default country is derived only when the base class left mCountryData null; intent
     * extras are read here so that every later event can carry them.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mCountryData == null) {
            mCountryData = getLocalDefaultCountyData();
        }
        parseIntentParams();
    }

    /**
     * Validation runs before super.onDestroy with the dismiss flag set, so fields left invalid at
     * exit are reported with on_page_dismiss true, but only after the user has interacted with the
     * form. The BizMember listener is removed last, so no account-info callback reaches this
     * fragment after that.
     */
    @Override
    public void onDestroy() {
        // 表单格式检测
        submitFormValidationOnDismiss(true);
        super.onDestroy();
        if (mUserLoginPresenter != null) {
            mUserLoginPresenter.onDestory();
        }
        BizMember.getInstance().removeAskAccountInfoListener(this);
    }

    /**
     * Passes the failure to the presenter first, then sends the response code and message as an
     * SNS or plain login failure.
     */
    @Override
    public void onError(RpcResponse rpcResponse) {
        mUserLoginPresenter.onLoginFail(rpcResponse);
        if (isSnsDirectLogin()) {
            trackSNSLoginFail(getLoginType(), String.valueOf(rpcResponse.responseCode), rpcResponse.responseMsg);
        } else {
            trackLoginFail(getLoginType(), String.valueOf(rpcResponse.responseCode), rpcResponse.responseMsg);
        }
    }

    /**
     * Handles focus for the first name, last name, password and password error views. Gaining
     * focus marks the border and opens the keyboard; losing it validates and reports the result.
     */
    @Override
    public void onFocusChange(final View v, boolean hasFocus) {

        int id = v.getId();
        updateExiTextViewParams(v, hasFocus);
        if (hasFocus) {
            // Gaining focus sends a non-committed click event for the matching field.
            updateEditTextParentViewStatus(v, true, false);
            //log
            if (id == R.id.aliuser_register_first_name_et) {
                onClickTrack(mFirstNameET, false);
            } else if (id == R.id.aliuser_register_last_name_et) {
                onClickTrack(mLastNameET, false);
            } else if (id == R.id.aliuser_register_password_et) {
                onClickTrack(mPasswordET, false);
            }
            showSoftKeyboard(v);
        } else {
            updateEditTextParentViewStatus(v, false, false);
            Pair<String, String> errorInfo = null;
            // Both name validators run because the first and last name fields share one tip line;
            // the blurred field's error is handled first, and otherwise the other field's error is
            // shown.
            if (id == R.id.aliuser_register_first_name_et || id == R.id.aliuser_register_last_name_et) {
                Pair<String, String> firstNameErrorInfo = verifyFirstName();
                Pair<String, String> lastNameErrorInfo = verifyLastName();
                // When the field that lost focus is invalid, a Latin conversion is tried before
                // its error is shown; the rest of the branch runs in the callback.
                if (id == R.id.aliuser_register_first_name_et && firstNameErrorInfo != null) {
                    verifyLatinAndChange(mFirstNameET, s -> {
                        if (!isActivityAvaiable()) {
                            return;
                        }
                        // No conversion: the converted value is cleared, the first name's message
                        // is shown and its border turns orange unless it has focus again, and the
                        // failure is reported.
                        if (!s) {
                            mFirstNameLatinValue = null;
                            setTipsTextViewText(mNameTipsTextView, firstNameErrorInfo.second, true);
                            updateEditTextParentViewStatus(v, mFirstNameET.hasFocus(), true);
                            feedBackRegisterLocalFail(firstNameErrorInfo.first,
                                MemberFeedBack.LocalError.NAME_ERROR_EMPTY_STR,
                                MemberFeedBack.LocalError.NAME_ERROR_EMPTY,
                                MemberFeedBack.ErrorType.LOCAL_FAIL, false);
                            return;
                        }
                        // A changed conversion is taken as handling the first name's error without
                        // validating again; only a last-name error, captured before the
                        // conversion, is shown.
                        mFirstNameLatinValue = mFirstNameET.getText().toString();
                        if (lastNameErrorInfo != null) {
                            updateEditTextParentViewStatus(mLastNameET, mLastNameET.hasFocus(), true);
                            setTipsTextViewText(mNameTipsTextView, lastNameErrorInfo.second, true);
                            feedBackRegisterLocalFail(lastNameErrorInfo.first, MemberFeedBack.LocalError.NAME_ERROR_EMPTY_STR, MemberFeedBack.LocalError.NAME_ERROR_EMPTY, MemberFeedBack.ErrorType.LOCAL_FAIL, false);
                        }
                    });
                } else if (id == R.id.aliuser_register_last_name_et && lastNameErrorInfo != null) {
                    verifyLatinAndChange(mLastNameET, s -> {
                        if (!isActivityAvaiable()) {
                            return;
                        }
                        if (!s) {
                            mLastNameLatinValue = null;
                            // Unlike the first-name path, this one also calls utFormError before
                            // showing the message.
                            utFormError(lastNameErrorInfo.first, false);
                            setTipsTextViewText(mNameTipsTextView, lastNameErrorInfo.second, true);
                            updateEditTextParentViewStatus(v, mLastNameET.hasFocus(), true);
                            feedBackRegisterLocalFail(lastNameErrorInfo.first, MemberFeedBack.LocalError.NAME_ERROR_EMPTY_STR, MemberFeedBack.LocalError.NAME_ERROR_EMPTY, MemberFeedBack.ErrorType.LOCAL_FAIL, false);
                            return;
                        }
                        mLastNameLatinValue = mLastNameET.getText().toString();
                        if (firstNameErrorInfo != null) {
                            updateEditTextParentViewStatus(mFirstNameET, mFirstNameET.hasFocus(), true);
                            setTipsTextViewText(mNameTipsTextView, firstNameErrorInfo.second, true);
                            feedBackRegisterLocalFail(firstNameErrorInfo.first, MemberFeedBack.LocalError.NAME_ERROR_EMPTY_STR, MemberFeedBack.LocalError.NAME_ERROR_EMPTY, MemberFeedBack.ErrorType.LOCAL_FAIL, false);
                        }
                    });
                } else if (firstNameErrorInfo != null) {
                    // Here the blurred field passed validation, so the other field's error is
                    // shown; the first name is checked before the last name.
                    updateEditTextParentViewStatus(mFirstNameET, mFirstNameET.hasFocus(), true);
                    errorInfo = firstNameErrorInfo;
                    setTipsTextViewText(mNameTipsTextView, errorInfo.second, true);
                    //log
                    feedBackRegisterLocalFail(firstNameErrorInfo.first, MemberFeedBack.LocalError.NAME_ERROR_EMPTY_STR, MemberFeedBack.LocalError.NAME_ERROR_EMPTY, MemberFeedBack.ErrorType.LOCAL_FAIL, false);
                } else if (lastNameErrorInfo != null) {
                    updateEditTextParentViewStatus(mLastNameET, mLastNameET.hasFocus(), true);
                    errorInfo = lastNameErrorInfo;
                    setTipsTextViewText(mNameTipsTextView, errorInfo.second, true);
                    //log
                    feedBackRegisterLocalFail(lastNameErrorInfo.first, MemberFeedBack.LocalError.NAME_ERROR_EMPTY_STR, MemberFeedBack.LocalError.NAME_ERROR_EMPTY, MemberFeedBack.ErrorType.LOCAL_FAIL, false);
                } else {
                    // Both names are valid, so the shared tip is cleared and hidden.
                    mNameTipsTextView.setText("");
                    mNameTipsTextView.setVisibility(View.GONE);
                }
                // Leaving any name field counts as form activity, even when the name is valid.
                traceRegisterHandle("Name");
            } else if (id == R.id.aliuser_register_password_et) {
                // Password errors only change the border and send a report; the message display is
                // left to submitFormValidationOnDismiss through mPasswordErrorView.
                errorInfo = verifyPassword();
                if (errorInfo != null) {
                    updateEditTextParentViewStatus(v, false, true);
                    //log
                    feedBackRegisterLocalFail(errorInfo.first, MemberFeedBack.LocalError.PWD_ERROR_EMPTY_STR, MemberFeedBack.LocalError.PWD_ERROR_EMPTY, MemberFeedBack.ErrorType.LOCAL_FAIL, false);
                }
                traceRegisterHandle("Password");
            }

        }
    }

    @Override
    public void onH5(String url) {
        // Sends reg_h5 before the base class opens the URL.
        BusinessTrackInterface.getInstance().commitCustomEvent(this, "reg_h5", wrapCommonArgs(null));
        super.onH5(url);
    }

    /**
     * Hidden state is the opposite of visibility, so the flag is inverted before being passed on.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        onVisibilityChanged(!hidden);
    }

    /**
     * Only the first selected item is used, and only when the host is an AliUserRegisterActivity.
     * Every "+" in the phone code is removed, so "+1" becomes "1".
     */
    public void onItemSelect(CountryChooserItem... itemDetail) {
        if (itemDetail != null && itemDetail.length > 0) {
            CountryChooserItem item = itemDetail[0];
            if (item == null || !(getActivity() instanceof AliUserRegisterActivity)) {
                return;
            }
            mCountryData = new RegisterCountryModel();
            String areaCode = item.phoneCode;
            if (!TextUtils.isEmpty(areaCode) && areaCode.startsWith("+")) {
                areaCode = areaCode.replace("+", "");
            }
            mCountryData.areaCode = areaCode;
            mCountryData.countryCode = item.code;
            mCountryData.countryName = item.name;
            mCountryData.countryFlagBaseUrl = item.icon;
            // The activity decides first; when it reports false, this fragment refreshes the
            // country display and resets the form itself.
            boolean countryChanged = ((AliUserRegisterActivity)getActivity()).onChangeCountry(mCountryData);
            if (!countryChanged) {
                updateCountryDisplay();
                resetRegisterForm();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing always sends a disappear, which onPageDisAppear drops if nothing had appeared.
        onVisibilityChanged(false);
    }

    @Override
    public void onPwdError() {

    }

    @Override
    public void onRegisterCNSMS(OceanRegisterResult registerResult) {
        // Sends reg_mainland_sms before the base class continues the flow.
        BusinessTrackInterface.getInstance().commitCustomEvent(this, "reg_mainland_sms", wrapCommonArgs(null));
        super.onRegisterCNSMS(registerResult);
    }

    @Override
    public void onRegisterFail(int code, String errorMsg) {
        // The loading indicator is dismissed and the failure tracked for every code before any
        // branching.
        dismissLoading();
        trackRegisterFail(code, errorMsg);
        // For code 100007 the form fields are enabled again and a confirm dialog is shown; the
        // base failure handling is skipped through the early return.
        if (code == 100007) {
            //已注册，直接去登陆
            setFormEditTextEnabled(true);
            AccioConfirmDialog confirmDialog = new AccioConfirmDialog(getContext())
                    .setContent(errorMsg)
                    .setPositiveText(getString(R.string.aluLogin))
                    .setNegativeText(getString(R.string.common_cancel));
            confirmDialog.setOnDialogClickListener(which -> {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    confirmDialog.dismiss();
                    BusinessTrackInterface.getInstance().commitClickEvent(CustomBaseRegFromFragment.this, "pop_sign_cancel", "", wrapCommonArgs(null), false);
                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                    BusinessTrackInterface.getInstance().commitClickEvent(CustomBaseRegFromFragment.this, "pop_sign_in", "", wrapCommonArgs(null), true);
                    // The login page receives this parameter as JSON with an empty account and
                    // login site 29, opened on mAttachedActivity.
                    LoginParam loginParam = new LoginParam();
                    loginParam.loginAccount = "";
                    loginParam.loginSite = 29;
                    NavigatorService navigatorService = (NavigatorService) ServiceFactory.getService(NavigatorService.class);
                    navigatorService.navToLoginPage(mAttachedActivity, JSON.toJSONString(loginParam), true, true);
                }
            });
            confirmDialog.show();
            return;
        }
        // Code 10001 also sends the built parameters with any value equal to the password removed;
        // errors during that report are ignored.
        if (code == 10001 && mRegisterParam != null) {
            try {
                BusinessTrackInterface.getInstance().commitEvent(this, "reg_sdk_illegal", wrapCommonArgs(new TrackMap().addMap("userInfo", describeRegisterParam(mRegisterParam))));
            } catch (Exception ignored) {
            }
        }
        // Messages containing "RPCException" reach the base class as an empty string; other
        // messages, including null, pass through as they are.
        super.onRegisterFail(code, !TextUtils.isEmpty(errorMsg) && errorMsg.contains("RPCException") ? "" : errorMsg);
    }

    @Override
    public void onRegisterForeignSMS(OceanRegisterParam cNSMSRegisterParam, OceanRegisterResult registerResult) {
        // Sends reg_oversea_sms before the base class continues the flow.
        BusinessTrackInterface.getInstance().commitCustomEvent(this, "reg_oversea_sms", wrapCommonArgs(null));
        super.onRegisterForeignSMS(cNSMSRegisterParam, registerResult);
    }

    @Override
    public void onRegisterSuccess(String successMsg, OceanRegisterParam formParams) {
        // The success event is sent before the base class handles it; the broadcast that follows
        // reads the email from mRegisterParam, so it relies on buildRegisterParam having run.
        trackRegisterSuccess();
        super.onRegisterSuccess(successMsg, formParams);
        sendRegSuccessBroadcast(isFromSNS() ? "sns_reg_success" : "pwd_reg_success", mRegisterParam.email, "");
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume only, focus moves to mFocusView, so the page starts without focus in
        // a text field.
        if(isFirst){
            mFocusView.requestFocus();
            isFirst=false;
        }
        onVisibilityChanged(true);
    }

    @Override
    public void onSuccess(String loginType, RpcResponse rpcResponse) {
        // Stored before the handover because BizMember may answer during beforeLoginSuccess, and
        // both callbacks read mLoginType.
        mLoginType = loginType;
        // The session comes from the RPC response; the presenter completes the login only after
        // BizMember reports success, and either result dismisses the loading indicator if the
        // activity is still usable.
        beforeLoginSuccess(BaseLoginPresenter.createTemporarySession(rpcResponse), new AliUserLoginFragment
            .LoginResultCallback() {
            @Override
            public void onFail() {
                if (!isActivityAvaiable()) {
                    return;
                }
                dismissLoading();
            }

            @Override
            public void onSuccess() {
                if (!isActivityAvaiable()) {
                    return;
                }
                dismissLoading();
                mUserLoginPresenter.onLoginSuccess(loginType, rpcResponse);
            }
        });
    }

    /**
     * Every edit re-checks the submit button. The edited field is identified by comparing hash
     * codes of each field's text with s. The password and name fields never reach the base class
     * handler; the other fields do.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mNameTipsTextView == null || mPasswordET == null || mFirstNameET==null || mLastNameET==null) {
            return;
        }
        resetSubmitBtnEnableStatus();
        if (mPasswordET.getText().hashCode() == s.hashCode()) {
            // 密码框不再检测
            return;
        }
        if (mFirstNameET.getText().hashCode() == s.hashCode()) {
            // Typing a non-empty name hides the shared tip, including an error that belongs to the
            // other name field.
            if (mNameTipsTextView.isShown() && !TextUtils.isEmpty(mFirstNameET.getText())) {
                setViewVisible(mNameTipsTextView, View.GONE);
            }
            return;
        }
        if (mLastNameET.getText().hashCode() == s.hashCode()) {
            if (mNameTipsTextView.isShown() && !TextUtils.isEmpty(mLastNameET.getText())) {
                setViewVisible(mNameTipsTextView, View.GONE);
            }
            return;
        }
        super.onTextChanged(s, start, before, count);
    }

    /**
     * 重新设置注册按钮的状态
     */
    public void resetSubmitBtnEnableStatus() {
        // Enables the submit button only when both names and the password pass validation and the
        // terms are agreed.
        boolean isFormComplete = checkRegisterInfoCompletable();
        mSubmitBtn.setEnabled(isFormComplete);
    }

    /**
     * Sends the registration result through the local broadcast helper, with the source tag, email
     * and message.
     */
    public void sendRegSuccessBroadcast(String from, String email, String message) {
        LocalBroadcastHelper.sendRegisterSuccess(from, email, message);
    }

    @Override
    public void setLoginAccountInfo(String accountName, String accountPwd) {
    }

    /**
     * Passes the SNS token and conflicting email to the login screen, which opens the login
     * fragment, then closes this activity.
     */
    @Override
    public void setSnsToken(String snsToken, String snsConflictEmail) {
        Bundle args = new Bundle();
        args.putString("PARAM_SNS_TOKEN", snsToken);
        args.putString("PARAM_SNS_CONFLICT_EMAIL", snsConflictEmail);
        args.putBoolean("launchLoginFragment", true);
        MemberInterface.getInstance().launchLogin(args);
        finishActivity();
    }
    
    /**
     * Error text uses the F2_1 color and other notices the N2_2 color. The view is always made
     * visible, and the call does nothing once the fragment is detached.
     */
    public void setTipsTextViewText(TextView tipsTextView, String text, boolean isError) {
        if (isActivityAvaiable() && isAdded() && tipsTextView != null) {
            int color = getResources().getColor(isError ? R.color.color_standard_F2_1 : R.color.color_standard_N2_2);
            tipsTextView.setTextColor(color);
            tipsTextView.setText(text);
            tipsTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Visibility is reported here only while resumed, because onResume and onPause report the
     * other cases.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed()) {
            onVisibilityChanged(isVisibleToUser);
        }
    }

    /**
     * Drawable lookup errors, including a missing context, are ignored and leave the background
     * unchanged.
     */
    public void setViewBackground(View view, @DrawableRes int id) {
        if (view != null) {
            try {
                view.setBackground(ContextCompat.getDrawable(getContext(), id));
            } catch (Exception ignore) {
            }
        }
    }

    public void setViewVisible(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    @Override
    public void showFindPasswordAlert(LoginParam loginParam, RpcResponse<LoginReturnData> rpcResponse) {
    }


    @Override
    public void submit() {
        // The submit click is tracked before the base class starts validation and submission.
        onClickTrack(mSubmitBtn, true);
        super.submit();
    }

    /**
     * @param isFromFragmentOnDismiss 是否在页面销毁时触发的表单检测
     */
    public boolean submitFormValidationOnDismiss(boolean isFromFragmentOnDismiss) {
        // Checks run in the order last name, first name, password, and each failure overwrites
        // anchor. Password therefore wins over first name and first name over last name. With both
        // names invalid, the tip shows the first-name message and focus goes to the first name
        // field.
        EditText anchor = null;
        Pair<String, String> lastNameErrorInfo = verifyLastName();
        if (lastNameErrorInfo != null) {
            anchor = mLastNameET;
            setTipsTextViewText(mNameTipsTextView, lastNameErrorInfo.second, true);
            //log
            feedBackRegisterLocalFail(lastNameErrorInfo.first, MemberFeedBack.LocalError.NAME_ERROR_EMPTY_STR, MemberFeedBack.LocalError.NAME_ERROR_EMPTY, MemberFeedBack.ErrorType.LOCAL_FAIL, isFromFragmentOnDismiss);
        }
        Pair<String, String> firstNameErrorInfo = verifyFirstName();
        if (firstNameErrorInfo != null) {
            anchor = mFirstNameET;
            setTipsTextViewText(mNameTipsTextView, firstNameErrorInfo.second, true);
            //log
            feedBackRegisterLocalFail(firstNameErrorInfo.first, MemberFeedBack.LocalError.NAME_ERROR_EMPTY_STR, MemberFeedBack.LocalError.NAME_ERROR_EMPTY, MemberFeedBack.ErrorType.LOCAL_FAIL, isFromFragmentOnDismiss);
        }
        // Registration through SNS skips the password check entirely.
        if (onRegisterFormSNS != null && onRegisterFormSNS.isRegisterWithSNS()) {
            //sns注册,不校验密码
        } else {
            Pair<String, String> passwordErrorInfo = verifyPassword();
            if (passwordErrorInfo != null) {
                anchor = mPasswordET;
                // The error view is hidden when verifyText accepts the text and shown otherwise,
                // even though verifyPassword has already rejected it.
                if (mPasswordErrorView.verifyText(anchor.getText(), true)) {
                    mPasswordErrorView.setVisibility(View.GONE);
                } else {
                    mPasswordErrorView.setVisibility(View.VISIBLE);
                }
                //log
                feedBackRegisterLocalFail(passwordErrorInfo.first, MemberFeedBack.LocalError.PWD_ERROR_EMPTY_STR, MemberFeedBack.LocalError.PWD_ERROR_EMPTY, MemberFeedBack.ErrorType.LOCAL_FAIL, isFromFragmentOnDismiss);
            }
        }
        // Focus moves to the chosen field, including during onDestroy, and the method returns
        // false; true means every check passed.
        if (anchor != null) {
            anchor.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    public boolean submitFormatValidation() {
        // Submission uses the same checks as page exit, but failures are reported with
        // on_page_dismiss false.
        return submitFormValidationOnDismiss(false);
    }

    @Override
    public boolean submitRegisterForm(OceanRegisterParam newFormParams) {
        // Latin conversion results are tracked before submission, and the agreement ids accepted
        // in the privacy widget are attached to the outgoing parameters.
        commitLatinChangeTrackData();
        newFormParams.agreementIds = mSignUpPrivacyWidget.getAgreementIds();
        return super.submitRegisterForm(newFormParams);
    }

    public void traceRegisterHandle(String action) {
        // Any call, even with an empty action, turns on local failure reporting; the action is
        // lowercased, so "CountrySelect" is sent as "countryselect".
        mActiveRegister = true;
        if (!TextUtils.isEmpty(action)) {
            BusinessTrackInterface.getInstance().commitEvent(this, "register", wrapCommonArgs(new TrackMap().addMap("action", action.toLowerCase(Locale.ENGLISH))));
        }
    }

    public void updateEditTextParentViewStatus(View editTextView, boolean hasFocus, boolean error) {
        if (editTextView != null) {
            boolean isFirstName = editTextView.getId() == R.id.aliuser_register_first_name_et;
            boolean isLastName = editTextView.getId() == R.id.aliuser_register_last_name_et;
            // The border is chosen by state: focused uses the 33 drawable, unfocused without error
            // the d8 drawable, and unfocused with error the orange drawable.
            @DrawableRes int contentLayoutBackgroundId = hasFocus ? R.drawable.bg_edittext_33_trans_with_corner : R.drawable.bg_edittext_d8_trans_with_corner;
            if (!hasFocus && error) {
                contentLayoutBackgroundId = R.drawable.bg_edittext_orange_trans_with_corner;
            }

            if (isFirstName) {
                if (!mLastNameET.hasFocus()) {
                    setViewBackground(mFirstNameContentLayoutView, contentLayoutBackgroundId);
                }
                if (!hasFocus && !error) {
                    setViewBackground(mFirstNameContentLayoutView, R.drawable.bg_edittext_d8_trans_with_corner);
                }
                // A name field that gains focus resets the other name field to the neutral d8
                // border.
                if (hasFocus && mLastNameContentLayoutView != null) {
                    setViewBackground(mLastNameContentLayoutView, R.drawable.bg_edittext_d8_trans_with_corner);
                }
            } else if (isLastName) {
                if (!mFirstNameET.hasFocus()) {
                    setViewBackground(mLastNameContentLayoutView, contentLayoutBackgroundId);
                }
                if (!hasFocus && !error) {
                    setViewBackground(mLastNameContentLayoutView, R.drawable.bg_edittext_d8_trans_with_corner);
                }
                if (hasFocus && mFirstNameContentLayoutView != null) {
                    setViewBackground(mFirstNameContentLayoutView, R.drawable.bg_edittext_d8_trans_with_corner);
                }
            } else if (editTextView.getId() == R.id.aliuser_register_password_et) {
                setViewBackground(mPasswordContenteLayoutView, contentLayoutBackgroundId);
            }
        }
    }

    @Override
    public Pair<String, String> verifyFirstName() {
        // Stores the trimmed text in the inherited field before validating; RegisterFormValidator
        // returns null when valid, or a pair of screen name and message.
        mFirstNameStr = mFirstNameET.getText().toString().trim();
        return RegisterFormValidator.verifyFirstName(getContext(), mFirstNameStr);
    }

    @Override
    public Pair<String, String> verifyLastName() {
        mLastNameStr = mLastNameET.getText().toString().trim();
        return RegisterFormValidator.verifyLastName(getContext(), mLastNameStr);
    }

    @Override
    public Pair<String, String> verifyPassword() {
        mPasswordStr = mPasswordET.getText().toString().trim();
        return RegisterFormValidator.verifyPassword(getContext(), mPasswordStr);
    }

    public void viewBindTrackData() {
        // Binds tracking names to the country layout, the three inputs and the submit button, and
        // starts exposure tracking for each.
        bindViewTrackData(mCountryLayout, "country_input");
        onAutoExpoTrack(mCountryLayout);
        bindViewTrackData(mFirstNameET, "firstname_input");
        onAutoExpoTrack(mFirstNameET);
        bindViewTrackData(mLastNameET, "lastname_input");
        onAutoExpoTrack(mLastNameET);
        bindViewTrackData(mPasswordET, "password_input");
        onAutoExpoTrack(mPasswordET);
        bindViewTrackData(mSubmitBtn, "next");
        onAutoExpoTrack(mSubmitBtn);
    }

    /**
     * Changes and returns the map it is given, creating one for null. from_page and scene are
     * added only when non-empty, and the common parameters are appended last.
     */
    public TrackMap wrapCommonArgs(TrackMap param) {
        if (param == null) {
            param = new TrackMap();
        }
        if (!TextUtils.isEmpty(mFrom)) {
            param.put("from_page", mFrom);
        }
        if (!TextUtils.isEmpty(mScene)) {
            param.put("scene", mScene);
        }
        TrackCommonParams.getInstance().appendTo(param);
        return param;
    }

    @Override
    public void onClick(View v) {
        // The country row sends a click, opens a country-only chooser preset to the current
        // country code that sends its choice to onItemSelect, and counts as form activity; every
        // other click goes to the base class.
        if (v.getId() == R.id.aliuser_country_select_layout) {
            onClickTrack(mCountryLayout, true);
            CountryChooserInterface.getInstance()
                .getCountryChooserBuilder(getActivity(), getRegisterScreen())
                .setDisplayDeepth(CountryChooserBuilder.Type.COUNTRY)
                .setOnItemSelectedListener(this::onItemSelect)
                .setShowLBSLocation(false)
                .setSelectedCountry(mCountryData != null ? mCountryData.countryCode : "")
                .build().show(getFragmentManager());
            traceRegisterHandle("CountrySelect");
        } else {
            super.onClick(v);
        }
    }
}
