package unnamed

import java.net.InetSocketAddress
import okhttp3.Address
import java.net.Proxy

/** A route to an address through a proxy and a socket address.  */
class Route(
  /** The address that this route reaches. */
  @get:JvmName("address") val address: Address,
  /** The proxy to use. */
  @get:JvmName("proxy") val proxy: Proxy,
  /** The socket address to use. */
  @get:JvmName("socketAddress") val socketAddress: InetSocketAddress
) {
  /** Returns the underlying address. */
  @JvmName("-deprecated_address")
  @Deprecated(
      message = "moved to val",
      replaceWith = ReplaceWith(expression = "address"),
      level = DeprecationLevel.ERROR)
  /**
   * ERROR level blocks Kotlin callers; the JvmName keeps this function's JVM name from clashing
   * with the property getter.
   */
  fun address(): Address = address

  /** Returns the Java-level proxy configuration. */
  @JvmName("-deprecated_proxy")
  @Deprecated(
      message = "moved to val",
      replaceWith = ReplaceWith(expression = "proxy"),
      level = DeprecationLevel.ERROR)
  fun proxy(): Proxy = proxy

  @JvmName("-deprecated_socketAddress")
  @Deprecated(
      message = "moved to val",
      replaceWith = ReplaceWith(expression = "socketAddress"),
      level = DeprecationLevel.ERROR)
  fun socketAddress(): InetSocketAddress = socketAddress

  /**
   * Routes are equal only when address, proxy and socket address all match; hashCode combines the
   * same three fields, so equal routes hash alike.
   */
  override fun equals(other: Any?) =
      other is Route &&
      other.address == address &&
      other.proxy == proxy &&
      other.socketAddress == socketAddress

  /** Returns true if this route tunnels HTTPS through an HTTP proxy.  */
  fun requiresTunnel() = address.sslSocketFactory != null && proxy.type() == Proxy.Type.HTTP

  override fun hashCode(): Int {
    var result = 17
    result = 31 * result + address.hashCode()
    result = 31 * result + proxy.hashCode()
    result = 31 * result + socketAddress.hashCode()
    return result
  }

  /**
   * Only the socket address is printed, so routes differing by address or proxy can print
   * identically.
   */
  override fun toString(): String {
    return "Route{$socketAddress}"
  }
}
