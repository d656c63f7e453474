// Stand-in for the login SDK's AliUserResponseData: the session a login hands to the session
// keeper, serialised as JSON (sid, userId, nick, email, ...; see com.taobao.login4android.Login).
package com.ali.user.mobile.rpc.login.model;

public class AliUserResponseData {
    public String sid;
    public String userId;
    public String nick;
    public String email;
    public String autoLoginToken;
    public String havanaSsoToken;
    public String ssoToken;
    public String headPicLink;
    public String snsRegSuc;
    public String uidDigest;
    public String[] cookies;
    public long loginTime;
    public long expires;
}
