/*
 * Prepares what a chat screen needs before it opens, as a fixed sequence of steps that share one
 * ChattingInitModel. The steps check that the own account is still logged in, resolve the target's
 * aliId from its loginId, and may swap the target for a shop account found from a pre-request, a
 * cache or the network. They then create the conversation id and request the conversation by that
 * id. Each step either passes the model on with next or stops with end, and every step shares one
 * end callback, which forwards to the callback the caller gives to execute or
 * executeWithPostCallback. hasBlockAction asks the steps through needBlock whether they have work,
 * which sets the model's blocking flag and precomputes state that a run reads later.
 */
package com.alibaba.hermes.cor;

import android.alibaba.hermesbase.pojo.TmBypass;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.func.AFunc1;
import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nirvana.core.async.Task;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.async.contracts.Success;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnetra.android.app.R;
import com.alibaba.android.intl.imbase.chat.pojo.ChatCoreParam;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.im.ChattingActivityV2;
import com.alibaba.hermes.im.login.HermesLogin;
import com.alibaba.hermes.im.presenter.TmByPassTrackUtils;
import com.alibaba.hermes.im.sdk.biz.BizChat;
import com.alibaba.hermes.im.util.ChatTokenDebugUtils;
import com.alibaba.hermes.im.util.ChatTokenUtils;
import com.alibaba.hermes.im.util.ChattingPerformanceTrack;
import com.alibaba.hermes.im.util.HermesBizUtil;
import com.alibaba.hermes.im.util.ImBizAbUtils;
import com.alibaba.hermes.im.util.TmByPassManager;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.model.track.ImFullTrack;
import com.alibaba.im.common.utils.ImIdHelper;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.callback.ImConnectionListener;
import com.alibaba.openatm.exception.ImException;
import com.alibaba.openatm.model.ImConversation;
import com.alibaba.openatm.model.ImTarget;
import com.alibaba.openatm.util.ImAbUtils;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.PreferenceHelper;
import unnamed.ToastHelper;

/**
 * 初始化Action控制链
 * <p>
 * 将ChattingActivityV2的初始化Action，抽取成Action链。
 * 每个Action单独处理自己的业务，上个Action可以决定是否结束这个链，下个Action是否需要执行
 */
public class ChattingActivityInitChain {

    private static final String TAG = "ChattingActivityInitCha";
    /**
     * Holds the steps for hasBlockAction, which polls them in list order, and for executeFirst,
     * which starts at index 0; the run order comes from the setNextAction links instead, so this
     * list may order steps differently.
     */
    private final List<BaseChattingAction> actionList = new ArrayList<>();
    /**
     * Kept so updateTmPassCache can reach this instance's isPassFromNet flag, which only the
     * bypass step records.
     */
    private final TmPassAction passAction;
    /**
     * The one model every step reads and changes; target loginId, aliId, chat token, conversation
     * id and conversation are rewritten in place as the chain advances.
     */
    private final ChattingInitModel model;
    private final IdTransformAction idTransformAction;
    private final FetchConvIdAction fetchConvIdAction;
    /**
     * Set by execute; called directly on whatever thread the finishing step is on, and chosen over
     * mEndCallbackWithPost when both are set.
     */
    private AFunc1<ChattingInitModel> mEndCallback;
    /**
     * Set by executeWithPostCallback; always posted to the main looper, so it runs in a later
     * main-thread message even when the chain ends inside the starting call.
     */
    private AFunc1<ChattingInitModel> mEndCallbackWithPost;

    /**
     * Builds the model from the caller's target and routing data and links the five steps; nothing
     * runs until execute or executeWithPostCallback, and target must be non-null because its self
     * aliId is read here.
     */
    public ChattingActivityInitChain(Activity context, ImTarget target, String productId, @Nullable String companyId, boolean forceByPass,
                                     String tradeId, String tmPaasShopAliId, String fromPage, String fromBizType) {
        ChattingInitModel model = new ChattingInitModel(context, forceByPass, fromPage, target.getSelfAliId(), target, productId, companyId, tradeId, fromBizType);
        model.setTmPaasShopAliId(tmPaasShopAliId);
        // endCall reads the callback fields through chain only when a step ends, so the callback
        // stored later by execute or executeWithPostCallback is the one that fires; if neither is
        // set, ending does nothing.
        final ChattingActivityInitChain chain = this;
        // 结束回调
        AFunc1<ChattingInitModel> endCall = initModel -> {
            if (chain.mEndCallback != null) {
                chain.mEndCallback.call(initModel);
            } else if (chain.mEndCallbackWithPost != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> chain.mEndCallbackWithPost.call(initModel));
            }
        };

        // Every step gets the same endCall, so whichever step calls end, the caller's callback is
        // what is reached.
        BaseChattingAction action0 = new AccountStatusAction(endCall);
        idTransformAction = new IdTransformAction(endCall);
        passAction = new TmPassAction(endCall);
        fetchConvIdAction = new FetchConvIdAction(endCall);
        TribeConversationModelAction action7 = new TribeConversationModelAction(endCall);

        // Run order is account check, id transform, bypass, conversation id, conversation load;
        // inserting a step means changing these links as well as actionList.
        action0.setNextAction(idTransformAction);
        idTransformAction.setNextAction(passAction);
        passAction.setNextAction(fetchConvIdAction);
        fetchConvIdAction.setNextAction(action7);

        // List order is AccountStatus, IdTransform, FetchConvId, TmPass, TribeConversationModel,
        // which is the order hasBlockAction evaluates blockInternal in, unlike the run order.
        actionList.add(action0);
        actionList.add(idTransformAction);
        actionList.add(fetchConvIdAction);
        actionList.add(passAction);
        actionList.add(action7);

