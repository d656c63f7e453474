/*
 * String keys used to look up remote control and request API switches.
 */
package unnamed

internal object RemoteControlKeys {
    const val REMOTE_CONTROL_KEY = "accio_remote_control"
    const val MTOP_NEW_API_ENABLED_KEY = "phoenix_mtop_new_api_enabled"
    const val MTOP_NEW_API_ENABLED_ALIAS_KEY = "phoenix_mtop_new_api_enabled"
}
