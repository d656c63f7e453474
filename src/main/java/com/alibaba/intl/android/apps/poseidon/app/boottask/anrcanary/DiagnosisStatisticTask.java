/*
 * Backfills ANR reports at startup from the system's record of how the last ANR ended. init
 * silences diagnosis logging, then, if ANRCanary has been initialised, asks it for the last ANR
 * type. Only the two kill types go on, and only when no ANRCanary report files are stored; finally
 * only a foreground process-exit record is sent, marked "async".
 */
package com.alibaba.intl.android.apps.poseidon.app.boottask.anrcanary;

import android.content.Context;

import com.alibaba.android.dingtalk.anrcanary.ANRCanary;
import com.alibaba.android.dingtalk.anrcanary.base.utils.ACUtils;
import com.alibaba.android.dingtalk.anrcanary.data.ANRType;
import com.alibaba.android.dingtalk.anrcanary.data.DiagnosisANRReason;
import com.alibaba.android.dingtalk.anrcanary.interfaces.ANRTypeCallback;
import com.alibaba.android.dingtalk.diagnosis.base.ANRInfo;
import com.alibaba.android.dingtalk.diagnosis.base.ANRProcessExitInfo;
import com.alibaba.android.dingtalk.diagnosis.log.DiagnosisLog;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.ha.bizerrorreporter.BizErrorReporter;
import com.alibaba.ha.bizerrorreporter.module.BizErrorModule;
import com.alibaba.intl.android.apps.poseidon.app.boottask.anrcanary.pojo.ANRCanaryBizErrorModel;

public class DiagnosisStatisticTask {

    /**
     * ANR 等信息将存储在每一次 ANR 事件上报中
     */
    public static final String KEY_ANR_EXIT_INFO = "exitInfo";
    public static final String KEY_ANR_REASON = "reasonInfo";

    // 日志打印 TAG
    public static final String TAG = "Diagnosis";

    /**
     * 在 APP 初始化阶段查询 ANR 类型，补报未上报的 ANR 问题。
     */
    public static void init() {

        // Both methods are empty, so diagnosis log output passed to this logger is discarded.
        DiagnosisLog.setLogger(new DiagnosisLog.Logger() {
            @Override
            public void log(DiagnosisLog.Logger.LogLevel level, String msg) {
            }

            @Override
            public void log(DiagnosisLog.Logger.LogLevel level, String msg, Throwable throwable) {
            }
        });

        if (ANRCanary.hasInit()) {
            ANRCanary.getInstance().queryANRType(new ANRTypeCallback() {
                @Override
                public void onFind(ANRType anrType, ANRInfo anrInfo, DiagnosisANRReason diagnosisANRReason) {
                    DiagnosisLog.i("queryANRType=" + anrType);
                    // Any exception from the repair path is swallowed so it cannot escape the
                    // callback.
                    if (!anrType.equals(ANRType.NO_ANR)) {
                        try {
                            onFindANR(anrType, anrInfo, diagnosisANRReason);
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }
    }

    private static void onFindANR(ANRType anrType, ANRInfo anrInfo, DiagnosisANRReason diagnosisANRReason) {

        // DIALOG 类型不处理
        if (anrType.equals(ANRType.DIALOG_WAIT) || anrType.equals(ANRType.DIALOG_KILL)) {
            return;
        }

        // 仅对 KILL 类型的 ANR 保底上报
        if (!anrType.equals(ANRType.FOREGROUND_KILL)
                && !anrType.equals(ANRType.BACKGROUND_KILL)) {
            return;
        }

        // Stored files are sent by ANRCanaryStatisticTask's async path instead.
        if (ANRCanaryStatisticTask.containsFileBizError()) {
            // ANRCanaryBizError 存在待确认，以 ANRCanaryBizError 为准
            return;
        }

        repairSendANRBizError(SourcingBase.getInstance().getApplicationContext(),
                anrInfo,
                diagnosisANRReason);
    }

    private static void repairSendANRBizError(Context context,
                                              ANRInfo anrInfo,
                                              DiagnosisANRReason diagnosisANRReason) {
        DiagnosisLog.i("repairSendANRBizError, anrInfoType="
                + anrInfo.getANRType()
                + ", anrInfo="
                + anrInfo
                + ", reason="
                + diagnosisANRReason);

        // Any other ANRInfo kind is logged above and otherwise ignored.
        if (anrInfo instanceof ANRProcessExitInfo) {
            ANRProcessExitInfo anrProcessExitInfo = (ANRProcessExitInfo) anrInfo;
            ANRCanaryBizErrorModel statisticModel = new ANRCanaryBizErrorModel();
            // Without a reason, the code and id both fall back to "DiagnosisANR".
            String anrSignature = diagnosisANRReason == null ? "DiagnosisANR"
                    : diagnosisANRReason.getAnrSignature();
            statisticModel.exceptionCode = anrSignature;
            statisticModel.exceptionId = anrSignature;
            statisticModel.exceptionDetail = anrInfo.getTrace();
            // Record type 2 counts as background, as in ANRCanaryStatisticTask; background reports
            // are built but not sent.
            statisticModel.isBackground = anrInfo.getANRType() == 2;
            BizErrorModule bizErrorModule = statisticModel.buildBizErrorModule();
            bizErrorModule.exceptionArgs.put(KEY_ANR_EXIT_INFO, anrProcessExitInfo);
            bizErrorModule.exceptionArgs.put(KEY_ANR_REASON, String.valueOf(diagnosisANRReason));
            bizErrorModule.exceptionArgs.put("appVersion", ACUtils.getVersionName());
            bizErrorModule.exceptionArg2 = "async";
            bizErrorModule.thread = null;
            if (!statisticModel.isBackground) {
                // 仅前台生效
                BizErrorReporter.getInstance().send(context, bizErrorModule);
            }
        }
    }
}
