// Stand-in for the login SDK's AppLaunchInfo: the social sign-in order the server answers.
package com.ali.user.mobile.login.model;

public class AppLaunchInfo {
    public String[] snsAppOrderResult;
}
