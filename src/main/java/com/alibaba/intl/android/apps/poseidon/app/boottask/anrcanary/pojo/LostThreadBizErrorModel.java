package com.alibaba.intl.android.apps.poseidon.app.boottask.anrcanary.pojo;

import com.alibaba.ha.bizerrorreporter.module.BizErrorModule;

/**
 * A lost thread (dead loop or dead lock) as reported: its code, the threads (JSON), whether the app
 * was in the background, how it was detected, the main thread's stack and state (dead locks only)
 * and the exception carrying the thread's frames.
 */
public class LostThreadBizErrorModel {
    public static final String BUSINESS_TYPE = "ANR_CANARY_LOST_THREAD";

    public String exceptionCode;
    public String exceptionDetail;
    public boolean isBackground;
    public String detectType;
    public String mainThreadStack;
    public String mainThreadState;
    public Throwable throwable;

    public BizErrorModule buildBizErrorModule() {
        BizErrorModule module = new BizErrorModule();
        module.businessType = BUSINESS_TYPE;
        module.exceptionCode = exceptionCode;
        module.exceptionId = exceptionCode;
        module.exceptionDetail = exceptionDetail;
        module.exceptionArgs.put("isBackground", isBackground);
        module.exceptionArgs.put("detectType", detectType);
        if (mainThreadStack != null) {
            module.exceptionArgs.put("mainThreadStack", mainThreadStack);
            module.exceptionArgs.put("mainThreadState", mainThreadState);
        }
        module.throwable = throwable;
        module.thread = Thread.currentThread();
        return module;
    }
}