        this.model = model;
    }

    /**
     * Exposes the model's tracker so the caller adds to the same bypass report the steps write to.
     */
    public TmByPassTrackUtils getTmByPassTrackUtils(){
        return this.model.getTmByPassTrackUtils();
    }

    /**
     * Returns at the first step whose needBlock is true, so later steps' blockInternal is not
     * evaluated; with a logged-out account, for example, AccountStatusAction answers true and the
     * bypass and conversation checks, with their tracking side effects, are skipped. Call it
     * before execute, since AccountStatusAction's run reads what its own blockInternal stored.
     */
    public boolean hasBlockAction() {
        for (BaseChattingAction action : actionList) {
            if (action.needBlock(model)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set by needBlock when any action blocks. Cleared when the chain ends, by an action's end or
     * the last action's next.
     */
    public boolean isBlocking() {
        return model.isChainBlocking;
    }

    /**
     * Logs the blocking-track state and reports it as a ChatCreatePaasConv event of type
     * initRuntimeEnvBlocking, with needBlockLoginId always sent as false.
     */
    public void trackInitRuntimeEnvBlocking() {
        ImFullTrack track = ChattingPerformanceTrack.getInstance().getBlockChatTrack();
        ImLog.tlogMsg(TAG, "initRuntimeEnvBlocking" + " fromPage=" + model.getFromPage() + "," + track.tLogTrackInfo());

        TrackMap trackMap = new TrackMap("targetAliId", model.getTarget().aliId)
                .addMap("type", "initRuntimeEnvBlocking")
                .addMap("selfAliId", model.getSelfAliId())
                .addMap("fromPage", model.getFromPage())
                .addMap("needBlockLoginId", false)
                .addMapAll(track.successTrackMap("trackInitRuntimeEnvBlocking"));
        // Shares its event name with the conversation-creation failure reports and is told apart
        // by the type field.
        ImUtils.monitorUT("ChatCreatePaasConv", trackMap);

    }


    /**
     * Delegates to the bypass step with the chain's model; the write happens only under the
     * conditions TmPassAction.updateTmPassCache checks.
     */
    public void updateTmPassCache(String actionName) {
        this.passAction.updateTmPassCache(model, actionName);
    }

    /**
     * The login check applies only while the checkAccountStatusAb switch is on; with it off every
     * account counts as valid and this step never stops the chain.
     */
    private static boolean checkAccountLoginInvalid(ChattingInitModel model) {
        if (ChattingPerformanceTrack.checkAccountStatusAb()) {
            return !MemberInterface.getInstance().isAccountLoginValid(model.getSelfAliId());
        }
        return false;
    }

    /**
     * Stamps the entry source on the model before the first step so every later log and report
     * carries it; index 0 is AccountStatusAction.
     */
    private void executeFirst(String from) {
        model.setTrackFrom(new TrackFrom(from));

        BaseChattingAction action = actionList.get(0);
        action.run(model);
    }

    /**
     * 执行Action链
     *
     * @param from     入口来源
     * @param callback 回调Callback
     */
    public void execute(String from, @NonNull AFunc1<ChattingInitModel> callback) {
        if (ImLog.debug()) {
            ImLog.eMsg(TAG, "execute. trackFrom=" + from);
        }

        // Stored before starting because the chain can end synchronously inside executeFirst, for
        // example on a cache hit or a missing loginId.
        this.mEndCallback = callback;
        this.executeFirst(from);
    }

    /**
     * 执行Action链，结束回调post到主线程
     *
     * @param callback 回调Callback
     */
    public void executeWithPostCallback(@NonNull AFunc1<ChattingInitModel> callback) {
        if (ImLog.debug()) {
            ImLog.eMsg(TAG, "executeWithPostCallback");
        }

        // Same start as execute with the fixed source BeforeOnCreate; if execute was also called
        // on this chain, its direct callback still wins inside endCall.
        this.mEndCallbackWithPost = callback;
        this.executeFirst("BeforeOnCreate");
    }

    /**
     * 校验账号登录状态
     */
    public static class AccountStatusAction extends BaseChattingAction {

        /**
         * Only blockInternal assigns this and it starts false, so run lets the chain through
         * unless needBlock was called on this step first.
         */
        private boolean mHasInvalid;

        public AccountStatusAction(AFunc1<ChattingInitModel> callback) {
            super(callback);
        }

        @Override
        public boolean blockInternal(ChattingInitModel model) {
            mHasInvalid = checkAccountLoginInvalid(model);
            return mHasInvalid;
        }

        @Override
        public void run(ChattingInitModel model) {
            if (ImLog.debug()) {
                ImLog.eMsg(TAG, "run hasInvalid=" + mHasInvalid + ",Action=" + getClass().getSimpleName());
            }

            // A valid account passes the model on with no side effects.
            if (!mHasInvalid) {
                next(model);
                return;
            }

            // The chain is ended before the login page opens and the activity finishes, so the end
            // callback runs first.
            end(model);

            // The model's activity may be null; then the login prompt and finish are skipped but
            // the report below is still sent.
            Activity context = model.getContext();
            if (context != null) {
                MemberInterface.getInstance().showLogin(context);
                context.finish();
            }

            ImUtils.monitorUT("ChatCheckAccountNoLogin", new TrackMap("selfId", model.getSelfAliId()));
        }
    }

    /**
     * 通过loginId转换aliId
     */
    public static class IdTransformAction extends BaseChattingAction {

        public IdTransformAction(AFunc1<ChattingInitModel> callback) {
            super(callback);
        }

        /**
         * Blocks exactly when the target lacks an aliId, which is when run must look it up from
         * the loginId.
         */
        @Override
        public boolean blockInternal(ChattingInitModel model) {
            ImTarget target = model.getTarget();

            // Uses the same hasAliId test as run, so needBlock and run agree on whether a lookup
            // is needed.
            boolean hasAliId = ImUtils.hasAliId(target.aliId);
            boolean hasBlock = false;
            if (!hasAliId) {
                hasBlock = true;

                ImLog.tlogMsg(TAG, "blockChat noAliId. targetLoginId=" + target.loginId + "," + getBlockedFullTrack().tLogTrackInfo());
            }

            if (ImLog.debug()) {
                ImLog.eMsg(TAG, "blockInternal=" + hasBlock + ",Action=" + getClass().getSimpleName());
            }
            return hasBlock;
        }

        @Override
        public void run(ChattingInitModel model) {
            ImTarget target = model.getTarget();
            if (ImUtils.hasAliId(target.aliId)) {// 已有aliId则不需要进行转换
                next(model);
                return;
            }

            if (ImLog.debug()) {
                ImLog.eMsg(TAG, "run Action=" + getClass().getSimpleName());
            }

            // The schema text is only used in logs and reports; a null schema becomes an empty
            // string.
            final Uri s = model.getSchema();
            String chatSchema = s != null ? s.toString() : "";

            // One map collects the source and later the lookup time, so every outcome report
            // carries the same fields.
            final TrackMap trackMap = new TrackMap("chatSchema", chatSchema).addMap(model.getTrackFrom());

            // 没有loginId也没有aliId，转换毫无意义
            if (TextUtils.isEmpty(target.loginId)) {
                // Ends without a network call; the target keeps its missing aliId and the caller
                // sees that in the model.
                end(model);
                ImLog.tlogMsg(TAG, "ChatInterceptorGetAliIdByLoginIdFailed from=" + model.getTrackFrom() + ",chatSchema=" + chatSchema, true);
                ImUtils.monitorUT("ChatInterceptorGetAliIdByLoginIdFailed", trackMap);
                return;
            }

            // Start time for costTime, taken from elapsedRealtime so wall-clock changes do not
            // skew it.
            final long startTime = SystemClock.elapsedRealtime();

            ImLog.tlogMsg(TAG, "run from=" + model.getTrackFrom() + ",chatSchema=" + chatSchema, true);
            ImIdHelper.getInstance().asyncFetchAliIdByLoginId(model.getTarget().loginId, model.getTrackFrom(), (aliId) -> {
                // The fetched value is written even when empty, so after a lookup with no result
                // the target holds that empty value.
                model.getTarget().aliId = aliId;

                String realHit;
                // For example a start at 10000 ms and an answer at 10350 ms reports a costTime of
                // 350.
                trackMap.addMap("costTime", SystemClock.elapsedRealtime() - startTime);

                if (!TextUtils.isEmpty(aliId)) {
                    realHit = "ChatInterceptorGetAliIdByLoginIdSuccess";

                    // 继续
                    next(model);
                } else {
                    realHit = "ChatInterceptorGetAliIdByLoginIdNoResult";

                    // 结束
                    end(model);

                    ImLog.tlogMsg(TAG, "ChatInterceptorGetAliIdByLoginIdNoResult from=" + model.getTrackFrom() + ",chatSchema=" + chatSchema);
                    // Only debug builds show the conversion error dialog, rebuilt from the schema
                    // text.
                    if (ImLog.debug()) {
                        HermesBizUtil.showOpenChatIdConvertErrorForDebug(model.getContext(), Uri.parse(chatSchema), model.getTarget().loginId, null);
                    }
                }

                ImUtils.monitorUT(realHit, trackMap);
            });
        }
    }

    /**
     * Tm通路转换目标账号
     */
    public static class TmPassAction extends BaseChattingAction {

        /**
         * Name of the preference file holding cached bypass results, one entry per productId or
         * companyId.
         */
        private static final String TM_BYPASS = "TmBypass";
        public static final String FROM_PAGE_INQUIRY_SUCCESS = "inquiry_success";
        public static final String FROM_PAGE_ARRIVE_MARKETING_SHOP_DETAIL = "visiter_markting_shopDetail";
        public static final String FROM_PAGE_ARRIVE_MARKETING_PRODUCT_DETAIL = "visiter_markting_productDetail";

        /**
         * True only when the current target came from a network bypass response and false after a
         * cache hit; updateTmPassCache treats it as a reason to cache.
         */
        private boolean isPassFromNet;

        public TmPassAction(AFunc1<ChattingInitModel> callback) {
            super(callback);
        }

        /**
         * Decides whether the bypass step has work: no for an inquiry-success page unless forced,
         * no when neither productId nor companyId is set, otherwise whatever TmByPassManager
         * enables for the configured type; each outcome is recorded on the model's tracker.
         */
        private boolean judgeTmBypass(ChattingInitModel model) {
            //询盘成功之后默认不走tm通路
            if (TextUtils.equals(model.getFromPage(), FROM_PAGE_INQUIRY_SUCCESS) && !model.isForceByPass()) {
                model.getTmByPassTrackUtils().judgeResult(false, "fromPageInquirySuccessAndNotForceByPass", null);
                ImLog.tlogMsg(TAG, "fromPageInquirySuccessAndNotForceByPass. targetAliId=" + model.getTarget().getTargetAliId() + ",fromPage=" + model.getFromPage() + ",cId=" + model.getTarget().getCId() + "," + ChattingPerformanceTrack.getInstance().getBlockChatTrack().tLogTrackInfo());
                return false;

            }

            ImFullTrack tmPassTrack = ChattingPerformanceTrack.getInstance().getTmPassTrack();
            TrackMap trackMap = tmPassTrack.successTrackMap("judgeResult");

            // 没有key，则无法转换
            if (TextUtils.isEmpty(model.getProductId()) && TextUtils.isEmpty(model.getCompanyId())) {
                model.getTmByPassTrackUtils().judgeResult(false, "NoKey", trackMap);
                return false;
            }

            // The configured type depends on the force flag, and enable(type) turns it into the
            // yes or no answer.
            int type = TmByPassManager.getConfig(model.isForceByPass());

            boolean enable = TmByPassManager.enable(type);

            model.getTmByPassTrackUtils().judgeResult(type, trackMap);
            return enable;
        }

        /**
         * These mark methods write the performance track only when isSuggest is true, so the
         * inquiry path leaves bypass timing and result untouched.
         */
        private void markPassEnd(boolean isSuggest) {
            // 埋点
            if (isSuggest) {
                ChattingPerformanceTrack.getInstance().setBypassEndTime(SystemClock.elapsedRealtime());
            }
        }

        /**
         * Codes written in this class: 0 on a fetch error or empty id, 1 on a returned shop id, 2
         * when no fetch is needed or the cache answered, 3 on timeout, 4 for a pre-requested id.
         */
        private void markPassResult(int isSuccess, boolean isSuggest) {
            if (isSuggest) {
                ChattingPerformanceTrack.getInstance().setBypassResult(isSuccess);
            }
        }

        private void markPassStart(boolean isSuggest) {
            if (isSuggest) {
                ChattingPerformanceTrack.getInstance().setBypassStart(SystemClock.elapsedRealtime());
            }
        }

        /**
         * Fetches the shop account over the network while a main-looper timer races the request.
         * The timer calls next only if no response was recorded, and a response calls next only if
         * the timer had not fired. A response after the timeout is reported but does not change
         * the target. isFromInquiry allows the after-inquiry endpoint and turns off the
         * performance marks.
         */
        private void getTmBypassAccount(ChattingInitModel model, String requestKey, int type, boolean isFromInquiry) {

            boolean isSuggest = !isFromInquiry;
            // 埋点
            markPassStart(isSuggest);
            final TrackMap trackMap = new TrackMap("fromInquirySucc", isFromInquiry ? "1" : "0");

            if (ImLog.debug()) {
                ImLog.eMsg(TAG, "getTmBypassAccount begin");
            }

            // For example, with a timeout of 800 ms and a reply at 1200 ms the timer fires first,
            // records 3, sets hasTimeOut and calls next; the reply then only logs and reports.
            long timeOut = TmByPassManager.getTimeout();

            // Set first thing by both response handlers, so a timer that fires later sees that a
            // result already arrived.
            AtomicBoolean hasFetchCall = new AtomicBoolean(false);

            Handler handler = new Handler(Looper.getMainLooper());
            // Set by the timer once it has moved the chain on; both handlers check it before
            // calling next.
            AtomicBoolean hasTimeOut = new AtomicBoolean(false);
            handler.postDelayed(() -> {
                // 延迟任务到时，如果还没有结果，继续走流程
                if (!hasFetchCall.get()) {
                    markPassResult(3, isSuggest);
                    ImFullTrack tmPassTrack = getFullTrack();
                    TrackMap errorMap = tmPassTrack.errorTrackMap("fetchTimeOut", -1, "getTmPassTimeout");
                    model.getTmByPassTrackUtils().fetchFail("get_tm_pass_timeout", trackMap.addMap("tmRpcTimeoutAb", true).addMapAll(errorMap));

                    if (ImLog.debug()) {
                        ImLog.eMsg(TAG, "getTmBypassAccount hasTimeOut true and run next aliId=" + model.getTarget().aliId);
                    }
                    hasTimeOut.set(true);

                    // 进行下个步骤
                    next(model);

                } else {
                    if (ImLog.debug()) {
                        ImLog.eMsg(TAG, "getTmBypassAccount hasTimeOut false aliId=" + model.getTarget().aliId);
                    }
                }
            }, timeOut);

            // Runs when the task is started with executeNetwork below. The after-inquiry call
            // needs both tradeId and companyId; without either it falls back to the ordinary
            // lookup by type and requestKey with the current aliId and chat token.
            Job<TmBypass> log = () -> {

                // 询盘成功且有交易信息时，走询盘后的接口
                if (isFromInquiry && !TextUtils.isEmpty(model.getTradeId()) && !TextUtils.isEmpty(model.getCompanyId())) {
                    trackMap.addMap("tradeId", model.getTradeId());
                    return BizChat.getInstance().tmBypassAfterInquiry(model.getTradeId(), model.getCompanyId(), model.getTarget().chatToken);
                }

                return BizChat.getInstance().tmBypass(type, requestKey, model.getTarget().aliId, model.getTarget().chatToken);
            };

            Task.Builder<TmBypass> builder = TaskFactory.forJob(log);

            builder.onSuccess((Success<TmBypass>) tmBypass -> {
                // 如果已经处理过了
                hasFetchCall.set(true);

                String newTargetAliId = null;

                // A null response and a response without a shop id both count as an empty result;
                // only the failure reason tells them apart.
                if (tmBypass != null) {
                    newTargetAliId = tmBypass.getShopAliId();
                }

                if (ImLog.debug()) {
                    ImLog.eMsg(TAG, "getTmBypassAccount hasFetchCall success aliId=" + newTargetAliId);
                }

                ImFullTrack tmPassTrack = getFullTrack();

                boolean isSuggest1 = !isFromInquiry;
                // 埋点
                markPassEnd(isSuggest1);

                // On an empty result the target stays unchanged and the chain continues with the
                // original account.
                if (TextUtils.isEmpty(newTargetAliId)) {
                    markPassResult(0, isSuggest1);

                    // 进行下个步骤
                    if (!hasTimeOut.get()) {
                        next(model);
                    }

                    TrackMap errorMap = tmPassTrack.errorTrackMap("fetchFail", -2, (tmBypass != null) ? "serverReturnAnEmptyId" : "getNetResultNull");
                    model.getTmByPassTrackUtils().fetchFail((tmBypass != null) ? "server_return_empty_id" : "get_net_result_null", trackMap.addMapAll(errorMap));
                    return;
                }

                // Success is recorded before the timeout check, so a late success overwrites the
                // timer's 3 with 1 even though its id is dropped.
                markPassResult(1, isSuggest1);

                if (hasTimeOut.get()) {// 如果延迟已经到达则直接忽略这个结果
                    if (ImLog.debug()) {
                        ImLog.eMsg(TAG, "getTmBypassAccount success but ignore! preId=" + model.getTarget().aliId + ",newId=" + newTargetAliId);
                    }
                    return;
                }

                if (ImLog.debug()) {
                    ImLog.eMsg(TAG, "getTmBypassAccount success refresh! preId=" + model.getTarget().aliId + ",newId=" + newTargetAliId);
                }

                // Login id, aliId and chat token are replaced together, so the conversation step
                // addresses the shop account with its own token.
                model.getTarget().loginId = tmBypass.getShopLoginId();
                model.getTarget().aliId = newTargetAliId;
                model.getTarget().chatToken = tmBypass.getShopTargetChatToken();

                trackMap.addMap("distributeMessage", tmBypass.distributeMessage);

                // Marks the target as network-sourced so that updateTmPassCache will store it.
                isPassFromNet = true;


                TrackMap successMap = tmPassTrack.successTrackMap("fetchSuccess");
                model.getTmByPassTrackUtils().fetchSuccess(newTargetAliId, false, trackMap.addMapAll(successMap));

                // 进行下个步骤
                next(model);

                // 询盘成功之后获取到新aliId之后添加本地缓存
                if (isFromInquiry) {
                    // Written after the chain has moved on, using the loginId and aliId just set
                    // on the target.
                    updateTmPassCache(model, FROM_PAGE_INQUIRY_SUCCESS);
                }
            }).onError(e -> {
                // Mirrors the empty-result path: result 0, continue unless the timer already did,
                // then report.
                hasFetchCall.set(true);
                if (ImLog.debug()) {
                    ImLog.eMsg(TAG, "getTmBypassAccount hasFetchCall error");
                }

                boolean isSuggest1 = !isFromInquiry;
                // 埋点
                markPassEnd(isSuggest1);

                markPassResult(0, isSuggest1);

                // 进行下个步骤
                if (!hasTimeOut.get()) {
                    next(model);
                }

                String errorCode;
                // MtopException failures report the server's code and message; any other error is
                // reported as network_error with its message.
                if (e instanceof MtopException) {
                    MtopException
                            mtopException = (MtopException) e;
                    errorCode = mtopException.getErrorCode();
                    trackMap.addMap("detail", mtopException.getErrorMsg());
                } else {
                    errorCode = "network_error";
                    trackMap.addMap("detail", e.getMessage());
                }

                TrackMap errorMap = getFullTrack().errorTrackMap("fetchFail", -3, errorCode);
                model.getTmByPassTrackUtils().fetchFail(errorCode, trackMap.addMapAll(errorMap));
            }).executeNetwork();
        }

        @Override
        public boolean blockInternal(ChattingInitModel model) {
            // When the judge says no, a second judgeResult with reason notFromSpecificPage is
            // recorded after the one judgeTmBypass wrote, plus performance result 2.
            boolean hasPass = judgeTmBypass(model);

            if (!hasPass) {
                ImFullTrack tmPassTrack = ChattingPerformanceTrack.getInstance().getTmPassTrack();

                TrackMap trackMap = tmPassTrack.successTrackMap("judgeResult");

                // 如果不是直接打开聊天，则将跳转信息记录下来
                if (model.getContext() instanceof ChattingActivityV2 && !ImUtils.fromPageOpenChatDirect(model.getFromPage())) {
                    // For a chat screen whose fromPage is not a direct open, the launching intent
                    // data goes into the report; a missing intent is reported as NoIntent.
                    ChattingActivityV2 chattingActivityV2 = (ChattingActivityV2) model.getContext();

                    Intent intent = chattingActivityV2.getIntent();
                    String fromIntentData = intent != null ? intent.getDataString() : "NoIntent";
                    trackMap.addMap("fromIntentData", fromIntentData);
                }

                model.getTmByPassTrackUtils().judgeResult(false, "notFromSpecificPage", trackMap);

                ChattingPerformanceTrack.getInstance().setBypassResult(2);
            }

            if (ImLog.debug()) {
                ImLog.eMsg(TAG, "blockInternal=" + hasPass + ",Action=" + getClass().getSimpleName());
            }

            return hasPass;
        }

        /**
         * Stores loginId;aliId;currentTimeMillis under productId, or companyId when productId is
         * empty, in the TmBypass preference file, only for inquiry-success or marketing pages or a
         * network-sourced target. For productId P1, loginId a and aliId b the entry is a;b;
         * followed by the time in ms; nothing is written when both keys are empty.
         */
        public void updateTmPassCache(ChattingInitModel model, String actionName) {
            //更新缓存的tm位置
            if (FROM_PAGE_INQUIRY_SUCCESS.equals(model.getFromPage()) || isPassFromNet
                    || FROM_PAGE_ARRIVE_MARKETING_SHOP_DETAIL.equals(model.getFromPage()) || FROM_PAGE_ARRIVE_MARKETING_PRODUCT_DETAIL.equals(model.getFromPage())) {
                String requestKey = null;
                if (!TextUtils.isEmpty(model.getProductId())) {
                    requestKey = model.getProductId();
                } else if (!TextUtils.isEmpty(model.getCompanyId())) {
                    requestKey = model.getCompanyId();
                }

                if (!TextUtils.isEmpty(requestKey) && model.getTarget() != null) {
                    String result = model.getTarget().loginId + ";" + model.getTarget().aliId + ";" + System.currentTimeMillis();
                    // Written through the application context from getContext, not the model's
                    // activity.
                    PreferenceHelper.putStringInFile(getContext(), TM_BYPASS, requestKey, result);

                    ImFullTrack tmPassTrack = ChattingPerformanceTrack.getInstance().getTmPassTrack();
                    TrackMap trackMap = tmPassTrack.successTrackMap("cacheResult");
                    model.getTmByPassTrackUtils().cacheResult(model.getTarget().aliId, new TrackMap("reason", actionName).addMapAll(trackMap));
                }
            }
        }

        /**
         * Chooses the target in this priority: a pre-requested shop aliId, no change when there is
         * no key, the network with the after-inquiry route when forced on an inquiry-success page,
         * a cache refresh only for marketing pages, a valid cache entry, and last a plain network
         * lookup. run does not consult judgeTmBypass.
         */
        @Override
        public void run(ChattingInitModel model) {
            if (ImLog.debug()) {
                ImLog.eMsg(TAG, "run Action=" + getClass().getSimpleName());
            }

            //如果已经预先获取到aliId
            if (ImUtils.hasAliId(model.getTmPaasShopAliId())) {
                model.getTarget().aliId = model.getTmPaasShopAliId();

                // A pre-request hit is recorded as 4 even though nothing was fetched here.
                markPassResult(4, true);
                model.getTmByPassTrackUtils().fetchFromPreRequest(model.getTmPaasShopAliId());
                // 进行下个步骤
                next(model);
                return;
            }


            // productId wins over companyId; type is 1 for a productId key and 2 for a companyId
            // key and is passed to the network lookup.
            String requestKey = null;
            int type = 0;
            if (!TextUtils.isEmpty(model.getProductId())) {
                type = 1;
                requestKey = model.getProductId();
            } else if (!TextUtils.isEmpty(model.getCompanyId())) {
                type = 2;
                requestKey = model.getCompanyId();
            }

            // 如果Key为空则不做请求
            if (TextUtils.isEmpty(requestKey)) {
                // This failure goes on the blocking track rather than the bypass track, and the
                // chain still continues with the target unchanged.
                ImFullTrack tmPassTrack = ChattingPerformanceTrack.getInstance().getBlockChatTrack();

                TrackMap errorMap = tmPassTrack.errorTrackMap("fetchFail", -1, "requestKeyEmpty");
                model.getTmByPassTrackUtils().fetchFail("requestKeyEmpty", errorMap);

                // 进行下个步骤
                next(model);
                return;
            }

            // 询盘成功之后默认不走tm通路，如果含有强制走tm通路的参数就走tm通道
            if (FROM_PAGE_INQUIRY_SUCCESS.equals(model.getFromPage()) && model.isForceByPass()) {
                // With isFromInquiry true the after-inquiry endpoint may be used and the
                // performance marks are skipped.
                getTmBypassAccount(model, requestKey, type, true);
                return;
            }

            // 营销页面来源不走bypass，只更新缓存
            if (FROM_PAGE_ARRIVE_MARKETING_SHOP_DETAIL.equals(model.getFromPage()) || FROM_PAGE_ARRIVE_MARKETING_PRODUCT_DETAIL.equals(model.getFromPage())) {
                // Marketing sources skip any lookup; the current target is cached as it stands.
                updateTmPassCache(model, model.getFromPage());
                // 进行下个步骤
                next(model);
                return;
            }

            // 首先查缓存
            String result = PreferenceHelper.getStringFromFile(getContext(), TM_BYPASS, requestKey);
            if (!TextUtils.isEmpty(result) && result.contains(";")) {
                String[] split = result.split(";");
                // Needs at least three parts and a timestamp TmByPassManager still accepts;
                // otherwise control falls through to the network lookup.
                if (split.length >= 3 && TmByPassManager.isCacheValid(split[2])) {
                    if (ImLog.debug()) {
                        ImLog.eMsg(TAG, "getTmBypass from cache! preId=" + model.getTarget().aliId + ",newId=" + split[1]);
                    }

                    // The cached shop replaces loginId and aliId but not chatToken, which keeps
                    // its earlier value.
                    model.getTarget().loginId = split[0];
                    model.getTarget().aliId = split[1];
                    isPassFromNet = false;

                    ImFullTrack tmPassTrack = getFullTrack();

                    TrackMap successMap = tmPassTrack.successTrackMap("fetchSuccess");
                    model.getTmByPassTrackUtils().fetchSuccess(split[1], true, successMap);

                    ChattingPerformanceTrack.getInstance().setBypassResult(2);

                    // 如果cid为空则走到创建会话
                    if (TextUtils.isEmpty(model.getTarget().getCId())) {
                        next(model);
                    } else {
                        // A known cid ends the chain here, so neither conversation creation nor
                        // the conversation load runs.
                        end(model);
                    }

                    return;
                }
            }

            // 如果缓存无效则走网络查询
            getTmBypassAccount(model, requestKey, type, false);
        }
    }

    /**
     * 获取会话cid
     */
    public static class FetchConvIdAction extends BaseChattingAction {

        /**
         * The single pending connection listener; while it is set, later runs reuse it instead of
         * creating a new one.
         */
        private ImConnectionListener mImConnectionListener = null;

        public FetchConvIdAction(AFunc1<ChattingInitModel> callback) {
            super(callback);
        }

        /**
         * Blocks whenever the target has no conversation id; when it has one, create result 2 is
         * recorded at check time.
         */
        @Override
        public boolean blockInternal(ChattingInitModel model) {
            boolean noCid = !ImUtils.hasCId(model.getTarget().conversationId);

            boolean hasBlock = true;
            if (!noCid) {
                hasBlock = false;
                ChattingPerformanceTrack.getInstance().setCreateConvResult(2);
            }

            if (ImLog.debug()) {
                ImLog.eMsg(TAG, "blockInternal=" + hasBlock + ",Action=" + getClass().getSimpleName());
            }
            return hasBlock;
        }

        @Override
        public void run(ChattingInitModel model) {
            if (ImLog.debug()) {
                ImLog.eMsg(TAG, "run Action=" + getClass().getSimpleName());
            }

            // The chain continues only from inside the create callbacks or the connection
            // listener, never directly from here.
            this.getCIdAfterTmWithLogin(model, model.getTrackFrom());
            return;
        }

        /**
         * When the IM login service reports logged out and the getLoginGetCIdAfterTm switch is on,
         * creation waits for onReConnected; with the switch off it tries at once and reports that
         * it was not logged in.
         */
        private void getCIdAfterTmWithLogin(ChattingInitModel model, @NonNull TrackFrom trackFrom) {
            trackFrom.addNode("getCIdAfterTm");

            // 未登录时先登录
            if (!ImEngine.withAliId(model.getSelfAliId()).getLoginService().isLogin()) {
                if (ImAbUtils.getLoginGetCIdAfterTm()) {
                    if (ImLog.debug()) {
                        ImLog.eMsg(TAG, "FetchConvIdAction check login connect...");
                    }

                    trackFrom.addNode("CheckConnect");
                    final long connectBegin = SystemClock.elapsedRealtime();

                    // 如果还没注册连接监听器，则注册，避免多次注册
                    if (mImConnectionListener == null) {
                        // A listener kept from an earlier call is reused as is, along with the
                        // model, trackFrom and start time captured when it was built.
                        mImConnectionListener = new ImConnectionListener() {

                            @Override
                            public void onReConnected(int duration) {
                                long cost = SystemClock.elapsedRealtime() - connectBegin;
                                if (ImLog.debug()) {
                                    ImLog.eMsg(TAG, "FetchConvIdAction onReConnected. cost=" + cost);
                                }

                                trackFrom.addNode("LoginConnected");

                                // Creates the conversation, then unregisters and clears the field
                                // so the next offline run builds a fresh listener.
                                FetchConvIdAction.this.getCIdAfterTm(model, trackFrom);

                                ImEngine.withAliId(model.getSelfAliId()).getLoginService().unregisterConnectionListener(this);
                                FetchConvIdAction.this.mImConnectionListener = null;

                                // 连接时间超过100ms则上报
                                if (cost > 100) {
                                    // For example a 250 ms connect is reported and an 80 ms one is
                                    // not.
                                    ImUtils.monitorUT("getCIdAfterTmConnectCost", new TrackMap(trackFrom).addMap("connectCost", cost).addMap("selfAliId", model.getSelfAliId()).addMap("targetAliId", model.getTarget().aliId));
                                }
                            }

                            // Disconnect and reconnecting events are ignored, so the chain waits
                            // until a reconnect arrives.
                            @Override
                            public void onDisconnect(int code, String info, int r) {
                            }

                            @Override
                            public void onReConnecting(int r) {
                            }
                        };
                    }

                    ImEngine.withAliId(model.getSelfAliId()).getLoginService().registerConnectionListener(mImConnectionListener);

                    HermesLogin.doLogin(model.getSelfAliId(), null, trackFrom);

                    // The toast goes to the top activity rather than the model's context.
                    ToastHelper.showStringRes(ImUtils.getTopActivity(), R.string.messenger_connection_status_connecting);

                    ImUtils.monitorUT("getCIdAfterTmTryDoLogin", new TrackMap(trackFrom).addMap("selfAliId", model.getSelfAliId()).addMap("targetAliId", model.getTarget().aliId));

                } else {

                    ImUtils.monitorUT("getCIdAfterTmNotLogin", new TrackMap(trackFrom).addMap("selfAliId", model.getSelfAliId()).addMap("targetAliId", model.getTarget().aliId));

                    getCIdAfterTm(model, trackFrom);
                }

                return;
            }

            getCIdAfterTm(model, trackFrom);
        }

        /**
         * Creates the conversation with the current aliId and chat token, both possibly replaced
         * by the bypass step; an id moves the chain on, while an empty result or an error goes
         * through handleCreateConvFail.
         */
        private void getCIdAfterTm(ChattingInitModel model, @NonNull TrackFrom trackFrom) {
            if (ImLog.debug()) {
                ImLog.eMsg(TAG, "FetchConvIdAction createConvWithAliId");
            }

            ImFullTrack fullTrack = ChattingPerformanceTrack.getInstance().getTraceItem("createConversation");
            trackFrom.setImFullTrack(fullTrack);

            // Pairs with the end time set by markCreateConvSuccess or markCreateConvFail.
            ChattingPerformanceTrack.getInstance().setCreateConvStartTime(SystemClock.elapsedRealtime());
            trackFrom.addNode("createConvWithAliId");

            ImLog.tlogMsg(TAG, "getCIdAfterTm from=" + trackFrom + ",targetAliId=" + model.getTarget().aliId + "," + fullTrack.tLogTrackInfo());

            ChatCoreParam param = new ChatCoreParam.Builder().
                    selfAliId(model.getSelfAliId()).
                    targetAliId(model.getTarget().aliId).
                    chatToken(model.getTarget().chatToken).
                    fromPage(model.getFromPage()).
                    fromBizType(model.getFromBizType()).
                    schema(model.getSchema()).
                    build();

            ImEngine.withAliId(model.getSelfAliId()).getImConversationService().createConversation(param, new ImCallback<ImConversation>() {
                @Override
                public void onSuccess(@Nullable ImConversation result) {
                    // 如果结果为空或者cid为空
                    if (result == null || TextUtils.isEmpty(result.getId())) {
                        // An empty result is handled as a failure with code 0.
                        FetchConvIdAction.this.handleCreateConvFail(model, 0, "createWithAliIdNoResult");
                        TrackMap errorMap = fullTrack.errorTrackMap("ChatCreatePaasConv", 0, null);
                        ImUtils.monitorUT("ChatCreatePaasConv", new TrackMap("aliId", model.getTarget().aliId).addMap("type", "createWithAliIdNoResult").addMap("paasStatus", ImEngine.withAliId(model.getSelfAliId()).getLoginService().getLoginStatus().name()).addMap(trackFrom).addMapAll(errorMap));
                        return;
                    }

                    model.getTarget().conversationId = result.getId();

                    model.setConversation(result);

                    // 从conversation中取补偿ChatToken
                    String chatToken = ChatTokenUtils.getChatTokenByConversation(result);
                    // The conversation's token replaces the target's only when non-empty;
                    // otherwise the earlier token stays.
                    if (!TextUtils.isEmpty(chatToken)) {
                        model.getTarget().chatToken = chatToken;
                    }

                    // Success is marked after the id is stored, since the mark copies the
                    // conversation id into the performance track.
                    FetchConvIdAction.this.markCreateConvSuccess(model);

                    ImLog.tlogMsg(TAG, "getCIdAfterTm onSuccess. " + trackFrom + ",cId=" + model.getTarget().conversationId + ",targetAliId=" + model.getTarget().aliId + "," + fullTrack.tLogTrackInfo());

                    // 成功则进行下个Action
                    if (ImLog.debug()) {
                        ImLog.eMsg(TAG, "FetchConvIdAction success and next");
                    }
                    FetchConvIdAction.this.next(model);
                }

                @Override
                public void onError(Throwable err, @Nullable String errorMsg) {
                    // Errors that are not ImException fall back to code 0 and no message; the
                    // callback's own errorMsg only appears in the report as errorMsgDetail.
                    int errorCode = 0;
                    String errorMsg2 = null;
                    if (err instanceof ImException) {
                        ImException imException = (ImException) err;
                        errorCode = imException.getErrorCode();
                        errorMsg2 = imException.getErrorMessage();
                    }

                    FetchConvIdAction.this.handleCreateConvFail(model, errorCode, errorMsg2);

                    ImLog.tlogMsg(TAG, "getCIdAfterTm onError. " + trackFrom + ",targetAliId=" + model.getTarget().aliId + ",errorMsg=" + errorMsg2 + "," + fullTrack.tLogTrackInfo());

                    TrackMap errorMap = fullTrack.errorTrackMap("ChatCreatePaasConv", errorCode, errorMsg2);
                    ImUtils.monitorUT("ChatCreatePaasConv", new TrackMap("aliId", model.getTarget().aliId).addMap("type", "createWithAliId").addMap("errorMsgDetail", errorMsg).addMap("paasStatus", ImEngine.withAliId(model.getSelfAliId()).getLoginService().getLoginStatus().name()).addMap(trackFrom).addMapAll(errorMap));
                }
            }, trackFrom);
        }

        private void markCreateConvFail() {
            ChattingPerformanceTrack.getInstance().setCreateConvEndTime(SystemClock.elapsedRealtime());
            ChattingPerformanceTrack.getInstance().setCreateConvResult(0);
        }

        private void markCreateConvSuccess(ChattingInitModel model) {
            ChattingPerformanceTrack.getInstance().setCreateConvEndTime(SystemClock.elapsedRealtime());
            ChattingPerformanceTrack.getInstance().setCreateConvResult(1);
            ChattingPerformanceTrack.getInstance().setCid(model.getTarget().conversationId);
        }

        /**
         * The createConvFailedOpt switch picks the outcome: when on, it ends the chain, shows the
         * retry text with the code appended, for code 0 the text followed by (0), and closes a
         * chat activity; when off, the chain continues without a conversation id.
         */
        private void handleCreateConvFail(ChattingInitModel model, int errorCode, String errorMsg) {
            if (ImLog.debug()) {
                ImLog.eMsg(TAG, "FetchConvIdAction failed. errorMsg=" + errorMsg);
            }

            //创建会话失败需要进行日志埋点
            markCreateConvFail();

            if (ImBizAbUtils.createConvFailedOpt()) {
                //创建会话失败，直接退出
                end(model);

                String errorHint = getContext().getString(R.string.common_failed_retry) + " (" + errorCode + ")";
                ToastHelper.showText(getContext(), errorHint);

                // Only a chat activity is finished; any other context stays open.
                if (model.getContext() instanceof ChattingActivityV2) {
                    model.getContext().finish();
                }
            } else {
                // 失败也进行下个Action
                next(model);
            }

            if (ImLog.debug()) {
                ChatTokenDebugUtils.showOpenChatCreateConvFailedForDebug(model.getContext(), errorCode, errorMsg);
            }
        }
    }

    /**
     * 获取会话信息后进行下个Action
     */
    public static class TribeConversationModelAction extends BaseChattingAction {

        public TribeConversationModelAction(AFunc1<ChattingInitModel> callback) {
            super(callback);
        }

        @Override
        public boolean blockInternal(ChattingInitModel model) {
            // 永远不阻塞
            if (ImLog.debug()) {
                ImLog.eMsg(TAG, "blockInternal=false,Action=" + getClass().getSimpleName());
            }

            return false;
        }

        /**
         * Requests the conversation by id with the flag set to true and continues on both success
         * and error; the result is not stored on the model here.
         */
        @Override
        public void run(ChattingInitModel model) {
            if (ImLog.debug()) {
                ImLog.eMsg(TAG, "run Action=" + getClass().getSimpleName());
            }


            ImEngine.withAliId(model.getSelfAliId()).getImConversationService().getConversationById(model.getTarget().conversationId, true,
                    new ImCallback<ImConversation>() {
                        @Override
                        public void onSuccess(@Nullable ImConversation result) {
                            TribeConversationModelAction.this.onGetConversation(model, result);
                        }

                        @Override
                        public void onError(Throwable error, String errorMsg) {
                            TribeConversationModelAction.this.onGetConversation(model, null);
                        }
                    },
                    model.getTrackFrom());
        }

        /**
         * Both callback branches land here; the conversation argument is unused and the chain
         * always advances.
         */
        public void onGetConversation(ChattingInitModel model, @Nullable ImConversation conversation) {
            // 进行下个Action
            next(model);
        }
    }


    /**
     * 聊天初始化Action的基类
     */
    public abstract static class BaseChattingAction extends IBaseCorAction<ChattingInitModel> {

        public BaseChattingAction(AFunc1<ChattingInitModel> callback) {
            super(callback);
        }

        /**
         * Exposes the inherited isBlocked field to callers.
         */
        public boolean isBlocked() {
            return isBlocked;
        }

        /**
         * The application context, unlike model.getContext, which is the screen's activity.
         */
        public Context getContext() {
            return SourcingBase.getInstance().getApplicationContext();
        }

        /**
         * The bypass track used for TmPassAction's reports; getBlockedFullTrack returns the
         * blocking track instead.
         */
        public ImFullTrack getFullTrack() {
            return ChattingPerformanceTrack.getInstance().getTmPassTrack();
        }

        public ImFullTrack getBlockedFullTrack() {
            return ChattingPerformanceTrack.getInstance().getBlockChatTrack();
        }

        /**
         * Final so that every way a step ends clears the model's blocking flag before the end
         * callback runs.
         */
        @Override
        public final void end(ChattingInitModel model) {
            model.isChainBlocking = false;
            super.end(model);
        }

        /**
         * Wraps blockInternal and only ever sets the flag to true; a false answer leaves a flag
         * set by an earlier step in place.
         */
        @Override
        public boolean needBlock(ChattingInitModel model) {
            boolean isBlock = blockInternal(model);

            if (isBlock) {
                model.isChainBlocking = true;
            }

            return isBlock;
        }

        /**
         * 是否需要阻塞
         *
         * @param model 存储该界面上下文的业务模型对象类
         * @return true表示需要阻塞
         */
        public abstract boolean blockInternal(ChattingInitModel model);
    }
}
