/*
 * Declares the member and account network calls as annotated interface methods: each method's
 * MtopRequestAnno gives the remote API name and version, and optionally the HTTP method and the
 * needLogin and enableDefaultParams flags. Each argument is sent under the key written in its
 * _HTTP_PARAM annotation, not under its Java parameter name. Most methods hand back a raw
 * MtopResponseWrapper for the caller to parse, while the QR sign-in calls return AutoSignInResult.
 * Several API names are declared more than once, with different parameter sets, so one server
 * endpoint can be called in different ways.
 */
package android.alibaba.member.sdk.api;

import android.alibaba.member.sdk.pojo.AutoSignInResult;
import android.nirvana.core.api.annotation.http.MtopRequestAnno;
import android.nirvana.core.api.annotation.http._HTTP_PARAM;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

/**
 * Interface fields are implicitly public static final, so these strings are compile-time
 * constants; that is what lets QUERY_COMMERCE_PREFERENCES and SAVE_COMMERCE_PREFERENCES appear
 * inside annotation values further down.
 */
public interface ApiMember {

    /**
     * Same string as the apiName literal on oneKeyMobileLogin; that annotation repeats the
     * literal, so changing this constant leaves that request's API name as it is.
     */
    String ONE_KEY_LOGIN = "mtop.alibaba.intl.buyeragent.user.app.integrated.onekey.login";
    String QUERY_COMMERCE_PREFERENCES = "mtop.alibaba.intl.buyeragent.user.commerce.preferences.query";
    String SAVE_COMMERCE_PREFERENCES = "mtop.alibaba.intl.buyeragent.user.commerce.preferences.save";

