/*
 * Intercepts messageMain links from offline pushes, where "f" is the sender's login id and "t" is
 * the receiver's own login id. The sender's ali id is resolved on a background job. If the
 * receiver's IM session is logged in, the chat opens directly. Otherwise the home page opens, the
 * target is kept in mTempTarget, and OfflinePushLoginListener is registered to open the chat once
 * login completes. A 20-second timeout on mHandler unregisters the listener. For a complete
 * messageMain link the route chain is never continued; navigation happens through the new jumps
 * instead.
 */
package com.alibaba.hermes.im.util;

import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.async.contracts.Success;
import android.nirvana.core.bus.route.Before;
import android.nirvana.core.bus.route.InvokeHandler;
import android.nirvana.core.bus.route.Router;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.android.intl.imbase.chat.pojo.ChatCoreParam;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.login.ImLoginService;
import com.alibaba.im.common.login.OnLoginStatusChangeListener;
import com.alibaba.im.common.utils.ImIdHelper;
import com.alibaba.openatm.model.ImTarget;
import com.alibaba.openatm.util.ImUtils;

import unnamed.RouteRequest;

public class ChatOfflinePushBefore implements Before {

    /**
     * Main-thread handler used for the 20-second timeout and by the listener to unregister itself.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Pending chat target read by OfflinePushLoginListener; destroy does not clear it.
     */
    ImTarget mTempTarget;
    /**
     * One listener instance, so the add and remove calls refer to the same object.
     */
    private final OnLoginStatusChangeListener listener = new OfflinePushLoginListener(this);

    final void destroy(String aliId) {
        ImEngine.withAliId(aliId).getLoginService().removeLoginStatusChangeListener(listener);
    }

    /**
     * 打开聊天界面
     *
     * @param url 推送链接
     */
    private void openChatActivity(final String url, RouteRequest actionContext) {
        // Monitoring failures are swallowed so they cannot block opening the chat.
        try {
            ImUtils.monitorUT("OpenChatByOfflinePushMonitor", new TrackMap("url", url));
        } catch (Exception e) {

        }
        final Uri uri = Uri.parse(url);
        final String usId = uri.getQueryParameter("f");
        final String ourId = uri.getQueryParameter("t");
        // The self id is resolved synchronously from the receiver's login id, before the
        // background lookup of the sender.
        final String selfAliId = ImIdHelper.getInstance().aliIdBySelfLoginId(ourId);

        // == 获取 targetAliId
        TaskFactory.forJob(new Job<String>() {
                    @Override
                    public String doJob() throws Exception {
                        return ImIdHelper.getInstance().aliIdByLoginIdWithIOBlock(usId, new TrackFrom("offline_push"));
                    }
                })
                .success(new Success<String>() {
                    @Override
                    public void result(String targetAliId) {
                        // No sender ali id: fall back to the home page with toATM=true and record
                        // the failure.
                        if (targetAliId == null || targetAliId.isEmpty()) {
                            Router.getInstance().getRouteApi().jumpPage(SourcingBase.getInstance().getApplicationContext(), "enalibaba://home?toATM=true");
                            ImUtils.monitorUT("OpenChatByOfflinePushIdGetError", new TrackMap("url", url));
                            return;
                        }

                        ImLoginService loginService = ImEngine.withAliId(selfAliId).getLoginService();
                        if (loginService.isLogin()) {

                            ChatCoreParam param = new ChatCoreParam.Builder()
                                    .selfAliId(selfAliId)
                                    .targetAliId(targetAliId)
                                    .fromPage("offline_push")
                                    .fromBizType("offline")
                                    .build();

                            OpenChatUtil.openChat(SourcingBase.getInstance().getApplicationContext(), param);

                            return;
                        }
                        Router.getInstance().getRouteApi().jumpPage(SourcingBase.getInstance().getApplicationContext(), "enalibaba://home?toATM=true");
                        // 先打开首页，再暂存参数等待登录完成后(回调时)调用。暂存20s，超时则调用destroy
                        mTempTarget = ImTarget.create(selfAliId, targetAliId, null);
                        loginService.addLoginStatusChangeListener(listener);
                        mHandler.removeCallbacksAndMessages(null);
                        mHandler.postDelayed(() -> destroy(selfAliId), 20000L);
                    }
                })
                .error(new android.nirvana.core.async.contracts.Error() {
                    @Override
                    public void error(Exception arg0) {
                        // Lookup failed: go home, record the error text, and unregister any
                        // listener for this self id.
                        Router.getInstance().getRouteApi().jumpPage(SourcingBase.getInstance().getApplicationContext(), "enalibaba://home?toATM=true");
                        ImUtils.monitorUT("2022MC_OFFLINE_URL_ERROR", new TrackMap("url", url).addMap("errorMsg", arg0.toString()));
                        destroy(selfAliId);
                    }
                }).fireAsync();
    }

    @Override
    public void before(InvokeHandler invokeHandler, RouteRequest actionContext) {
        // 判断是否包含im-聊天界面url
        String url = actionContext.getUrl();
        // Matches the messageMain scheme anywhere in the URL; all other routes pass through
        // untouched.
        if (url != null && url.contains("enalibaba://messageMain")) {
            Uri uri = actionContext.getUri();
            final String usId = uri.getQueryParameter("f");
            final String ourId = uri.getQueryParameter("t");

            // Without both ids the push cannot be resolved, so the normal route handles it.
            if (TextUtils.isEmpty(usId) || TextUtils.isEmpty(ourId)) {
                // 参数不完整
                invokeHandler.invokeNext(actionContext);
                return;
            } else {
                // 参数完成，则打开聊天窗口。
                openChatActivity(url, actionContext);
            }
            return;
        }
        // 放行不拦截
        invokeHandler.invokeNext(actionContext);
    }
}
