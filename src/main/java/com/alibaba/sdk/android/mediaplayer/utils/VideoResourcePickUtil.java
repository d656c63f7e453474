// Stand-in for the media SDK's backup-stream choice (here in src/main/java: it reads the app's
// DoveVideoInfo): the backup is the first H.264 stream with a URL.
package com.alibaba.sdk.android.mediaplayer.utils;

import android.text.TextUtils;

import com.alibaba.sdk.android.mediaplayer.model.DoveVideoInfo;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoResource;

public class VideoResourcePickUtil {

    public static DoveVideoResource pickBackUpVideoResource(DoveVideoInfo doveVideoInfo) {
        if (doveVideoInfo == null || doveVideoInfo.resources == null) {
            return null;
        }
        for (DoveVideoResource resource : doveVideoInfo.resources) {
            if (resource != null && !TextUtils.isEmpty(resource.video_url)
                    && (resource.definition == null || !resource.definition.endsWith("_265"))) {
                return resource;
            }
        }
        return null;
    }
}
