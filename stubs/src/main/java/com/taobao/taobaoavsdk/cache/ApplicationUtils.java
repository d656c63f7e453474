// Stand-in for the Taobao AV SDK's application holder.
package com.taobao.taobaoavsdk.cache;

import android.app.Application;

import com.taobao.media.MediaSystemUtils;

public class ApplicationUtils {
    public static void setApplicationOnce(Application application) {
        if (MediaSystemUtils.sApplication == null) {
            MediaSystemUtils.sApplication = application;
        }
    }
}
