/*
 * Manages the logged-in user's quick reply phrases: it loads, saves, edits and removes them
 * through BizFastReply on the database queue and passes each reloaded list to the optional viewer.
 * The type field of each FastReplyModel works as an ordering number. mNewestMessageId tracks the
 * highest one seen, so new and edited phrases get a larger number and sort first. Every change
 * ends in a reload, and a reload also seeds four default phrase keys for a user whose preference
 * flag is still false.
 */
package com.alibaba.hermes.im.presenter;

import android.alibaba.hermesbase.pojo.FastReplyModel;
import android.alibaba.hermesbase.service.FastReplyPresenter;
import android.alibaba.member.base.MemberInterface;
import android.content.Context;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.async.contracts.Success;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.alibaba.hermes.im.sdk.biz.BizFastReply;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.PreferenceHelper;
import unnamed.ExecutorRegistry;

public class PresenterFastReplyImpl implements FastReplyPresenter {
    private Context mContext;
    private FastReplyPresenter.FastReplyViewer mFastReplyViewer;

    /**
     * Starts at 1 and only ever rises, either by a reload taking the maximum or by nextMessageId
     * incrementing it.
     */
    private int mNewestMessageId = 1;
    /**
     * Size of the last non-empty list loaded; a null or empty load leaves it as it was.
     */
    private int mCount;

    // 是否初始化过快捷短语
    public static final String _PREFS_FAST_REPLY = "fast_reply";

    public PresenterFastReplyImpl(Context context,
                                  @Nullable FastReplyPresenter.FastReplyViewer view) {

        mContext = context;
        mFastReplyViewer = view;
    }

    @Override
    public boolean isCapacityFull() {
        // Reports full only above 20, that is, at 21 or more phrases.
        return mCount > 20;
    }

    @Override
    public void setFastReplyView(FastReplyViewer fastReplyViewer) {
        mFastReplyViewer = fastReplyViewer;
    }

    /**
     * 检测并初始化默认快捷短语
     */
    private void checkInitDefaultItems(final String userId) {
        // Per-user flag in the "fast_reply" preference file; once it is true, the defaults are not
        // saved again for that user.
        boolean init = PreferenceHelper.getBooleanFromFile(mContext, _PREFS_FAST_REPLY, userId, false);
        if (!init) {
            List<String> initList = new ArrayList<>();

            initList.add("messenger_chat_quickmessageforprice");
            initList.add("messenger_chat_quickmessageforproduct");
            initList.add("messenger_chat_quickmessageforsample");
            initList.add("messenger_chat_quickmessageforquantity");

            // Stores resource-style keys, not text. The flag is set only after this call, so if
            // the save throws, the flag stays false and the next reload tries again.
            BizFastReply.getInstance().saveFastReply(userId, 1, initList);
            PreferenceHelper.putBooleanInFile(mContext, _PREFS_FAST_REPLY, userId, true);
        }
    }

    /**
     * reload消息,并显示
     */
    private void reloadMessages() {
        // With no logged-in user nothing is loaded and the viewer is not called.
        final String userId = MemberInterface.getInstance().getLoginId();
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        TaskFactory.forJob(new Job<List<FastReplyModel>>() {
            @Override
            public List<FastReplyModel> doJob() throws Exception {
                checkInitDefaultItems(userId);
                return BizFastReply.getInstance().loadFastReplyList(userId);
            }
        }).success(new Success<List<FastReplyModel>>() {
            @Override
            public void result(List<FastReplyModel> fastReplyModels) {
                if (fastReplyModels != null && fastReplyModels.size() > 0) {
                    // Sorts by type in descending order: types 3, 7 and 5 become 7, 5 and 3, the
                    // counter becomes max(1, 7) = 7, and the next saved phrase gets 8.
                    Collections.sort(fastReplyModels, (model, model1) -> model1.getType() - model.getType());
                    int newestMsgId = fastReplyModels.get(0).getType();
                    // Locks the same monitor as nextMessageId, so the max merge and an increment
                    // cannot interleave.
                    synchronized (PresenterFastReplyImpl.this) {
                        mNewestMessageId = mNewestMessageId > newestMsgId ? mNewestMessageId : newestMsgId;
                    }
                    mCount = fastReplyModels.size();
                }
                // The viewer is called even for a null or empty list.
                if (mFastReplyViewer != null) {
                    mFastReplyViewer.showFastReplyMessages(fastReplyModels);
                }
            }
        }).fireOn(ExecutorRegistry.getDatabaseQueue());
    }

    @Override
    public void loadFastReplyList() {
        reloadMessages();
    }

    @Override
    public void removeFastReply(final FastReplyModel fastReplyDTO) {
        TaskFactory.forJob(new Job<Object>() {
            @Override
            public Object doJob() throws Exception {
                BizFastReply.getInstance().removeFastReply(fastReplyDTO);
                // Reloading from inside the job queues another job on the same database queue.
                reloadMessages();
                return null;
            }
        }).fireOn(ExecutorRegistry.getDatabaseQueue());
    }

    @Override
    public void editFastReply(final FastReplyModel model) {
        TaskFactory.forJob(new Job<Object>() {
            @Override
            public Object doJob() throws Exception {
                // Giving the edited phrase a new, higher number moves it to the top of the sorted
                // list.
                model.setType(nextMessageId());
                BizFastReply.getInstance().editFastReply(model);
                reloadMessages();
                return null;
            }
        }).fireOn(ExecutorRegistry.getDatabaseQueue());
    }

    @Override
    public void saveFastReply(final String content) {
        final String userId = MemberInterface.getInstance().getLoginId();
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        TaskFactory.forJob(new Job<Object>() {
            @Override
            public Object doJob() throws Exception {
                FastReplyModel model = new FastReplyModel();
                model.setType(nextMessageId());
                model.setUserId(userId);
                model.setFastReplyContent(content);

                BizFastReply.getInstance().saveFastReply(model);
                reloadMessages();
                return null;
            }
        }).fireOn(ExecutorRegistry.getDatabaseQueue());
    }

    /**
     * Pre-increment: with the counter at 7 it stores and returns 8.
     */
    private synchronized int nextMessageId() {
        return ++mNewestMessageId;
    }

}
