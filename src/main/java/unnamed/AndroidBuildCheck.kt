package unnamed

internal object AndroidBuildCheck {
    const val ANDROID_BUILD_PRESENT: Boolean = false

    // Probes for android.os.Build; the outcome is not stored.
    init {
        runCatching { Class.forName("android.os.Build") }.isSuccess
    }

    @JvmStatic
    fun isAndroid(): Boolean = true
}
