/*
 * Creates a new AliPlayer on each request and keeps one release listener per player, oldest first,
 * in a single shared instance. When the number of tracked listeners passes the limit from
 * AliyunConfigUtil, the oldest listener is dropped and told to release its player. Callers that
 * release a player themselves should unregister through removeAliyunPlayer.
 */
package com.alibaba.sdk.android.mediaplayer.utils.aliyun_player_manager;

import android.content.Context;

import com.alibaba.sdk.android.mediaplayer.utils.AliyunConfigUtil;
import com.alibaba.sdk.android.mediaplayer.utils.AliyunPlayerUtil;
import com.alibaba.sdk.android.mediaplayer.utils.DoveLogUtil;
import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 阿里播放器管理中心
 */
public class AliyunPlayerManager {

    /**
     * The log tag is built from AliyunPlayerUtil's simple name, not this class's, plus a fixed
     * suffix.
     */
    private static final String TAG = AliyunPlayerUtil.class.getSimpleName() + ".AliSourcingMedia";

    //单例
    private static final AliyunPlayerManager INSTANCE = new AliyunPlayerManager();
    public static AliyunPlayerManager getInstance() {
        return INSTANCE;
    }

    /**
     * Ordered from oldest to newest, so index 0 is the next listener to be evicted.
     */
    private final List<OnAliyunPlayerReleaseListener> releaseListenerList = new ArrayList<>();

    private AliyunPlayerManager() {
    }

    public AliPlayer getAliyunPlayer(Context context, OnAliyunPlayerReleaseListener listener) {
        // When either argument is null, no player is created and nothing is registered.
        if (context == null || listener == null) {
            return null;
        }
        AliPlayer aliPlayer = AliPlayerFactory.createAliPlayer(context);
        releaseListenerList.add(listener);
        int size = AliyunConfigUtil.getAliyunPlayerMaxSize();
        // At most one listener is evicted per call; for example, with a limit of 3 the fourth call
        // leaves four entries, so the first is removed and notified, bringing the list back to
        // three.
        if (releaseListenerList.size() > size) {
            DoveLogUtil.logW(TAG, "AliyunPlayerManager: maxSize=" + size + ", " + "too many aliyun player, remove one");
            OnAliyunPlayerReleaseListener releaseListener = releaseListenerList.remove(0);//移除第一个
            releaseListener.onPlayerRelease();
        }
        return aliPlayer;
    }

    public void removeAliyunPlayer(OnAliyunPlayerReleaseListener listener) {
        if (listener == null) {
            return;
        }
        // Removal matches by equals, and a listener that was never registered is ignored.
        releaseListenerList.remove(listener);
    }

}
