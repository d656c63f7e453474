/*
 * Groups three compile-time string constants in one object.
 */
package unnamed

object TrackingConstants {
    const val primarySiteName = "Marketplace.example"
    const val secondarySiteDomain = "wholesale.example"
    const val aiChatName = "aiChat"
}
