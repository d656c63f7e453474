// Stand-in for the login SDK's RegistParam: what a register page is opened with.
package com.ali.user.mobile.model;

public class RegistParam {
    public String registAccount;
    public String source;
}
