/*
 * Implements IUploadStats by forwarding to an UploadStatAppMonitorImpl that is created on first
 * use. Commits that carry no data are dropped, and each module and monitor-point pair is forwarded
 * for registration only once per instance.
 */
package com.alibaba.intl.android.mtop.statistic;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import mtopsdk.mtop.stat.IUploadStats;
import mtopsdk.mtop.stat.UploadStatAppMonitorImpl;

/**
 * @Description: 上传统计实现类
 */

public class MtopUploadStats implements IUploadStats {
    private HashMap<String, Boolean> mRegisterModules = null;
    private IUploadStats mInnerIUploadStats = null;

    private synchronized IUploadStats getInnerIUploadStats() {
        if (mInnerIUploadStats == null) {
            mInnerIUploadStats = new UploadStatAppMonitorImpl();
        }
        return mInnerIUploadStats;
    }

    @Override
    public void onCommit(String module, String monitorPoint, Map<String, String> dimensionMap,
                         Map<String, Double> measureMap) {
        // A commit is dropped only when both maps are null; one null map is still forwarded.
        if (dimensionMap == null && measureMap == null) {
            return;
        }
        getInnerIUploadStats().onCommit(module, monitorPoint, dimensionMap, measureMap);
    }

    @Override
    public void onRegister(String module, String monitorPoint, Set<String> dimensionSet,
                           Set<String> measureSet, boolean autoCalculateKeyStat) {
        // Registration is skipped only when both names are empty, or below when both sets are
        // null. A single empty name still registers.
        if (TextUtils.isEmpty(module) && TextUtils.isEmpty(monitorPoint)) {
            return;
        }
        if (dimensionSet == null && measureSet == null) {
            return;
        }
        // For example, module "net" and point "stat" give the key "net_stat". A null module gives
        // "null_stat".
        String key = module + "_" + monitorPoint;
        HashMap<String, Boolean> registerModules = mRegisterModules;
        if (registerModules == null) {
            registerModules = new HashMap<>();
        }
        mRegisterModules = registerModules;
        // The first registration's sets and autoCalculateKeyStat flag win; later calls with the
        // same key are not forwarded.
        if (!registerModules.containsKey(key)) {
            getInnerIUploadStats().onRegister(module, monitorPoint, dimensionSet, measureSet,
                    autoCalculateKeyStat);
            registerModules.put(key, true);
        }
    }
}
