/*
 * Exposes members of short-named types as top-level functions with descriptive names. Each one
 * makes one member call with its own arguments unchanged and returns whatever that call returns.
 */
package unnamed

import java.io.IOException

import javax.net.ssl.SSLSocket

/**
 * Plain-function wrappers around header, connection-spec, cache and cookie members.
 */

fun addHeaderLine(builder: f34.a, line: String): f34.a = builder.f(line)
fun addHeader(builder: f34.a, name: String, value: String): f34.a = builder.g(name, value)

fun applyConnectionSpec(connectionSpec: vy1, sslSocket: SSLSocket, isFallback: Boolean) {
    connectionSpec.f(sslSocket, isFallback)
}

fun getCachedResponse(cache: c81, request: n57): i87? =
    cache.f(request)

fun toCookieString(cookie: g72, forObsoleteRfc2965: Boolean): String =
    cookie.y(forObsoleteRfc2965)

/**
 * The annotation declares IOException to Java callers; the function itself adds no handling of its
 * own.
 */
@Throws(IOException::class)
fun parseSetCookie(currentTimeMillis: Long, url: i84, setCookie: String): g72? =
    g72.f(currentTimeMillis, url, setCookie)
