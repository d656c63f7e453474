// Stand-in for the ANR canary SDK's entry: it counts as initialised once the canary's context has its
// configuration (the canary's Initializer sets it). An ANR-type query looks at the system's latest exit
// record of this app (Android 11+): an ANR kill in the foreground or background, else no ANR; no record,
// no answer. The record is not diagnosed further (the reason is null).
package com.alibaba.android.dingtalk.anrcanary;

import android.content.Context;

import com.alibaba.android.dingtalk.anrcanary.base.utils.ACUtils;
import com.alibaba.android.dingtalk.anrcanary.data.ANRType;
import com.alibaba.android.dingtalk.anrcanary.interfaces.ANRTypeCallback;
import com.alibaba.android.dingtalk.diagnosis.Diagnosis;
import com.alibaba.android.dingtalk.diagnosis.base.ANRProcessExitInfo;
import com.alibaba.android.dingtalk.diagnosis.base.ExitInfoListCallback;
import com.alibaba.android.dingtalk.diagnosis.base.ProcessExitInfo;

import java.util.List;

public final class ANRCanary {
    private static final ANRCanary INSTANCE = new ANRCanary();

    private ANRCanary() {
    }

    public static boolean hasInit() {
        return ANRCanaryContext.hasInit();
    }

    public static ANRCanary getInstance() {
        return INSTANCE;
    }

    public void queryANRType(final ANRTypeCallback callback) {
        Context context = ACUtils.getApplicationContext();
        if (context == null || callback == null || !Diagnosis.isSupport()) {
            return;
        }
        Diagnosis.getInstance().fetchExitInfoList(context, 0, new ExitInfoListCallback() {
            @Override
            public void onFind(List<ProcessExitInfo> processExitInfoList) {
                if (processExitInfoList.isEmpty()) {
                    return;
                }
                ProcessExitInfo latest = processExitInfoList.get(0);
                if (latest instanceof ANRProcessExitInfo) {
                    ANRProcessExitInfo anr = (ANRProcessExitInfo) latest;
                    callback.onFind(anr.getANRType() == 2 ? ANRType.BACKGROUND_KILL : ANRType.FOREGROUND_KILL, anr, null);
                } else {
                    callback.onFind(ANRType.NO_ANR, null, null);
                }
            }
        });
    }
}
