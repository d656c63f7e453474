package unnamed

import kotlin.jvm.JvmField

open class SuppressionStrategy : PlatformSupport() {
    // An unknown SDK level (not running on Android) counts as supported.
    private fun isAtLeastSdk(version: Int): Boolean {
        val sdkInt = SdkVersion.sdkInt
        return sdkInt == null || sdkInt >= version
    }

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (isAtLeastSdk(19)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

    override fun getSuppressed(exception: Throwable): List<Throwable> {
        return if (isAtLeastSdk(19)) {
            exception.suppressed.toList()
        } else {
            super.getSuppressed(exception)
        }
    }

    object SdkVersion {
        // Read by reflection so that no Android classes are needed at compile time.
        @JvmField
        val sdkInt: Int? = run {
            val value = try {
                // Any failure, including the class being absent, or a non-Int value gives null.
                Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
            } catch (e: Throwable) {
                null
            }
            // A non-positive level is treated as unknown.
            value?.takeIf { it > 0 }
        }
    }
}
