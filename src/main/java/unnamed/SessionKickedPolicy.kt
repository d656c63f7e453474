package unnamed

import com.galnetra.work.runtime.SessionKickedEffect

/** What a kicked PC session does to pairing: stop the running pairing, then show pairing as idle. */
object SessionKickedPolicy {
    fun effects(): List<SessionKickedEffect> =
        listOf(SessionKickedEffect.CANCEL_PAIRING, SessionKickedEffect.RESET_PAIRING_TO_IDLE)
}
