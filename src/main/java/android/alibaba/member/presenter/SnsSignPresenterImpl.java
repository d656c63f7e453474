/*
 * Drives social sign-in for a login screen: it starts sign-in through SNSAuth, listens for auth
 * and login outcomes, and turns them into tracking events, toasts or viewer calls. Because it
 * registers as a lifecycle observer of the viewer, onCreate sets up the platforms, onStart
 * attaches the result callback and handler, and onStop detaches them. Background jobs built with
 * TaskFactory fetch agreement info, email pre-verification, account status and country area codes,
 * and their results reach the viewer only while it is still added and active. The account captured
 * at auth success feeds the later account-status and disabled-account paths. The static selected
 * country code is filled lazily and shared between methods.
 */
package android.alibaba.member.presenter;

import android.alibaba.member.MemberManager;
import android.alibaba.member.contract.SnsSignContract;
import android.alibaba.member.data.AgreementInfo;
import android.alibaba.member.data.AgreementScreenType;
import android.alibaba.member.data.MemberFeedBack;
import android.alibaba.member.options.SNSSignInOption;
import android.alibaba.member.sdk.biz.BizMember;
import android.alibaba.member.sdk.pojo.CountryCodeInfo;
import android.alibaba.support.analytics.UTPageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.UTBaseContext;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.content.Intent;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.bus.route.RouteConfig;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.galnetra.android.app.R;
import com.ali.user.mobile.icbu.login.policy.LoginErrorPolicy;
import com.ali.user.mobile.model.SNSSignInAccount;
import com.ali.user.mobile.rpc.RpcResponse;
import com.ali.user.mobile.rpc.login.model.LoginReturnData;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.i18n.base.LanguageInterface;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.taobao.android.sns4android.OauthOnClickListener;
import com.taobao.android.sns4android.SNSAuth;
import com.taobao.android.sns4android.SNSPlatform;
import com.taobao.android.sns4android.SNSResultCustomHandler;
import com.taobao.android.sns4android.SNSSignResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

import unnamed.LoginFlags;
import unnamed.LanguageParamUtil;
import unnamed.ToastHelper;
import unnamed.AgreementLinks;
import unnamed.CacheStore;
import unnamed.LogUtil;

/**
 * Implements both the presenter contract and a lifecycle observer so that the constructor can tie
 * one instance to the viewer's lifecycle.
 */
public class SnsSignPresenterImpl implements SnsSignContract.SnsSignPresenter, DefaultLifecycleObserver {
    public static final String TAG = "SnsSignPresenterImpl";

    public final SnsSignContract.SnsSignViewer viewer;
    public final UTBaseContext trackContext;

    /**
     * Account returned by SNSAuth after a successful auth; it stays null until then, and while it
     * is null the getters, the account-status request and the unlock tracking fall back to empty
     * strings or "pwd".
     */
    public SNSSignInAccount snsAccount;
    /**
     * Gate for verifyEmailOrPhone that lets only one pre-verify job run at a time; true means a
     * new request may start.
     */
    public boolean canVerify = true;
    /**
     * True while a loadCountryAreaCode job is running; it is cleared in that job's onComplete
     * callback.
     */
    public boolean countryCodeLoading;

    /**
     * Custom result handler for SNSAuth: a disabled-account code goes to showSignInError with the
     * email and user id of the last authed account, and any other code shows the message as a
     * short toast.
     */
    public final SNSResultCustomHandler resultHandler = (errorCode, errorMsg) -> {
        if (isDisabledAccount(errorCode)) {
            showSignInError(errorMsg, getEmail(), getUserId());
        } else {
            ToastHelper.showToast(SourcingBase.getInstance().getApplicationContext(), errorMsg, Toast.LENGTH_SHORT);
        }
    };

