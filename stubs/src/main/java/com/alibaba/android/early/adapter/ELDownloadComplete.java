// Stand-in for the early-loading SDK's download callback.
package com.alibaba.android.early.adapter;

import com.alibaba.android.early.module.ELError;

import org.json.JSONObject;

public interface ELDownloadComplete {
    /** Either error is set, or resultData holds the answer (null when nothing had to be loaded). */
    void downloadComplete(ELError error, JSONObject resultData);
}
