package unnamed

import org.msgpack.core.MessageBufferPacker
import org.msgpack.core.MessageFormat
import org.msgpack.core.MessagePack
import org.msgpack.core.MessageUnpacker

/**
 * The short member names the speech encoder calls on msgpack-core (org.msgpack:msgpack-core),
 * each joined to the one member it stands for. The letters follow the alphabetical order of
 * the library's member names (e.g. packMapHeader=r < packString=v, unpackMapHeader=W <
 * unpackNil=X < unpackString=a0), which with the argument and result types picks one member.
 */

internal fun MessageBufferPacker.r(size: Int) { packMapHeader(size) }
internal fun MessageBufferPacker.v(text: String) { packString(text) }
internal fun MessageBufferPacker.p(value: Int) { packInt(value) }
internal fun MessageBufferPacker.h(size: Int) { packArrayHeader(size) }
internal fun MessageBufferPacker.m(value: Double) { packDouble(value) }
internal fun MessageBufferPacker.j(size: Int) { packBinaryHeader(size) }
internal fun MessageBufferPacker.M(bytes: ByteArray) { writePayload(bytes) }
internal fun MessageBufferPacker.k(value: Boolean) { packBoolean(value) }
internal fun MessageBufferPacker.V(): ByteArray = toByteArray()

internal fun MessageUnpacker.g(): Boolean = hasNext()
internal fun MessageUnpacker.d(): MessageFormat = nextFormat
internal fun MessageUnpacker.W(): Int = unpackMapHeader()
internal fun MessageUnpacker.M(): Int = unpackArrayHeader()
internal fun MessageUnpacker.a0(): String = unpackString()
internal fun MessageUnpacker.V(): Long = unpackLong()
internal fun MessageUnpacker.R(): Double = unpackDouble()
internal fun MessageUnpacker.P(): Boolean = unpackBoolean()
internal fun MessageUnpacker.O(): Int = unpackBinaryHeader()
internal fun MessageUnpacker.y(bytes: ByteArray) { readPayload(bytes) }
internal fun MessageUnpacker.X() { unpackNil() }
