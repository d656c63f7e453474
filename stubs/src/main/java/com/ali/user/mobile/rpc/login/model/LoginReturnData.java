// Stand-in for the login SDK's LoginReturnData: what a login API answers. "data" is the session
// as JSON ({"sid","userId","nick","email"}), read by the session keeper (com.taobao.login4android.Login);
// the SNS login answers the session's parts one by one (sid, aliId, nickName, ...).
package com.ali.user.mobile.rpc.login.model;

import java.io.Serializable;
import java.util.Map;

public class LoginReturnData implements Serializable {
    public String data;
    public String token;
    public String scene;
    public String h5Url;
    public String showLoginId;
    public String authProcessType;
    public String registerCountry;
    public int site;
    public Map<String, String> extMap;
    public String sid;
    public String aliId;
    public String nickName;
    public String email;
    public String emailEncrypt;
    public String autoLoginToken;
    public String uidDigest;
    public String[] cookies;
    public long loginTime;
    public long expires;
    public String accountId;
    public String displayNick;
}
