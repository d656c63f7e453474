package com.galnetra.speechrecognizer.net.encoder

/**
 * The wire form of the recognition socket's messages. The JSON encoder gives text frames
 * (String), the MessagePack encoder binary frames (ByteArray); the socket client sends either.
 */
interface MessageEncoder {
    /** An "append" message carrying [audioDataList] (16 kHz 16-bit mono PCM chunks) from [position] on. */
    fun encodeAudioListMessage(audioDataList: List<ByteArray>, volumes: List<Double>, position: Int): Any

    /** The "auth" message that opens a session with the bare voice [token]. */
    fun encodeAuthMessage(token: String, languageList: List<String>, isDebug: Boolean): Any

    /** The "commit" message that closes the audio after [totalPackets] packets. */
    fun encodeCommitMessage(totalPackets: Int): Any

    /** A received frame as JSON text. */
    fun parseMessage(data: Any): String
}
