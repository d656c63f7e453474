/*
 * Keeps one parsed coupon source config in memory with the time it was stored, and treats it as
 * missing once ttlMs or more has passed since the last setConfig. resolve reads the fresh config
 * and hands it to CouponConfigParser.resolveFromConfig, keeping only Hit results. A single lock
 * guards every read and write, so config and loadedAt always change together.
 */
package com.galnetra.work.couponscan

import unnamed.CouponSrcConfig
import unnamed.CouponSrcResolution

class ConfigCache(
    private val ttlMs: Long = DEFAULT_TTL_MS,
) {

    private val lock = Any()

    private var config: CouponSrcConfig? = null
    private var loadedAt: Long = 0L

    /**
     * 使用内存缓存解析优惠券来源。
     *
     * 当内存配置缺失或已过期时返回 null。
     */
    fun resolve(sourceSrc: String): CouponSrcResolution? {
        val currentConfig = getFreshConfig() ?: return null
        // The four non-Hit outcomes (Unknown, NotCoupon, MissingFields, Invalid) all collapse to
        // null, as does an absent or stale cache.
        return (CouponConfigParser.resolveFromConfig(currentConfig, sourceSrc) as? CouponSrcResolveResult.Hit)?.unwrap()
    }

    fun getFreshConfig(): CouponSrcConfig? {
        synchronized(lock) {
            val currentConfig = config ?: return null
            val now = System.currentTimeMillis()
            // Expiry is inclusive: with the default 300000 ms, a config stored at t=0 is returned
            // at 299999 ms and rejected at 300000 ms. A stale value stays stored until it is
            // replaced or cleared.
            if (now - loadedAt >= ttlMs) {
                return null
            }
            return currentConfig
        }
    }

    /**
     * 将新加载或解析后的配置写入内存缓存。
     *
     * 缓存时间戳会在配置写入时刷新。
     */
    fun setConfig(config: CouponSrcConfig) {
        synchronized(lock) {
            this.config = config
            this.loadedAt = System.currentTimeMillis()
        }
    }

    private companion object {
        const val DEFAULT_TTL_MS = 5 * 60 * 1000L
    }

    fun clear() {
        synchronized(lock) {
            this.config = null
            this.loadedAt = 0L
        }
    }
}
