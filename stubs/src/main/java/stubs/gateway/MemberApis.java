// Stand-in gateway (stubs.gateway): the member (account) APIs. Accounts live in this store, each
// with email, password, aliId, loginId and names; password and email-code sign-in open a gateway
// session and answer it the way the login APIs do (data.data = session JSON); the account-info
// APIs answer the session's account; logout closes the session. Email codes are kept here as an
// inbox (codeSentTo) instead of being mailed, a mobile number's as its text messages
// (codeSentToMobile). An account may be disabled (personStatus not "enabled"): its right password
// answers ACCOUNT_DISABLED and the account-status check answers the page to unlock it. A wrong
// password of an account that also signs in with a social platform answers codeGroup "pwdCanOther"
// with the channels it can use instead. The register form's agreements are one required term,
// checked at first, for every country.
package stubs.gateway;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MemberApis implements GatewayApi {
    public static final String PASSWORD_LOGIN = "mtop.alibaba.intl.buyeragent.user.app.password.login";
    public static final String APPLY_TOKEN = "mtop.alibaba.intl.buyeragent.user.app.integrated.apply.token";
    public static final String CAPTCHA_SEND = "mtop.alibaba.intl.buyeragent.user.app.integrated.captcha.send";
    public static final String CAPTCHA_LOGIN = "mtop.alibaba.intl.buyeragent.user.app.integrated.captcha.login";
    public static final String ACCOUNT_INFO_BY_ALI_ID = "mtop.alibaba.intl.common.getAccountInfoByAliId";
    public static final String ACCOUNT_INFO = "mtop.alibaba.intl.buyeragent.account.getAccountInfo";
    public static final String REGISTER_CODE_SEND = "mtop.alibaba.intl.buyeragent.user.app.register.code.send";
    public static final String REGISTER_CODE_VERIFY = "mtop.alibaba.intl.buyeragent.user.app.register.code.verify";
    /** The register form's submit; the tree names no register API, so this name is the stand-in's own. */
    public static final String REGISTER = "mtop.alibaba.intl.buyeragent.user.app.email.register";
    public static final String QR_SCANNED = "mtop.alibaba.enlogin.scanedQrCode";
    public static final String QR_CONFIRMED = "mtop.alibaba.enlogin.confirmedQrCode";
    public static final String QR_CANCELED = "mtop.alibaba.enlogin.canceledQrCode";
    public static final String LOGIN_AGREEMENT = "mtop.alibaba.intl.buyeragent.login.agreement.query";
    /** The register form's agreements: one required term, checked at first, for every country. */
    public static final String REGISTER_AGREEMENT = "mtop.alibaba.intl.buyeragent.user.app.register.agreement.get";
    public static final String LOGOUT = "mtop.alibaba.intl.buyeragent.user.app.logout";
    public static final String ACCIO_LOGOUT = "mtop.icbu.accio.common.logout";
    public static final String DELETE_ACCOUNT = "mtop.alibaba.intl.buyeragent.user.account.manage.delete";
    public static final String UPDATE_NICK_NAME = "mtop.alibaba.intl.buyeragent.account.updateNickName";
    public static final String SINGLE_TOKEN = "mtop.alibaba.icbu.im.token.single.get";
    public static final String ACCOUNT_INFO_BY_RELATION = "mtop.alibaba.intl.mobile.getAccountInfoByRelationNew";
    public static final String ONE_KEY_LOGIN = "mtop.alibaba.intl.buyeragent.user.app.integrated.onekey.login";
    public static final int ONE_KEY_TOKEN_INVALID = 4021;
    /** The account-status check (MT1 event): the page that unlocks a disabled account. */
    public static final String VERIFY_ACCOUNT_STATUS = "mtop.alibaba.uicservice.getMt1EventForMtop";
    /** A single token (scene-bound, e.g. the QR profile's) is good for this long. */
    public static final long SINGLE_TOKEN_MILLIS = 24 * 60 * 60_000L;

    /** responseCode values of the member APIs (200 = success). */
    public static final int OK = 200;
    public static final int PARAMS_ERROR = 400;
    public static final int CODE_ERROR = 4001;
    public static final int CODE_TOO_FREQUENT = 4003;
    public static final int ACCOUNT_NOT_EXIST = 4010;
    public static final int PASSWORD_ERROR = 4011;
    /** Password login of an account whose status is not enabled. */
    public static final int ACCOUNT_DISABLED = 40323;
    /** Register: the sessionId is no verified register code of this e-mail. */
    public static final int EMAIL_NOT_VERIFIED = 4012;
    /** Register: the e-mail has an account already (the register form's step code that offers sign-in). */
    public static final int EMAIL_REGISTERED = 100007;

    private static final long RESEND_MILLIS = 60_000;
    /** A sign-in QR code is good for this long; after it, or when unknown, errorCode 600. */
    private static final long QR_CODE_MILLIS = 5 * 60_000;
    public static final int QR_CODE_EXPIRED = 600;
    public static final int QR_CODE_WRONG_STATE = 601;

    /** A QR code shown by a device that wants to sign in: its state and who approved it. */
    private static final class QrCode {
        final long createdAt = System.currentTimeMillis();
        String state = "NEW";
        String userId;
    }

    private final Map<String, QrCode> qrCodes = new ConcurrentHashMap<>();
    /** Single tokens issued: token -> aliId, scene and expiry. */
    private final Map<String, String[]> singleTokens = new ConcurrentHashMap<>();
    /** Login agreements per country (upper case); "" holds those of every other country. */
    private final Map<String, com.alibaba.fastjson.JSONArray> agreementsByCountry = new ConcurrentHashMap<>();

    private final GatewayServer gateway;
    private final Map<String, JSONObject> accountsByEmail = new ConcurrentHashMap<>();
    private final Map<String, String> emailByToken = new ConcurrentHashMap<>();
    private final Map<String, String> codeByToken = new ConcurrentHashMap<>();
    private final Map<String, Long> sentAtByToken = new ConcurrentHashMap<>();
    /** Tokens the register code verify answered, each standing for its verified e-mail. */
    private final Map<String, String> verifiedEmailByToken = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    MemberApis(GatewayServer gateway) {
        this.gateway = gateway;
    }

    static void registerAll(GatewayServer gateway) {
        MemberApis apis = new MemberApis(gateway);
        for (String name : new String[]{PASSWORD_LOGIN, APPLY_TOKEN, CAPTCHA_SEND, CAPTCHA_LOGIN,
                ACCOUNT_INFO_BY_ALI_ID, ACCOUNT_INFO, REGISTER_CODE_SEND, REGISTER_CODE_VERIFY, REGISTER, QR_SCANNED, QR_CONFIRMED, QR_CANCELED, LOGIN_AGREEMENT, REGISTER_AGREEMENT, LOGOUT, ACCIO_LOGOUT, DELETE_ACCOUNT, UPDATE_NICK_NAME, SINGLE_TOKEN, ACCOUNT_INFO_BY_RELATION, ONE_KEY_LOGIN, VERIFY_ACCOUNT_STATUS}) {
            gateway.register(name, apis);
        }
        SnsLoginApi.register(gateway, apis);
        AddressApis.registerAll(gateway);
        AddressLookupApis.registerAll(gateway);
        gateway.register(AddressFormConfigApi.NAME, new AddressFormConfigApi());
        SubscriptionApis.registerAll(gateway);
        CommercePreferencesApi.registerAll(gateway);
    }

    /** Adds an account; returns its aliId. */
    public synchronized String addAccount(String email, String password, String firstName, String lastName) {
        return addAccount(String.valueOf(100000 + accountsByEmail.size()), email, password, firstName, lastName);
    }

    /** Adds an account the server holds under this aliId; returns the aliId. */
    public synchronized String addAccount(String aliId, String email, String password, String firstName, String lastName) {
        JSONObject account = new JSONObject();
        account.put("aliId", aliId);
        account.put("loginId", "buyer" + aliId);
        account.put("memberId", "m" + aliId);
        account.put("email", email);
        account.put("password", password);
        account.put("firstName", firstName);
        account.put("lastName", lastName);
        account.put("personStatus", "enabled");
        accountsByEmail.put(email.toLowerCase(), account);
        return aliId;
    }

    /** Sets an account's status ("enabled", or another, e.g. "disabled", which stops its password login). */
    public synchronized void setPersonStatus(String email, String status) {
        accountsByEmail.get(email.toLowerCase()).put("personStatus", status);
    }

    /** Records that the account of this e-mail also signs in with a social platform (e.g. "google"). */
    public synchronized void linkSocialLogin(String email, String snsType) {
        JSONObject account = accountsByEmail.get(email.toLowerCase());
        if (account == null) {
            return;
        }
        com.alibaba.fastjson.JSONArray channels = account.getJSONArray("snsTypes");
        if (channels == null) {
            channels = new com.alibaba.fastjson.JSONArray();
            account.put("snsTypes", channels);
        }
        if (!channels.contains(snsType.toLowerCase())) {
            channels.add(snsType.toLowerCase());
        }
    }

    /** The last code sent for this email, or null (the inbox). */
    public String codeSentTo(String email) {
        for (Map.Entry<String, String> entry : emailByToken.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(email) && codeByToken.containsKey(entry.getKey())) {
                return codeByToken.get(entry.getKey());
            }
        }
        return null;
    }

    /** The last code sent to this mobile number, or null (its text messages). */
    public String codeSentToMobile(String mobile) {
        return codeSentTo(mobileKey(mobile));
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        switch (call.api) {
            case PASSWORD_LOGIN:
                return passwordLogin(call);
            case APPLY_TOKEN:
                return applyToken(call);
            case CAPTCHA_SEND:
            case REGISTER_CODE_SEND:
                return sendCode(call);
            case REGISTER_CODE_VERIFY:
                return verifyCode(call);
            case REGISTER:
                return register(call);
            case CAPTCHA_LOGIN:
                return codeLogin(call);
            case ONE_KEY_LOGIN:
                return oneKeyLogin(call);
            case VERIFY_ACCOUNT_STATUS:
                return verifyAccountStatus(call.param("email"));
            case QR_SCANNED:
            case QR_CONFIRMED:
            case QR_CANCELED:
                return qrStep(call);
            case LOGIN_AGREEMENT:
                return loginAgreement(call.param("country"));
            case REGISTER_AGREEMENT:
                return JSONObject.parseObject("{\"agreementList\":[{\"id\":\"terms\",\"mcmsKey\":\"register_agreement_terms\","
                        + "\"defaultCheck\":true,\"required\":true}]}");
            case LOGOUT:
            case ACCIO_LOGOUT:
                gateway.sessions().close(call.param("sid"));
                return result(OK, "success");
            case DELETE_ACCOUNT:
                return deleteAccount(call.requireUser());
            case UPDATE_NICK_NAME:
                return updateNickName(call.requireUser(), call.param("nickName"));
            case SINGLE_TOKEN:
                return singleToken(call.requireUser(), call.requireParam("scene"));
            case ACCOUNT_INFO_BY_RELATION:
                call.requireUser();
                return contactCard(call.requireParam("targetLoginId"));
            default:
                return accountOf(call.requireUser());
        }
    }

    private JSONObject passwordLogin(GatewayCall call) {
        String email = call.param("email");
        String password = call.param("password");
        if (isEmpty(email) || isEmpty(password)) {
            return result(PARAMS_ERROR, "PARAMS_ERROR");
        }
        JSONObject account = accountsByEmail.get(email.toLowerCase());
        if (account == null) {
            return result(ACCOUNT_NOT_EXIST, "ACCOUNT_NOT_EXIST");
        }
        if (!password.equals(account.getString("password"))) {
            return passwordError(account);
        }
        if (!"enabled".equals(account.getString("personStatus"))) {
            return result(ACCOUNT_DISABLED, "ACCOUNT_DISABLED");
        }
        return session(account);
    }

    /**
     * A wrong password. When the account also signs in with a social platform, the answer offers
     * the other channels (its platforms, and the e-mail code) in a dialog: codeGroup "pwdCanOther",
     * extMap {dialogContent: {title, message, showType "pop", recommendType}, maskEmail}.
     */
    private JSONObject passwordError(JSONObject account) {
        JSONObject data = result(PASSWORD_ERROR, "The password is wrong. Check it and try again.");
        com.alibaba.fastjson.JSONArray channels = account.getJSONArray("snsTypes");
        if (channels == null || channels.isEmpty()) {
            return data;
        }
        com.alibaba.fastjson.JSONArray recommend = new com.alibaba.fastjson.JSONArray(new java.util.ArrayList<>(channels));
        recommend.add("email");
        JSONObject content = new JSONObject();
        content.put("title", "Wrong password. This account can also sign in another way.");
        content.put("message", "Wrong password.");
        content.put("showType", "pop");
        content.put("recommendType", recommend);
        JSONObject ext = new JSONObject();
        ext.put("dialogContent", content.toJSONString());
        ext.put("maskEmail", maskEmail(account.getString("email")));
        data.put("codeGroup", "pwdCanOther");
        data.put("extMap", ext);
        return data;
    }

    private static String maskEmail(String email) {
        int at = email == null ? -1 : email.indexOf('@');
        return at < 1 ? email : email.charAt(0) + "***" + email.substring(at);
    }

    /**
     * The account-status check of an e-mail: a disabled account answers data.url, the page that
     * unlocks it; an enabled one answers no url (nothing to do); an unknown e-mail ACCOUNT_NOT_EXIST.
     */
    private JSONObject verifyAccountStatus(String email) {
        JSONObject account = isEmpty(email) ? null : accountsByEmail.get(email.toLowerCase());
        if (account == null) {
            return result(ACCOUNT_NOT_EXIST, "ACCOUNT_NOT_EXIST");
        }
        JSONObject inner = new JSONObject();
        if (!"enabled".equals(account.getString("personStatus"))) {
            inner.put("url", unlockPage(account.getString("aliId")));
        }
        JSONObject data = result(OK, "success");
        data.put("data", inner);
        return data;
    }

    /** The unlock page of a disabled account (served by this gateway's host). */
    public String unlockPage(String aliId) {
        return "http://" + gateway.getHost() + "/member/unlock?aliId=" + aliId;
    }

    /** Adds a login agreement term for a country (null = every other country). */
    public void addLoginAgreement(String country, String contentKey, String agreementId, boolean showCheckbox,
                                  boolean mustCheck, boolean defaultChecked) {
        JSONObject term = new JSONObject();
        term.put("agreementContentKey", contentKey);
        term.put("agreementId", agreementId);
        term.put("isShowCheckbox", showCheckbox);
        term.put("isMustChecked", mustCheck);
        term.put("isDefaultChecked", defaultChecked);
        agreementsByCountry.computeIfAbsent(country == null ? "" : country.toUpperCase(),
                k -> new com.alibaba.fastjson.JSONArray()).add(term);
    }

    private JSONObject loginAgreement(String country) {
        String key = country == null ? "" : country.toUpperCase();
        com.alibaba.fastjson.JSONArray terms = agreementsByCountry.get(key);
        if (terms == null) {
            key = "";
            terms = agreementsByCountry.get(key);
        }
        JSONObject data = new JSONObject();
        if (terms != null) {
            data.put("country", key.isEmpty() ? null : key);
            data.put("agreements", terms);
        }
        return data;
    }

    /** A new sign-in QR code, as the device asking to sign in shows it; returns its key. */
    public String newQrCode() {
        String key = UUID.randomUUID().toString().replace("-", "");
        qrCodes.put(key, new QrCode());
        return key;
    }

    /** The state of a QR code: NEW, SCANNED, CONFIRMED or CANCELED (null when unknown). */
    public String qrCodeState(String key) {
        QrCode code = key == null ? null : qrCodes.get(key);
        return code == null ? null : code.state;
    }

    /** The session the device showing the code gets once it was confirmed, else null. */
    public String qrCodeSession(String key) {
        QrCode code = key == null ? null : qrCodes.get(key);
        return code == null || !"CONFIRMED".equals(code.state) ? null : gateway.sessions().open(code.userId);
    }

    private synchronized JSONObject qrStep(GatewayCall call) throws GatewayError {
        String userId = call.requireUser();
        QrCode code = qrCodes.get(call.requireParam("key"));
        JSONObject data = new JSONObject();
        if (code == null || System.currentTimeMillis() - code.createdAt > QR_CODE_MILLIS) {
            data.put("success", false);
            data.put("errorCode", QR_CODE_EXPIRED);
            return data;
        }
        boolean ok;
        switch (call.api) {
            case QR_SCANNED:
                ok = "NEW".equals(code.state) || ("SCANNED".equals(code.state) && userId.equals(code.userId));
                if (ok) {
                    code.state = "SCANNED";
                    code.userId = userId;
                }
                break;
            case QR_CONFIRMED:
                ok = "SCANNED".equals(code.state) && userId.equals(code.userId);
                if (ok) {
                    code.state = "CONFIRMED";
                }
                break;
            default:
                ok = !"CONFIRMED".equals(code.state);
                if (ok) {
                    code.state = "CANCELED";
                }
                break;
        }
        data.put("success", ok);
        if (!ok) {
            data.put("errorCode", QR_CODE_WRONG_STATE);
        }
        return data;
    }

    /** A token standing for this email, as the email check and apply-token APIs hand out. */
    public String issueEmailToken(String email) {
        String token = UUID.randomUUID().toString();
        emailByToken.put(token, email);
        return token;
    }

    private JSONObject verifyCode(GatewayCall call) {
        String token = call.param("token");
        String code = call.param("code");
        JSONObject inner;
        if (isEmpty(token) || isEmpty(code) || !emailByToken.containsKey(token)) {
            inner = result(PARAMS_ERROR, "PARAMS_ERROR");
        } else if (!code.equals(codeByToken.get(token))) {
            inner = result(CODE_ERROR, "IV_CODE_ERROR");
        } else {
            codeByToken.remove(token);
            inner = result(OK, "success");
            String verified = issueEmailToken(emailByToken.get(token));
            verifiedEmailByToken.put(verified, emailByToken.get(token));
            inner.put("token", verified);
        }
        JSONObject data = result(inner.getIntValue("responseCode"), inner.getString("responseMsg"));
        data.put("data", inner);
        return data;
    }

    /**
     * Registers an e-mail account: e-mail, password and names are required (else PARAMS_ERROR); the
     * sessionId must be a token the register code verify answered for this e-mail (else
     * EMAIL_NOT_VERIFIED); an e-mail with an account answers EMAIL_REGISTERED. A new account uses
     * up its sessionId and answers data.aliId; registered with a social account (thirdType), the
     * account is recorded as signing in with that platform.
     */
    private synchronized JSONObject register(GatewayCall call) {
        String email = call.param("email");
        String sessionId = call.param("sessionId");
        String password = call.param("password");
        String firstName = call.param("firstName");
        String lastName = call.param("lastName");
        if (isEmpty(email) || isEmpty(sessionId) || isEmpty(password) || isEmpty(firstName) || isEmpty(lastName)) {
            return result(PARAMS_ERROR, "PARAMS_ERROR");
        }
        if (!email.equalsIgnoreCase(verifiedEmailByToken.get(sessionId))) {
            return result(EMAIL_NOT_VERIFIED, "EMAIL_NOT_VERIFIED");
        }
        if (hasAccount(email)) {
            return result(EMAIL_REGISTERED, "This email is already registered. Please sign in.");
        }
        verifiedEmailByToken.remove(sessionId);
        JSONObject inner = new JSONObject();
        inner.put("aliId", addAccount(email, password, firstName, lastName));
        if (!isEmpty(call.param("thirdType"))) {
            linkSocialLogin(email, call.param("thirdType"));
        }
        JSONObject data = result(OK, "success");
        data.put("data", inner);
        return data;
    }

    private JSONObject applyToken(GatewayCall call) throws GatewayError {
        // the mobile form (identifierType "mobile") asks for a number's token: its code signs in the number's account
        String token = issueEmailToken("mobile".equals(call.param("identifierType"))
                ? mobileKey(call.requireParam("mobile")) : call.requireParam("email"));
        JSONObject inner = new JSONObject();
        inner.put("token", token);
        JSONObject data = result(OK, "success");
        data.put("data", inner);
        return data;
    }

    private JSONObject sendCode(GatewayCall call) {
        String token = call.param("token");
        if (isEmpty(token) || !emailByToken.containsKey(token)) {
            return result(PARAMS_ERROR, "PARAMS_ERROR");
        }
        Long sentAt = sentAtByToken.get(token);
        long now = System.currentTimeMillis();
        if (sentAt != null && now - sentAt < RESEND_MILLIS) {
            return result(CODE_TOO_FREQUENT, "IV_CODE_TOO_FREQUENT");
        }
        codeByToken.put(token, String.format("%06d", random.nextInt(1_000_000)));
        sentAtByToken.put(token, now);
        return result(OK, "success");
    }

    private synchronized JSONObject codeLogin(GatewayCall call) {
        String token = call.param("token");
        String code = call.param("captcha");
        String email = token == null ? null : emailByToken.get(token);
        if (email == null || isEmpty(code)) {
            return result(PARAMS_ERROR, "PARAMS_ERROR");
        }
        if (!code.equals(codeByToken.get(token))) {
            return result(CODE_ERROR, "IV_CODE_ERROR");
        }
        codeByToken.remove(token);
        emailByToken.remove(token);
        JSONObject account = accountsByEmail.get(email.toLowerCase());
        if (account == null && email.startsWith(MOBILE_KEY)) {
            account = mobileAccount(email.substring(MOBILE_KEY.length()));
        } else if (account == null) {
            // The integrated code login signs a new email up.
            addAccount(email, null, null, null);
            account = accountsByEmail.get(email.toLowerCase());
        }
        return session(account);
    }

    /**
     * Carrier one-key login: the carrier verifies the token into the SIM's number; the account of
     * that number signs in, made on its first sign-in with the number as its bound mobile (MobileBindApi).
     * A token the carrier never issued answers ONE_KEY_TOKEN_INVALID.
     */
    private synchronized JSONObject oneKeyLogin(GatewayCall call) {
        String mobile = com.umeng.umverify.UMVerifyHelper.numberOfToken(call.param("token"));
        if (mobile == null) {
            return result(ONE_KEY_TOKEN_INVALID, "ONE_KEY_TOKEN_INVALID");
        }
        return session(mobileAccount(mobile));
    }

    /** The account of this mobile number, made with the number as its bound mobile (MobileBindApi) when it has none. */
    private JSONObject mobileAccount(String mobile) {
        JSONObject account = accountsByEmail.get(mobileKey(mobile));
        if (account == null) {
            account = new JSONObject();
            account.put("aliId", String.valueOf(100000 + accountsByEmail.size()));
            account.put("loginId", "buyer" + account.getString("aliId"));
            account.put("memberId", "buyer" + account.getString("aliId"));
            account.put("mobile", mobile);
            account.put("personStatus", "enabled");
            accountsByEmail.put(mobileKey(mobile), account);
            gateway.<MobileBindApi>api(MobileBindApi.STATUS).bindDirectly(account.getString("aliId"), mobile);
        }
        return account;
    }

    /** The ali id of the account signed up with this mobile number, or null. */
    public String aliIdOfMobile(String mobile) {
        JSONObject account = accountsByEmail.get(mobileKey(mobile));
        return account == null ? null : account.getString("aliId");
    }

    /** A mobile number's accounts, tokens and codes are kept under this prefix beside the e-mail ones. */
    private static final String MOBILE_KEY = "mobile:";

    private static String mobileKey(String mobile) {
        return MOBILE_KEY + mobile;
    }

    private JSONObject session(JSONObject account) {
        JSONObject session = new JSONObject();
        session.put("sid", gateway.sessions().open(account.getString("aliId")));
        session.put("userId", account.getString("aliId"));
        session.put("nick", account.getString("loginId"));
        session.put("email", account.getString("email"));
        JSONObject data = result(OK, "success");
        data.put("data", session.toJSONString());
        return data;
    }

    /** Removes the caller's account and ends all its sessions; answers data = true. */
    private synchronized JSONObject deleteAccount(String aliId) throws GatewayError {
        accountOf(aliId);
        accountsByEmail.values().removeIf(account -> aliId.equals(account.getString("aliId")));
        gateway.sessions().closeAll(aliId);
        JSONObject data = result(OK, "success");
        data.put("data", true);
        return data;
    }

    /** Issues a token for the caller and scene; answers data.object = {chatToken, validTime (ms)}. */
    private JSONObject singleToken(String aliId, String scene) {
        String token = UUID.randomUUID().toString().replace("-", "");
        singleTokens.put(token, new String[]{aliId, scene, String.valueOf(System.currentTimeMillis() + SINGLE_TOKEN_MILLIS)});
        JSONObject object = new JSONObject();
        object.put("chatToken", token);
        object.put("validTime", SINGLE_TOKEN_MILLIS);
        JSONObject data = new JSONObject();
        data.put("object", object);
        return data;
    }

    /** The aliId a single token of this scene was issued to while it is valid, else null. */
    public String singleTokenOwner(String token, String scene) {
        String[] entry = token == null ? null : singleTokens.get(token);
        if (entry == null || !entry[1].equals(scene) || Long.parseLong(entry[2]) < System.currentTimeMillis()) {
            return null;
        }
        return entry[0];
    }

    /** Sets the public card fields (company, job title, country code) of an account. */
    public synchronized void setContactCard(String aliId, String companyName, String jobTitle, String countryAbbr) {
        for (JSONObject account : accountsByEmail.values()) {
            if (aliId.equals(account.getString("aliId"))) {
                account.put("companyName", companyName);
                account.put("jobTitle", jobTitle);
                account.put("countryAbbr", countryAbbr);
            }
        }
    }

    /** The public card of the account with this loginId (names, company, job title, country). */
    private JSONObject contactCard(String loginId) throws GatewayError {
        for (JSONObject account : accountsByEmail.values()) {
            if (loginId.equals(account.getString("loginId"))) {
                JSONObject card = new JSONObject();
                for (String key : new String[]{"aliId", "loginId", "firstName", "lastName", "companyName", "jobTitle", "countryAbbr"}) {
                    card.put(key, account.get(key));
                }
                return card;
            }
        }
        throw new GatewayError("FAIL_BIZ_ACCOUNT_NOT_EXIST", "no account " + loginId);
    }

    /** The aliId of the account with this email, or null. */
    public String aliIdOf(String email) {
        JSONObject account = accountsByEmail.get(email.toLowerCase());
        return account == null ? null : account.getString("aliId");
    }

    /** True while an account with this email exists. */
    public boolean hasAccount(String email) {
        return accountsByEmail.containsKey(email.toLowerCase());
    }

    /** Sets the display name (nickName) of the signed-in account; a blank name is refused. */
    private synchronized JSONObject updateNickName(String aliId, String nickName) throws GatewayError {
        if (nickName == null || nickName.trim().isEmpty()) {
            return result(PARAMS_ERROR, "PARAMS_ERROR");
        }
        for (JSONObject account : accountsByEmail.values()) {
            if (aliId.equals(account.getString("aliId"))) {
                account.put("nickName", nickName.trim());
                return result(OK, "success");
            }
        }
        throw new GatewayError("FAIL_BIZ_ACCOUNT_NOT_EXIST", "no account " + aliId);
    }

    /** The account's fields as the gateway holds them (no password), for tests and callers. */
    public JSONObject account(String aliId) throws GatewayError {
        return accountOf(aliId);
    }

    private JSONObject accountOf(String aliId) throws GatewayError {
        for (JSONObject account : accountsByEmail.values()) {
            if (aliId.equals(account.getString("aliId"))) {
                JSONObject info = new JSONObject(account);
                info.remove("password");
                // the mobile bound to the account (MobileBindApi), masked; blank while none is bound
                MobileBindApi binds = gateway.api(MobileBindApi.STATUS);
                String mobile = binds == null ? null : binds.mobileOf(aliId);
                info.put("maskedMobile", mobile == null ? "" : mobile.replaceAll("^(\\d{3})\\d+(\\d{4})$", "$1****$2"));
                return info;
            }
        }
        throw new GatewayError("FAIL_BIZ_ACCOUNT_NOT_EXIST", "no account " + aliId);
    }

    private static JSONObject result(int code, String message) {
        JSONObject data = new JSONObject();
        data.put("responseCode", code);
        data.put("responseMsg", message);
        return data;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