    /**
     * Takes no parameters, so only what the framework adds goes with the request;
     * enableDefaultParams is false here, unlike getAccountInfo below, which leaves that flag and
     * the HTTP method unset.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.intl.common.getBuyerInfo",apiVersion = "1.0",enableDefaultParams = false,method = "POST",needLogin = true)
     MtopResponseWrapper getBuyerInfo() throws MtopException;

    @MtopRequestAnno(apiName = "mtop.alibaba.intl.buyeragent.account.getAccountInfo",apiVersion = "1.0",needLogin = true)
     MtopResponseWrapper getAccountInfo()throws MtopException;

    /**
     * All three profile fields are sent on each call, so a caller changing one field still
     * supplies values for the other two.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.intl.common.editAccountInfo", apiVersion = "1.0", method = "POST",needLogin = true,enableDefaultParams = false)
     MtopResponseWrapper editAccountInfo(@_HTTP_PARAM("firstName")String firstName, @_HTTP_PARAM("lastName")String lastName, @_HTTP_PARAM("avatarUrl")String avatarUrl)throws MtopException;


    /**
     * Unlike most write-style calls here, this one is declared with method GET, so the country
     * code and zip travel as part of a GET request.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.intl.buyeragent.user.account.default.address.add", apiVersion = "1.0", method = "GET",needLogin = true)
    MtopResponseWrapper addDefaultAddress(@_HTTP_PARAM("countryCode")String countryCode, @_HTTP_PARAM("zip")String zip)throws MtopException;

    /**
     * Shares its API name with sendEmailCaptcha; this variant also sends identifierType,
     * countryCode and mobile, and that extra set of keys is the only difference between the two.
     * The primitive boolean needMagicLink can never be null, so a value is always given.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.intl.buyeragent.user.app.integrated.captcha.send", apiVersion = "1.0")
    MtopResponseWrapper sendMobileCaptcha(@_HTTP_PARAM("token")String token, @_HTTP_PARAM("deviceType")String deviceType,@_HTTP_PARAM("language")String language,@_HTTP_PARAM("needMagicLink")boolean needMagicLink,
                                           @_HTTP_PARAM("identifierType")String identifierType,@_HTTP_PARAM("countryCode")String countryCode,@_HTTP_PARAM("mobile")String mobile)throws MtopException;
    @MtopRequestAnno(apiName = "mtop.alibaba.intl.buyeragent.user.app.integrated.captcha.send", apiVersion = "1.0")
    MtopResponseWrapper sendEmailCaptcha(@_HTTP_PARAM("token")String token, @_HTTP_PARAM("deviceType")String deviceType,@_HTTP_PARAM("language")String language,@_HTTP_PARAM("needMagicLink")boolean needMagicLink)throws MtopException;

    /**
     * Both the refresh token and the sid are passed as strings, and needLogin is true, which sets
     * it apart from onMemberLogout further down, whose endpoint is marked needLogin false.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.intl.buyeragent.user.app.logout", apiVersion = "1.0",needLogin = true)
    MtopResponseWrapper logout(@_HTTP_PARAM("autoRefreshToken")String autoRefreshToken,@_HTTP_PARAM("sid")String sid)throws MtopException;

    @MtopRequestAnno(apiName = "mtop.alibaba.intl.buyeragent.user.app.password.login", apiVersion = "1.0")
    MtopResponseWrapper emailLogin(@_HTTP_PARAM("deviceType")String deviceType,@_HTTP_PARAM("email") String email,@_HTTP_PARAM("password")String password, @_HTTP_PARAM("riskControlInfo")String riskInfo)throws MtopException;

    /**
     * The wire key is spelled aggreementIds while the Java parameter is agreementIds; only the
     * annotation string reaches the server, so renaming the Java parameter changes nothing on the
     * wire.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.intl.buyeragent.user.app.integrated.onekey.login", apiVersion = "1.0")
    MtopResponseWrapper oneKeyMobileLogin(@_HTTP_PARAM("token") String token, @_HTTP_PARAM("umengAppKey") String umengAppKey, @_HTTP_PARAM("carrier") String carrier, @_HTTP_PARAM("verifyId") String verifyId, @_HTTP_PARAM("aggreementIds") String agreementIds, @_HTTP_PARAM("deviceType") String deviceType, @_HTTP_PARAM("riskControlInfo") String riskControlInfo,@_HTTP_PARAM("sourceType") String sourceType) throws MtopException;

    /**
     * Same API name as captchaLogin, extended with identifierType, countryCode, mobile and a
     * sourceType key that is fed from the freeMobLoginSource argument.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.intl.buyeragent.user.app.integrated.captcha.login", apiVersion = "1.0")
    MtopResponseWrapper mobileCaptchaLogin(@_HTTP_PARAM("token")String token,@_HTTP_PARAM("captcha")String captcha,@_HTTP_PARAM("aggreementIds") String agreementIds,@_HTTP_PARAM("deviceType")String deviceType,@_HTTP_PARAM("riskControlInfo")String riskControlInfo,@_HTTP_PARAM("identifierType") String identifierType,@_HTTP_PARAM("countryCode")String countryCode, @_HTTP_PARAM("mobile")String mobile,@_HTTP_PARAM("sourceType")String freeMobLoginSource)throws  MtopException;
    /**
     * The shorter form of the captcha.login call, with no mobile or source fields; like
     * mobileCaptchaLogin, it sends the agreement list under the aggreementIds key.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.intl.buyeragent.user.app.integrated.captcha.login", apiVersion = "1.0")
    MtopResponseWrapper captchaLogin(@_HTTP_PARAM("token")String token,@_HTTP_PARAM("captcha")String captcha,@_HTTP_PARAM("aggreementIds") String agreementIds,@_HTTP_PARAM("deviceType")String deviceType,@_HTTP_PARAM("riskControlInfo")String riskControlInfo) throws MtopException;

    /**
     * applyMobileCodeToken below uses the same API name; this form sends only email and
     * deviceType.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.intl.buyeragent.user.app.integrated.apply.token", apiVersion = "1.0")
    MtopResponseWrapper applyEmailCodeToken(@_HTTP_PARAM("email") String email,@_HTTP_PARAM("deviceType")String deviceType) throws MtopException;

    /**
     * Still sends an email key alongside the mobile identifiers, so callers supply that argument
     * as well as identifierType, countryCode and mobile.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.intl.buyeragent.user.app.integrated.apply.token", apiVersion = "1.0")
    MtopResponseWrapper applyMobileCodeToken(@_HTTP_PARAM("email") String email,@_HTTP_PARAM("deviceType")String deviceType,@_HTTP_PARAM("identifierType") String identifierType,@_HTTP_PARAM("countryCode") String countryCode,@_HTTP_PARAM("mobile") String mobile) throws MtopException;

    @MtopRequestAnno(apiName = "mtop.alibaba.intl.buyeragent.user.app.register.code.verify",apiVersion = "1.0")
    MtopResponseWrapper verifyEmailCode(@_HTTP_PARAM("token")String token,@_HTTP_PARAM("code")String code,@_HTTP_PARAM("deviceType")String deviceType)throws  MtopException;


    /**
     * getAgreements and queryAgreement both target agreement.get; this one sends no country key at
     * all.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.intl.buyeragent.user.app.register.agreement.get", apiVersion = "1.0")
    MtopResponseWrapper getAgreements()throws MtopException;

    @MtopRequestAnno(apiName = "mtop.alibaba.intl.buyeragent.user.app.register.agreement.get", apiVersion = "1.0")
    MtopResponseWrapper queryAgreement(@_HTTP_PARAM("country")String country) throws MtopException;

    @MtopRequestAnno(apiName = "mtop.alibaba.intl.buyeragent.user.app.register.email.check",apiVersion = "1.0")
    MtopResponseWrapper preVerifyEmail(@_HTTP_PARAM("email")String email,@_HTTP_PARAM("deviceType")String deviceType)throws MtopException;

    /**
     * Marked needLogin true and takes only deviceType, so the target account is not named in the
     * request parameters.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.intl.buyeragent.user.account.manage.delete",apiVersion = "1.0",needLogin = true)
    MtopResponseWrapper deleteAccount(@_HTTP_PARAM("deviceType")String deviceType)  throws MtopException;

    @MtopRequestAnno(apiName = "mtop.alibaba.intl.buyeragent.login.agreement.query", apiVersion = "1.0")
    MtopResponseWrapper queryLoginAgreement(@_HTTP_PARAM("country") String country) throws MtopException;

    @MtopRequestAnno(apiName = "mtop.alibaba.intl.buyeragent.user.app.register.code.send",apiVersion = "1.0")
    MtopResponseWrapper  sendEmailCode(@_HTTP_PARAM("token")String token,@_HTTP_PARAM("deviceType")String deviceType)throws MtopException;

    /**
     * Takes no arguments and is marked needLogin false.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.intl.common.getAccountInfoByAliId", apiVersion = "1.0", method = "POST",needLogin = false,enableDefaultParams = false)
    MtopResponseWrapper onMemberAskAccountInfo()throws MtopException;

    /**
     * The only method here at apiVersion 1.1; its secretErid argument is sent under the key
     * targetLoginId.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.intl.mobile.getAccountInfoByRelationNew", apiVersion = "1.1", method = "POST",needLogin = true,enableDefaultParams = false)
    MtopResponseWrapper onMemberAskRelatedAccountInfoNew(@_HTTP_PARAM("targetLoginId")String secretErid) throws MtopException;

    /**
     * The site argument is a primitive int, so zero is sent when a caller has nothing better to
     * pass; null is impossible.
     */
    @MtopRequestAnno(apiName = "mtop.icbu.accio.common.logout",apiVersion = "1.0",method = "POST",needLogin = false,enableDefaultParams = false)
    MtopResponseWrapper onMemberLogout(@_HTTP_PARAM("site")int site) throws MtopException;


