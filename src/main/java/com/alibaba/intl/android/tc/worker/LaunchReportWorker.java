package com.alibaba.intl.android.tc.worker;

import com.alibaba.intl.android.tc.flowin.TcLaunchContext;

/**
 * Reports a launch (plain, link or push; cold or hot) for attribution.
 */
public class LaunchReportWorker extends ReportWorker {

    public LaunchReportWorker(TcLaunchContext context) {
        super(context);
    }
}
