/*
 * Each action takes the parameter string exactly as the page sent it and returns a HybridResult.
 * The result's success flag and param are what the page gets back. The dialog-loading toggles take
 * nothing and return nothing. getContext supplies a Context rather than acting for the page.
 */
package android.alibaba.support.hybird.plugin;

import android.alibaba.support.hybird.model.HybridResult;
import android.content.Context;
import android.taobao.windvane.jsbridge.WVCallBackContext;

/**
 * The common bridge's actions (plugin "ALICommon"): one method per action the page may call.
 */
public interface HybridPlugin {
    /**
     * This action and four others (checkLogin, doSetResult, openAttachment, previousRefresh)
     * receive the bridge's callback context beside the parameter string.
     */
    HybridResult appendActivityId(String originParam, WVCallBackContext context);
    HybridResult autoSignIn(String paramString);
    HybridResult checkLogin(String paramsString, WVCallBackContext context);
    HybridResult checkSign(String paramString);
    /**
     * This method and showDialogLoading are the only members with neither a parameter nor a return
     * value.
     */
    void dismissDialogLoading();
    HybridResult doRouter(String params);
    HybridResult doSetResult(String jsonString, WVCallBackContext context);
    HybridResult finishCurrentPage(String paramString);
    HybridResult generateOceanSignature(String paramsString);
    Context getContext();
    HybridResult getLocalCountryName(String paramString);
    HybridResult getPlatformInfo(String paramString);
    HybridResult getUserInfo(String paramString);
    HybridResult goToNativePage(String paramString);
    HybridResult logOut(String paramString);
    HybridResult mailTo(String paramString);
    HybridResult mapTo(String paramString);
    HybridResult openAttachment(String param, WVCallBackContext context);
    HybridResult openPage(String jsonStr);
    HybridResult openUrlInBrowser(String paramsString);
    HybridResult paySuccessBack(String paramsString);
    HybridResult paySuccessOrderList(String paramsString);
    HybridResult postNotification(String paramString);
    HybridResult previousRefresh(String jsonString, WVCallBackContext context);
    HybridResult setNavigationBar(String paramString);
    HybridResult setNavigationTitle(String param);
    HybridResult setPullRefreshEnabled(String jsonString);
    HybridResult setShareButtonOnTitleBar(String paramString);
    HybridResult setTabbarInfo(String paramString);
    HybridResult shareWithOneStepComponent(String paramString);
    HybridResult shareWithPlatform(String paramString);
    HybridResult showCustomAlertDialog(String jsonStr);
    void showDialogLoading();
    HybridResult wdmEventClick(String paramString);
    HybridResult wdmEventExposure(String paramString);
    HybridResult wdmPagerEnter(String paramString);
    HybridResult wdmPagerLeave(String paramString);
    HybridResult wdmYunTuTrack(String paramString);
}
