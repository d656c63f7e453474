/*
 * Wraps account, login and member remote calls behind the ApiMember interface. Each method builds
 * a fresh MtopRequestWrapper from a fixed API name, version and HTTP verb, and copies its
 * arguments in as named parameters. It then turns off appendDefaultParams and hands the request to
 * the inherited executeMtopRequest, together with the class the response should be read into. The
 * class holds no fields, so calls share no state here, and any order needed between calls is kept
 * by callers. Most methods let MtopException reach the caller; nine catch it and return null
 * instead, so their callers must treat null as failure.
 */
package unnamed;

import android.alibaba.member.sdk.api.ApiMember;
import android.alibaba.member.sdk.pojo.AutoSignInResult;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;

/**
 * Adds only request-building methods to BaseApiWorker, which supplies executeMtopRequest. Every
 * method sets appendDefaultParams to false before executing, so a new method modelled on these
 * should do the same to send a matching parameter set.
 */
public class MemberAccountApi extends BaseApiWorker implements ApiMember {
    /**
     * Empty because the class keeps no state to set up.
     */
    public MemberAccountApi() {
    }

    /**
     * One of only three GET calls here, along with queryBenefitPoints and
     * queryCommercePreferences. countryCode and zip are added without checks, so a null or blank
     * value reaches addRequestParameters unchanged.
     */
    public MtopResponseWrapper addDefaultAddress(String countryCode, String zip) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.user.account.default.address.add", "1.0", "GET");
        request.addRequestParameters("countryCode", countryCode);
        request.addRequestParameters("zip", zip);
        // Marks the call as needing a signed-in user; this method itself never checks sign-in.
        request.setNeedLogin(true);
        // Must be set before executeMtopRequest runs, because the request is passed as it stands
        // at that moment.
        request.appendDefaultParams = false;
        MtopResponseWrapper response = this.executeMtopRequest(request, MtopResponseWrapper.class);
        return response;
    }

    /**
     * Shares its API name with applyMobileCodeToken. This email variant sends only email and
     * deviceType, while the mobile variant adds identifierType, countryCode and mobile to the same
     * endpoint.
     */
    public MtopResponseWrapper applyEmailCodeToken(String email, String deviceType) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.user.app.integrated.apply.token", "1.0", "POST");
        request.addRequestParameters("email", email);
        request.addRequestParameters("deviceType", deviceType);
        request.appendDefaultParams = false;
        return this.executeMtopRequest(request, MtopResponseWrapper.class);
    }

    /**
     * The email argument is still sent alongside the phone fields, and all five values are copied
     * as given, including nulls.
     */
    public MtopResponseWrapper applyMobileCodeToken(String email, String deviceType, String identifierType, String countryCode, String mobile) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.user.app.integrated.apply.token", "1.0", "POST");
        request.addRequestParameters("email", email);
        request.addRequestParameters("deviceType", deviceType);
        request.addRequestParameters("identifierType", identifierType);
        request.addRequestParameters("countryCode", countryCode);
        request.addRequestParameters("mobile", mobile);
        request.appendDefaultParams = false;
        return this.executeMtopRequest(request, MtopResponseWrapper.class);
    }

    /**
     * Five arguments map one-to-one onto parameters. For example, captchaLogin("t1", "482913",
     * "a1", "android", "r") sends token=t1, captcha=482913, aggreementIds=a1, deviceType=android
     * and riskControlInfo=r.
     */
    public MtopResponseWrapper captchaLogin(String token, String captcha, String agreementIds, String deviceType, String riskControlInfo) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.user.app.integrated.captcha.login", "1.0", "POST");
        request.addRequestParameters("token", token);
        request.addRequestParameters("captcha", captcha);
        // The wire key is spelled aggreementIds while the Java parameter is agreementIds.
        // mobileCaptchaLogin and oneKeyMobileLogin send the same key, so keep all three in step if
        // the key ever changes.
        request.addRequestParameters("aggreementIds", agreementIds);
        request.addRequestParameters("deviceType", deviceType);
        request.addRequestParameters("riskControlInfo", riskControlInfo);
        request.appendDefaultParams = false;
        return this.executeMtopRequest(request, MtopResponseWrapper.class);
    }

    /**
     * Requires sign-in, and deviceType is the only parameter; no account identifier is passed as
     * an argument.
     */
    public MtopResponseWrapper deleteAccount(String deviceType) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.user.account.manage.delete", "1.0", "POST");
        request.addRequestParameters("deviceType", deviceType);
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        MtopResponseWrapper response = this.executeMtopRequest(request, MtopResponseWrapper.class);
        return response;
    }

    /**
     * All three profile fields are always added, so a null for one of them is handed to
     * addRequestParameters rather than being left out of the request.
     */
    public MtopResponseWrapper editAccountInfo(String firstName, String lastName, String avatarUrl) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.common.editAccountInfo", "1.0", "POST");
        request.addRequestParameters("firstName", firstName);
        request.addRequestParameters("lastName", lastName);
        request.addRequestParameters("avatarUrl", avatarUrl);
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        MtopResponseWrapper response = this.executeMtopRequest(request, MtopResponseWrapper.class);
        return response;
    }

    /**
     * Does not call setNeedLogin, unlike logout; the four strings are added in the order given.
     */
    public MtopResponseWrapper emailLogin(String deviceType, String email, String password, String riskControlInfo) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.user.app.password.login", "1.0", "POST");
        request.addRequestParameters("deviceType", deviceType);
        request.addRequestParameters("email", email);
        request.addRequestParameters("password", password);
        request.addRequestParameters("riskControlInfo", riskControlInfo);
        request.appendDefaultParams = false;
        return this.executeMtopRequest(request, MtopResponseWrapper.class);
    }

    /**
     * Catches MtopException and returns null, so callers cannot tell the kind of failure apart.
     * needCountryName goes through the boolean overload of addRequestParameters.
     */
    public MtopResponseWrapper fetchCountryAreaCode(boolean needCountryName) {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.uicservice.getGrayCountryForLoginMobileWithLan", "1.0", "POST");
        request.addRequestParameters("needCountryName", needCountryName);
        request.appendDefaultParams = false;

        try {
            return this.executeMtopRequest(request, MtopResponseWrapper.class);
        } catch (MtopException e) {
            // The exception detail is dropped here; callers see only null.
            return null;
        }
    }

    /**
     * Requires sign-in, and the scene string is the only parameter.
     */
    public MtopResponseWrapper fetchSingleTokenByScene(String scene) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.icbu.im.token.single.get", "1.0", "POST");
        request.addRequestParameters("scene", scene);
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        return this.executeMtopRequest(request, MtopResponseWrapper.class);
    }

    /**
     * Requires sign-in and takes no parameters. Compare onMemberAskAccountInfo, which calls a
     * different account-info API without setNeedLogin.
     */
    public MtopResponseWrapper getAccountInfo() throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.account.getAccountInfo", "1.0", "POST");
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        return this.executeMtopRequest(request, MtopResponseWrapper.class);
    }

    /**
     * Uses the same API name as queryAgreement, but without the country parameter; the two differ
     * only in whether country is sent.
     */
    public MtopResponseWrapper getAgreements() throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.user.app.register.agreement.get", "1.0", "POST");
        request.appendDefaultParams = false;
        return this.executeMtopRequest(request, MtopResponseWrapper.class);
    }

    /**
     * Requires sign-in and takes no parameters. requestBuyerProfileInfo calls a different
     * buyer-info API and returns null on failure instead of throwing.
     */
    public MtopResponseWrapper getBuyerInfo() throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.common.getBuyerInfo", "1.0", "POST");
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        return this.executeMtopRequest(request, MtopResponseWrapper.class);
    }

    /**
     * Uses the same gateway API name as getRegisterAtmosphereInfo. The two requests differ only in
     * the datasourceId the caller passes and in the extra paramMap that the other method adds.
     */
    public MtopResponseWrapper getLoginRetentionInfo(String datasourceId) {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.mobile.gateway", "1.0", "POST");
        request.addRequestParameters("datasourceId", datasourceId);
        request.appendDefaultParams = false;

        try {
            return this.executeMtopRequest(request, MtopResponseWrapper.class);
        } catch (MtopException e) {
            // Failure comes back as null, the same as the other gateway call.
            return null;
        }
    }

    /**
     * paramMap is declared as a String and sent as one parameter, so any structure inside it is
     * built by the caller.
     */
    public MtopResponseWrapper getRegisterAtmosphereInfo(String datasourceId, String paramMap) {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.mobile.gateway", "1.0", "POST");
        request.addRequestParameters("datasourceId", datasourceId);
        request.addRequestParameters("paramMap", paramMap);
        request.appendDefaultParams = false;

        try {
            return this.executeMtopRequest(request, MtopResponseWrapper.class);
        } catch (MtopException e) {
            return null;
        }
    }

    /**
     * Requires sign-in and takes no parameters. Any yes-or-no answer lives inside the returned
     * wrapper, not in the Java return type.
     */
    public MtopResponseWrapper isIfmSeller() throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.icbu.onepage.chatinfo.self.get", "1.0", "POST");
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        return this.executeMtopRequest(request, MtopResponseWrapper.class);
    }

    /**
     * Throws on failure. queryUserProtected calls the queryV2 API with an extra scene argument and
     * returns null instead, so the choice between them decides how failure reaches the caller.
     */
    public MtopResponseWrapper isNeedRegGdpr(String userCountryCode, String serviceType) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.icbu.buyer.privacy.userProtected.query", "1.0", "POST");
        request.addRequestParameters("userCountryCode", userCountryCode);
        request.addRequestParameters("serviceType", serviceType);
        request.appendDefaultParams = false;
        return this.executeMtopRequest(request, MtopResponseWrapper.class);
    }

    /**
     * Sends both the refresh token and sid, and also requires sign-in. onMemberLogout is a
     * separate logout API that takes an int site and does not call setNeedLogin.
     */
    public MtopResponseWrapper logout(String autoRefreshToken, String sid) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.user.app.logout", "1.0", "POST");
        request.addRequestParameters("autoRefreshToken", autoRefreshToken);
        request.addRequestParameters("sid", sid);
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        return this.executeMtopRequest(request, MtopResponseWrapper.class);
    }

    /**
     * Calls the same API as captchaLogin: the first five parameters match it, and identifierType,
     * countryCode, mobile and sourceType are appended. All nine strings are bound by position, so
     * swapping countryCode and mobile at a call site would send each under the other's key.
     */
    public MtopResponseWrapper mobileCaptchaLogin(String token, String captcha, String agreementIds, String deviceType, String riskControlInfo, String identifierType, String countryCode, String mobile, String sourceType) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.user.app.integrated.captcha.login", "1.0", "POST");
        request.addRequestParameters("token", token);
        request.addRequestParameters("captcha", captcha);
        request.addRequestParameters("aggreementIds", agreementIds);
        request.addRequestParameters("deviceType", deviceType);
        request.addRequestParameters("riskControlInfo", riskControlInfo);
        request.addRequestParameters("identifierType", identifierType);
        request.addRequestParameters("countryCode", countryCode);
        request.addRequestParameters("mobile", mobile);
        request.addRequestParameters("sourceType", sourceType);
        request.appendDefaultParams = false;
        MtopResponseWrapper response = this.executeMtopRequest(request, MtopResponseWrapper.class);
        return response;
    }

    /**
     * The six QR-code methods differ only in API name: scan, confirm and cancel each exist under
     * two API name prefixes, and the ForIcbu variants use the second prefix. All six send key,
     * appName and havanaId, require sign-in, and read the response into AutoSignInResult.
     */
    public AutoSignInResult onAutoSignInCancelQrCode(String key, String appName, String havanaId) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.taobao.alibabaMLoginService.canceledQrCode", "1.0", "POST");
        request.addRequestParameters("key", key);
        request.addRequestParameters("appName", appName);
        request.addRequestParameters("havanaId", havanaId);
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        // The second argument chooses the result type, so this returns an AutoSignInResult
        // directly rather than an MtopResponseWrapper.
        AutoSignInResult result = this.executeMtopRequest(request, AutoSignInResult.class);
        return result;
    }

    /**
     * Same parameters and sign-in rule as onAutoSignInCancelQrCode; only the API name differs.
     */
    public AutoSignInResult onAutoSignInCancelQrCodeForIcbu(String key, String appName, String havanaId) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.enlogin.canceledQrCode", "1.0", "POST");
        request.addRequestParameters("key", key);
        request.addRequestParameters("appName", appName);
        request.addRequestParameters("havanaId", havanaId);
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        AutoSignInResult result = this.executeMtopRequest(request, AutoSignInResult.class);
        return result;
    }

    /**
     * The confirm step, with the same three parameters as the scan and cancel calls.
     */
    public AutoSignInResult onAutoSignInConfirmQrCode(String key, String appName, String havanaId) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.taobao.alibabaMLoginService.confirmedQrCode", "1.0", "POST");
        request.addRequestParameters("key", key);
        request.addRequestParameters("appName", appName);
        request.addRequestParameters("havanaId", havanaId);
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        AutoSignInResult result = this.executeMtopRequest(request, AutoSignInResult.class);
        return result;
    }

    /**
     * Same as onAutoSignInConfirmQrCode apart from the API name prefix.
     */
    public AutoSignInResult onAutoSignInConfirmQrCodeForIcbu(String key, String appName, String havanaId) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.enlogin.confirmedQrCode", "1.0", "POST");
        request.addRequestParameters("key", key);
        request.addRequestParameters("appName", appName);
        request.addRequestParameters("havanaId", havanaId);
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        AutoSignInResult result = this.executeMtopRequest(request, AutoSignInResult.class);
        return result;
    }

    /**
     * The scan step; the ForIcbu counterpart below differs only in API name.
     */
    public AutoSignInResult onAutoSignInScanQrCode(String key, String appName, String havanaId) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.taobao.alibabaMLoginService.scanedQrCode", "1.0", "POST");
        request.addRequestParameters("key", key);
        request.addRequestParameters("appName", appName);
        request.addRequestParameters("havanaId", havanaId);
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        AutoSignInResult result = this.executeMtopRequest(request, AutoSignInResult.class);
        return result;
    }

    /**
     * Mirrors onAutoSignInScanQrCode under the second API name prefix.
     */
    public AutoSignInResult onAutoSignInScanQrCodeForIcbu(String key, String appName, String havanaId) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.enlogin.scanedQrCode", "1.0", "POST");
        request.addRequestParameters("key", key);
        request.addRequestParameters("appName", appName);
        request.addRequestParameters("havanaId", havanaId);
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        AutoSignInResult result = this.executeMtopRequest(request, AutoSignInResult.class);
        return result;
    }

    /**
     * Takes no parameters and does not call setNeedLogin, so nothing in this method selects which
     * account is returned.
     */
    public MtopResponseWrapper onMemberAskAccountInfo() throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.common.getAccountInfoByAliId", "1.0", "POST");
        request.appendDefaultParams = false;
        MtopResponseWrapper response = this.executeMtopRequest(request, MtopResponseWrapper.class);
        return response;
    }

    /**
     * The only call here built with API version 1.1; every other method uses 1.0. targetLoginId is
     * the sole parameter, and sign-in is required.
     */
    public MtopResponseWrapper onMemberAskRelatedAccountInfoNew(String targetLoginId) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.mobile.getAccountInfoByRelationNew", "1.1", "POST");
        request.addRequestParameters("targetLoginId", targetLoginId);
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        return this.executeMtopRequest(request, MtopResponseWrapper.class);
    }

    /**
     * site is an int and goes through the int overload of addRequestParameters; no sign-in
     * requirement is set.
     */
    public MtopResponseWrapper onMemberLogout(int site) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.icbu.accio.common.logout", "1.0", "POST");
        request.addRequestParameters("site", site);
        request.appendDefaultParams = false;
        return this.executeMtopRequest(request, MtopResponseWrapper.class);
    }

    /**
     * Takes eight positional strings. token, umengAppKey, carrier and verifyId come first,
     * followed by the same agreement, device, risk and source fields that mobileCaptchaLogin
     * sends.
     */
    public MtopResponseWrapper oneKeyMobileLogin(String token, String umengAppKey, String carrier, String verifyId, String agreementIds, String deviceType, String riskControlInfo, String sourceType) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.user.app.integrated.onekey.login", "1.0", "POST");
        request.addRequestParameters("token", token);
        request.addRequestParameters("umengAppKey", umengAppKey);
        request.addRequestParameters("carrier", carrier);
        request.addRequestParameters("verifyId", verifyId);
        // Uses the same aggreementIds key spelling as the captcha login calls.
        request.addRequestParameters("aggreementIds", agreementIds);
        request.addRequestParameters("deviceType", deviceType);
        request.addRequestParameters("riskControlInfo", riskControlInfo);
        request.addRequestParameters("sourceType", sourceType);
        request.appendDefaultParams = false;
        MtopResponseWrapper response = this.executeMtopRequest(request, MtopResponseWrapper.class);
        return response;
    }

    /**
     * Does not require sign-in. Sends email and deviceType, the same pair applyEmailCodeToken
     * sends, but to the register email check API.
     */
    public MtopResponseWrapper preVerifyEmail(String email, String deviceType) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.user.app.register.email.check", "1.0", "POST");
        request.addRequestParameters("email", email);
        request.addRequestParameters("deviceType", deviceType);
        request.appendDefaultParams = false;
        MtopResponseWrapper response = this.executeMtopRequest(request, MtopResponseWrapper.class);
        return response;
    }

    /**
     * Does not require sign-in, and failure is reported as null rather than as an exception.
     */
    public MtopResponseWrapper pushCouponInfo(String benefitsType, String email) {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.uicservice.pushBenefits", "1.0", "POST");
        request.addRequestParameters("benefitsType", benefitsType);
        request.addRequestParameters("email", email);
        request.appendDefaultParams = false;

        try {
            return this.executeMtopRequest(request, MtopResponseWrapper.class);
        } catch (MtopException e) {
            return null;
        }
    }

    /**
     * country is the only difference from getAgreements. queryLoginAgreement takes the same
     * country argument but calls a separate login agreement API.
     */
    public MtopResponseWrapper queryAgreement(String country) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.user.app.register.agreement.get", "1.0", "POST");
        request.addRequestParameters("country", country);
        request.appendDefaultParams = false;
        MtopResponseWrapper response = this.executeMtopRequest(request, MtopResponseWrapper.class);
        return response;
    }

    /**
     * A GET call with two string parameters and no sign-in requirement.
     */
    public MtopResponseWrapper queryBenefitPoints(String interestPointScenario, String language) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.benefit.point.query", "1.0", "GET");
        request.addRequestParameters("interestPointScenario", interestPointScenario);
        request.addRequestParameters("language", language);
        request.appendDefaultParams = false;
        MtopResponseWrapper response = this.executeMtopRequest(request, MtopResponseWrapper.class);
        return response;
    }

    /**
     * Shares its API path with saveCommercePreferences, which uses save in place of query; both
     * require sign-in.
     */
    public MtopResponseWrapper queryCommercePreferences() throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.user.commerce.preferences.query", "1.0", "GET");
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        return this.executeMtopRequest(request, MtopResponseWrapper.class);
    }

    /**
     * Does not require sign-in, so it can run before any session exists.
     */
    public MtopResponseWrapper queryLoginAgreement(String country) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.login.agreement.query", "1.0", "POST");
        request.addRequestParameters("country", country);
        request.appendDefaultParams = false;
        MtopResponseWrapper response = this.executeMtopRequest(request, MtopResponseWrapper.class);
        return response;
    }

    /**
     * Failure is reported as null.
     */
    public MtopResponseWrapper queryUserProtected(String sceneType, String userCountryCode, String serviceType) {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.icbu.buyer.privacy.userProtected.queryV2", "1.0", "POST");
        // The Java argument sceneType is sent under the key scenceType. Keep the key as written,
        // because renaming it changes what the request carries.
        request.addRequestParameters("scenceType", sceneType);
        request.addRequestParameters("userCountryCode", userCountryCode);
        request.addRequestParameters("serviceType", serviceType);
        request.appendDefaultParams = false;

        try {
            return this.executeMtopRequest(request, MtopResponseWrapper.class);
        } catch (MtopException e) {
            return null;
        }
    }

    /**
     * Builds a request with no parameters of its own; only the sign-in requirement is set.
     */
    public MtopResponseWrapper recordUserAction() throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.mobile.saveUserAction", "1.0", "POST");
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        return this.executeMtopRequest(request, MtopResponseWrapper.class);
    }

    /**
     * Requires sign-in and returns null when MtopException is raised.
     */
    public MtopResponseWrapper requestBuyerProfileInfo() {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.icbu.buyer.info.getBuyerInfo", "1.0", "POST");
        request.setNeedLogin(true);
        request.appendDefaultParams = false;

        try {
            return this.executeMtopRequest(request, MtopResponseWrapper.class);
        } catch (MtopException e) {
            return null;
        }
    }

    /**
     * expectedVersion goes through the int overload; currency and deliverTo are sent as given.
     */
    public MtopResponseWrapper saveCommercePreferences(int expectedVersion, String currency, String deliverTo) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.user.commerce.preferences.save", "1.0", "POST");
        request.addRequestParameters("expectedVersion", expectedVersion);
        request.addRequestParameters("currency", currency);
        request.addRequestParameters("deliverTo", deliverTo);
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        return this.executeMtopRequest(request, MtopResponseWrapper.class);
    }

    /**
     * Shares its API name with sendMobileCaptcha. needMagicLink goes through the boolean overload,
     * and the call does not require sign-in.
     */
    public MtopResponseWrapper sendEmailCaptcha(String token, String deviceType, String language, boolean needMagicLink) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.user.app.integrated.captcha.send", "1.0", "POST");
        request.addRequestParameters("token", token);
        request.addRequestParameters("deviceType", deviceType);
        request.addRequestParameters("language", language);
        request.addRequestParameters("needMagicLink", needMagicLink);
        request.appendDefaultParams = false;
        return this.executeMtopRequest(request, MtopResponseWrapper.class);
    }

    /**
     * Separate from sendEmailCaptcha: this one calls the register code send API and takes only
     * token and deviceType. verifyEmailCode sends to the matching verify API.
     */
    public MtopResponseWrapper sendEmailCode(String token, String deviceType) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.user.app.register.code.send", "1.0", "POST");
        request.addRequestParameters("token", token);
        request.addRequestParameters("deviceType", deviceType);
        request.appendDefaultParams = false;
        return this.executeMtopRequest(request, MtopResponseWrapper.class);
    }

    /**
     * Uses the same API as sendEmailCaptcha, with identifierType, countryCode and mobile appended
     * after the four shared parameters.
     */
    public MtopResponseWrapper sendMobileCaptcha(String token, String deviceType, String language, boolean needMagicLink, String identifierType, String countryCode, String mobile) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.user.app.integrated.captcha.send", "1.0", "POST");
        request.addRequestParameters("token", token);
        request.addRequestParameters("deviceType", deviceType);
        request.addRequestParameters("language", language);
        request.addRequestParameters("needMagicLink", needMagicLink);
        request.addRequestParameters("identifierType", identifierType);
        request.addRequestParameters("countryCode", countryCode);
        request.addRequestParameters("mobile", mobile);
        request.appendDefaultParams = false;
        MtopResponseWrapper response = this.executeMtopRequest(request, MtopResponseWrapper.class);
        return response;
    }

    /**
     * Takes no parameters, requires sign-in, and returns null on failure.
     */
    public MtopResponseWrapper submitGGSSelectTag() {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.uicservice.setGgsAgreement", "1.0", "POST");
        request.setNeedLogin(true);
        request.appendDefaultParams = false;

        try {
            return this.executeMtopRequest(request, MtopResponseWrapper.class);
        } catch (MtopException e) {
            return null;
        }
    }

    /**
     * bindingStatus goes through the boolean overload. Sign-in is not required, and failure
     * returns null.
     */
    public MtopResponseWrapper updateBindingSwitch(boolean bindingStatus, String email, String source) {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.messages.updateBindingSwitch", "1.0", "POST");
        request.addRequestParameters("bindingStatus", bindingStatus);
        request.addRequestParameters("email", email);
        request.addRequestParameters("source", source);
        request.appendDefaultParams = false;

        try {
            return this.executeMtopRequest(request, MtopResponseWrapper.class);
        } catch (MtopException e) {
            return null;
        }
    }

    /**
     * Three strings are sent as given without a sign-in requirement, and failure returns null.
     */
    public MtopResponseWrapper verifyAccountStatus(String email, String userId, String snsType) {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.uicservice.getMt1EventForMtop", "1.0", "POST");
        request.addRequestParameters("email", email);
        request.addRequestParameters("userId", userId);
        request.addRequestParameters("snsType", snsType);
        request.appendDefaultParams = false;

        try {
            return this.executeMtopRequest(request, MtopResponseWrapper.class);
        } catch (MtopException e) {
            return null;
        }
    }

    /**
     * Places code between token and deviceType, and throws MtopException on failure like
     * sendEmailCode.
     */
    public MtopResponseWrapper verifyEmailCode(String token, String code, String deviceType) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.user.app.register.code.verify", "1.0", "POST");
        request.addRequestParameters("token", token);
        request.addRequestParameters("code", code);
        request.addRequestParameters("deviceType", deviceType);
        request.appendDefaultParams = false;
        return this.executeMtopRequest(request, MtopResponseWrapper.class);
    }
}
