/*
 * Holds two constant string keys, each named as a feature-enabled flag.
 */
package unnamed

object FeatureKeys {
    const val remoteControlEnabledKey = "accio_remote_control"
    const val chatFieldCompletionEnabledKey = "chat_field_completion_enabled"
}
