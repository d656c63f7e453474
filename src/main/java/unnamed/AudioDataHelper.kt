package unnamed

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * PCM helpers of the speech chain. The recorder gives 16 kHz, 16-bit, mono little-endian PCM
 * chunks; the recognizers take them joined, as WAV (44-byte RIFF header), and as Base64 text.
 */
object AudioDataHelper {
    private const val SAMPLE_RATE = 16000
    private const val CHANNELS = 1
    private const val BITS_PER_SAMPLE = 16

    /** The chunks joined in order; null chunks are skipped. */
    fun concatPcm(chunks: List<ByteArray?>): ByteArray {
        val out = ByteArrayOutputStream()
        chunks.forEach { chunk -> if (chunk != null) out.write(chunk) }
        return out.toByteArray()
    }

    fun mergeAudioData(chunks: List<ByteArray?>): ByteArray = concatPcm(chunks)

    /** [pcm] behind a WAV header describing 16 kHz 16-bit mono. */
    fun toWavBytes(pcm: ByteArray): ByteArray {
        val byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray(Charsets.US_ASCII))
        header.putInt(36 + pcm.size)
        header.put("WAVE".toByteArray(Charsets.US_ASCII))
        header.put("fmt ".toByteArray(Charsets.US_ASCII))
        header.putInt(16)
        header.putShort(1.toShort())
        header.putShort(CHANNELS.toShort())
        header.putInt(SAMPLE_RATE)
        header.putInt(byteRate)
        header.putShort((CHANNELS * BITS_PER_SAMPLE / 8).toShort())
        header.putShort(BITS_PER_SAMPLE.toShort())
        header.put("data".toByteArray(Charsets.US_ASCII))
        header.putInt(pcm.size)
        return header.array() + pcm
    }

    fun pcmToWav(pcm: ByteArray): ByteArray = toWavBytes(pcm)

    /**
     * [pcm] as WAV, Base64 without line breaks (both callers declare the audio as wav/base64);
     * null for no audio. The flag is the caller's marker of a whole recording (true, HTTP) or a
     * streamed packet (false); the bytes are encoded the same way for both.
     */
    @Suppress("UNUSED_PARAMETER")
    fun encodeAudioBase64(pcm: ByteArray, setWakeWord: Boolean): String? {
        if (pcm.isEmpty()) return null
        return Base64.encodeToString(toWavBytes(pcm), Base64.NO_WRAP)
    }
}
