package unnamed

/** The carrier info of the last one-key prefetch, kept for the process so the sign-in page shows it at once. */
object OneKeyInfoCache {
    @Volatile
    private var info: CarrierInfo? = null

    fun get(): CarrierInfo? = info

    fun put(carrierInfo: CarrierInfo?) {
        info = carrierInfo
    }

    fun clear() {
        info = null
    }
}
