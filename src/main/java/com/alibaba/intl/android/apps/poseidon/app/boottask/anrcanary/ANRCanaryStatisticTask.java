/*
 * Keeps ANR reports as JSON files so they can be sent either right away or on a later start.
 * saveANRCanaryBizError writes one file per ANR under the app's files directory, named from the
 * process name and the ANR time; reportSyncANRCanaryBizError reads that file back, sends it marked
 * "sync" and deletes it. At startup init sends every stored file marked "async", then deletes them
 * all; when Diagnosis is supported each async report is first matched against the system's ANR
 * record, which may drop it or change its code. Reports stored by another app version are dropped
 * on the async path.
 */
package com.alibaba.intl.android.apps.poseidon.app.boottask.anrcanary;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.android.dingtalk.anrcanary.base.log.ACLog;
import com.alibaba.android.dingtalk.anrcanary.base.utils.ACAppUtil;
import com.alibaba.android.dingtalk.anrcanary.base.utils.ACUtils;
import com.alibaba.android.dingtalk.anrcanary.compat.ProcessUtils;
import com.alibaba.android.dingtalk.anrcanary.data.ANRInfo;
import com.alibaba.android.dingtalk.anrcanary.data.DiagnosisANRReason;
import com.alibaba.android.dingtalk.anrcanary.data.ReasonInfo;
import com.alibaba.android.dingtalk.anrcanary.data.ReasonType;
import com.alibaba.android.dingtalk.diagnosis.Diagnosis;
import com.alibaba.android.dingtalk.diagnosis.base.ANRInfoCallback;
import com.alibaba.android.dingtalk.diagnosis.base.ANRProcessExitInfo;
import com.alibaba.android.dingtalk.diagnosis.utils.ChannelFileUtils;
import com.alibaba.android.dingtalk.diagnosis.utils.GeneralFileUtils;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.ha.bizerrorreporter.BizErrorReporter;
import com.alibaba.ha.bizerrorreporter.module.BizErrorModule;
import com.alibaba.intl.android.apps.poseidon.app.boottask.anrcanary.pojo.ANRCanaryBizErrorModel;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class ANRCanaryStatisticTask {

    private static final String DIAGNOSIS_TRACE = "systemTrace";
    private static final String DIAGNOSIS_BACKGROUND = "diagnosisBackground";

    /**
     * Set while an ANR is being confirmed; init sends nothing while it is true.
     */
    private static final AtomicBoolean sANRConfirming = new AtomicBoolean(false);

    public static void init() {
        if (ANRCanaryStatisticTask.isANRConfirming()) {
            // 正在确认 ANR 时跳过异步上报
            return;
        }
        reportAsyncANRCanaryBizError(SourcingBase.getInstance().getApplicationContext());
    }

    public static void setANRConfirming(boolean anrConfirming) {
        // Swaps only from the opposite value; if the flag already holds anrConfirming nothing
        // changes, so either way it ends equal to the argument.
        sANRConfirming.compareAndSet(!anrConfirming, anrConfirming);
    }

    private static boolean isANRConfirming() {
        return sANRConfirming.get();
    }

    private static void reportAsyncANRCanaryBizError(Context context) {
        // Files with identical contents collapse into one entry because the result is a set.
        final Set<String> bizErrorList = getAllFileBizError();
        if (!ACUtils.isEmpty(bizErrorList)) {
            // Without Diagnosis support nothing is sent, yet the files are still deleted below, so
            // those stored reports are discarded.
            if (Diagnosis.isSupport()) {
                for (String bizErrorText : bizErrorList) {
                    ANRCanaryStatisticTask.sendANRBizError(context, bizErrorText, false, null);
                }
            }
            clearAllFileBizError();
        }
        // The count is of distinct contents, which can be lower than the number of files.
        ACLog.i("findAsyncANRCanaryBizError count=" + bizErrorList.size());
    }

    /**
     * sync report ANRCanaryBizError
     */
    public static void reportSyncANRCanaryBizError(Context context, ANRInfo anrInfo) {
        // Sync reports pass the live ANRInfo, whose JSON replaces the stored detail, and they skip
        // both the version check and the Diagnosis query.
        final String file = getBizErrorFilePath(anrInfo.getAnrTime());
        sendANRBizError(context, ChannelFileUtils.readFile(new File(file)), true, anrInfo);
        // The file is deleted whether or not a report was sent.
        GeneralFileUtils.deleteFile(file);
        ACLog.i("reportSyncANRCanaryBizError count=1");
    }

    /**
     * save ANRInfo and ReasonInfo to file, it will be uploaded asynchronously next time app startup
     */
    public static String saveANRCanaryBizError(ANRInfo anrInfo) {
        // Without an ANR or its reason nothing is written and "" is returned.
        if (anrInfo == null) {
            return "";
        }
        ReasonInfo reasonInfo = anrInfo.getAnrReasonInfo();
        if (reasonInfo == null) {
            return "";
        }
        ANRCanaryBizErrorModel statisticModel = new ANRCanaryBizErrorModel();
        // The code comes from the reason's signature and the id from its type's signature;
        // appVersion is stored so the async path can skip files written by another version.
        statisticModel.exceptionCode = reasonInfo.getSignature();
        statisticModel.exceptionId = reasonInfo.getType().getSignature();
        statisticModel.anrInfo = anrInfo;
        statisticModel.isBackground = ACAppUtil.isAppBackgroundCompat();
        statisticModel.pid = android.os.Process.myPid();
        statisticModel.anrTime = anrInfo.getAnrTimestamp();
        statisticModel.appVersion = ACUtils.getVersionName();
        String bizErrorJson = ACUtils.toJsonString(statisticModel);
        // One file per anrTime: saving again for the same time overwrites the earlier file.
        String filePath = getBizErrorFilePath(anrInfo.getAnrTime());
        ChannelFileUtils.writeFile(filePath, bizErrorJson);
        ACLog.i("saveANRCanaryBizError, file=" + filePath);
        return bizErrorJson;
    }

    public static void clearAllFileBizError() {
        File[] files = getBizErrorFiles();
        if (ACUtils.isEmpty(files)) {
            return;
        }
        for (File file : files) {
            GeneralFileUtils.deleteFile(file);
        }
    }

    /**
     * 清除该 ANR 对应的上报文件
     */
    public static void clearANRCanaryBizError(ANRInfo anrInfo) {
        final String file = getBizErrorFilePath(anrInfo.getAnrTime());
        GeneralFileUtils.deleteFile(file);
        ACLog.i("clearANRCanaryBizError, file=" + file);
    }

    /**
     * Used by DiagnosisStatisticTask to leave an ANR to the stored reports instead of sending it
     * itself.
     */
    public static boolean containsFileBizError() {
        File[] files = getBizErrorFiles();
        return !ACUtils.isEmpty(files);
    }

    public static Set<String> getAllFileBizError() {
        File[] files = getBizErrorFiles();
        if (ACUtils.isEmpty(files)) {
            return Collections.emptySet();
        }
        final HashSet<String> result = new HashSet<>();
        for (File file : files) {
            result.add(ChannelFileUtils.readFile(file));
        }
        return result;
    }

    @Nullable
    private static File[] getBizErrorFiles() {
        final String parentPath = getBizErrorParentPath();
        final String prefix = getBizErrorFilePrefix();
        File curFile = new File(parentPath);
        if (curFile.exists() && curFile.isDirectory()) {
            // Matching uses contains, not startsWith, so any file whose name includes the prefix
            // anywhere is picked up.
            return curFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.contains(prefix);
                }
            });
        }
        // Null when the directory does not exist; the callers treat that like an empty list.
        return null;
    }

    @NonNull
    public static String getBizErrorParentPath() {
        StringBuilder parentPath = new StringBuilder();
        parentPath.append(ACUtils.getApplicationContext().getFilesDir().getAbsolutePath());
        parentPath.append(File.separator);
        parentPath.append("ANRCanary");
        return parentPath.toString();
    }

    @NonNull
    public static String getBizErrorFilePath(String anrTime) {
        StringBuilder filePath = new StringBuilder();
        filePath.append(getBizErrorParentPath());
        filePath.append(File.separator);
        filePath.append(getBizErrorFilePrefix());
        // E.g. a process simple name "main" and anrTime "12345" give
        // <filesDir>/ANRCanary/main_12345.json.
        filePath.append(anrTime);
        filePath.append(".json");
        return filePath.toString();
    }

    @NonNull
    public static String getBizErrorFilePrefix() {
        StringBuilder prefix = new StringBuilder();
        // Keys files by process, so each process lists and clears only names containing its own
        // prefix.
        prefix.append(ProcessUtils.getCurrentProcessSimpleName(ACUtils.getApplicationContext()));
        prefix.append("_");
        return prefix.toString();
    }

    private static BizErrorModule getBizErrorModule(ANRCanaryBizErrorModel model,
                                                    boolean isSyncReport,
                                                    ANRInfo diagnosisANRInfo) {
        // Diagnosis info, when given, replaces the stored detail, and a code containing the
        // MISREPORTED signature becomes the UNKNOWN signature.
        BizErrorModule bizErrorModule = model.buildBizErrorModule();
        if (diagnosisANRInfo != null) {
            bizErrorModule.exceptionDetail = ACUtils.toJsonString(diagnosisANRInfo);
            if (bizErrorModule.exceptionCode.contains(ReasonType.MISREPORTED.getSignature())) {
                bizErrorModule.exceptionCode = ReasonInfo.UNKNOWN.getSignature();
            }
        } else if (TextUtils.isEmpty(model.exceptionDetail)) {
            ANRInfo anrInfo = model.anrInfo;
            if (anrInfo != null) {
                bizErrorModule.exceptionDetail = ACUtils.toJsonString(anrInfo);
            }
        }
        bizErrorModule.exceptionArg2 = isSyncReport ? "sync" : "async";
        return bizErrorModule;
    }

    private static void sendANRBizError(Context context,
                                        String bizErrorJson,
                                        boolean isSyncReport,
                                        ANRInfo diagnosisANRInfo) {
        if (!TextUtils.isEmpty(bizErrorJson)) {
            try {
                // Any exception from parsing or sending is caught below, so a malformed file
                // simply sends nothing.
                ANRCanaryBizErrorModel model = JSON.parseObject(bizErrorJson, ANRCanaryBizErrorModel.class);
                if (model != null) {
                    String curVersion = ACUtils.getVersionName();
                    if (!isSyncReport && !curVersion.equals(model.appVersion)) {
                        // 如果为异步上的数据，版本号不一致代表有多版本，直接拦截
                        return;
                    }
                    final BizErrorModule bizErrorModule = getBizErrorModule(model, isSyncReport, diagnosisANRInfo);
                    // Only async reports on devices with Diagnosis support go through the
                    // exit-info query; sync reports and unsupported devices are sent directly.
                    if (!isSyncReport && Diagnosis.isSupport()) {
                        sendBizErrorAfterDiagnosis(context, model, bizErrorModule);
                    } else {
                        ACLog.i("sendANRBizError, sync = " + isSyncReport);
                        BizErrorReporter.getInstance().send(context, bizErrorModule);
                    }
                }
            } catch (Exception e) {
                // 反序列化解析错误
            }
        }
    }

    /**
     * 通过 Diagnosis 查询 ANR 信息后再上报
     */
    private static void sendBizErrorAfterDiagnosis(Context context,
                                                   final ANRCanaryBizErrorModel errorModel,
                                                   final BizErrorModule bizErrorModule) {
        // The report is sent only inside onFind; record type 0 (no ANR) and type 2 (background)
        // return without sending.
        Diagnosis.getInstance().queryANRInfo(context, errorModel.pid, errorModel.anrTime, new ANRInfoCallback() {
            @Override
            public void onFind(final com.alibaba.android.dingtalk.diagnosis.base.ANRInfo diagnosisANRInfo) {
                bizErrorModule.exceptionArgs.put("exitInfo", diagnosisANRInfo);
                int anrType = diagnosisANRInfo.getANRType();
                if (anrType == 0) {
                    // 避免误报，不上报
                    bizErrorModule.exceptionCode = ANRCanaryReportType.MISTAKE_REPORT.name();
                    ACLog.i("Diagnosis confirm no anr occur, intercept report anr biz error");
                    return;
                } else if (anrType == 2) {
                    // 后台类型 ANR 不上报
                    return;
                }
                bizErrorModule.exceptionArgs.put(DIAGNOSIS_BACKGROUND, anrType == 2);
                String traceInfo = diagnosisANRInfo.getTrace();
                if (diagnosisANRInfo instanceof ANRProcessExitInfo) {
                    // 进程名不属于本应用时标记为黑产
                    String processName = context.getPackageName();
                    // Uses contains, so a sub-process name built on the package name still counts
                    // as the app's own.
                    if (!((ANRProcessExitInfo)diagnosisANRInfo).getProcessName().contains(processName)) {
                        bizErrorModule.exceptionCode = DiagnosisANRReason.REASON_DARK_INDUSTRY.getAnrSignature();
                    }
                }
                bizErrorModule.exceptionArgs.put(DIAGNOSIS_TRACE, traceInfo);
                // Repeated here because the async path called getBizErrorModule without diagnosis
                // info, so a MISREPORTED code has not yet been rewritten.
                if (bizErrorModule.exceptionCode.contains(ReasonType.MISREPORTED.getSignature())) {
                    bizErrorModule.exceptionCode = ReasonInfo.UNKNOWN.getSignature();
                }
                ACLog.i("sendANRBizError with Diagnosis ANR info");
                BizErrorReporter.getInstance().send(context, bizErrorModule);
            }
        });
    }

}
