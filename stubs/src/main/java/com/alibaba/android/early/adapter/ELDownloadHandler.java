// Stand-in for the early-loading SDK's downloader contract, implemented by the app.
package com.alibaba.android.early.adapter;

import com.alibaba.android.early.module.ELCdnRequest;
import com.alibaba.android.early.module.ELFileRequest;
import com.alibaba.android.early.module.ELMtopRequest;

public interface ELDownloadHandler {
    void downloadMtopTask(ELMtopRequest request, ELDownloadComplete listener);

    void downloadFileTask(ELFileRequest request, ELDownloadComplete listener);

    void downloadCdnTask(ELCdnRequest request, ELDownloadComplete listener);
}
