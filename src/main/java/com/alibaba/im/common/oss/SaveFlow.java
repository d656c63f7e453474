/*
 * Saves a file the user already has in the chat to their personal cloud disk. The request is
 * checked first, then a loading dialog is shown if a view is attached. The server call runs as an
 * activity-bound job on the network queue. The result code then picks the success path or a
 * failure message.
 */
package com.alibaba.im.common.oss;

import android.app.Activity;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.async.contracts.Success;
import android.text.TextUtils;

import com.galnetra.android.app.R;
import com.alibaba.im.common.api.BizChatDocuments;
import com.alibaba.im.common.model.cloud.BaseSaveResult;
import com.alibaba.openatm.util.ImLog;

import unnamed.ExecutorRegistry;

/*保存到云盘*/
public class SaveFlow extends FlowHandler {

    @Override
    public void handle(final Request request) {
        ImLog.tlogMsg("FlowHandler", "SaveFlow begin");
        // Returns without any callback or dialog when the context is missing or either id is zero,
        // because the server call needs both ids.
        if (request.getContext() == null || request.getId() == 0 || request.getParentId() == 0) {
            return;
        }
        if (request.getIViewStatus() != null) {
            request.getIViewStatus().showLoadingDialog();
        }
        // The context must be an Activity for this cast, since the job is tied to that activity.
        TaskFactory.forActivityJob((Activity) request.getContext(), new Job<BaseSaveResult>() {
            @Override
            public BaseSaveResult doJob() throws Exception {
                return BizChatDocuments.getInstance().saveToPersonCloudDisk(request.getSelfAliId(), request.getId(), request.getParentId());
            }
        }).onError((new android.nirvana.core.async.contracts.Error() {
            @Override
            public void error(Exception e) {
                // The dialog is closed before the failure callback in this path and in the success
                // path.
                dismissDialog(request);
                // An exception with a null or empty message falls back to the generic failure
                // text.
                if (TextUtils.isEmpty(e.getMessage())) {
                    onSaveFailed(request, request.getContext().getString(R.string.common_failed));
                } else {
                    onSaveFailed(request, e.getMessage());
                }
            }
        })).onSuccess(new Success<BaseSaveResult>() {
            @Override
            public void result(BaseSaveResult result) {
                dismissDialog(request);
                if (result == null) {
                    onSaveFailed(request, request.getContext().getString(R.string.common_failed));
                    return;
                }
                // Code 200 means saved and 3001 means the file already exists in the cloud disk;
                // any other code, and a null result, gives the generic failure.
                switch (result.code) {
                    case 200:
                        onSaveSuccess(request);
                        break;
                    case 3001:
                        onSaveFailed(request, request.getContext().getString(R.string.alicloud_driver_file_exist));
                        break;
                    default:
                        onSaveFailed(request, request.getContext().getString(R.string.common_failed));
                        break;
                }
            }
        }).priority(5).execute(ExecutorRegistry.getNetworkQueue());

    }
}
