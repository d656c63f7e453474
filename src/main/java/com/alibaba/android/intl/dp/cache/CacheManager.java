/*
 * Loads the experiment config and the white list from their two disk caches and hands both to the
 * native layer in one pass, logging their contents.
 */
package com.alibaba.android.intl.dp.cache;

import android.text.TextUtils;

import com.alibaba.android.intl.dp.jni.DataPhantJNI;
import com.alibaba.android.intl.dp.track.EventTrack;

import unnamed.LogUtil;

public class CacheManager {

    public void initCache(Cache cache, Cache whiteListCache) {

        String localInfo = cache.getCache();
        String whiteListInfo = whiteListCache.getCache();

        LogUtil.log("DataPhantAndroid", "local info: " + localInfo);
        LogUtil.log("DataPhantAndroid", "whiteList info: " + whiteListInfo);

        // An empty config only raises an event; the empty value is still passed on below.
        if (TextUtils.isEmpty(localInfo)) {
            EventTrack.sendLog("read json empty");
        }
        DataPhantJNI.resetExperimentConfig(localInfo);
        DataPhantJNI.resetWhiteList(whiteListInfo);
        EventTrack.sendLog("磁盘缓存加载结束");
    }
}
