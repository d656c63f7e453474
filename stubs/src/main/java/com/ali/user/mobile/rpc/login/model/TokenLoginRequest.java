// Stand-in for the login SDK's TokenLoginRequest: a token login's token and the client it comes from.
package com.ali.user.mobile.rpc.login.model;

public class TokenLoginRequest {
    public String appName;
    public String sdkVersion;
    public String ttid;
    public String utdid;
    public String deviceId;
    public String tokenType;
    public String token;
}
