/*
 * On first access, builds one TLS SSLContext with the platform's default key and trust managers
 * and a fresh SecureRandom, then hands out its socket factory.
 */
package com.alibaba.openatm.openim.weaknet.security

import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory

/**
 * 主要用于提供 SSLSocketFactory
 */
object FakeSSLSocketFactory {
    private lateinit var sslSocketFactory: SSLSocketFactory
    private lateinit var sslContext: SSLContext

    init {
        try {
            sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, null, SecureRandom())
            sslSocketFactory = sslContext.socketFactory
        } catch (e: Exception) {
        }
    }

    /**
     * If initialization threw, the lateinit field stays unset and this call throws
     * UninitializedPropertyAccessException.
     */
    fun getSSLSocketFactory(): SSLSocketFactory {
        return sslSocketFactory
    }
}
