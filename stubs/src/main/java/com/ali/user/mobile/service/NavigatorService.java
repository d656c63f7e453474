// Stand-in for the login SDK's NavigatorService: the pages the SDK asks the app to open (login,
// register, bind, account center, login web pages); the app's NavigatorServiceImpl implements it.
package com.ali.user.mobile.service;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.ali.user.mobile.model.RegistParam;
import com.ali.user.mobile.model.UrlParam;

public interface NavigatorService {
    void navToAccountCenterPage(Context context, String scene);

    void navToLoginPage(Context context, String loginParam, boolean isFrom, boolean isShowAutoLogin);

    void openAccountBindPage(Context context, String param);

    void openBindPage(Context context, Boolean bundle, String loginParam, String param);

    void openLoginPage(Context context, String loginParam, Bundle data);

    void openRegisterPage(Context context, RegistParam registParam);

    void openWebViewPage(Context context, UrlParam urlParam);

    void startWebViewForResult(Activity activity, UrlParam urlParam);
}
