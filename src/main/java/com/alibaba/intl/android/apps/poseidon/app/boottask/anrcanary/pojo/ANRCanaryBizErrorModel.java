package com.alibaba.intl.android.apps.poseidon.app.boottask.anrcanary.pojo;

import com.alibaba.android.dingtalk.anrcanary.data.ANRInfo;
import com.alibaba.ha.bizerrorreporter.module.BizErrorModule;

/**
 * An ANR as kept on disk until it is reported (JSON): its code and id, the canary's ANR record, the
 * process it happened in, when, and the app version then.
 */
public class ANRCanaryBizErrorModel {
    public static final String BUSINESS_TYPE = "ANR_CANARY";

    public String exceptionCode;
    public String exceptionId;
    public String exceptionDetail;
    public ANRInfo anrInfo;
    public boolean isBackground;
    public int pid;
    public long anrTime;
    public String appVersion;

    public BizErrorModule buildBizErrorModule() {
        BizErrorModule module = new BizErrorModule();
        module.businessType = BUSINESS_TYPE;
        module.exceptionCode = exceptionCode;
        module.exceptionId = exceptionId;
        module.exceptionDetail = exceptionDetail;
        module.exceptionArgs.put("isBackground", isBackground);
        module.exceptionArgs.put("pid", pid);
        module.thread = Thread.currentThread();
        return module;
    }
}
