/*
 * Builds the binary MessagePack frames sent over the speech-recognition socket and turns incoming
 * binary frames back into a JSON string. Each encode method writes a single map into a fresh
 * buffer packer. Each map header must equal the number of key/value pairs written after it. An
 * IOException yields an empty byte array instead of an exception. parseMessage decodes through the
 * recursive unpackValue, then serializes the result with fastjson; any failure there gives "{}".
 */
package unnamed

import android.util.Base64
import com.galnetra.speechrecognizer.net.encoder.MessageEncoder
import com.alibaba.fastjson.JSON
import java.io.IOException
import okio.ByteString
import org.msgpack.core.MessagePack
import org.msgpack.core.MessageUnpacker

/**
 * MessagePack编码器实现
 */
class MessagePackEncoder : MessageEncoder {
    
    /**
     * Writes a 3-entry map: type "append", position, and an audio_packets sub-map. Each input
     * chunk is converted by AudioDataHelper.toWavBytes before packing. The volumes and packets
     * arrays each take their own size, so the two lists are not forced to match.
     */
    override fun encodeAudioListMessage(audioDataList: List<ByteArray>, volumes: List<Double>, position: Int): ByteArray {
        return try {
            val packer = MessagePack.newDefaultBufferPacker()
            
            // 预编码所有音频包为WAV格式
            val encodedPackets = audioDataList.map { audioData ->
                AudioDataHelper.toWavBytes(audioData)
            }
            
            // 写入主Map
            packer.packMapHeader(3)
            packer.packString("type")
            packer.packString("append")
            packer.packString("position")
            packer.packInt(position)
            packer.packString("audio_packets")
            
            // 写入audio_packets子Map
            packer.packMapHeader(5)
            packer.packString("volumes")
            packer.packArrayHeader(volumes.size)
            volumes.forEach { packer.packDouble(it) }
            
            packer.packString("packets")
            packer.packArrayHeader(encodedPackets.size)
            encodedPackets.forEach { packetData ->
                packer.packBinaryHeader(packetData.size)
                packer.writePayload(packetData)
            }
            
            packer.packString("packet_duration")
            packer.packDouble(1.0)
            packer.packString("audio_encoding")
            packer.packString("wav")
            packer.packString("byte_encoding")
            packer.packString("binary")
            
            val result = packer.toByteArray()
            packer.close()
            result
        } catch (e: IOException) {
            logError("[WebSocket] MessagePack encoding error for audio list message: ${e.message}")
            // A zero-length array is how callers learn the encode failed.
            ByteArray(0)
        }
    }
    
    override fun encodeAuthMessage(token: String, languageList: List<String>, isDebug: Boolean): ByteArray {
        return try {
            val packer = MessagePack.newDefaultBufferPacker()
            
            val hasLanguages = languageList.isNotEmpty()
            // 4 fixed keys plus one per optional key. For example, languages with isDebug true
            // gives 6, and no languages without debug gives 4. This must track the conditional
            // writes below.
            val mapSize = 4 + (if (hasLanguages) 1 else 0) + (if (isDebug) 1 else 0)
            
            packer.packMapHeader(mapSize)
            packer.packString("type")
            packer.packString("auth")
            packer.packString("access_token")
            // The "Bearer " prefix is added here, so callers pass the bare token.
            packer.packString("Bearer $token")
            
            // context
            packer.packString("context")
            // context is the nested map {app: {name, type}}; each header counts only the pairs at
            // its own level.
            packer.packMapHeader(1)
            packer.packString("app")
            packer.packMapHeader(2)
            packer.packString("name")
            packer.packString("Accio AI Assistant")
            packer.packString("type")
            packer.packString("ai")
            
            packer.packString("output_type")
            packer.packString("text")
            
            // language（可选）
            if (hasLanguages) {
                packer.packString("language")
                packer.packArrayHeader(languageList.size)
                languageList.forEach { packer.packString(it) }
            }
            
            // debug_mode（可选）
            if (isDebug) {
                packer.packString("debug_mode")
                packer.packBoolean(true)
            }
            
            val result = packer.toByteArray()
            packer.close()
            result
        } catch (e: IOException) {
            logError("[WebSocket] MessagePack encoding error for auth message: ${e.message}")
            ByteArray(0)
        }
    }
    