    /**
     * Scan, confirm and cancel each come in two declarations that differ only in apiName, one
     * under the alibabaMLoginService namespace and one, suffixed ForIcbu, under enlogin. All six
     * send key, appName and havanaId and declare AutoSignInResult as their return type, so callers
     * receive that type instead of a wrapper.
     */
    @MtopRequestAnno(apiName = "mtop.taobao.alibabaMLoginService.scanedQrCode",apiVersion = "1.0",enableDefaultParams = false,method = "POST",needLogin = true)
    public AutoSignInResult onAutoSignInScanQrCode(@_HTTP_PARAM("key")String key,@_HTTP_PARAM("appName")String appName
            ,@_HTTP_PARAM("havanaId")String havanaId) throws MtopException;

    @MtopRequestAnno(apiName = "mtop.alibaba.enlogin.scanedQrCode",apiVersion = "1.0",enableDefaultParams = false,method = "POST",needLogin = true)
    public AutoSignInResult onAutoSignInScanQrCodeForIcbu(@_HTTP_PARAM("key")String key, @_HTTP_PARAM("appName")String appName
            , @_HTTP_PARAM("havanaId")String havanaId) throws MtopException;

    @MtopRequestAnno(apiName = "mtop.taobao.alibabaMLoginService.confirmedQrCode",apiVersion = "1.0",enableDefaultParams = false,method = "POST",needLogin = true)
    public AutoSignInResult onAutoSignInConfirmQrCode(@_HTTP_PARAM("key")String key,@_HTTP_PARAM("appName")String appName
            ,@_HTTP_PARAM("havanaId")String havanaId) throws MtopException;

