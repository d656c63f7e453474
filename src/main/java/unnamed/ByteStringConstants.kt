/*
 * Holds a four-byte length constant and a hex-decoded ByteString prefix.
 */
package unnamed

import okio.ByteString
import okio.ByteString.Companion.decodeHex

const val bytesLength = 4

val zeroPrefixBytes: ByteString = "000000ffff".decodeHex()
