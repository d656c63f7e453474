package com.alibaba.intl.android.mtop.login;

/**
 * Tells which login session the mtop calls currently carry; null when none is registered.
 */
public interface LoginContextProvider {

    LoginInfo getCurrentLoginInfo();
}
