/*
 * Process-wide registry that hands out playback cores by key and releases them when their last
 * listener leaves. getCore returns the core stored under a non-empty key, or creates a core,
 * stores it and registers the caller on it. removeCore unregisters the caller and, once no
 * listeners remain, releases the core and drops its map entry. The map is built with
 * MAX_CORE_VIEW_COUNT, and its removal callback releases whichever core it drops.
 */
package com.alibaba.sdk.android.mediaplayer.videoview.live_core;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.alibaba.sdk.android.mediaplayer.model.DoveLiveInfo;
import com.alibaba.sdk.android.mediaplayer.model.DoveLiveType;
import com.alibaba.sdk.android.mediaplayer.utils.DoveLogUtil;
import com.alibaba.sdk.android.mediaplayer.videoview.live_core.aliyun.AliyunCoreVideoView;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 维护 base live 子类实例
 */
public class LiveCoreManager {
    private static final String TAG = "LiveCoreManager";
    private static final int MAX_CORE_VIEW_COUNT = 30;
    /**
     * A shared counter keeps generated keys distinct even when two calls fall in the same
     * millisecond.
     */
    private static final AtomicLong NO_REUSE_SEQ = new AtomicLong();

    private static final LiveCoreManager INSTANCE = new LiveCoreManager();

    public static LiveCoreManager getInstance() {
        return INSTANCE;
    }

    private final HashMap<String, BaseCoreVideoView> coreViewMap;

    public LiveCoreManager() {
        // Any core the bounded map drops is released through onCoreRelease, which also notifies
        // its registered listeners.
        coreViewMap = new BoundedLinkedHashMap<>(MAX_CORE_VIEW_COUNT, (key, value) -> {
            if (value != null) {
                DoveLogUtil.logD(TAG, "onEntryRemovedListener,key=" + key + ",isReuse=" + value.isReuse + ",超过最大数量限制,移除CoreView,并调用onCoreRelease");
                value.onCoreRelease();
            }
        });
    }

    /**
     * 生成新的直播实现内核
     */
    private @Nullable BaseCoreVideoView genNewCoreVideoView(Context context, DoveLiveInfo liveInfo, OnCoreStateListener outRef) {
        // Only the aliyun_rtc type produces a core; any other type yields null.
        if (liveInfo.liveType == DoveLiveType.aliyun_rtc) {
            return new AliyunCoreVideoView(context, liveInfo, outRef);
        }
        return null;
    }

    private String genNoReuseKey() {
        // For example, the third generated key is "no_reuse_" followed by the current millis, then
        // "_3".
        return "no_reuse_" + System.currentTimeMillis() + "_" + NO_REUSE_SEQ.incrementAndGet();
    }

    public boolean containCoreVideoView(String key) {
        return coreViewMap.containsKey(key);
    }

    public @Nullable BaseCoreVideoView getCore(String key, Context context, DoveLiveInfo liveInfo, OnCoreStateListener outRef) {
        try {
            DoveLogUtil.logD(TAG, "getCore,mapSize=" + coreViewMap.size() + ",key = " + key + ", liveInfo = " + liveInfo + ", listener = " + outRef);
            BaseCoreVideoView coreView;

            // An empty or null key means the caller wants a private core. A unique key is
            // generated and isReuse is false, so no other caller can look this core up by a shared
            // key.
            boolean isReuse = !TextUtils.isEmpty(key);
            if (TextUtils.isEmpty(key)) {
                key = genNoReuseKey();
            }
            // A key that maps to null is treated as absent, and a fresh core replaces it.
            if (coreViewMap.containsKey(key) && coreViewMap.get(key) != null) {
                coreView = coreViewMap.get(key);
                DoveLogUtil.logD(TAG, "getCore,map 中找到已有的 " + coreView.getClass().getSimpleName());
            } else {
                DoveLogUtil.logD(TAG, "getCore,isReuse=" + isReuse + ",map 中找不到可以复用的，生成一个新的返回");
                // The constructor makes outRef the activeRef of a new core. On a reused core the
                // activeRef changes only when start is called.
                coreView = genNewCoreVideoView(context, liveInfo, outRef);
                coreView.key = key;
                coreView.isReuse = isReuse;
                coreViewMap.put(key, coreView);
            }
            // The caller is registered on both paths, so each successful getCore must later be
            // matched by a removeCore with the same listener.
            coreView.registerOutRef(outRef);
            return coreView;
        } catch (Throwable e) {
            DoveLogUtil.logE(TAG, "getCore,error e=" + e);
            return null;
        }
    }

    @SuppressWarnings("ConstantConditions")
    public void removeCore(BaseCoreVideoView coreView, OnCoreStateListener outRef) {
        if (coreView == null) {
            return;
        }

        DoveLogUtil.logD(TAG, "removeCore,key=" + coreView.key + ",isReuse=" + coreView.isReuse + ",listener=" + outRef);
        coreView.unregisterOutRef(outRef);

        // Only the last listener leaving releases the core. The core is released first, then
        // removed from the map by its stored key, unless a newer core now holds that key.
        if (coreView.isEmptyOutRef()) {
            DoveLogUtil.logD(TAG, "removeCore,所有的依赖为空,调用 onCoreRelease ,并从 map 中移除");
            coreView.onCoreRelease();
            if (coreViewMap.get(coreView.key) == coreView) {
                coreViewMap.remove(coreView.key);
            }
        } else {
            DoveLogUtil.logD(TAG, "removeCore,存在其他依赖,不操作");
        }
    }
}
