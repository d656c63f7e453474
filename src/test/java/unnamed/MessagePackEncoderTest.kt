/*
 * Round-trips frames through MessagePackEncoder. Each encode call returns bytes, toByteString
 * wraps them as an okio ByteString, and parseMessage turns that back into a JSON string read with
 * fastjson. Auth frames carry the bearer token, an app context of type "ai", the language list and
 * the debug flag. Commit frames carry the total packet count.
 */
package unnamed

import com.alibaba.fastjson.JSON
import okio.ByteString.Companion.toByteString
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The socket's binary frames: what the encoder packs is what parseMessage reads back as JSON. */
@RunWith(RobolectricTestRunner::class)
class MessagePackEncoderTest {
    private val encoder = MessagePackEncoder()

    @Test
    fun authAndCommitFramesReadBackAsTheirJson() {
        // The token goes in bare and comes back with a "Bearer " prefix.
        val auth = JSON.parseObject(encoder.parseMessage(encoder.encodeAuthMessage("t1", listOf("en", "zhcn"), true).toByteString()))
        assertEquals("auth", auth.getString("type"))
        assertEquals("Bearer t1", auth.getString("access_token"))
        assertEquals("ai", auth.getJSONObject("context").getJSONObject("app").getString("type"))
        assertEquals(listOf("en", "zhcn"), auth.getJSONArray("language").toJavaList(String::class.java))
        assertEquals(true, auth.getBoolean("debug_mode"))

        val commit = JSON.parseObject(encoder.parseMessage(encoder.encodeCommitMessage(8).toByteString()))
        assertEquals("commit", commit.getString("type"))
        assertEquals(8, commit.getIntValue("total_packets"))
    }

    @Test
    fun anythingButABinaryFrameReadsAsEmptyJson() {
        // A String is not a binary frame, so parseMessage answers with an empty JSON object
        // instead of failing.
        assertEquals("{}", encoder.parseMessage("text frame"))
    }
}
