/*
 * Bundles what the chat page's init chain reads and fills in. The page, the flags, the ids and the
 * tracking helper are fixed when the model is built. Three slots start null and change only
 * through their setters: the shop ali id, the track origin and the conversation. The public
 * isChainBlocking flag starts false.
 */
package com.alibaba.hermes.cor;

import android.alibaba.track.base.model.TrackFrom;
import android.app.Activity;
import android.net.Uri;

import com.alibaba.hermes.im.presenter.TmByPassTrackUtils;
import com.alibaba.openatm.model.ImConversation;
import com.alibaba.openatm.model.ImTarget;

/**
 * What the chat page's init chain works on: the page, the target (its ids may be replaced on the
 * way), the entry's keys and the conversation found at the end.
 */
public class ChattingInitModel {

    private final Activity mContext;
    private final boolean mForceByPass;
    private final String mFromPage;
    private final String mSelfAliId;
    private final ImTarget mTarget;
    private final String mProductId;
    private final String mCompanyId;
    private final String mTradeId;
    private final String mFromBizType;
    private final TmByPassTrackUtils mTmByPassTrackUtils;
    /**
     * This and the two fields below are the only mutable private state, and each stays null until
     * its setter runs.
     */
    private String mTmPaasShopAliId;
    private TrackFrom mTrackFrom;
    private ImConversation mConversation;
    /**
     * Public and false by default; nothing in this class sets it.
     */
    public boolean isChainBlocking;

    public ChattingInitModel(Activity context, boolean forceByPass, String fromPage, String selfAliId, ImTarget target,
                             String productId, String companyId, String tradeId, String fromBizType) {
        mContext = context;
        mForceByPass = forceByPass;
        mFromPage = fromPage;
        mSelfAliId = selfAliId;
        mTarget = target;
        mProductId = productId;
        mCompanyId = companyId;
        mTradeId = tradeId;
        mFromBizType = fromBizType;
        // Built once from fromPage, so the tracking helper and getFromPage always refer to the
        // same entry page.
        mTmByPassTrackUtils = new TmByPassTrackUtils(fromPage);
    }

    public Activity getContext() {
        return mContext;
    }

    public boolean isForceByPass() {
        return mForceByPass;
    }

    public String getFromPage() {
        return mFromPage;
    }

    public String getSelfAliId() {
        return mSelfAliId;
    }

    public ImTarget getTarget() {
        return mTarget;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getCompanyId() {
        return mCompanyId;
    }

    public String getTradeId() {
        return mTradeId;
    }

    public String getFromBizType() {
        return mFromBizType;
    }

    /** The link the chat page was opened with, if any. */
    public Uri getSchema() {
        // The intent is read on every call, so an intent replaced later is seen. The result is
        // null when there is no activity, no intent or no data.
        return mContext != null && mContext.getIntent() != null ? mContext.getIntent().getData() : null;
    }

    public TmByPassTrackUtils getTmByPassTrackUtils() {
        return mTmByPassTrackUtils;
    }

    public String getTmPaasShopAliId() {
        return mTmPaasShopAliId;
    }

    public void setTmPaasShopAliId(String tmPaasShopAliId) {
        mTmPaasShopAliId = tmPaasShopAliId;
    }

    public TrackFrom getTrackFrom() {
        return mTrackFrom;
    }

    public void setTrackFrom(TrackFrom trackFrom) {
        mTrackFrom = trackFrom;
    }

    /**
     * This is null until a link calls setConversation, so anything reading it earlier in the chain
     * must handle null.
     */
    public ImConversation getConversation() {
        return mConversation;
    }

    public void setConversation(ImConversation conversation) {
        mConversation = conversation;
    }
}
