/*
 * A weak reference that stores its referent's hash, or zero for a null referent, when it is built.
 */
package unnamed

import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
import kotlin.jvm.JvmField

class HashedWeakReference<T>(ref: T, queue: ReferenceQueue<T>?) : WeakReference<T>(ref, queue) {
    @JvmField
    val hash = ref?.hashCode() ?: 0
}
