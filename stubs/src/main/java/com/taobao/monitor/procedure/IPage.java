// Stand-in for the APM SDK's page handle: one screen the monitor measures. DEFAULT_PAGE is the
// page answered when no page manager is installed (nothing is measured for it).
package com.taobao.monitor.procedure;

public interface IPage {
    IPage DEFAULT_PAGE = new IPage() {
    };
}