    public final SNSSignResultCallback signResultCallback = new SNSSignResultCallback() {
        @Override
        public void onError(RpcResponse<LoginReturnData> rpcResult, String platform) {
            // A null response carries no code or message to report, so nothing is tracked.
            if (rpcResult == null) {
                return;
            }
            trackSnsLoginFail(platform, String.valueOf(rpcResult.code), rpcResult.message);
        }

        @Override
        public void onAuthSuccess(String snsPlatform) {
            TrackMap trackMap = viewer.getTrackExtra();
            // Copies the viewer's extra tracking params into a new map, so the sns fields added
            // below leave the viewer's TrackMap unchanged.
            HashMap<String, String> snsMap = new HashMap<>(trackMap);
            // For example, "GoogleOneTapSign" becomes "one_tap_google"; an empty type leaves
            // sns_type out of the event.
            String type = toSnsType(snsPlatform);
            if (!TextUtils.isEmpty(type)) {
                snsMap.put("sns_type", type.toLowerCase(Locale.ENGLISH));
            }
            BusinessTrackInterface.getInstance().trackCustomEvent(trackContext, "sns_auth_success", snsMap);

            // Keeps the authed account so that a later disabled-account error or
            // verifyAccountStatus can use its email, user id and sns type.
            snsAccount = SNSAuth.getSnsSignAccount();
        }

        @Override
        public void onAuthFail(String snsPlatform, int errorCode, String errorMsg) {
            TrackMap trackMap = viewer.getTrackExtra();
            HashMap<String, String> snsMap = new HashMap<>(trackMap);
            String type = toSnsType(snsPlatform);
            if (!TextUtils.isEmpty(type)) {
                snsMap.put("sns_type", type.toLowerCase(Locale.ENGLISH));
                // The same lowercased type is sent both as sns_type and as form.
                snsMap.put("form", type.toLowerCase(Locale.ENGLISH));
            }
            snsMap.put("code", String.valueOf(errorCode));
            snsMap.put("ub_tag", MemberFeedBack.UbTag.LOGIN_ERROR);
            snsMap.put("msg", errorMsg);
            snsMap.put("error_type", MemberFeedBack.ErrorType.NET_ERROR);
            BusinessTrackInterface.getInstance().trackCustomEvent(trackContext, "sns_auth_fail", snsMap);
        }
    };

    /**
     * Registers itself on the viewer's lifecycle so that platform setup and callback wiring follow
     * the screen; with a null viewer, no lifecycle hooks fire.
     */
    public SnsSignPresenterImpl(SnsSignContract.SnsSignViewer viewer, UTBaseContext trackContext) {
        this.trackContext = trackContext;
        this.viewer = viewer;
        if (viewer != null) {
            viewer.getLifecycle().addObserver(this);
        }
    }

    @Nullable
    public final CountryCodeInfo findCountryCodeInfo(List<CountryCodeInfo> countryCodes, String countryCode) {
        // Returns null for a missing or empty list or an empty code; otherwise the first non-null
        // entry whose code matches ignoring case wins, so "us" matches an entry holding "US".
        if (countryCodes == null || countryCodes.isEmpty()) {
            return null;
        }
        if (TextUtils.isEmpty(countryCode)) {
            return null;
        }
        for (CountryCodeInfo countryCodeInfo : countryCodes) {
            if (countryCodeInfo == null) {
                continue;
            }
            if (countryCode.equalsIgnoreCase(countryCodeInfo.getCountryCode())) {
                return countryCodeInfo;
            }
        }
        return null;
    }

    /**
     * A non-empty argument is returned as is; otherwise the static
     * MemberManager.selectedCountryCode is filled once from the language settings and reused by
     * later calls and by checkSupportSmsLogin.
     */
    public final String resolveCountryCode(String countryCode) {
        if (!TextUtils.isEmpty(countryCode)) {
            return countryCode;
        }
        if (TextUtils.isEmpty(MemberManager.selectedCountryCode)) {
            MemberManager.selectedCountryCode = LanguageInterface.getInstance()
                    .getSelectedCountryCode(SourcingBase.getInstance().getApplicationContext());
        }
        return MemberManager.selectedCountryCode;
    }

    @NotNull
    public final AgreementInfo buildAgreementInfo() {
        String lang =
                LanguageInterface.getInstance().getAppLanguageSetting().getLanguage();
        AgreementInfo agreementInfo = new AgreementInfo();
        // Only the "zh-Hans" language gets entity "true" and both agreement URLs; every other
        // language gets entity "false" and no URLs, so deliverAgreementInfo adds no privacy suffix
        // for it.
        if ("zh-Hans".equals(lang)) {
            agreementInfo.setEntity("true");
            agreementInfo.setPrivacyUrl(AgreementLinks.getPrivacyUrl());
            agreementInfo.setUserUrl("https://rules.example/rule/detail/2042.htm");
        } else {
            agreementInfo.setEntity("false");
        }
        return agreementInfo;
    }

