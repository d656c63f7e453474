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
     * Each packet is converted to WAV before anything is written. An IOException is logged and
     * gives an empty array, so callers get zero bytes instead of an exception. The volumes and
     * packets counts are not checked against each other.
     */
    override fun encodeAudioListMessage(audioDataList: List<ByteArray>, volumes: List<Double>, position: Int): ByteArray {
        return try {
            val packer = MessagePack.newDefaultBufferPacker()
            
            // 预编码所有音频包为WAV格式
            val encodedPackets = audioDataList.map { audioData ->
                AudioDataHelper.toWavBytes(audioData)
            }
            
            // 写入主Map
            packer.r(3)
            // The count 3 above must equal the top-level keys written here: type, position and
            // audio_packets.
            packer.v("type")
            packer.v("append")
            packer.v("position")
            packer.p(position)
            packer.v("audio_packets")
            
            // 写入audio_packets子Map
            packer.r(5)
            // The count 5 above must equal the keys in this nested block: volumes, packets,
            // packet_duration, audio_encoding and byte_encoding. Adding or removing a key means
            // changing that number.
            packer.v("volumes")
            packer.h(volumes.size)
            volumes.forEach { packer.m(it) }
            
            packer.v("packets")
            packer.h(encodedPackets.size)
            encodedPackets.forEach { packetData ->
                packer.j(packetData.size)
                packer.M(packetData)
            }
            
            packer.v("packet_duration")
            // Always 1.0, whatever the input.
            packer.m(1.0)
            packer.v("audio_encoding")
            packer.v("wav")
            packer.v("byte_encoding")
            packer.v("binary")
            
            val result = packer.V()
            packer.close()
            result
        } catch (e: IOException) {
            logError("[WebSocket] MessagePack encoding error for audio list message: ${e.message}")
            ByteArray(0)
        }
    }
    
    override fun encodeAuthMessage(token: String, languageList: List<String>, isDebug: Boolean): ByteArray {
        return try {
            val packer = MessagePack.newDefaultBufferPacker()
            
            val hasLanguages = languageList.isNotEmpty()
            // Four keys are always written: type, access_token, context and output_type. language
            // and debug_mode are added only when present. For example, with languages and no debug
            // the size is 4 + 1 + 0 = 5.
            val mapSize = 4 + (if (hasLanguages) 1 else 0) + (if (isDebug) 1 else 0)
            
            packer.r(mapSize)
            packer.v("type")
            packer.v("auth")
            packer.v("access_token")
            packer.v("Bearer $token")
            
            // context
            packer.v("context")
            packer.r(1)
            packer.v("app")
            packer.r(2)
            packer.v("name")
            packer.v("Accio AI Assistant")
            packer.v("type")
            packer.v("ai")
            
            packer.v("output_type")
            packer.v("text")
            
            // language（可选）
            if (hasLanguages) {
                packer.v("language")
                packer.h(languageList.size)
                languageList.forEach { packer.v(it) }
            }
            
            // debug_mode（可选）
            if (isDebug) {
                packer.v("debug_mode")
                packer.k(true)
            }
            
            val result = packer.V()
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
            packer.r(2)
            packer.v("type")
            packer.v("commit")
            packer.v("total_packets")
            packer.p(totalPackets)
            
            val result = packer.V()
            packer.close()
            result
        } catch (e: IOException) {
            logError("[WebSocket] MessagePack encoding error for commit message: ${e.message}")
            ByteArray(0)
        }
    }
    
    /**
     * Input that is not a ByteString throws inside the try and comes back as "{}", just like any
     * parse failure.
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
        // A top-level value that is not a map becomes an empty map, so the output is "{}".
        return unpackValue(unpacker) as? Map<String, Any?> ?: emptyMap()
    }

    /**
     * 解包MessagePack中的任意值
     */
    fun unpackValue(unpacker: MessageUnpacker): Any? {
        if (!unpacker.g()) {
            return null
        }

        val format = unpacker.d()

        return when {
            format.valueType.isMapType -> {
                val size = unpacker.W()
                val map = mutableMapOf<String, Any?>()
                repeat(size) {
                    // Keys that are not strings all become "". Several of them collapse into one
                    // entry, and the last value wins.
                    val key = unpackValue(unpacker) as? String ?: ""
                    val value = unpackValue(unpacker)
                    map[key] = value
                }
                map
            }
            format.valueType.isArrayType -> {
                val size = unpacker.M()
                val list = mutableListOf<Any?>()
                repeat(size) {
                    list.add(unpackValue(unpacker))
                }
                list
            }
            format.valueType.isStringType -> {
                unpacker.a0()
            }
            format.valueType.isIntegerType -> {
                unpacker.V()
            }
            format.valueType.isFloatType -> {
                unpacker.R()
            }
            format.valueType.isBooleanType -> {
                unpacker.P()
            }
            format.valueType.isBinaryType -> {
                val size = unpacker.O()
                val bytes = ByteArray(size)
                unpacker.y(bytes)
                // Binary values turn into Base64 text without line breaks, so they can be carried
                // in the JSON string.
                Base64.encodeToString(bytes, Base64.NO_WRAP)
            }
            format.valueType.isNilType -> {
                unpacker.X()
                null
            }
            else -> {
                logError("[WebSocket] 未知的MessagePack类型: ${format.valueType}")
                skipExtensionValue(unpacker)
                null
            }
        }
    }

    /**
     * 跳过一个扩展类型的值（头部、类型字节和数据）
     */
    private fun skipExtensionValue(unpacker: MessageUnpacker) {
        val head = ByteArray(1)
        unpacker.y(head)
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
            unpacker.y(lengthBuffer)
            length = lengthBuffer.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xff) }
        }
        unpacker.y(ByteArray(1 + length))
    }
}