    override fun encodeCommitMessage(totalPackets: Int): ByteArray {
        return try {
            val packer = MessagePack.newDefaultBufferPacker()
            
            // 写入主Map
            packer.packMapHeader(2)
            packer.packString("type")
            packer.packString("commit")
            packer.packString("total_packets")
            packer.packInt(totalPackets)
            
            val result = packer.toByteArray()
            packer.close()
            result
        } catch (e: IOException) {
            logError("[WebSocket] MessagePack encoding error for commit message: ${e.message}")
            ByteArray(0)
        }
    }
    
    /**
     * A non-ByteString argument fails this cast, which is caught and yields "{}".
     */
    override fun parseMessage(data: Any): String {
        return try {
            // data 是 okio.ByteString
            val byteString = data as ByteString
            val bytes = byteString.toByteArray()
            
            val unpacker = MessagePack.newDefaultUnpacker(bytes)
            val map = unpackMap(unpacker)
            unpacker.close()
            
            JSON.toJSONString(map)
        } catch (e: Exception) {
            logError("[WebSocket] MessagePack parsing error: ${e.message}")
            "{}"
        }
    }

    /**
     * 解包MessagePack中的Map
     */
    @Suppress("UNCHECKED_CAST")
    fun unpackMap(unpacker: MessageUnpacker): Map<String, Any?> {
        // A top-level value that is not a map, or empty input, becomes an empty map.
        return unpackValue(unpacker) as? Map<String, Any?> ?: emptyMap()
    }

    /**
     * 解包MessagePack中的任意值
     */
    fun unpackValue(unpacker: MessageUnpacker): Any? {
        // At end of input this gives null, so a truncated map gets "" → null entries and a
        // truncated list gets null items.
        if (!unpacker.hasNext()) {
            return null
        }

        val format = unpacker.nextFormat

        return when {
            format.valueType.isMapType -> {
                val size = unpacker.unpackMapHeader()
                val map = mutableMapOf<String, Any?>()
                repeat(size) {
                    // Non-string keys such as integers all become "", so several collapse into one
                    // entry, the last value winning.
                    val key = unpackValue(unpacker) as? String ?: ""
                    val value = unpackValue(unpacker)
                    map[key] = value
                }
                map
            }
            format.valueType.isArrayType -> {
                val size = unpacker.unpackArrayHeader()
                val list = mutableListOf<Any?>()
                repeat(size) {
                    list.add(unpackValue(unpacker))
                }
                list
            }
            format.valueType.isStringType -> {
                unpacker.unpackString()
            }
            format.valueType.isIntegerType -> {
                unpacker.unpackLong()
            }
            format.valueType.isFloatType -> {
                unpacker.unpackDouble()
            }
            format.valueType.isBooleanType -> {
                unpacker.unpackBoolean()
            }
            format.valueType.isBinaryType -> {
                val size = unpacker.unpackBinaryHeader()
                val bytes = ByteArray(size)
                unpacker.readPayload(bytes)
                // Binary values become Base64 text without line breaks so they can sit in JSON.
                Base64.encodeToString(bytes, Base64.NO_WRAP)
            }
            format.valueType.isNilType -> {
                unpacker.unpackNil()
                null
            }
            else -> {
                logError("[WebSocket] 未知的MessagePack类型: ${format.valueType}")
                // Only the extension type reaches here; its bytes must be consumed so the next
                // value is read from the right offset.
                skipExtensionValue(unpacker)
                null
            }
        }
    }

    /**
     * 跳过一个扩展类型的值（头部、类型字节和数据）
     */
    private fun skipExtensionValue(unpacker: MessageUnpacker) {
        // The first raw byte is the format code. fixext codes 0xd4–0xd8 carry 1, 2, 4, 8 or 16
        // data bytes. ext codes 0xc7–0xc9 store the length in the next 1, 2 or 4 bytes,
        // big-endian.
        val head = ByteArray(1)
        unpacker.readPayload(head)
        val code = head[0].toInt() and 0xff
        var length = when (code) {
            0xd4 -> 1
            0xd5 -> 2
            0xd6 -> 4
            0xd7 -> 8
            0xd8 -> 16
            else -> 0
        }
        val lengthBytes = when (code) {
            0xc7 -> 1
            0xc8 -> 2
            0xc9 -> 4
            else -> 0
        }
        if (lengthBytes > 0) {
            val lengthBuffer = ByteArray(lengthBytes)
            unpacker.readPayload(lengthBuffer)
            // For example, length bytes 0x01 0x02 give (1 shl 8) or 2 = 258.
            length = lengthBuffer.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xff) }
        }
        // The extra 1 skips the extension type byte that precedes the data.
        unpacker.readPayload(ByteArray(1 + length))
    }
}