    public final void deliverAgreementInfo(SnsSignContract.InfoCallback callback, AgreementInfo info) {
        // Drops the result when there is no callback or the viewer is no longer active and added,
        // which also covers the null that a job returns for an inactive viewer.
        if (callback == null || !viewer.isActive() || !viewer.isAdded()) {
            return;
        }
        // A null info, as passed from the error path, falls back to the locally built agreement
        // info.
        AgreementInfo result = info != null ? info : buildAgreementInfo();
        String privacy = result.getPrivacyUrl();
        // Appends language and app params to a non-empty privacy URL, so a URL P becomes
        // P?lang=<language param>&fromApp=buyer.
        if (!TextUtils.isEmpty(privacy)) {
            StringBuilder sb = new StringBuilder(privacy);
            sb.append("?lang=").append(LanguageParamUtil.getLanguageParam(SourcingBase.getInstance().getApplicationContext()));
            sb.append("&fromApp=").append("buyer");
            result.setPrivacyUrl(sb.toString());
        }
        callback.onCallback(result);
    }

    @Override
    public OauthOnClickListener createOauthClickListener(Fragment fragment) {
        // Each click starts sign-in for the clicked platform from the fragment; failures are only
        // logged, so the listener never throws.
        return (view, snsPlatform) -> {
            try {
                SNSAuth.signIn(snsPlatform, fragment, true, null);
            } catch (Exception e) {
                LogUtil.log(TAG, e.getMessage());
            }
        };
    }

    @Override
    public OauthOnClickListener createOauthClickListener(Activity activity) {
        // Same as the fragment variant, but sign-in starts from the activity through the
        // three-argument SNSAuth.signIn.
        return (view, snsPlatform) -> {
            try {
                SNSAuth.signIn(snsPlatform, activity, true);
            } catch (Exception e) {
                LogUtil.log(TAG, e.getMessage());
            }
        };
    }

    @Override
    public void signIn(SNSPlatform snsPlatform, Fragment fragment) {
        // Exceptions from SNSAuth are logged under the tag and swallowed, so the caller gets no
        // failure signal.
        try {
            SNSAuth.signIn(snsPlatform, fragment, true, null);
        } catch (Exception e) {
            LogUtil.log(TAG, e.getMessage());
        }
    }

    @Override
    public void signIn(SNSPlatform snsPlatform, Activity activity) {
        try {
            SNSAuth.signIn(snsPlatform, activity, true);
        } catch (Exception e){
            LogUtil.log(TAG, e.getMessage());
        }

    }

    @Override
    public void registerSnsLoginResultCallback() {
        // Adds the login result callback and also the custom result handler;
        // unRegisterSnsLoginResultCallback removes both, so the two calls belong in pairs.
        SNSAuth.addSNSSignResultCallback(signResultCallback);
        registerSnsResultHandler();
    }

