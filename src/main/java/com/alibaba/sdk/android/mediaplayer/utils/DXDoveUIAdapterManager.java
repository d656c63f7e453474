/*
 * A process-wide registry that maps UI mode strings to factories, each building a UI controller
 * adapter from rendering data. A static block registers five built-in modes.
 * createUIControllerAdapter() checks its arguments, finds the factory for the key and delegates to
 * it. registerUIAdapterFactory() adds a factory or replaces the one under an existing key. Every
 * built-in factory first applies the cover-image setup through MediaLibUtil, then sets what its
 * mode needs: duration, mute state or total time.
 */
package com.alibaba.sdk.android.mediaplayer.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import com.alibaba.sdk.android.mediaplayer.adapter.uicontrolleradapter.BaseUIControllerAdapter;
import com.alibaba.sdk.android.mediaplayer.adapter.uicontrolleradapter.Common1UIControllerAdapter;
import com.alibaba.sdk.android.mediaplayer.adapter.uicontrolleradapter.Common2UIControllerAdapter;
import com.alibaba.sdk.android.mediaplayer.adapter.uicontrolleradapter.Common3UIControllerAdapter;
import com.alibaba.sdk.android.mediaplayer.adapter.uicontrolleradapter.CompleteUIControllerAdapter;
import com.alibaba.sdk.android.mediaplayer.adapter.uicontrolleradapter.CoverImageUIControllerAdapter;
import com.alibaba.sdk.android.mediaplayer.model.DXRenderingData;

import java.util.HashMap;

import unnamed.Logger5;

public class DXDoveUIAdapterManager {
    private static final String TAG = DXDoveUIAdapterManager.class.getSimpleName() + ".AliSourcingMedia";

    public static final String UI_MODE_COMMON = "common";
    public static final String UI_MODE_COMMON_1 = "common1";
    public static final String UI_MODE_COMMON_2 = "common2";
    public static final String UI_MODE_COMMON_3 = "common3";
    public static final String UI_MODE_COMPLETE = "complete";

    /**
     * Static, so registrations made by any caller last for the life of the process and affect
     * every later lookup.
     */
    private static final HashMap<String, UIAdapterFactory> mAdapterFactoryHashMap = new HashMap<>();

    static {
        // The common and common1 modes differ only in the adapter class. Both return whatever
        // initCoverImageUIControllerAdapter returns.
        mAdapterFactoryHashMap.put(UI_MODE_COMMON, (context, renderingData) -> MediaLibUtil.initCoverImageUIControllerAdapter(new CoverImageUIControllerAdapter(context), renderingData));
        mAdapterFactoryHashMap.put(UI_MODE_COMMON_1, (context, renderingData) -> MediaLibUtil.initCoverImageUIControllerAdapter(new Common1UIControllerAdapter(context), renderingData));
        // Beyond the cover-image setup, common2 also shows the video duration.
        mAdapterFactoryHashMap.put(UI_MODE_COMMON_2, (UIAdapterFactory) (context, renderingData) -> {
            Common2UIControllerAdapter common2UIControllerAdapter = new Common2UIControllerAdapter(context);
            MediaLibUtil.initCoverImageUIControllerAdapter(common2UIControllerAdapter, renderingData);
            common2UIControllerAdapter.setDuration(MediaLibUtil.getVideoDuration(renderingData.videoData));
            return common2UIControllerAdapter;
        });
        // common3 sets the duration and the initial mute state from the rendering data.
        mAdapterFactoryHashMap.put(UI_MODE_COMMON_3, (UIAdapterFactory) (context, renderingData) -> {
            Common3UIControllerAdapter common3UIControllerAdapter = new Common3UIControllerAdapter(context);
            MediaLibUtil.initCoverImageUIControllerAdapter(common3UIControllerAdapter, renderingData);
            common3UIControllerAdapter.setDuration(MediaLibUtil.getVideoDuration(renderingData.videoData));
            common3UIControllerAdapter.setMute(renderingData.isMute);
            return common3UIControllerAdapter;
        });
        // Complete mode sets the mute state and puts the duration into the total-time display.
        mAdapterFactoryHashMap.put(UI_MODE_COMPLETE, (UIAdapterFactory) (context, renderingData) -> {
            CompleteUIControllerAdapter completeUIControllerAdapter = new CompleteUIControllerAdapter(context);
            MediaLibUtil.initCoverImageUIControllerAdapter(completeUIControllerAdapter, renderingData);
            completeUIControllerAdapter.setMute(renderingData.isMute);
            completeUIControllerAdapter.setTotalTime(MediaLibUtil.getVideoDuration(renderingData.videoData));
            return completeUIControllerAdapter;
        });
    }

    /**
     * 构造UIControllerAdapter实例，参数为空或key未注册时返回null
     */
    public static BaseUIControllerAdapter createUIControllerAdapter(Context context, String key, DXRenderingData renderingData) {
        // Any null argument returns null instead of throwing, so callers must handle a missing
        // adapter.
        if (null == context || null == key || null == renderingData) {
            Logger5.debug(TAG, "null == context || null == key || null == renderingData");
            return null;
        }

        // An unregistered key, including a mistyped mode, returns null with an error log telling
        // the caller to register first.
        if (!mAdapterFactoryHashMap.containsKey(key)) {
            Logger5.error(TAG, "!mAdapterFactoryHashMap.containsKey(" + key + "),Please register first");
            return null;
        }

        UIAdapterFactory uiAdapterFactory = mAdapterFactoryHashMap.get(key);

        if (null == uiAdapterFactory) {
            Logger5.error(TAG, "mAdapterFactoryHashMap.get(" + key + ") is null");
            return null;
        }

        // The result is whatever the factory returns, and a custom factory may return null.
        return uiAdapterFactory.createUIAdapter(context, renderingData);
    }

    /**
     * 注册UIAdapterFactory，重复注册时覆盖
     */
    public static void registerUIAdapterFactory(String key, UIAdapterFactory uiAdapterFactory) {
        // A null factory is ignored, and any factory already under that key stays.
        if (null == uiAdapterFactory) {
            Logger5.warn(TAG, "null==uiAdapterFactory");
            return;
        }
        // A duplicate only warns. The put below still replaces the old factory, so registering
        // "common" replaces the built-in cover-image factory.
        if (mAdapterFactoryHashMap.containsKey(key)) {
            Logger5.warn(TAG, key + " duplicate registration");
        }
        mAdapterFactoryHashMap.put(key, uiAdapterFactory);
    }

    /**
     * 获取UIControllerAdapter的工厂类
     */
    public interface UIAdapterFactory {
        /**
         * 创建UIControllerAdapter实例
         *
         * @param context       上下文，必要信息
         * @param renderingData 渲染数据，UIControllerAdapter中可能需要使用的数据
         * @return UIControllerAdapter实例
         */
        BaseUIControllerAdapter createUIAdapter(@NonNull Context context,
                                                @NonNull DXRenderingData renderingData);
    }
}
