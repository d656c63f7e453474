/*
 * Holds three string tags: remote control, sequence-gap recovery and mtop fallback.
 */
package unnamed

internal object MessageSyncConstants {
    const val remoteControlTag: String = "accio_remote_control"
    const val gapRecoveryTag: String = "msg_seq_gap_recovery"
    const val mtopFallbackTag: String = "msg_seq_mtop_fallback"
}
