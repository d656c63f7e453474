package unnamed

import okio.ByteString

const val bytesLength = 4

/**
 * ByteString is immutable, so this one shared instance cannot be altered by users.
 */
val zeroPrefixBytes: ByteString = ByteString.Companion.i("000000ffff")
