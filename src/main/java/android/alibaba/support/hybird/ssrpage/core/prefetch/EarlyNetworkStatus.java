package android.alibaba.support.hybird.ssrpage.core.prefetch;

/**
 * Where an early (prefetch) page request stands: not started, answer arriving, finished.
 */
public enum EarlyNetworkStatus {
    ready,
    request_transmission,
    request_finish
}
