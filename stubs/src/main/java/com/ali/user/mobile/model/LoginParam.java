// Stand-in for the login SDK's LoginParam: what a login attempt carries (the account typed in).
package com.ali.user.mobile.model;

import java.io.Serializable;

public class LoginParam implements Serializable {
    public String loginAccount;
}
