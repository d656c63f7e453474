// Stand-in for the login SDK's UrlParam: a web page the login flow opens, with the social
// platform it came from.
package com.ali.user.mobile.model;

public class UrlParam {
    public String url;
    public String scene;
    public String token;
    public String snsType;
}
