// Stand-in for the APM SDK's adapter a Weex page reports its performance through.
package com.taobao.monitor.performance;

public interface IWXApmAdapter {
}
