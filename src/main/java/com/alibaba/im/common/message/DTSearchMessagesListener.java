/*
 * The caller passes getFirstListener() to its own first searchChatContent call with the same
 * params. Each page then either starts the next search with a new listener or posts the result.
 * All pages append to the one results list the caller handed in. Whether to go on is decided on
 * each page by comparing the keyword with the service's mCurrentSearchKey, so a newer search that
 * changes that field ends the chain after the page in flight.
 */
package com.alibaba.im.common.message;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.dingpaas.aim.AIMSearchChatContentListener;
import com.alibaba.dingpaas.aim.AIMSearchChatContentParams;
import com.alibaba.dingpaas.aim.AIMSearchChatResult;
import com.alibaba.dingpaas.aim.AIMSearchService;
import com.alibaba.dingpaas.base.DPSError;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.model.ImSearchMessageModel;
import com.alibaba.openatm.openim.factory.PaasMessageUtils;

import java.util.ArrayList;

/**
 * Runs a local message search page by page: each full page asks for the next, until the hits are all
 * read or another search started; the hits shown in search results go to the callback on the main
 * thread.
 */
public class DTSearchMessagesListener {

    private final ImMessageServiceDT mService;
    private final AIMSearchChatContentParams mParams;
    /**
     * Shared across every page and appended to in place, not copied, so the caller's list is the
     * one delivered.
     */
    private final ArrayList<ImSearchMessageModel> mResults;
    private final AIMSearchService mSearchService;
    private final String mCId;
    private final ImCallback<ArrayList<ImSearchMessageModel>> mCallback;
    /**
     * Success and error are both posted here, so the callback runs on the main thread whatever
     * thread the engine answers on.
     */
    private final Handler mMain = new Handler(Looper.getMainLooper());

    public DTSearchMessagesListener(ImMessageServiceDT service, AIMSearchChatContentParams params,
                                    ArrayList<ImSearchMessageModel> results, AIMSearchService searchService,
                                    String cId, ImCallback<ArrayList<ImSearchMessageModel>> callback) {
        mService = service;
        mParams = params;
        mResults = results;
        mSearchService = searchService;
        mCId = cId;
        mCallback = callback;
    }

    /**
     * The first page is counted from the offset already in mParams.
     */
    public AIMSearchChatContentListener getFirstListener() {
        return listener(mParams.offset);
    }

    /**
     * Each listener captures the offset its own page started at, so it can work out where the next
     * page begins.
     */
    private AIMSearchChatContentListener listener(int offset) {
        return new AIMSearchChatContentListener() {
            @Override
            public void onSuccess(ArrayList<AIMSearchChatResult> results, int totalCount) {
                String selfAliId = mService.mDTImCore.getAliId();
                for (AIMSearchChatResult result : results) {
                    // A hit without a message, or one the converter turns into null, is skipped,
                    // but it still counts toward the next offset.
                    ImSearchMessageModel model = result.getMessage() != null
                            ? PaasMessageUtils.convertAIMToSearch(selfAliId, result.getMessage()) : null;
                    if (model != null) {
                        mResults.add(model);
                    }
                }
                // Example: offset 0, maxNum 20, totalCount 45. Pages end at 20 and then 40, each
                // asking for more. The third page returns 5 hits, fewer than maxNum, so the list
                // is posted.
                int next = offset + results.size();
                // A null keyword never continues, so a single page is delivered.
                boolean sameSearch = mParams.keyword != null && mParams.keyword.equals(mService.mCurrentSearchKey);
                if (sameSearch && results.size() >= mParams.maxNum && next < totalCount) {
                    mSearchService.searchChatContent(ImMessageServiceDT.buildSearchParams(mParams.keyword, mCId, next), listener(next));
                } else {
                    // A search superseded by a newer one also posts what it gathered so far.
                    mMain.post(() -> mCallback.onSuccess(mResults));
                }
            }

            @Override
            public void onFailure(DPSError error) {
                // Only the error is reported; hits gathered on earlier pages are not passed on.
                mMain.post(() -> mCallback.onError(new IllegalStateException(String.valueOf(error)), String.valueOf(error)));
            }
        };
    }
}