    @Override
    public void unRegisterSnsLoginResultCallback() {
        SNSAuth.removeSNSSignResultCallback(signResultCallback);
        unregisterSnsResultHandler();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards each activity result to the handlers of both platforms; the presenter does not
        // inspect requestCode itself.
        SNSAuth.onActivityResult(SNSPlatform.PLATFORM_GOOGLE, requestCode, resultCode, data);
        SNSAuth.onActivityResult(SNSPlatform.PLATFORM_ALIBABA, requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        // Runs platform setup when the viewer's lifecycle reaches onCreate.
        initSns();
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // Callbacks are attached in onStart and detached in onStop, so sign-in outcomes reach this
        // presenter only while the screen is started.
        registerSnsLoginResultCallback();
        registerSnsResultHandler();
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        unRegisterSnsLoginResultCallback();
        unregisterSnsResultHandler();
    }

    @Override
    public void initSns() {
        SNSSignInOption option = MemberManager.getSnsSignInOption();
        // Nothing is set up when there is no sign-in option or SNS sign-in is turned off.
        if (option == null || !option.isSNSSignInEnabled()) {
            return;
        }

        SNSPlatform platform = SNSPlatform.PLATFORM_GOOGLE;
        SNSSignInOption.PlatformConfig platformConfig = option.getSnsPlatform(platform);
        // PLATFORM_GOOGLE is set up only when LoginFlags.isGoogleSnsEnabled is true and its config
        // has a non-empty app id; the other two platforms are set up without an app id whenever
        // SNS sign-in is enabled.
        if (LoginFlags.isGoogleSnsEnabled && (platformConfig != null && !TextUtils.isEmpty(platformConfig.getAppId()))) {
            SNSAuth.init(platform, platformConfig.getAppId(), null);
        }
        SNSAuth.init(SNSPlatform.PLATFORM_ALIBABA, null, null);
        SNSAuth.init(SNSPlatform.PLATFORM_MICROSOFT, null, null);
    }

    @Override
    public void queryAgreementInfo(Activity activity, AgreementScreenType type, String countryCode,
            SnsSignContract.InfoCallback callback) {
        // The job is tied to the activity; an inactive viewer makes it return null, which
        // deliverAgreementInfo then ignores.
        TaskFactory.forActivityJob(activity, () -> {
            if (!viewer.isActive()) {
                return null;
            }
            String resolvedCountryCode = resolveCountryCode(countryCode);
            // A blank countryCode is filled in by resolveCountryCode; if this call fails, onError
            // passes null, and the callback then receives the locally built agreement info.
            return BizMember.getInstance().queryUserProtectedAgreement(type.screenType, resolvedCountryCode);
        }).onSuccess(agreementInfo -> deliverAgreementInfo(callback, agreementInfo))
                .onError(throwable -> deliverAgreementInfo(callback, null)).execute();
    }

    @Override
    public void verifyEmailOrPhone(String input, String countryCode, boolean isPhoneLogin, boolean needShowLoading) {
        // 不予许同时存在多个请求
        if (TextUtils.isEmpty(input) || !viewer.isActive()) {
            // Empty input or an inactive viewer ends the call before the gate is touched, so
            // canVerify keeps its current value.
            return;
        }

        // Only one verify request runs at a time. The flag goes false here and is set back to true
        // inside the success and error callbacks, whatever the viewer state is.
        if (canVerify) {
            canVerify = false;
            if (needShowLoading) {
                viewer.showLoading();
            }
            // The viewer is checked again inside the job because it may have left after the call;
            // in that case the job returns null and no request is sent.
            TaskFactory.forJob(() -> {
                // 请求api层
                if (viewer.isAdded() && viewer.isActive()) {
                    return BizMember.getInstance().checkEmailPreVerify(input);
                }
                return null;
            }).onSuccess(verifyResult -> {
                canVerify = true;
                if (viewer.isAdded() && viewer.isActive()) {
                    viewer.dismissLoading();
                    // isPhoneLogin is passed through unchanged, so the viewer knows which input
                    // mode the result belongs to.
                    viewer.verifyEmailSuccess(verifyResult, isPhoneLogin);
                }
            }).onError(throwable -> {
                canVerify = true;
                if (viewer.isAdded() && viewer.isActive()) {
                    viewer.dismissLoading();
                    viewer.verifyEmailFail(isPhoneLogin);
                }
            }).execute();
        }


    }

    @Override
    public void checkSupportSmsLogin() {
        // Fills the shared selected country code if it is empty, then reads the SMS-country list
        // cached under the key without a language suffix.
        TaskFactory.forJob(() -> {
            if (TextUtils.isEmpty(MemberManager.selectedCountryCode)) {
                MemberManager.selectedCountryCode = LanguageInterface.getInstance()
                        .getSelectedCountryCode(SourcingBase.getInstance().getApplicationContext());
            }
            return CacheStore.getList("support_sms_login_reg_country", CountryCodeInfo.class);
        }).onSuccess(countryCodeInfoList -> {
            if (viewer != null && viewer.isAdded() && viewer.isActive()) {
                CountryCodeInfo countryCodeInfo = findCountryCodeInfo(countryCodeInfoList, MemberManager.selectedCountryCode);
                // Only a match triggers any action: it first starts an area-code load with no
                // loader and then tells the viewer that SMS login is supported; with no match, the
                // viewer is left untouched.
                if (countryCodeInfo != null) {
                    loadCountryAreaCode(false);
                    viewer.checkSupportSmsLogin(countryCodeInfo, true);
                }
            }
        }).submit();
    }

    @Override
    public void checkSupportSmsLogin(Activity activity, String countryCode) {
        // Unlike the no-argument form, the given code is matched as is and the viewer is told in
        // both cases, getting a null info and false when the cached list has no match.
        TaskFactory.forActivityJob(activity, () -> CacheStore.getList("support_sms_login_reg_country", CountryCodeInfo.class)).onSuccess(countryCodeInfoList -> {
            if (viewer != null && viewer.isAdded() && viewer.isActive()) {
                CountryCodeInfo countryCodeInfo = findCountryCodeInfo (countryCodeInfoList, countryCode);
                viewer.checkSupportSmsLogin(countryCodeInfo, countryCodeInfo != null);
            }
        }).submit();
    }

    @Override
    public void verifyAccountStatus(String snsAccountOperateToken) {
        // The loader is shown before the job starts; each callback path that finds the viewer
        // active dismisses it.
        if (viewer != null) {
            viewer.showLoading();
        }

        TaskFactory.forJob(() -> {
                    if (viewer != null && viewer.isAdded() && viewer.isActive()) {
                        String userId = "";
                        String snsType = "";
                        // Without an authed account, the request goes out with an empty user id
                        // and sns type.
                        if (null != snsAccount) {
                            userId = snsAccount.userId;
                            snsType = snsAccount.snsType;
                        }
                        return BizMember.getInstance()
                                .verifyAccountStatus(snsAccountOperateToken, userId, snsType);
                    }
                    return null;
                }
        ).onSuccess(associationAccountSNSDto -> {
            if (viewer != null && viewer.isAdded() && viewer.isActive()) {
                viewer.dismissLoading();
                // A null result, or a result with an empty URL, is reported as a server error;
                // otherwise the app routes to the returned URL.
                if (associationAccountSNSDto == null) {
                    ToastHelper.showToastRes(SourcingBase.getInstance().getApplicationContext(), R.string.severerror);
                    return;
                }

                String url = associationAccountSNSDto.getUrl();
                if (TextUtils.isEmpty(url)) {
                    ToastHelper.showToastRes(SourcingBase.getInstance().getApplicationContext(), R.string.severerror);
                    return;
                }

                RouteConfig.getInstance().getRouter().jumpPage(SourcingBase.getInstance().getApplicationContext(), url);
            }
        }).onError(throwable -> {
            if (viewer != null && viewer.isAdded() && viewer.isActive()) {
                viewer.dismissLoading();
                ToastHelper.showToastRes(SourcingBase.getInstance().getApplicationContext(), R.string.severerror);
            }
        }).execute();
    }

    public final void trackSnsLoginFail(String snsPlatform, String code, String msg) {
        // Builds the same params as onAuthFail, except that code is added only when non-empty;
        // String.valueOf of the int code from onError is never empty.
        TrackMap trackMap = viewer.getTrackExtra();
        HashMap<String ,String> snsMap = new HashMap<String ,String>(trackMap);
        String type = toSnsType(snsPlatform);
        if (!TextUtils.isEmpty(type)) {
            snsMap.put("sns_type", type.toLowerCase(Locale.ENGLISH));
            snsMap.put("form", type.toLowerCase(Locale.ENGLISH));
        }
        if (!TextUtils.isEmpty(code)) {
            snsMap.put("code", code);
        }
        snsMap.put("ub_tag", MemberFeedBack.UbTag.LOGIN_ERROR);
        snsMap.put("msg", msg);
        snsMap.put("error_type", MemberFeedBack.ErrorType.NET_ERROR);
        BusinessTrackInterface.getInstance().trackCustomEvent(trackContext, "sns_login_fail", snsMap);
    }

    /**
     * Maps a platform name to a tracking type: "GoogleOneTapSign" gives "one_tap_google", "Google"
     * gives "google", and a null or empty name gives "".
     */
    public final String toSnsType(String snsPlatform){
        String snsType;
        if ("GoogleOneTapSign".equals(snsPlatform)) {
            snsType = "one_tap_google";
        }else {
            if (TextUtils.isEmpty(snsPlatform)) {
                return "";
            }
            snsType = snsPlatform.toLowerCase(Locale.ENGLISH);
        }
        return snsType;
    }


    public final void trackUnlockAccountAb(String showUnlockAccount) {
        // result is "on" only for the exact string "show_unlock_account"; null or any other value
        // gives "off".
        BusinessTrackInterface.getInstance().trackPageEvent(new UTPageTrackInfo("page_sns_recommend"), "unlock_account_ab",
                new TrackMap().addMap("result", TextUtils.equals("show_unlock_account", showUnlockAccount) ? "on" : "off")
        );
    }

    public final void trackUnlockAccountNoEmail() {
        // With no authed account, the login type is reported as "pwd"; an account's snsType is
        // lowercased only when non-empty and is otherwise passed unchanged.
        String snsType = snsAccount == null ? "pwd" : snsAccount.snsType;
        if (!TextUtils.isEmpty(snsType)) {
            snsType = snsType.toLowerCase(Locale.ENGLISH);
        }
        BusinessTrackInterface.getInstance().trackPageEvent(new UTPageTrackInfo("page_sns_recommend"), "unlock_account_no_email",
                new TrackMap().addMap("loginType", snsType)
        );
    }

    public final void registerSnsResultHandler() {
        SNSAuth.addResultCustomHandle(resultHandler);
    }

    public final void unregisterSnsResultHandler() {
        SNSAuth.removeResultCustomHandle(resultHandler);
    }

    public final boolean isDisabledAccount(int statusCode) {
        // Delegates the check to LoginErrorPolicy, so the set of codes treated as disabled is
        // decided there.
        return LoginErrorPolicy.isDisabledAccount(statusCode);
    }

    public final void showSignInError(String str, String empStr, String userId) {
        if (viewer != null && viewer.isActive()) {
            // With neither an email nor a user id, the message becomes a toast and the
            // missing-email case is tracked; otherwise the help dialog gets the message and the
            // email, which may be empty.
            if (TextUtils.isEmpty(empStr) && TextUtils.isEmpty(userId)) {
                ToastHelper.showToast(SourcingBase.getInstance().getApplicationContext(), str, Toast.LENGTH_SHORT);
                trackUnlockAccountNoEmail();
            } else {
                viewer.showHelpCenterDialog(str, empStr);
            }
        }
    }

    /**
     * Both getters return "" before any auth success; afterwards they return the account's fields,
     * which may themselves be null or empty.
     */
    public final String getUserId() {
        if (null != snsAccount) {
            return snsAccount.userId;
        }
        return "";
    }

    public final String getEmail() {
        if (null != snsAccount) {
            return snsAccount.email;
        }
        return "";
    }

    @Override
    public void loadCountryAreaCode(final boolean needShowLoading) {

        // If a load is already running and a loader is wanted, only the loader is shown, and the
        // running job's onComplete dismisses it; with needShowLoading false this check does not
        // apply and a new job starts.
        if (countryCodeLoading && viewer != null && needShowLoading) {
            viewer.showLoading();
            return;
        }

        {
            countryCodeLoading = true;
            if (viewer != null && needShowLoading) {
                viewer.showLoading();
            }
            TaskFactory.forJob(() -> {
                        String language = LanguageInterface.getInstance()
                                .getAppLanguageSetting().getLanguage();
                        // The cache key carries the app language, so "en" gives
                        // "support_sms_login_reg_country_en" and each language keeps its own list.
                        String key = "support_sms_login_reg_country_" + language;
                        ArrayList<CountryCodeInfo> list = CacheStore.getList(key, CountryCodeInfo.class);
                        // The network is used only when the cache for this language is missing or
                        // empty.
                        if (list == null || list.isEmpty()) {
                            String resultJson = BizMember.getInstance().fetchCountryAreaCode(true);
                            // The raw response is cached first and is replaced by its "result"
                            // part only when that part parses to a non-empty list; otherwise the
                            // raw response stays under the key.
                            CacheStore.put(key, resultJson);
                            list = JsonMapper.string2PojoList(JsonMapper.getPartJson(resultJson,
                                            "result")
                                    , CountryCodeInfo.class);
                            if (list != null && !list.isEmpty()) {
                                CacheStore.put(key, JsonMapper.getPartJson(resultJson,
                                        "result"));
                            }
                        }
                        // The list may still be null or empty here and is passed to the viewer as
                        // it is.
                        return list;
                    }
            ).onSuccess(countryCodeInfoList -> {
                        if (viewer != null && viewer.isAdded() && viewer.isActive()) {
                            // Success is tracked only while the viewer is shown, with no extra
                            // params.
                            BusinessTrackInterface.getInstance().trackCustomEvent(trackContext, "phone_region_success", null);
                            viewer.loadCountryAreaCodeFinished(countryCodeInfoList, needShowLoading);
                        }
                    }
            ).onComplete(
                    () -> {
                        // Clears the in-flight flag whatever the viewer's state, so a later call
                        // can start a new load.
                        countryCodeLoading = false;
                        if (viewer != null && viewer.isAdded() && viewer.isActive()) {
                            viewer.dismissLoading();
                        }
                    }
            ).onError(t -> {
                if (viewer != null && viewer.isAdded() && viewer.isActive()) {
                    BusinessTrackInterface.getInstance().trackCustomEvent(trackContext, "phone_region_fail", null);
                    // The error toast appears only for loads that showed a loader, so silent loads
                    // such as the one started by checkSupportSmsLogin fail with only the tracking
                    // event.
                    if (needShowLoading) {
                        ToastHelper.showToastRes(SourcingBase.getInstance().getApplicationContext(),
                                R.string.severerror);
                    }
                }
            }).execute();
        }
    }
}
