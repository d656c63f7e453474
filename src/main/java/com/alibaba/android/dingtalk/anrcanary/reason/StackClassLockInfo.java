/*
 * A class-initialisation lock whose identity is its class name alone, so a lock made from a
 * static-initializer frame, which has no address, matches one parsed from a waiting-on line that
 * has an address.
 */
package com.alibaba.android.dingtalk.anrcanary.reason;

import androidx.annotation.NonNull;

import com.alibaba.android.dingtalk.anrcanary.base.stack.StackLockInfo;

import java.util.Objects;

public class StackClassLockInfo extends StackLockInfo {
    /**
     * Value given to class locks created from a name only, such as the lock of a static
     * initializer frame.
     */
    public static final int CLASS_LOCK_DEFAULT_HASH_CODE = Integer.MAX_VALUE;

    @Deprecated
    public StackClassLockInfo(@NonNull Object obj) {
        super(obj);
    }

    @Override // com.alibaba.android.dingtalk.anrcanary.base.stack.StackLockInfo
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        StackClassLockInfo that = (StackClassLockInfo) obj;
        // The lock value is left out, so locks on the same class match however they were created.
        return Objects.equals(this.mClassName, that.mClassName);
    }

    @Override // com.alibaba.android.dingtalk.anrcanary.base.stack.StackLockInfo
    public int hashCode() {
        // Derived from the class name alone, matching equals; a null name hashes to 0.
        String str = this.mClassName;
        if (str != null) {
            return str.hashCode();
        }
        return 0;
    }

    @Override // com.alibaba.android.dingtalk.anrcanary.base.stack.StackLockInfo
    public String toString() {
        return "StackClassLockInfo{className='" + this.mClassName + "'}";
    }

    public StackClassLockInfo(String clsName) {
        super(clsName, Integer.MAX_VALUE);
    }

    public StackClassLockInfo(String className, int hashCode) {
        super(className, hashCode);
    }
}
