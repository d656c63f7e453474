/*
 * Starts recording through SpeechRecordManager, passing the Application rather than an Activity.
 * The listener only collects errors and notes whether onReady fires. Exactly one PERMISSION_DENIED
 * must arrive, and ready must stay false.
 */
package unnamed

import com.galnetra.speechrecognizer.SpeechErrorType
import com.galnetra.speechrecognizer.SpeechStatusListener
import com.galnetra.speechrecognizer.VolumeStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starting dictation from a context that cannot ask for the microphone reports a denied permission. */
@RunWith(RobolectricTestRunner::class)
class SpeechRecordManagerTest {
    @Test
    fun startFromAPlainContextIsDenied() {
        val errors = mutableListOf<SpeechErrorType>()
        var ready = false
        val settings = SpeechRecordManager.Settings().apply {
            speechStatusListener = object : SpeechStatusListener {
                override fun onReady() { ready = true }
                override fun onVolumeStatusChange(volumeStatus: VolumeStatus?, volume: Float) {}
                override fun onSpeechTimeOut() {}
                override fun onGetMessage(message: String?) {}
                override fun onError(errorType: SpeechErrorType) { errors += errorType }
            }
        }

        // startRecord still returns true here. The refusal comes through onError before the call
        // returns, since the errors are checked right after it.
        assertTrue(SpeechRecordManager(settings).startRecord(RuntimeEnvironment.getApplication()))
        assertEquals(listOf(SpeechErrorType.PERMISSION_DENIED), errors)
        assertEquals(false, ready)
    }
}
