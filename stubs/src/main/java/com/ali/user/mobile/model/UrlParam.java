// Stand-in for the login SDK's UrlParam: a web page the login flow opens, with the social
// platform it came from.
package com.ali.user.mobile.model;

public class UrlParam {
    public String url;
    public String scene;
    public String token;
    public String snsType;
    public String tokenType;
    public boolean isFromAccount;
    public String loginType;
    public String snsToken;
    public LoginParam loginParam;
    public int requestCode;
    public String loginId;
    public String ivScene;
    public boolean showSkipButton;
    public String userid;
    public String callback;
    public int site;
}