    @MtopRequestAnno(apiName = "mtop.alibaba.enlogin.confirmedQrCode",apiVersion = "1.0",enableDefaultParams = false,method = "POST",needLogin = true)
    public AutoSignInResult onAutoSignInConfirmQrCodeForIcbu(@_HTTP_PARAM("key")String key,@_HTTP_PARAM("appName")String appName
            ,@_HTTP_PARAM("havanaId")String havanaId) throws MtopException;

    @MtopRequestAnno(apiName = "mtop.taobao.alibabaMLoginService.canceledQrCode",apiVersion = "1.0",enableDefaultParams = false,method = "POST",needLogin = true)
    public AutoSignInResult onAutoSignInCancelQrCode(@_HTTP_PARAM("key")String key,@_HTTP_PARAM("appName")String appName
            ,@_HTTP_PARAM("havanaId")String havanaId) throws MtopException;

    @MtopRequestAnno(apiName = "mtop.alibaba.enlogin.canceledQrCode",apiVersion = "1.0",enableDefaultParams = false,method = "POST",needLogin = true)
    public AutoSignInResult onAutoSignInCancelQrCodeForIcbu(@_HTTP_PARAM("key")String key,@_HTTP_PARAM("appName")String appName
            ,@_HTTP_PARAM("havanaId")String havanaId) throws MtopException;

    /**
     * Declares no checked MtopException, so callers are not made to catch one; the same holds for
     * fetchCountryAreaCode, updateBindingSwitch, pushCouponInfo and the other methods without a
     * throws clause.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.icbu.buyer.info.getBuyerInfo",apiVersion = "1.0",enableDefaultParams = false,method = "POST",needLogin = true)
    public MtopResponseWrapper requestBuyerProfileInfo();

    /**
     * The apiName is the interface constant rather than a literal, which compiles only because the
     * field is a constant expression.
     */
    @MtopRequestAnno(apiName = QUERY_COMMERCE_PREFERENCES,apiVersion = "1.0",method = "GET",needLogin = true)
    public MtopResponseWrapper queryCommercePreferences() throws MtopException;

    /**
     * expectedVersion is a primitive int and is always sent; currency and deliverTo are Strings
     * and may be passed as null.
     */
    @MtopRequestAnno(apiName = SAVE_COMMERCE_PREFERENCES,apiVersion = "1.0",method = "POST",needLogin = true)
    public MtopResponseWrapper saveCommercePreferences(@_HTTP_PARAM("expectedVersion")int expectedVersion,@_HTTP_PARAM("currency")String currency,@_HTTP_PARAM("deliverTo")String deliverTo) throws MtopException;

