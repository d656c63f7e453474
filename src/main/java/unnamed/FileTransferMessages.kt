/*
 * Builds a one-line transfer message, e.g. from a, to b and extra x give "a -> b: x"; null parts
 * are skipped.
 */
package unnamed

import java.io.File

internal fun formatTransfer(from: File, to: File?, extra: String?): String =
    formatTransferMessage(from = from, to = to, extra = extra)

internal fun formatTransferMessage(from: File, to: File?, extra: String?): String {
    val sb = StringBuilder()
    sb.append(from.toString())
    if (to != null) {
        sb.append(" -> $to")
    }
    if (extra != null) {
        sb.append(": $extra")
    }
    return sb.toString()
}
