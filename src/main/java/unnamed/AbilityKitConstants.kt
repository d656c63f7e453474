/*
 * Shared string constants: log tag, SDK name and main-thread check method name.
 */
package unnamed

/**
 * Constants for AbilityKit
 */
internal object AbilityKitConstants {
    const val LOG_TAG = "AbilityKit"
    const val SDK_NAME = "AbilityKit"
    const val MAIN_THREAD_CHECK_METHOD = "isMainThread"
}
