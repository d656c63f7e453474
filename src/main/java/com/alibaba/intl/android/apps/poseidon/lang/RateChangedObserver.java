/*
 * Listens for currency rate changes through one instance that is registered once with
 * RateInterface. On each change it closes the freepage disk cache entry and calls
 * BizI18nUtil.getI18nFormatInfo, discarding the result.
 */
package com.alibaba.intl.android.apps.poseidon.lang;

import android.nirvana.core.cache.DiskManager;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.i18n.language.icu.BizI18nUtil;
import com.alibaba.intl.android.rate.base.RateChangedListener;
import com.alibaba.intl.android.rate.base.RateInterface;

public class RateChangedObserver implements RateChangedListener {
    private static RateChangedObserver sInstance;

    public static void registerRateChangedObserver() {
        if (null == sInstance) {
            RateInterface ri = RateInterface.getInstance();
            if (null != ri) {
                sInstance = new RateChangedObserver();
                ri.registerListener(sInstance);
            }
        }
    }

    private RateChangedObserver() {
    }

    @Override
    public void onRateChanged(String newRate) {
        // Both steps share one try block. If closing the cache entry throws, the format-info call
        // is skipped, and every error is caught and dropped.
        try {
            DiskManager.getInstance().closeEntry("freepage_data_cache");
            BizI18nUtil.getI18nFormatInfo(SourcingBase.getInstance().getApplicationContext(), null, null);
        } catch (Throwable ignore) {
        }
    }
}
