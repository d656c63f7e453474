/*
 * Forwards a batch of cloud file nodes to a chat target off the main thread and reports progress
 * through the SendCallback supplied at construction. batchForward calls onReady first and then
 * runs the forward request on the network queue. Each returned CloudFileCard becomes a
 * SendCloudResult handed to onFinish, and a thrown exception is reported to onError with code 11
 * instead.
 */
package com.alibaba.im.common.presenter;

import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.AsyncContract;

import androidx.annotation.NonNull;

import com.alibaba.im.common.api.BizChatDocuments;
import com.alibaba.im.common.cloud.SendCallback;
import com.alibaba.im.common.cloud.SendCloudResult;
import com.alibaba.im.common.model.cloud.CloudFileCard;
import com.alibaba.im.common.model.cloud.FileNode;
import com.alibaba.im.common.model.cloud.ImOssError;
import com.alibaba.im.common.oss.SendAssetManager;

import java.util.ArrayList;
import java.util.List;

import unnamed.ExecutorRegistry;

public class ForwardPresenterImpl implements ForwardPresenter {

    private final SendCallback mSendCallback;

    public ForwardPresenterImpl(@NonNull SendCallback sendCallback) {
        mSendCallback = sendCallback;
    }


    @Override
    public void batchForward(String selfAliId, List<FileNode> fileNodes, String ownerId, String targetId, String cid) {
        // onReady runs on the calling thread before the job is even built, so the callback sees it
        // ahead of any onError or onFinish from the job.
        mSendCallback.onReady();
        TaskFactory.forContract(new AsyncContract<ArrayList<CloudFileCard>>() {
            @Override
            public void error(Exception e) {
                mSendCallback.onError(new ImOssError(11, e.getMessage()));
            }

            @Override
            public ArrayList<CloudFileCard> doJob() throws Exception {
                // An empty card list is turned into null here, so result() gets null instead of an
                // empty list; either way onFinish receives an empty list.
                ArrayList<CloudFileCard> cards = BizChatDocuments.getInstance().batchForwardWithGroup(selfAliId, fileNodes, SendAssetManager.buildScene(ownerId, targetId, cid));
                if (cards != null && cards.size() > 0) {
                    return cards;
                }
                return null;
            }

            @Override
            public void result(ArrayList<CloudFileCard> cards) {
                List<SendCloudResult> sourceList = new ArrayList<>();
                if (cards != null && cards.size() > 0) {
                    for (CloudFileCard card : cards) {
                        if (card != null) {
                            sourceList.add(new SendCloudResult(card));
                        } else {
                            // A null card reports onError with result_empty, but the loop keeps
                            // going and onFinish still follows, so one call can produce both
                            // onError and onFinish with the non-null cards.
                            mSendCallback.onError(new ImOssError(11, "result_empty"));
                        }
                    }
                }
                mSendCallback.onFinish(sourceList);
            }
        }).executeOn(ExecutorRegistry.getNetworkQueue());

    }
}
