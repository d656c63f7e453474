// Stand-in for the ANR canary SDK's file-lock kinds: shared (readers) or exclusive (one writer).
package com.alibaba.android.dingtalk.anrcanary.base.lock;

public enum LockType {
    SHARED_LOCK,
    EXCLUSIVE_LOCK
}
