// Stand-in for WindVane's performance monitor interface
// (android.taobao.windvane.monitor.WVPerformanceMonitorInterface). Only its per-request metrics
// record `a` is named by the project's code; with no monitor here nothing fills or reads it.
package android.taobao.windvane.monitor;

public interface WVPerformanceMonitorInterface {

    /** The metrics of one request the web container makes. */
    class a {
    }
}
