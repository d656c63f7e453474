package android.alibaba.support.hybird.zcache.worker;

/**
 * Which queue an AscWorker's work runs on.
 */
public enum AscWorkerType {
    NETWORK_WORK,
    DATABASE_WORK,
    NORMAL_ASYNC_WORK
}
