// Stand-in for the crash SDK's business-error record: what the app fills before handing it to
// BizErrorReporter (field names as the project's code sets them).
package com.alibaba.ha.bizerrorreporter.module;

import java.util.HashMap;
import java.util.Map;

public class BizErrorModule {
    public String businessType;
    public AggregationType aggregationType;
    public String exceptionCode;
    public String exceptionId;
    public String exceptionDetail;
    public String exceptionArg2;
    public Map<String, Object> exceptionArgs = new HashMap<>();
    public Thread thread;
    public Throwable throwable;
}
