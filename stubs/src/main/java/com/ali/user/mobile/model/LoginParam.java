// Stand-in for the login SDK's LoginParam: what a login attempt carries (the account and password
// or e-mail code typed in, tokens handed over, the site, the social platform, tracking ids).
package com.ali.user.mobile.model;

import java.io.Serializable;

public class LoginParam implements Serializable {
    public String loginAccount;
    public String loginPassword;
    public int loginSite;
    public String loginType;
    public String tid;
    public String token;
    public String tokenType;
    public String scene;
    public String snsToken;
    public String snsType;
    public String source;
    public String traceId;
    public String loginSourcePage;
    public String loginSourceType;
    public String h5QueryString;
    public String emailCode;
    public String emailSid;
    public String maskEmail;
    public String slideCheckcodeSid;
    public String deviceTokenKey;
    public String havanaId;
    public boolean isEmailLogin;
    public boolean isMobileLogin;
    public boolean isFoundPassword;
    public boolean isFromAccount;
    public boolean isFromRegister;
    public boolean isFromSNS;
    public boolean isInBindMode;
    public java.util.List<String> agreementIds;
    public java.util.Map<String, String> externParams;
}