    /**
     * The showCountryName argument goes out under the key needCountryName.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.uicservice.getGrayCountryForLoginMobileWithLan",apiVersion = "1.0",enableDefaultParams = false,method = "POST",needLogin = false)
    MtopResponseWrapper fetchCountryAreaCode(@_HTTP_PARAM("needCountryName")boolean showCountryName);

    @MtopRequestAnno(apiName = "mtop.alibaba.icbu.onepage.chatinfo.self.get",apiVersion = "1.0",enableDefaultParams = false,method = "POST",needLogin = true)
    public MtopResponseWrapper isIfmSeller() throws MtopException;

    /**
     * Sends a primitive boolean, so a binding status is always present, along with an email and a
     * source string; marked needLogin false.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.intl.messages.updateBindingSwitch",apiVersion = "1.0",enableDefaultParams = false,method = "POST",needLogin = false)
    public MtopResponseWrapper updateBindingSwitch(@_HTTP_PARAM("bindingStatus")boolean bindingStatus,@_HTTP_PARAM("email") String email,@_HTTP_PARAM("source")String source);

    @MtopRequestAnno(apiName = "mtop.alibaba.icbu.im.token.single.get",apiVersion = "1.0",enableDefaultParams = false,method = "POST",needLogin = true)
    public MtopResponseWrapper fetchSingleTokenByScene(@_HTTP_PARAM("scene") String imScene) throws MtopException;
    
    /**
     * One of the few GET calls; scene is sent under the key interestPointScenario.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.intl.buyeragent.benefit.point.query",apiVersion = "1.0",method = "GET",needLogin = false)
    MtopResponseWrapper queryBenefitPoints(@_HTTP_PARAM("interestPointScenario") String scene, @_HTTP_PARAM("language") String language) throws MtopException;

    @MtopRequestAnno(apiName = "mtop.alibaba.uicservice.pushBenefits",apiVersion = "1.0",enableDefaultParams = false,method = "POST",needLogin = false)
    MtopResponseWrapper pushCouponInfo(@_HTTP_PARAM("benefitsType") String type, @_HTTP_PARAM("email") String email);

    @MtopRequestAnno(apiName = "mtop.alibaba.uicservice.setGgsAgreement",apiVersion = "1.0",enableDefaultParams = false,method = "POST",needLogin = true)
    MtopResponseWrapper submitGGSSelectTag();

    /**
     * The key is spelled scenceType on the wire, matching the Java parameter; isNeedRegGdpr below
     * calls the non-V2 query and drops the scene key.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.icbu.buyer.privacy.userProtected.queryV2",apiVersion = "1.0",enableDefaultParams = false,method = "POST",needLogin = false)
    MtopResponseWrapper queryUserProtected(@_HTTP_PARAM("scenceType")String scenceType, @_HTTP_PARAM("userCountryCode")String countryCode, @_HTTP_PARAM("serviceType")String serviceType);

    /**
     * Shares the gateway API name with getLoginRetentionInfo; datasourceId picks the data, and
     * this variant also sends paramMap as one pre-serialised string.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.intl.mobile.gateway",apiVersion = "1.0",enableDefaultParams = false,method = "POST",needLogin = false)
    MtopResponseWrapper getRegisterAtmosphereInfo(@_HTTP_PARAM("datasourceId") String datasourceId, @_HTTP_PARAM("paramMap") String paramMap);

    /**
     * Same gateway endpoint as getRegisterAtmosphereInfo, but sends datasourceId alone.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.intl.mobile.gateway",apiVersion = "1.0",enableDefaultParams = false,method = "POST",needLogin = false)
    MtopResponseWrapper getLoginRetentionInfo(@_HTTP_PARAM("datasourceId") String datasourceId);

    /**
     * Sends email, userId and snsType as three separate keys to the getMt1EventForMtop endpoint.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.uicservice.getMt1EventForMtop",apiVersion = "1.0",enableDefaultParams = false,method = "POST",needLogin = false)
    MtopResponseWrapper verifyAccountStatus(@_HTTP_PARAM("email") String email, @_HTTP_PARAM("userId") String userId, @_HTTP_PARAM("snsType") String snsType);

    @MtopRequestAnno(apiName = "mtop.alibaba.icbu.buyer.privacy.userProtected.query",apiVersion = "1.0",enableDefaultParams = false,method = "POST",needLogin = false)
    MtopResponseWrapper isNeedRegGdpr(@_HTTP_PARAM("userCountryCode") String userCountryCode,@_HTTP_PARAM("serviceType") String serviceType) throws MtopException;

    /**
     * Takes no arguments and is marked needLogin true, so the request carries no parameters of its
     * own.
     */
    @MtopRequestAnno(apiName = "mtop.alibaba.intl.mobile.saveUserAction",apiVersion = "1.0",enableDefaultParams = false,method = "POST",needLogin = true)
    MtopResponseWrapper recordUserAction() throws MtopException;

}
