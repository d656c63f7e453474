// Stand-in for the login SDK's TemporarySession: a login answer's session read out field by field.
package com.ali.user.mobile.icbu.login.presenter;

public class TemporarySession {
    public String autoLoginToken;
    public String havanaSsoToken;
    public String headPicLink;
    public String nick;
    public String sid;
    public String ssoToken;
    public String userId;
    public String email;
    public long sessionExpireTime;
    public String snsRegSuc;
    public String authProcessType;
}
