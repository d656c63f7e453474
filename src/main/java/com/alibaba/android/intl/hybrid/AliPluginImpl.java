/*
 * Implements each bridge call by delegating to the router, the member module or the share
 * launcher. Each call first guards against a null context or empty input, so a bad call from a
 * page does nothing or returns false. Calls that answer with data build org.json objects and
 * swallow exceptions, so a page may get a partial object instead of an error. checkLogin and
 * getUserInfo both read sign-in state through isUserSignIn.
 */
package com.alibaba.android.intl.hybrid;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.sdk.pojo.AccountInfo;
import android.alibaba.support.hybird.model.SNSShareContent;
import android.alibaba.support.hybird.model.ShareContent;
import android.alibaba.support.hybird.plugin.AliPlugin;
import android.alibaba.support.util.share.ShareLauncher;
import android.app.Activity;
import android.content.Context;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Bundle;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.taobao.windvane.jsbridge.WVResult;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;

import java.util.Map;

import org.json.JSONObject;

/**
 * The app's native side of the common bridge (handed to the hybrid facade by the hybrid start-up
 * task): native pages through the router, sign-in and sign-out through the member module, sharing
 * through the system share sheet.
 */
public class AliPluginImpl implements AliPlugin {

    @Override
    public void jumpNativePage(Context context, String url) {
        // A null context or an empty URL is ignored without telling the caller.
        if (context != null && !TextUtils.isEmpty(url)) {
            RouteConfig.getInstance().getRouter().jumpPage(context, url);
        }
    }

    /** The app has no quick quotation of its own. */
    @Override
    public boolean quickQuotation(Context context, String params) {
        return false;
    }

    @Override
    public void signIn(Context context, String params) {
        if (context != null) {
            MemberInterface.getInstance().startMemberSignInPage(context);
        }
    }

    /** Answers {"isLogin": true|false}; a page asking while signed out also gets the sign-in page. */
    @Override
    public void checkLogin(Context context, String params, WVCallBackContext callback) {
        // The state is read before the sign-in page opens, so the callback reports false even if
        // the user then signs in.
        boolean signedIn = isUserSignIn();
        if (!signedIn && context != null) {
            MemberInterface.getInstance().startMemberSignInPage(context);
        }
        // The result is always marked success; the page tells signed-in from signed-out only by
        // isLogin.
        if (callback != null) {
            WVResult result = new WVResult();
            result.setSuccess();
            result.addData("isLogin", signedIn);
            callback.success(result);
        }
    }

    @Override
    public boolean isUserSignIn() {
        return MemberInterface.getInstance().hasAccountLogin();
    }

    /** Sign-in first, then the page the web page names. */
    @Override
    public void signInAndJumpUrl(Context context, String jumpUrl) {
        if (context == null) {
            return;
        }
        // An empty jump URL leaves the options empty, so only the sign-in starts.
        Bundle options = new Bundle();
        if (!TextUtils.isEmpty(jumpUrl)) {
            options.putString("_name_sign_in_target_scheme", jumpUrl);
        }
        MemberInterface.getInstance().startSignIn(options);
    }

    @Override
    public JSONObject getPlatformInfo(String params) {
        JSONObject info = new JSONObject();
        // If reading the runtime context throws, the object keeps only the keys already put, such
        // as platform and osVersion.
        try {
            info.put("platform", "android");
            info.put("osVersion", android.os.Build.VERSION.RELEASE);
            info.put("appVersion", SourcingBase.getInstance().getRuntimeContext().getVersionName());
            info.put("appKey", SourcingBase.getInstance().getRuntimeContext().getMtopAppkey());
        } catch (Exception ignored) {
        }
        return info;
    }

    /** The signed-in account's ids and name; {"isLogin": false} when nobody is signed in. */
    @Override
    public JSONObject getUserInfo() {
        JSONObject info = new JSONObject();
        try {
            // isUserSignIn is checked first, so the account is fetched only when someone is signed
            // in. A null account still yields isLogin false.
            AccountInfo account = isUserSignIn() ? MemberInterface.getInstance().getCurrentAccountInfo() : null;
            info.put("isLogin", account != null);
            if (account != null) {
                // org.json drops a key whose value is null, so missing account fields are absent
                // rather than null.
                info.put("aliId", account.aliId);
                info.put("loginId", account.loginId);
                info.put("memberId", account.memberId);
                info.put("firstName", account.firstName);
                info.put("lastName", account.lastName);
            }
        } catch (Exception ignored) {
        }
        return info;
    }

    @Override
    public void logOut(Context context, String params) {
        if (context != null) {
            MemberInterface.getInstance().logout(context);
        }
    }

    /** Opens the app page of that route name ("enalibaba://" + name) with the page's parameters. */
    @Override
    public void openPage(Context context, String pageName, Map<String, String> params) {
        if (context == null || TextUtils.isEmpty(pageName)) {
            return;
        }
        Bundle bundle = new Bundle();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        RouteConfig.getInstance().getRouter().jumpPage(context, "enalibaba://" + pageName, bundle);
    }

    @Override
    public boolean doOneStepShare(Activity activity, SNSShareContent shareContent) {
        if (activity == null || shareContent == null) {
            return false;
        }
        // Both share kinds take the same path: the title, plus the content and URL joined into one
        // text.
        return share(activity, shareContent.title, join(shareContent.content, shareContent.url));
    }

    @Override
    public boolean doShare(Activity activity, ShareContent shareContent) {
        if (activity == null || shareContent == null) {
            return false;
        }
        return share(activity, shareContent.title, join(shareContent.content, shareContent.url));
    }

    private static boolean share(Activity activity, String title, String text) {
        // With nothing to share, both share methods return false. True means only that share() was
        // called on the built launcher.
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        ShareLauncher.ShareBuilder builder = new ShareLauncher.ShareBuilder(activity).setMimeType("text/plain").setText(text);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.build().share();
        return true;
    }

    /**
     * For example, content "Look" and URL u give "Look u". When one is empty the other is used
     * alone; when both are empty the URL value is returned and share rejects it.
     */
    private static String join(String content, String url) {
        if (TextUtils.isEmpty(content)) {
            return url;
        }
        return TextUtils.isEmpty(url) ? content : content + " " + url;
    }
}
