package com.alibaba.intl.android.picture.ability;

public interface ImageAbility {
    /**
     * 使用 Glide 方案
     */
    @Deprecated
    default boolean isEnableGlideByBizModule(String bizModule) {
        // Defaults to false, so implementors need not override this deprecated switch.
        return false;
    }

    /**
     * 使用 AVIF 图片方案
     */
    boolean isEnableAVIFByBizModule(String bizModule);

    /**
     * 全局生效字段
     */
    boolean isEnableGlobalAVIF();
}
