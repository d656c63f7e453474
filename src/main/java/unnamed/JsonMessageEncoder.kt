/*
 * Builds JSON text messages for a speech recognition exchange with fastjson. An auth message
 * carries a bearer token, an append message carries base64 audio packets with their volumes and
 * position, and a commit message carries the packet total.
 */
package unnamed

import com.galnetra.speechrecognizer.net.encoder.MessageEncoder
import com.alibaba.fastjson.JSON

class JsonMessageEncoder : MessageEncoder {
    override fun encodeAudioListMessage(
        audioDataList: List<ByteArray>,
        volumes: List<Double>,
        position: Int
    ): String {
        // Each packet is encoded with setWakeWord false, and volumes are passed through unchanged
        // without being checked against the packet count.
        val audioPackets = audioDataList.map { bytes ->
            AudioDataHelper.encodeAudioBase64(bytes, setWakeWord = false)
        }

        val message = mapOf(
            "type" to "append",
            "position" to position,
            "audio_packets" to mapOf(
                "volumes" to volumes,
                "packets" to audioPackets,
                "packet_duration" to 1.0,
                "audio_encoding" to "wav",
                "byte_encoding" to "base64"
            )
        )

        return JSON.toJSONString(message)
    }

    override fun encodeAuthMessage(token: String, languageList: List<String>, isDebug: Boolean): String {
        val message = mutableMapOf<String, Any>(
            "type" to "auth",
            "access_token" to "Bearer $token",
            "context" to mapOf(
                "app" to mapOf(
                    "name" to "Accio AI Assistant",
                    "type" to "ai"
                )
            ),
            "output_type" to "text"
        )

        // The language and debug_mode keys are added only when they are set, so an empty list or
        // false leaves them out of the message.
        if (languageList.isNotEmpty()) {
            message["language"] = languageList
        }

        if (isDebug) {
            message["debug_mode"] = true
        }

        return JSON.toJSONString(message)
    }

    override fun encodeCommitMessage(totalPackets: Int): String {
        val message = mapOf(
            "type" to "commit",
            "total_packets" to totalPackets
        )

        return JSON.toJSONString(message)
    }

    /**
     * Incoming data is cast straight to String, so any other type throws ClassCastException.
     */
    override fun parseMessage(data: Any): String {
        return data as String
    }
}
