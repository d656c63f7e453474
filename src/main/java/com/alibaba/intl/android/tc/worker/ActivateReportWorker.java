package com.alibaba.intl.android.tc.worker;

import com.alibaba.intl.android.tc.flowin.TcLaunchContext;

/**
 * Reports the activation (first start of the install) for attribution.
 */
public class ActivateReportWorker extends ReportWorker {

    public ActivateReportWorker(TcLaunchContext context) {
        super(context);
    }
}
