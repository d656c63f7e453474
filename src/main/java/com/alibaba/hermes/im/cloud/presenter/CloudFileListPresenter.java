package com.alibaba.hermes.im.cloud.presenter;

import android.nirvana.core.async.TaskFactory;

import com.alibaba.hermes.im.CloudFileListActivity;
import com.alibaba.im.common.api.BizChatDocuments;
import com.alibaba.im.common.model.cloud.CloudFileList;

/**
 * Loads the pages of the signed-in user's cloud disk for the file list screen: a refresh asks for
 * the first page, a load-more for the files created before the last one shown. currentIndex is the
 * page of the last request (0 = first); the screen replaces its list on page 0 and appends after.
 * A failed request answers the screen with no files.
 */
public class CloudFileListPresenter {

    public int currentIndex = 0;
    private final CloudFileListActivity mActivity;

    public CloudFileListPresenter(CloudFileListActivity activity) {
        mActivity = activity;
    }

    public void refreshCloudFileList() {
        currentIndex = 0;
        request(-1L);
    }

    public void loadMoreCloudFileList(long startTime) {
        currentIndex++;
        request(startTime);
    }

    private void request(long startTime) {
        TaskFactory.forFragmentActivityJob(mActivity, () -> BizChatDocuments.getInstance().openPersonCloudDisk(startTime))
                .success((CloudFileList result) -> mActivity.onRequestCloudFileList(result == null ? null : result.list, true))
                .error(e -> mActivity.onRequestCloudFileList(null, false))
                .execute();
    }
}
