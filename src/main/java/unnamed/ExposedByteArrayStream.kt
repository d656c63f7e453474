/*
 * Gives direct access to the internal buffer; only the first size() bytes are valid.
 */
package unnamed

import java.io.ByteArrayOutputStream

class ExposedByteArrayStream(size: Int) : ByteArrayOutputStream(size) {
    val rawBuffer: ByteArray get() = buf
}
