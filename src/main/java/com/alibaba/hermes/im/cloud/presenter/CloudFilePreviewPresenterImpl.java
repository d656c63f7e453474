/*
 * Runs one request per call. The screen is told it is ready right away, on the calling thread. The
 * fetch then runs as a TaskFactory job, and its success or error handler looks the screen up again
 * before reporting. Context is used only to find the activity the job is tied to.
 */
package com.alibaba.hermes.im.cloud.presenter;

import android.content.Context;
import android.nirvana.core.async.TaskFactory;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.im.common.api.BizChatDocuments;
import com.alibaba.im.common.model.cloud.CloudFileDetail;
import com.alibaba.im.common.model.cloud.FileNode;

import java.lang.ref.WeakReference;

/**
 * Asks the gateway for a cloud file's detail off the main thread and tells the screen, while it is
 * still there: ready first, then the detail or the error.
 */
public class CloudFilePreviewPresenterImpl implements CloudFilePreviewPresenter {

    private final Context mContext;
    /**
     * Held weakly so a pending request does not keep a closed screen in memory.
     */
    private final WeakReference<CloudFilePreviewView> mView;

    public CloudFilePreviewPresenterImpl(Context context, WeakReference<CloudFilePreviewView> view) {
        mContext = context;
        mView = view;
    }

    @Override
    public void requestCloudFileDetail(String selfAliId, FileNode fileNode, String authType, String conversationId) {
        CloudFilePreviewView view = mView.get();
        if (view != null) {
            view.onReadyView();
        }
        // The job is tied to an activity only when the context is a FragmentActivity; otherwise
        // null is passed.
        FragmentActivity activity = mContext instanceof FragmentActivity ? (FragmentActivity) mContext : null;
        TaskFactory.forFragmentActivityJob(activity,
                        () -> BizChatDocuments.getInstance().getFileDetail(selfAliId, fileNode, authType, conversationId))
                .success((CloudFileDetail detail) -> {
                    // The reference is read again when the result arrives because the screen may
                    // have been collected meanwhile; a null detail is still passed on.
                    CloudFilePreviewView target = mView.get();
                    if (target != null) {
                        target.onFinishView(detail);
                    }
                })
                .error(e -> {
                    CloudFilePreviewView target = mView.get();
                    if (target != null) {
                        target.onErrorView();
                    }
                })
                .execute();
    }
}
