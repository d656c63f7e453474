// Stand-in for the APM SDK's factory of performance adapters, one per kind of page.
package com.taobao.monitor.performance;

public interface IApmAdapterFactory {
    IWXApmAdapter createAdapter(String type);
}
