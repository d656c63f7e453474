package android.alibaba.support.hybird.plugin;

import android.alibaba.support.hybird.model.SNSShareContent;
import android.alibaba.support.hybird.model.ShareContent;
import android.app.Activity;
import android.content.Context;
import android.taobao.windvane.jsbridge.WVCallBackContext;

import java.util.Map;

import org.json.JSONObject;

/**
 * The app's native side of the common bridge: what a web page may ask of the app (sign-in, share,
 * native pages). The app hands one in through its AbstractPluginFactory.
 */
public interface AliPlugin {

    void jumpNativePage(Context context, String url);

    /** @return true when the quick quotation was started */
    boolean quickQuotation(Context context, String params);

    void signIn(Context context, String params);

    void checkLogin(Context context, String params, WVCallBackContext callback);

    boolean isUserSignIn();

    void signInAndJumpUrl(Context context, String jumpUrl);

    JSONObject getPlatformInfo(String params);

    JSONObject getUserInfo();

    void logOut(Context context, String params);

    void openPage(Context context, String pageName, Map<String, String> params);

    boolean doOneStepShare(Activity activity, SNSShareContent shareContent);

    boolean doShare(Activity activity, ShareContent shareContent);
}
