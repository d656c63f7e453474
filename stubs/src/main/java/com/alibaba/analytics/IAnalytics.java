// Stand-in for the analytics SDK's service handle, bound by AnalyticsMgr.init.
package com.alibaba.analytics;

public interface IAnalytics {
}
